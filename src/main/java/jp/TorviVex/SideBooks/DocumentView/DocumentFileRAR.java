/*
 * Shows the image entries of a RAR archive as document pages. openDocument finds a readable path,
 * copying a content URI into the cache when needed, and lists entry names through the native unrar
 * calls. It keeps only visible image entries and sorts them by digit-padded, case-insensitive name
 * into page order. getPageSize and renderPage then fetch an entry's bytes again through the native
 * call and decode them with a sample size under a shared static lock. renderPage fits the page
 * into the requested size over a tiled background, and close deletes any cached copy.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import app.document.StorageFile;
import util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DocumentFileRAR extends PageRenderer
{

	/**
	 * Static, so native reads and decodes are serialized across every open archive, not just
	 * within one instance.
	 */
	static private Object lock = new Object();

	static private
	class NameComparator implements Comparator
	{
		/**
		 * Reduces compareToIgnoreCase to -1, 0 or 1; since names are zero-padded first, "p2" sorts
		 * before "p10".
		 */
		public int compareNames(PageEntry left,PageEntry right){
			int ret = left.name.compareToIgnoreCase(right.name);
			if( ret < 0 ){
				return -1;
			}
			else if( ret != 0 ){
				return 1;
			}
			return 0;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareNames((PageEntry)o1,(PageEntry)o2);
		}
	}

	static private
	class PageEntry
	{
		/**
		 * Entry name bytes exactly as the native listing returned them; they are handed back to
		 * nativeGetData to read that entry.
		 */
		public byte[] data;
		/**
		 * Decoded name with short digit runs padded, used only as the sort key.
		 */
		public String name;
	}

	private String archivePath; // RAR file path ; content URIs are copied to the cache folder first.
	/**
	 * PageEntry objects in page order; page n is at index n-1.
	 */
	private List entries;
	/**
	 * Non-null only when a content URI was copied into the cache; close deletes this file.
	 */
	private String cachedFilePath = null;

	/**
	 * First decodes only the bounds, then picks a sample size that keeps the decoded image near
	 * 2048×1536 pixels; returns null when data is null.
	 */
	private BitmapFactory.Options computeSampleOptions( byte[] data )
	{
		if( data == null ) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int w = options.outWidth;
		int h = options.outHeight;
		int sample = 1;
		// Example: a 4000×3000 image is 12,000,000 pixels, about 3.81 times this, sqrt gives 1.95,
		// so sample becomes 2.
		int megaSize = 2048*1536;
		if( w*h > megaSize ){
			double d = (double)(w*h)/(double)megaSize;
			sample = (int)(Math.sqrt(d)+1);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return options;
	}

	// temp copy local cache
	private String copyUriToCache( Context context,Uri uri,String path,long fileSize )
	//------------------------------------------------------------------------------------------
	{
		// Uses the internal cache unless its reported free space is under 110% of the file size
		// (100 MB needs 110 MB free), then the external cache; null if there is none.
		String cachePath = context.getCacheDir().getPath() + "/";
		long free = availableBytes( cachePath );
		if( (double)free < (double)fileSize * 1.1 ){
			File externalCacheDir = context.getExternalCacheDir();
			if( externalCacheDir == null ){
				return null;
			}
			cachePath = externalCacheDir.getPath() + "/";
		}
		String cacheFile = cachePath + path;
		try
		{
			File f = new File(cacheFile);
			InputStream is = context.getContentResolver().openInputStream(uri);
			FileOutputStream os = new FileOutputStream(f);
			StreamUtil.copy(is,os);
			if( f.exists() ){
				return f.getAbsolutePath();
			}
		}
		catch( Exception e ){
		}
		// Any exception or a missing output file gives null, which makes openDocument return 1.
		return null;
	}

	private static byte[][] nativeGetEntries( String path ){ return UnrarNative.nativeGetEntries( path ); }

	private static byte[] nativeGetData( String path,byte[] name ){ return UnrarNative.nativeGetData( path,name ); }

	/**
	 * page is 1-based; the lock is held across the native read and both decode attempts, and the
	 * retry reuses the same bytes and sample size. Returns null after a second OutOfMemoryError,
	 * another exception, or an empty bitmap.
	 */
	private Bitmap loadPageBitmap( int page )
	//------------------------------------------------------------------------------------------
	// Decodes the page image ; on OutOfMemoryError retries once with RGB_565.
	{
		BitmapFactory.Options options = null;
		synchronized( lock )
		{
			Bitmap bitmap = null;
			byte[] byteArray = null;
			try
			{
				PageEntry p = (PageEntry)entries.get( page-1 );
				byteArray = nativeGetData( archivePath,p.data.clone() );
				options = computeSampleOptions( byteArray );
				bitmap = BitmapFactory.decodeByteArray( byteArray,0,byteArray.length,options);
			}
			catch( OutOfMemoryError e ){
				LogUtil.logWarning( "OutOfMemoryError: loadImageFile:decodeFile => GC" );
				System.gc();
				try
				{
					// options is still null if memory ran out before computeSampleOptions
					// returned, e.g. in the native read; the bitmap then stays null.
					if( options != null ){
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inTempStorage = new byte[ 16 * 1024 ];
						bitmap = BitmapFactory.decodeByteArray( byteArray,0,byteArray.length,options );
					}
				}
				catch( OutOfMemoryError e2 ){
					LogUtil.logWarning( "OutOfMemoryError: loadImageFile:decodeFile => Failed" );
					return null;
				}
				catch( Exception e2 ){
					LogUtil.logError(e2.getLocalizedMessage());
				}
			}
			catch( Exception e ){
				LogUtil.logError(e.getLocalizedMessage());
			}
			if( bitmap == null ) return null;
			if( bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 ) return null;
			return bitmap;
		}
	}

	//==========================================================================================
	// Public
	//==========================================================================================

	@Override
	public void close()
	{
		if( cachedFilePath != null ){
			File f = new File( cachedFilePath );
			f.delete();
		}
	}

	/**
	 * Returns 0 on success and 1 on failure, resetting cancelled first. With a searchKey URI, API
	 * 22 and below first try to resolve a direct readable path; otherwise the file is copied to
	 * the cache as bookId.extension. Without one, the path is built from directoryPath.
	 */
	@Override
	public
	int openDocument( Context context,DocumentItem info )
	//------------------------------------------------------------------------------------------
	{
		cancelled = false;
		String filePath = null;
		if( info.searchKey != null ){
			if( Build.VERSION.SDK_INT <= 22 ){
				filePath = StorageFile.resolvePath( Uri.parse(info.searchKey),context);
				filePath += info.folderPath + info.fileName + "." + info.extension;
				File test = new File( filePath );
				if( !test.canRead() ){
					filePath = null;
				}
			}
			if( filePath == null ){
				String targetFileName = info.bookId + "." + info.extension;
				filePath = copyUriToCache( context,Uri.parse(info.searchKey),targetFileName,info.fileSize );
				cachedFilePath = filePath;
				if( filePath == null ){
					return 1;
				}
			}
		}
		else{
			filePath = info.directoryPath + info.fileName + "." + info.extension;
		}
		if( filePath == null ){
			return 1;
		}
		archivePath = filePath;
		entries = new ArrayList();
		byte[][] list = nativeGetEntries( archivePath );
		List<byte[]> byteList = null;
		if( list != null ) byteList = Arrays.asList( list );
		if( byteList == null ){
			close();
			return 1;
		}
		for( byte[] data : byteList )
		{
			String name = null;
			try
			{
				name = new String( data );
			}
			catch( Exception e ){
				LogUtil.logError(e.getLocalizedMessage());
			}
			if( name == null ) continue;
			// Skips hidden entries: names starting with a dot or containing a dot-prefixed path
			// segment.
			if( name.startsWith(".") || name.indexOf("/.") >= 0 ) continue;
			int index = name.lastIndexOf(".");
			// No dot, or one only at the start, means no usable extension.
			if( index <= 0 ) continue;
			String ext = (String)name.substring(index+1);
			if( ext.compareToIgnoreCase( "jpeg" ) == 0 || ext.compareToIgnoreCase( "jpg" ) == 0 || ext.compareToIgnoreCase( "png" ) == 0 || ext.compareToIgnoreCase( "gif" ) == 0 || ext.compareToIgnoreCase( "bmp" ) == 0 ){
				PageEntry entry = new PageEntry();
				entry.data = data;
				// Pads isolated digit runs to four digits so string order matches numeric order:
				// "img7.jpg" becomes "img0007.jpg", and in the next pass "img12.jpg" becomes
				// "img0012.jpg"; runs of four or more digits are left alone.
				entry.name = name.replaceAll("(\\D|^)(\\d{1})(?!\\d)", "$1000$2");
				entry.name = entry.name.replaceAll("(\\D|^)(\\d{2})(?!\\d)", "$100$2");
				entry.name = entry.name.replaceAll("(\\D|^)(\\d{3})(?!\\d)", "$10$2");
				entries.add( entry );
			}
		}
		if( entries.size() == 0 ){
			close();
			return 1;
		}
		Collections.sort( entries,new NameComparator());
		docInfo = info;
		docInfo.totalPage = entries.size();
		// One null slot per page so getPageSize can fill sizes lazily by index.
		pageSizes = new ArrayList<>();
		for( int p=0;p < docInfo.totalPage; p++ ){
			pageSizes.add( p,null );
		}
		return 0;
	}

	/**
	 * Chooses the page whose size renderPage uses as the common box for all pages. Integer
	 * division already truncates: 30 pages gives 1+4=5, 10 pages gives 1+5=6, 1 page gives 1.
	 */
	@Override
	public
	int getSpreadCount()
	//------------------------------------------------------------------------------------------
	{
		int nf = 0;
		if( docInfo.totalPage > 20) {
			nf = (int)Math.floor(docInfo.totalPage/7);
		}
		else{
			nf = (int)Math.floor(docInfo.totalPage/2);
		}
		return 1 + nf;
	}
	/**
	 * Caches the sampled size from header bounds: 4000×3000 with sample 2 is stored as 2000×1500.
	 * If the native read returns null the slot stays null and is retried on the next call.
	 */
	@Override
	public
	PointF getPageSize( int page ){
		if( pageSizes.get(page-1) == null ){
			synchronized( lock ){
				PageEntry p = (PageEntry)entries.get( page-1 );
				BitmapFactory.Options options = computeSampleOptions( nativeGetData( archivePath,p.data ) );
				if( options != null ){
					PointF size = new PointF(options.outWidth / options.inSampleSize,options.outHeight / options.inSampleSize);
					pageSizes.set( page-1,size );
				}
			}
		}
		return (PointF)pageSizes.get( page-1 );
	}

	/**
	 * Returns null when cancelled or when loading or allocation fails. selRect is in 0–1 fractions
	 * of the page box, and outFull uses the image's own size as that box.
	 */
	@Override
	public
	Bitmap renderPage( int page,float width,float height,RectF selRect,boolean outFull )
	//------------------------------------------------------------------------------------------
	{
		if( cancelled ) return null;
		Bitmap bmp0 = loadPageBitmap( page );
		if( bmp0 == null ) return null;

		// ページを描画する幅・高さ・オフセットの計算
		float bmp_width = (float)bmp0.getWidth();
		float bmp_height = (float)bmp0.getHeight();
		float draw_width = 1.0f;
		float draw_height = 1.0f;
		float page_scale = 1.0f;
		float page_offset_x = 0.0f;
		float page_offset_y = 0.0f;

		if( outFull )
		{
			// 画像サイズのまま
			draw_width = bmp_width;
			draw_height = bmp_height;
		}
		else
		{
			// 基準ページの描画サイズ
			draw_width = (float)getPageSize( getSpreadCount() ).x;
			draw_height = (float)getPageSize( getSpreadCount() ).y;

			// 画像縮尺計算、横基準か縦基準か
			if( bmp_width / bmp_height > draw_width / draw_height ){
				// 横基準
				float t = draw_width/bmp_width;
				page_offset_y = ( draw_height-t*bmp_height)/2.0f;
				page_scale = t;
			} else {
				// 縦基準
				float t = draw_height/bmp_height;
				page_offset_x = (draw_width-t*bmp_width)/2.0f;
				page_scale = t;
			}
		}

		// ビュー領域反映前のサイズ（選択範囲による切り出しの考慮）
		if( selRect == null ){
			selRect = new RectF(0,0,1,1);	// nullのとき画像全表示
		}

		float s0, s1, t0, t1, w0, h0;
		s0 = draw_width*selRect.left;
		t0 = draw_height*selRect.top;
		s1 = draw_width*selRect.right;
		t1 = draw_height*selRect.bottom;
		w0 = s1 - s0;
		h0 = t1 - t0;

		// 最終描画サイズの決定
		float m;
		// Example: a 2000×1500 crop into 1000×1000 has ratio 1.33 > 1, so m=0.5 and the output is
		// 1000×750.
		if( w0/h0 > width/height ){
			// ページの幅にあわせる
			m = width / w0;;
		} else {
			// ページ高にあわせる
			m = height / h0;
		}
		int w = (int)( m * w0 );
		int h = (int)( m * h0 );

		// 切り出し範囲を拡大して出力キャンバスにブリットする
		float left0 = 0;
		float top0 = 0;
		float at0 = page_offset_x;
		float at1 = page_offset_y;

		Bitmap bitmap;
		try
		{
			bitmap = Bitmap.createBitmap( w,h,Bitmap.Config.ARGB_8888);
		}
		catch( OutOfMemoryError e ){
			LogUtil.logWarning( "OutOfMemoryError: getPageImageInSize:createBitmap" );
			return null;
		}
		Canvas canvas = new Canvas(bitmap);

		// Document View の背景を描画
		drawTiledBackground( canvas,bitmap.getWidth(),bitmap.getHeight(),m,s0,t0,draw_width,draw_height,outFull );

		// Combines the fit into the page box with the scale to output size.
		float bmp_scale = m * page_scale;

		// ページの下地を白で塗る
		Paint paint0 = new Paint();
		paint0.setColor( 0xffffffff );
		// Offsets are moved into crop coordinates by subtracting the crop origin, then scaled like
		// everything else.
		at0 = (at0-s0) * m + left0;
		at1 = (at1-t0) * m + top0;
		// The white rectangle sits under the page, so transparent image pixels show white rather
		// than the tiled background.
		canvas.drawRect( at0,at1,at0+bmp_width*bmp_scale,at1+bmp_height*bmp_scale,paint0 );

		// キャンバスにビットマップを描画先に合わせて拡大・移動させて描画
		Matrix m0 = new Matrix();
		m0.postScale( bmp_scale,bmp_scale );
		m0.postTranslate(at0,at1);
		canvas.drawBitmap( bmp0,m0, filterPaint );

		return bitmap;
	}
}
