/*
 * Runs on the handler's thread and puts the downloaded bitmap into the loader's ImageView, fitted
 * by createShadowBitmap to the view's layout size minus padding, with a 3-scaled-pixel shadow
 * border.
 */
package jp.co.renvevo.SideBooks;

import android.graphics.Bitmap;

class ThumbnailSetter implements Runnable {
  final ThumbnailLoader loader;
  final Bitmap bitmap;
  ThumbnailSetter(ThumbnailLoader loader, Bitmap bitmap){
    this.loader = loader;
    this.bitmap = bitmap;
  }
  @Override
  public void run() {
    loader.view.setImageBitmap(loader.manager.createShadowBitmap(bitmap, 
        loader.view.getLayoutParams().width - loader.view.getPaddingLeft() - loader.view.getPaddingRight(),
        loader.view.getLayoutParams().height - loader.view.getPaddingTop() - loader.view.getPaddingBottom(),
        (int)(3 * loader.manager.density)));      
  }
}
