/*
 * Renders book pages stored as numbered image files in one folder, calling downloadPage for a file
 * not yet on disk. openDocument must run first: it stores the document info, clears the cancelled
 * flag and gives pageSizes one null slot per page, which getPageSize fills from image headers.
 * renderPage decodes the whole image and fits it into the document's image box. It then crops that
 * box by a fractional slice, scales the crop to the requested size and draws it over a tiled
 * background and a white backing.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FolderPageRenderer extends PageRenderer {
	/*
	 * Open and Close
	 */
	@Override
	public int openDocument( Context context, DocumentItem docInfo ){
		this.cancelled = false;
		this.docInfo = docInfo;
		this.pageSizes = new ArrayList<PointF>();
		// Page N uses slot N-1.
		for( int i = 0; i < this.docInfo.totalPage; i++ ){
			this.pageSizes.add( i, null );
		}
		return 0;
	}
	
	@Override
	public void close(){
		/* nothing to do */
	}

    /*
     * Private Methods
     */
	private BitmapFactory.Options readBoundsOptions( File file ){
		// Returns options holding the image size from a header-only read, reset to decode at full
		// size; null if the file is missing or cannot be opened.
		if( !file.exists() ){ return null; }
		FileInputStream fs = null;
		BitmapFactory.Options options = null;
		try{
			fs = new FileInputStream( file );
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream( fs, new Rect(0, 0, 0, 0), options );
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
		} catch( FileNotFoundException fe ){
		} finally {
			if( fs != null ){
				try{ fs.close(); } catch( IOException ie ){ }
			}
		}
		return options;
	}
	
	private Bitmap decodeBitmapFile( File file ){
		if( ! file.exists() ) return null;
		BitmapFactory.Options options = readBoundsOptions(file);
		Bitmap bitmap = null;
		try{
			bitmap = BitmapFactory.decodeFile( file.getAbsolutePath(), options );
			// An undecodable file is deleted, so the next renderPage calls downloadPage again.
			if( bitmap == null ) file.delete();
		} catch (OutOfMemoryError e ){
			LogUtil.logErrorWithTag( "OutOfMemoryError", "loadImageFile:decodeFile => GC" );
			// Out of memory: collect garbage and retry once with RGB_565, two bytes per pixel
			// instead of four; a second failure gives null.
			System.gc();
			try{
				options.inPreferredConfig = Bitmap.Config.RGB_565; 
				options.inTempStorage = new byte[16 * 1024];
				bitmap = BitmapFactory.decodeFile( file.getAbsolutePath(), options );
			} catch (OutOfMemoryError ee ){
				LogUtil.logErrorWithTag( "OutOfMemoryError", "loadImageFile:decodeFile => Failed" );
				return null;
			}
		}
		if( bitmap == null ) return null;
		if(bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 ) return null;
		return bitmap;
	}	
	
	/*
	 * Public Methods
	 */
	@Override
	public Bitmap renderPage( int page, float width, float height, RectF pageSliceRect, boolean forBookmark ){ 
		if( this.cancelled) return null;
		// The page is zero-padded to six digits, e.g. page 7 gives bookId_000007.
		String filepath = this.docInfo.label + "/" + this.docInfo.bookId + "_" + String.format("%1$06d", page) + "." + this.docInfo.imageExtension;
		File file = new File( filepath );
		if( !file.exists() ){
			// Only a return of 1 counts as success.
			if( this.downloadPage( page, 0, this.docInfo.version ) != 1 ) return null;
		}

		Bitmap sourceBitmap = decodeBitmapFile( file );
		if( sourceBitmap == null ) return null;
		
		float bitmapWidth = (float)sourceBitmap.getWidth();
		float bitmapHeight = (float)sourceBitmap.getHeight();
		
		// 配置
		float scale = 1.0f;
		float left = 0;
		float top = 0;
		float viewWidth = bitmapWidth;
		float viewHeight = bitmapHeight;
		if( forBookmark ){
			// ブックマーク用
		}else{
			// 縦横比に合わせて配置
			viewWidth = this.docInfo.imageWidth;
			// Here the fit box comes from imageWidth and imageHeight of docInfo.
			viewHeight = this.docInfo.imageHeight;
			// Example: a 1000x1500 bitmap in a 1200x1600 box gives 0.667, which is not above 0.75,
			// so scale = 1600/1500 ≈ 1.067 and left = (1200 − 1066.7)/2 ≈ 66.7.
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
		// Slice fractions become box coordinates: the right half (0.5, 0, 1, 1) gives left2 = 600
		// and a 600x1600 crop.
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
		// The crop is fitted inside width x height: 600x1600 into 300x800 gives scale2 = 0.5, and
		// the int casts truncate.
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
		drawTiledBackground(canvas, destBitmap.getWidth(), destBitmap.getHeight(), scale2, left2, top2, baseWidth, baseHeight, forBookmark );

		float finalScale = scale2 * scale;
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		// Output position: tLeft = 0.5 × (66.7 − 600) ≈ −266.7, so the left part of the image
		// falls off the canvas.
		float tLeft = scale2 * ( left - left2 );		float tTop = scale2 * ( top - top2 );
		float tRight = tLeft + ( bitmapWidth * finalScale );	float tBottom = tTop + ( bitmapHeight * finalScale );
		// White under the image's footprint so transparent pixels show white, not the background.
		canvas.drawRect( tLeft, tTop, tRight, tBottom, paint );
		Matrix matrix = new Matrix();
		// Scale before translate, so the offset stays in output pixels.
		matrix.postScale(finalScale, finalScale );
		matrix.postTranslate( tLeft, tTop );
		canvas.drawBitmap(sourceBitmap, matrix, this.filterPaint );
		return destBitmap;
	}
	
	@Override
	public PointF getPageSize( int page ){ 
		// A missing file returns null without downloading and leaves the slot empty, so a later
		// call reads it again.
		if( this.pageSizes.get(page - 1) == null ){
			
			String filepath = this.docInfo.label + "/" + this.docInfo.bookId + "_" + String.format("%1$06d", page) + "." + this.docInfo.imageExtension;
			File file = new File( filepath );
			if( !file.exists() ) return null;
			BitmapFactory.Options options = readBoundsOptions( file );
			if( options != null ){
				this.pageSizes.set( page - 1, new PointF( (float)( options.outWidth / options.inSampleSize ), (float)( options.outHeight / options.inSampleSize ) ) );
			}
		}
		return (PointF) this.pageSizes.get(page - 1);
	}
}
