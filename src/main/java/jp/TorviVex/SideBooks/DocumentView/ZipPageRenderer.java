/*
 * Renders book pages from a zip archive of images. openDocument finds the archive in place,
 * through a resolved URI path on older Android, or as a copy in a cache directory. It then opens
 * the archive, keeps the image entries sorted by a digit-padded name and sets totalPage, and it
 * must succeed before the other methods run. renderPage decodes an entry under a lock shared by
 * all instances, fits it to one page's size, crops by a fractional slice and scales to the
 * requested size. getPageSize caches header-only sizes, and close releases the archive and any
 * cache copy.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.document.StorageFile;
import util.StreamUtil;

/************************************************************************
 * ドキュメントのレンダリングクラス
 ***********************************************************************/
public class ZipPageRenderer extends PageRenderer {
    // Zipエントリ
    private static class ZipPageEntry {
        public ZipEntry entry;
        /**
         * This is a sort key only: the name with one- to three-digit numbers padded to four
         * digits.
         */
        public String entryName;
    }

    // 桁揃えしたエントリ名で比較
    private static class EntryNameComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            ZipPageEntry file1 = (ZipPageEntry) first;
            ZipPageEntry file2 = (ZipPageEntry) second;
            int r = file1.entryName.compareToIgnoreCase(file2.entryName);
            if (r < 0) {
                return -1;
            }else if( r == 0 ){
                return 0;
            }
            return 1;
        }
    }

    /**
     * Static, so zip reads from every instance share one lock.
     */
    private static Object zipLock = new Object();
	/**
	 * Page N is at index N-1.
	 */
	private List entries;	//<ZipPageEntry>
	private ZipFile zipFile = null;
	/**
	 * Cache copy made by openDocument, deleted by close.
	 */
	private String cachedPath = null;

    private BitmapFactory.Options readBoundsOptions(InputStream is) {
    		if( is == null ) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This header pass consumes the stream, so callers must reopen it before decoding pixels.
        BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options);
        int divisor = 1;
        int thDotCount = options.outWidth * options.outHeight;
        // Over 3 × 1024 × 1024 pixels, the sample size is floor(sqrt(pixels / 3145728) + 1):
        // 4000x3000 gives sqrt(3.81) + 1 ≈ 2.95, so 2, which decodes at 2000x1500.
        if (thDotCount > 1024 * 1024 * 3) {
            divisor = (int) (Math.sqrt((double) thDotCount / (1024 * 1024 * 3.0)) + 1);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = divisor;
        return options;
    }

    private String copyUriToCache( Context context, Uri uri, String fileName, long fileSize ){
        String dirPath = context.getExternalCacheDir().getPath() + "/";
        // The external cache needs 110% of the file size free (110 MB for a 100 MB file), or else
        // the internal cache is used.
        if( availableBytes( dirPath ) < ( fileSize * 1.1 ) ){
            // 十分な空きがない
            dirPath = context.getCacheDir().getPath() + "/";
            if( dirPath == null ) return null;
        }
        File cache = null;
        try {
            cache = new File( dirPath + fileName );
            InputStream input = context.getContentResolver().openInputStream(uri);
            OutputStream output = new FileOutputStream( cache );
            StreamUtil.copy( input, output );
            // Returns the copy's absolute path only if the file exists, and any exception gives
            // null.
            if( cache.exists() ) return cache.getAbsolutePath();
        } catch (Exception e) {
        }
        return null;
    }

	private Bitmap loadZipPage( int page ) {
        synchronized( zipLock ){
            ZipEntry entry = null;
            InputStream is = null;
            Bitmap bitmap = null;
            BitmapFactory.Options options = null;
            try {
                // page is 1-based, and the entry is opened twice because the header pass consumes
                // the first stream.
                entry = ((ZipPageEntry) entries.get(page - 1)).entry;
                is = zipFile.getInputStream(entry);
                options = readBoundsOptions(is);
                is.close();
                is = zipFile.getInputStream(entry);
                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }catch(OutOfMemoryError e ){
                LogUtil.logErrorWithTag( "OutOfMemoryError", "loadImageFile:decodeFile => GC" );
                // Out of memory: collect garbage, then retry once with RGB_565 and a 16 KB buffer,
                // keeping the sample size; with null options there is no retry.
                System.gc();
                try{
                    if (options != null) {
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inTempStorage = new byte[16 * 1024];
                        // This retry reads from a freshly opened stream for the same entry.
                        is.close();
                        is = zipFile.getInputStream(entry);
                        bitmap = BitmapFactory.decodeStream(is, null, options);
                        is.close();
                    }
                } catch (OutOfMemoryError ee ){
                    LogUtil.logErrorWithTag( "OutOfMemoryError", "loadImageFile:decodeFile => Failed" );
                    return null;
                } catch(Exception e2){
                    LogUtil.logError(e2.getLocalizedMessage());
                }
            }catch(Exception be){
                // Other exceptions are logged and yield null.
                LogUtil.logError(be.getLocalizedMessage());
            }
            if (bitmap == null) {
                return null;
            }
            // Zero-sized bitmaps are rejected so renderPage never divides by a zero height.
            if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                return null;
            }
            return bitmap;
        }
	}

	@Override
	public void close(){
        try {
			if( this.zipFile != null )this.zipFile.close();
			if( this.cachedPath != null ) new File(this.cachedPath).delete();
		} catch (IOException e) {
            LogUtil.logError(e.getLocalizedMessage());
		} catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
		}
	}
	
	@Override
	public int openDocument( Context context, DocumentItem docInfo ) {
		this.cancelled = false;
		String path;
		// A non-null searchKey is parsed as a URI; otherwise the archive is opened from
		// directoryPath + fileName + extension.
		if( docInfo.searchKey != null ){
		    LogUtil.logDebug( "DocFILE OPEN" );
		    path = null;
		    // Up to API 22 the URI is resolved to a file path, which is kept only if readable.
		    if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ){
		        Uri docUri = Uri.parse( docInfo.searchKey );
		        path = StorageFile.resolvePath( docUri, context ) + docInfo.folderPath + docInfo.fileName + "." + docInfo.extension;
		        File file = new File( path );
		        if(!file.canRead()) path = null;
            }
            if( path == null ){
                LogUtil.logDebug( "DocFILE COPY" );
                // Otherwise the content is copied to a cache file named bookId.extension, and a
                // failed copy returns 1.
                String fileName = docInfo.bookId + "." + docInfo.extension;
                path = this.copyUriToCache( context, Uri.parse( docInfo.searchKey ), fileName, docInfo.fileSize );
                this.cachedPath = path;
                if( path == null ) return 1;
            }
        }else{
            path = docInfo.directoryPath + docInfo.fileName + "." + docInfo.extension;
        }

        // Open Zip
		try{
            // From API 24 entry names are decoded as CP437 when supported, or else UTF-8; older
            // releases use the one-argument constructor.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
                if( Charset.isSupported("CP437") ){
                    LibraryInit.init();
                    zipFile = ZipFileOpener.openZip( path, Charset.forName("CP437") );
                }else{
                    LibraryInit.init();
                    zipFile = ZipFileOpener.openZip( path, StandardCharsets.UTF_8 );
                }
            }else{
                zipFile = new ZipFile( path );
            }
        }catch(Exception e){
            LogUtil.logError(e.getLocalizedMessage());
            // Closing also deletes a cache copy made above.
            this.close();
            return 1;
        }

        // Create Entry List
		this.entries = new ArrayList();
		Enumeration enums = zipFile.entries();
		while (enums.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) enums.nextElement();
			String entryName = entry.getName();
			LogUtil.logDebug( entryName );
			if( entryName == null ) continue;
			// Skips hidden files, anything in hidden folders, and names without a dot after the
			// first character.
			if( entryName.startsWith(".") ){ continue; }
			if( entryName.indexOf( "/." ) >= 0 ){ continue; }
			if( entryName.lastIndexOf(".") <= 0 ) continue;
			int extensionIndex = entryName.lastIndexOf(".") + 1;
			String extension = entryName.substring( extensionIndex );
			// Only jpeg, jpg, png, gif and bmp entries, case-insensitive, become pages.
			if ( ( extension.compareToIgnoreCase( "jpeg" ) == 0 ) || ( extension.compareToIgnoreCase( "jpg" ) == 0 ) || ( extension.compareToIgnoreCase( "png" ) == 0 ) || ( extension.compareToIgnoreCase( "gif" ) == 0 ) || ( extension.compareToIgnoreCase( "bmp" ) == 0 ) ) {
				ZipPageEntry pageEntry = new ZipPageEntry();
				// Pads numbers so text order matches numeric order: p1 becomes p0001, p12 becomes
				// p0012 and p123 becomes p0123. Numbers of four or more digits stay as they are,
				// so img2 sorts before img10.
				pageEntry.entryName = entry.getName().replaceAll("(\\D|^)(\\d{1})(?!\\d)", "$1000$2").replaceAll("(\\D|^)(\\d{2})(?!\\d)", "$100$2").replaceAll("(\\D|^)(\\d{3})(?!\\d)", "$10$2");
				pageEntry.entry = entry;
				this.entries.add(pageEntry);
			}

		}

        // Check create entry
		if( this.entries.size() == 0 ){
            this.close();
            return 1;
        }
		Collections.sort(this.entries, new EntryNameComparator());

		// openDocument
		this.docInfo = docInfo;
		// totalPage becomes the image entry count, and each page gets a null size slot for
		// getPageSize.
		this.docInfo.totalPage = this.entries.size();
		this.pageSizes = new ArrayList<PointF>();
		for( int i = 0; i < this.docInfo.totalPage; i++ ){
			this.pageSizes.add( i, null );
		}
		return 0;
	}

	/*
	 * ページ数から見開き数の近似値を返す
	 */
	@Override
	public int getSpreadCount() {
		int tmpPageCount = this.docInfo.totalPage;
		// Integer division floors: over 20 pages gives pages/7 + 1 (30 → 5), otherwise pages/2 + 1
		// (10 → 6).
		int spreadCount = (int)( ( tmpPageCount > 20 ) ? Math.floor( tmpPageCount / 7 ) : Math.floor( tmpPageCount / 2 ) ) + 1;
		return spreadCount;
	}
	
	@Override
	public Bitmap renderPage( int page, float width, float height, RectF pageSliceRect, boolean forBookmark ){
		if( this.cancelled) return null;
		Bitmap sourceBitmap = loadZipPage( page );
		if( sourceBitmap == null ) return null;
		
		float bitmapWidth = (float)sourceBitmap.getWidth();
		float bitmapHeight = (float)sourceBitmap.getHeight();
		
		// 配置
		float scale = 1.0f;
		float left = 0;
		float top = 0;
		float viewWidth = bitmapWidth;
		float viewHeight = bitmapHeight;
		// For bookmarks the box is the bitmap itself, with scale 1 and no centering.
		if( forBookmark ){
			// ブックマーク用
		}else{
			// 縦横比に合わせて配置
			viewWidth = this.getPageSize( getSpreadCount() ).x;
			viewHeight = this.getPageSize( getSpreadCount() ).y;
			// Wider than the box: fit the width and center vertically; otherwise fit the height
			// and center horizontally. For example, 1000x1500 in a 1200x1600 box gives scale ≈
			// 1.067 and left ≈ 66.7.
			if( bitmapWidth / bitmapHeight > viewWidth / viewHeight ){
				// 横幅に合わせる_上下センタリング
				scale = viewWidth / bitmapWidth;
				top = (viewHeight - (bitmapHeight * scale)) / 2.0f;
			}else{
				// 縦横比に合わせる_左右センタリング
				scale = viewHeight / bitmapHeight;
				left = (viewWidth - (bitmapWidth * scale)) / 2.0f;
			}
		}
		// スライス
		if( pageSliceRect == null ){
			pageSliceRect = new RectF( 0, 0, 1, 1 );
		}
		// Fractions become box coordinates: the right half (0.5, 0, 1, 1) of 1200x1600 gives left2
		// = 600 and a 600x1600 crop.
		float left2 = viewWidth * pageSliceRect.left;
		float top2 = viewHeight * pageSliceRect.top;
		float right2 = viewWidth * pageSliceRect.right;
		float bottom2 = viewHeight * pageSliceRect.bottom;
		// スライス前のサイズ(背景描画用)
		float baseWidth = viewWidth;
		float baseHeight = viewHeight;
		viewWidth = right2 - left2;
		viewHeight = bottom2 - top2;
		
		// ビットマップのターゲットサイズ
		float scale2 = 1.0f;
		int viewWidth2;
		int viewHeight2;
		// The crop is fitted inside width x height keeping its ratio: 600x1600 into 300x800 gives
		// scale2 = 0.5, and the int casts truncate.
		if( viewWidth / viewHeight > width / height ){
			scale2 = width / viewWidth;
		}else{
			scale2 = height / viewHeight;
		}
		viewWidth2 = (int)(viewWidth * scale2);
		viewHeight2 = (int)(viewHeight * scale2);
		
		Bitmap destBitmap = null;
		Canvas canvas = null;
		try {
			destBitmap = Bitmap.createBitmap( viewWidth2, viewHeight2, Bitmap.Config.ARGB_8888 );
		} catch ( OutOfMemoryError e ) {
			LogUtil.logErrorWithTag( "OutOfMemoryError", "getPageImageInSize:createBitmap" );
			return null;
		}
		
		canvas = new Canvas( destBitmap );
		// The background gets the output scale, the slice origin and the unsliced box size, since
		// the canvas shows only the crop.
		drawTiledBackground(canvas, destBitmap.getWidth(), destBitmap.getHeight(), scale2, left2, top2, baseWidth, baseHeight, forBookmark );
		
		float finalScale = scale2 * scale;
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// Image origin in output pixels: 0.5 × (66.7 − 600) ≈ −266.7, so the left part falls off
		// the canvas.
		float tLeft = scale2 * ( left - left2 );		float tTop = scale2 * ( top - top2 );
		float tRight = tLeft + ( bitmapWidth * finalScale );	float tBottom = tTop + ( bitmapHeight * finalScale );
		// White backing under the image so transparent pixels show white.
		canvas.drawRect( tLeft, tTop, tRight, tBottom, paint );
		Matrix matrix = new Matrix();
		// Scale then translate, so the offset is not scaled.
		matrix.postScale(finalScale, finalScale );
		matrix.postTranslate( tLeft, tTop );
		canvas.drawBitmap(sourceBitmap, matrix, this.filterPaint );
		return destBitmap;
	}
	
	@Override
	public PointF getPageSize( int page ){ 
		// The size is read under zipLock from the header only and divided by the sample size, so
		// it matches loadZipPage's bitmap: 4000x3000 gives 2000x1500.
		if( this.pageSizes.get(page - 1) == null ){
            synchronized( zipLock ){
                try {
                    ZipEntry entry = ((ZipPageEntry) this.entries.get(page - 1)).entry;
                    InputStream is = zipFile.getInputStream(entry);
                    BitmapFactory.Options options = readBoundsOptions(is);
                    if (options != null) {
                        this.pageSizes.set(page - 1, new PointF((float) (options.outWidth / options.inSampleSize), (float) (options.outHeight / options.inSampleSize)));
                    }
                    is.close();
                } catch( Exception e ){
                    LogUtil.logError(e.getLocalizedMessage());
                }
            }
		}
		return (PointF) this.pageSizes.get(page - 1);
	}
}
