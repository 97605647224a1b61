/*
 * Image button that draws a preview of a figure's style and color over its normal content. style
 * selects a filled circle, a circle with a line overlay, a tinted text icon or a picture icon, and
 * values outside 0–3 add nothing. The alpha byte of color sets the bitmap alpha, while scale and
 * radius size the circle and insets.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

// 図形の種類・色を示すボタン
public class FigureButton extends ImageButton
{
	/**
	 * Used to look up drawables by name at draw time.
	 */
	String packageName;
	public FigureButton( Context c,AttributeSet a ){
		super(c,a);
		packageName = c.getPackageName();
	}

	protected float scale = 1.5f;
	protected int style = 1;
	protected int color = 0xff00ff00;
	protected float radius = 5.0f;

	@Override
	protected void onDraw(Canvas canvas){

		super.onDraw(canvas);

		Paint paint = new Paint();

		Rect rect = canvas.getClipBounds();
		int sz = (int)(4*scale);
		// Vertical inset that leaves a square of side width-2*sz: a 60×80 clip with sz 6 gives
		// h=16, so the area is 48×48.
		int h = ( rect.height()-(rect.width()-sz*2))/2;
		// The arithmetic shift is negative for alpha of 128 or more; adding 256 maps it to 0–255,
		// so 0xff gives -1 and then 255.
		int a = color >> 24;
		if( a < 0 ){
			a = 256+a;
		}

		int bm_id;
		Rect src;
		switch( style )
		{
		case 0:	// 円と線画像のオーバーレイ
			paint.setAntiAlias(true);
			paint.setColor(color);
			canvas.drawCircle(rect.left + rect.width()/2, rect.top + rect.height()/2, radius*scale, paint);
			paint.setFilterBitmap(true);
			paint.setAlpha(a);
			bm_id = getResources().getIdentifier("figure_overlay_line", "drawable", packageName);
			Bitmap bmp0;
			bmp0 = BitmapFactory.decodeResource(getResources(), bm_id);
			// Source is the square at the left of the bitmap, height by height.
			src = new Rect(0, 0, bmp0.getHeight(), bmp0.getHeight());
			rect.inset(sz, h);
			// Overrides the earlier setAlpha(a), so the line overlay is drawn fully opaque.
			paint.setAlpha(255);
			canvas.drawBitmap(bmp0, src, rect,paint);
			break;
		case 1:	// 円のみ
			paint.setAntiAlias(true);
			paint.setColor(color);
			canvas.drawCircle(rect.left + rect.width()/2, rect.top + rect.height()/2, radius*scale, paint);
			break;
		case 2:	// テキスト画像を指定色で着色して描画
			// Multiplies each channel by color's RGB with nothing added, so white pixels take on
			// color.
			paint.setColorFilter(new LightingColorFilter(color,0x00000000));
			paint.setAlpha(a);
			paint.setFilterBitmap(true);
			bm_id = getResources().getIdentifier("figure_type_text", "drawable", packageName);
			Bitmap bmp2;
			bmp2 = BitmapFactory.decodeResource(getResources(), bm_id);
			src = new Rect(0, 0, bmp2.getHeight(), bmp2.getHeight());

			// The inset shrinks as radius grows: radius 5 at scale 1.5 gives (1-6/12)*14*1.5=10.5,
			// truncated to 10.
			int dw = (int)((1-(radius+1)/3/4)*14.0f*scale);
			int dh = dw;
			rect.inset(sz+dw, h+dh);
			canvas.drawBitmap(bmp2, src, rect,paint);
			break;
		case 3:	// 画像をそのまま描画
			paint.setFilterBitmap(true);
			paint.setAlpha(a);
			bm_id = getResources().getIdentifier("figure_type_pict", "drawable", packageName);
			Bitmap bmp1;
			bmp1 = BitmapFactory.decodeResource(getResources(), bm_id);
			src = new Rect(0, 0, bmp1.getHeight(), bmp1.getHeight());
			rect.inset(sz, h);
			canvas.drawBitmap(bmp1, src, rect,paint);
			break;
		}

		if( isSelected() )
		{
		}
	}
}
