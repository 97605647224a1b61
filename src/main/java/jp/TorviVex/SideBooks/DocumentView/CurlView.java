/*
 * Draws a page-turn curl over a GL surface using three CurlMesh objects. setCurlDirection loads
 * the neighbouring page bitmap into a mesh and registers it with the renderer, and updateCurl
 * bends backMesh toward a point. updateAnimation, the CurlListener callback, moves capPoint from
 * startPoint to endPoint over animationDuration. When that time has passed, it swaps or drops
 * meshes and posts page moves to the controller's handler. Shared state is curlState,
 * curlDirection, animating and which mesh objects currentMesh and backMesh hold. controller must
 * be set before onPageSizeChanged, redrawImage, setCurlDirection, updateCurl or updateAnimation
 * run, because each of them dereferences it.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

public class CurlView extends GLSurfaceView implements CurlRenderer.CurlListener {

    /**
     * With values 1 and 2, layoutMode picks which mesh is swapped or removed when the animation
     * ends; any value other than 3 also resets curlDirection and posts a redraw.
     */
    protected int curlState;                                         /** Curl state. */

    /**
     * 0 means no curl, 1 means the previous page was loaded and 2 means the next page;
     * redrawImage(0) does nothing while this is nonzero.
     */
    protected int curlDirection = 0;
    protected PointF capPoint = new PointF();

    /**
     * Scratch point that updateCurl scales and bends, so the caller's point is never changed.
     */
    private PointF movePoint = new PointF();
    protected boolean  animating = false;                  			   	   /** 动画时，将变量设置为true*/
    protected PointF startPoint       = new PointF();                      /** 开始点位  */
    protected PointF endPoint         = new PointF();                      /** 结束点位  */
    protected long   animationStartTime;          						   /** 动画开始时间*/
    /**
     * Milliseconds, compared against System.currentTimeMillis differences.
     */
    protected long   animationDuration = 300;		   	/** 动画持续时间*/
    protected DocumentController controller;
    /**
     * currentMesh shows the resting page; backMesh is the only mesh updateCurl bends, and the two
     * objects trade roles on swaps.
     */
    private CurlMesh currentMesh;
    private CurlMesh backMesh;    
	protected CurlRenderer renderer;
    private CurlMesh frontMesh;

    public CurlView(Context context) {
        super(context);
        renderer = new CurlRenderer(this);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, so every change to meshes or colour below is
        // followed by one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    	frontMesh   = new CurlMesh(30);
		currentMesh = new CurlMesh(30); //今回のページ　
		backMesh    = new CurlMesh(30);
		frontMesh.setFlipped(true);
		currentMesh.setFlipped(false);
    }

	/**
	 * 2のべき乗に切り上げる
	 */
	private int nextPowerOfTwo(int i) {
		// Subtracting 1 first keeps exact powers unchanged, and the OR-shifts copy the top set bit
		// into every lower bit: 600 gives 599, which smears to 1023 and returns 1024, while 512
		// returns 512. An input of 0 returns 0.
		int j = i - 1;
		int k = j | (j >> 1);
		int l = k | (k >> 2);
		int i1 = l | (l >> 4);
		int j1 = i1 | (i1 >> 8);
		int k1 = j1 | (j1 >> 16);
		return 1 + (k1 | (k1 >> 32));
	}

	/**
	 * CurlMeshにBitmap設定
	 * @param bitmap
	 * @param curlmesh
	 */
	private void setPageBitmap(Bitmap bitmap, CurlMesh curlmesh, int i, int j) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The texture is padded to powers of two, and the width/texture ratios tell the mesh how
		// much of it holds the page: 600x800 gives 1024x1024 and ratios of about 0.586 and 0.781.
		int textureWidth = nextPowerOfTwo(width);
		int textureHeight = nextPowerOfTwo(height);
		Bitmap texture;
		Canvas canvas;
		Paint paint = new Paint();
		// The page is copied 1:1 at the origin with no scaling, so filtering, antialiasing and
		// dithering are turned off.
		paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        paint.setDither(false);
		try {
			// RGB_565 takes 2 bytes per pixel, so a 1024x1024 texture needs 2 MB.
			texture = Bitmap.createBitmap(textureWidth, textureHeight, android.graphics.Bitmap.Config.RGB_565);
		} catch (OutOfMemoryError e) {
			LogUtil.logErrorWithTag("OutOfMemoryError","CurlMesh:setBitmap createBitmap");
			// After one OutOfMemoryError the allocation is retried once after a gc hint; if that
			// also fails, a 1x1 white bitmap stands in for the page.
			System.gc();
			try {
				texture = Bitmap.createBitmap(textureWidth, textureHeight, android.graphics.Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError retryError) {
				LogUtil.logErrorWithTag("OutOfMemoryError","CurlMesh:setBitmap createBitmap");
				texture = Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.RGB_565);
				texture.eraseColor(Color.WHITE);
			}
	    }
	    canvas = new Canvas(texture);
    	canvas.drawBitmap(bitmap, 0F, 0F, paint);    
		curlmesh.setBitmap(texture, (float)width / (float)textureWidth, (float)height / (float)textureHeight);
	}

	/**
	 * ページサイズの設定が変わった場合に、描画ページの再作成
	 * @param width
	 * @param height
	 */
    @Override
    public void onPageSizeChanged(int width, int height) {
    	LogUtil.logDebugWithTag("CurlSize","CurlView.onPageSizeChanged"+ width +", "+ height);
    	// All three meshes are unregistered and only currentMesh is re-added, so after a resize
    	// only the current page is drawn, even if a curl was in progress.
    	renderer.removeCurlMesh(frontMesh);
		renderer.removeCurlMesh(currentMesh);
		renderer.removeCurlMesh(backMesh);
		DocumentController controller1 = controller;
		int i = controller1.curPageState[0];
		setPageBitmap(controller1.currentPageBitmap, currentMesh, i, 0);
		currentMesh.setRect(renderer.getPageRect(2));
		currentMesh.setFlipped(false);
		currentMesh.rebuild();
		renderer.addCurlMesh(currentMesh);

        requestRender();
    }

    /**
     * 各フレーム毎のアニメーション設定
     */
    @Override
    public void updateAnimation() {
    	if(!animating) {
    		return;
    	}
    	
        long l = System.currentTimeMillis();
        // Example: with a start of 1000 ms and a duration of 300, the first frame after 1300 ms
        // finishes the turn.
        if (l > animationStartTime + animationDuration) {
            CurlMesh mesh;
            // The two layout modes mirror each other: the curl state that swaps meshes in one mode
            // only drops backMesh in the other.
            if (controller.layoutMode == 1) {
            	if (curlState == 1) {
                    // The curled mesh becomes currentMesh, and the old current page is
                    // unregistered and reused later as backMesh.
                    mesh = currentMesh;
                    currentMesh = backMesh;
                    backMesh = mesh;
    				renderer.removeCurlMesh(mesh);
                    if(curlDirection == 2) {
                    	LogUtil.logDebugWithTag("CurlView", "CurlEnd+");
                    	// UIスレッドでコントローラーに通知する
                    	controller.handler.post(new Runnable() {
                    		@Override
                            public void run() {
                                	controller.movePageBy(1);
                            }
                        });
                    }
                } else if (curlState == 2) {
    				// The curl is abandoned: the curled mesh is unregistered and currentMesh stays
    				// as it was.
    				renderer.removeCurlMesh(backMesh);
                    if(curlDirection == 1) {
                    	LogUtil.logDebugWithTag("CurlView", "CurlEnd-");
                    	controller.handler.post(new Runnable() {
                    		@Override
                            public void run() {
                                	controller.movePageBy(-1);
                            }
                        });
                    }
                }
            }else {
            	 if (curlState == 2) {
                     mesh = currentMesh;
                     currentMesh = backMesh;
                     backMesh = mesh;
     				renderer.removeCurlMesh(mesh);
                     if(curlDirection == 1) {
                     	LogUtil.logDebugWithTag("CurlView", "CurlEnd-");
                     	controller.handler.post(new Runnable() {
                     		@Override
                            public void run() {
                                 	controller.movePageBy(-1);
                             }
                         });
                     }
                 } else if (curlState == 1) {
     				renderer.removeCurlMesh(backMesh);
                    if(curlDirection == 2) {
                     	LogUtil.logDebugWithTag("CurlView", "CurlEnd+");
                     	controller.handler.post(new Runnable() {
                     		@Override
                             public void run() {
                                 	controller.movePageBy(1);
                              }
                         });
                    }
                 }
            }
            // curlDirection is cleared before posting, because redrawImage(0) returns early while
            // it is nonzero. The handler runs posts in order, so this redraw follows any
            // movePageBy(±1) posted above.
            if (curlState != 3) {
            	curlDirection = 0;
            	LogUtil.logDebugWithTag("CurlView", "CurlNone");
            	controller.handler.post(new Runnable() {
            		@Override
                    public void run() {
				        	redrawImage(0);
                			controller.movePageBy(0);
                    }
                });
            }
            animating = false;
        } else {
            // capPoint is reset to startPoint every frame, so the position is absolute rather than
            // accumulated.
            capPoint.set(startPoint);
            // Square-root easing gives a fast start: 75 ms into 300 gives t = 0.25 and f = 0.5, so
            // half the distance is covered in the first quarter of the time.
            float f = (float) Math.sqrt((double) (l - animationStartTime) / (double) animationDuration);
            capPoint.x = capPoint.x + ((endPoint.x - startPoint.x) * f);
            capPoint.y = capPoint.y + ((endPoint.y - startPoint.y) * f);
            updateCurl(capPoint);
        }
        return;
    }

    /**
     * 現在のページを再描画する。
     */
    public void redrawImage(int animation) 
    {
	    LogUtil.logDebugWithTag("CurlView","redrawImage:"+animation);
	    // A value of -1 only logs; 0 redraws when no curl is active; other values do nothing.
	    if(animation == -1) {
	    	return;
	    }
	    
        if(animation == 0) {
        	// During a curl the meshes may hold a neighbouring page, so the current page is not
        	// reloaded.
        	if(curlDirection != 0) {        	                        
        		return;
        	} 
        	
    	    int i = controller.curPageState[0];
    	    setPageBitmap(controller.currentPageBitmap, currentMesh, i, 0);
    	    currentMesh.setRect(renderer.getPageRect(2));
    	    currentMesh.setFlipped(false);
    	    currentMesh.rebuild();
    	    requestRender();
        }
    }

    /**
     * ビューのサイズとページサイズから余白の割合を求め、レンダラーに設定する。
     *
     * @param width
     *            ビューの幅
     * @param height
     *            ビューの高さ
     */
    public void updateCurlPosition(int width,int height) {
    	float fWidth = width;
    	float pWidth = controller.pageWidth;
    	// Margin as a fraction of the view on each side: a view width of 1080 and a page width of
    	// 900 give 180/2/1080 ≈ 0.083. It is negative if the page is larger than the view.
    	float marginX = (fWidth - pWidth) / 2.0F / fWidth;
    	float fHeight = height;
    	float pHeight = controller.pageHeight;
    	float marginY = (fHeight - pHeight) / 2.0F / fHeight;
        renderer.setCurlPosition(marginX, marginY, marginX, marginY);
    }

    
   /**
    * カール方向に応じてメッシュにページ画像を設定する。
    *
    * @param direction
    *            カール方向
    */
    protected void setCurlDirection(int direction) {
	    // In layoutMode 1, a backward turn loads the previous page into a swapped currentMesh and
	    // bends the old current page. A forward turn adds the next page as backMesh, to be bent
	    // in. The other mode mirrors this.
	    if(controller.layoutMode == 1) {
	        	switch (direction) {
		        case 1:  {
		    		CurlMesh mesh;
		    		mesh = backMesh;
		            backMesh = currentMesh;
		            currentMesh = mesh;
		    	    setPageBitmap(controller.prevPageBitmap, currentMesh, controller.leftPageCoords[0],-1);
		    	    currentMesh.setRect(renderer.getPageRect(2));
		    	    currentMesh.setFlipped(false);     
		    	    currentMesh.rebuild();
		    		// Both meshes are unregistered and re-added with currentMesh first, so the
		    		// renderer receives them in this order whatever it held before.
		    		renderer.removeCurlMesh(currentMesh);
		    		renderer.removeCurlMesh(backMesh);
		    		renderer.addCurlMesh(currentMesh);
		    		renderer.addCurlMesh(backMesh);
		        	break;
		        }
			
		        case 2:           	{
		        	setPageBitmap(controller.nextPageBitmap, backMesh, controller.nextPageIds[0],1);
					backMesh.setRect(renderer.getPageRect(2));
					backMesh.setFlipped(false);
					backMesh.rebuild();
					renderer.addCurlMesh(backMesh);
		        	break;
		        }
	       }
	    } else {
	           switch (direction) {
		       case 1:  {
	    	    	setPageBitmap(controller.prevPageBitmap, backMesh, controller.leftPageCoords[0],-1);
	    	    	backMesh.setRect(renderer.getPageRect(2));
	    	    	backMesh.setFlipped(false);
	    	    	backMesh.rebuild();
	    			renderer.addCurlMesh(backMesh);
		        	break;
		        }
	          case 2:           	{
					CurlMesh mesh;
					mesh = backMesh;
		            backMesh = currentMesh;
		            currentMesh = mesh;
		    	    setPageBitmap(controller.nextPageBitmap, currentMesh, controller.nextPageIds[0],1);
		    	    currentMesh.setRect(renderer.getPageRect(2));
		    	    currentMesh.setFlipped(false);     
		    	    currentMesh.rebuild();
		    		renderer.removeCurlMesh(currentMesh);
		    		renderer.removeCurlMesh(backMesh);
		    		renderer.addCurlMesh(currentMesh);
		    		renderer.addCurlMesh(backMesh);
		        	break;
		          }
	           }
	    }
	    // Recorded last, so updateAnimation posts movePageBy(1) or movePageBy(-1) only for the
	    // direction that was actually set up.
	    curlDirection  = direction;
    }

    /** タッチ位置からカールの位置と角度を求めてメッシュを更新する */
    protected void updateCurl(PointF curlPoint) {
    	float pageWidth = renderer.getPageRect(2).width();
    	double radius;
    	// The curl radius is one fifth of the page rect width; for a width of 2.0 it is 0.4.
    	radius = pageWidth / 5.0F;
        double discource = 0,shrink;  //收缩比例
        movePoint.set(curlPoint);
        // x is stretched by 1.5, so the curl moves ahead of the touch point.
        movePoint.x *= 1.5F;
        RectF rectF = renderer.getPageRect(2);
        if(controller.layoutMode == 1) {
			if(movePoint.x < rectF.left) {
				// 左端より外側はそのまま
			}else if(movePoint.x > rectF.right) {
				movePoint.y = 0.0F;
			}else {
				// shrink is 0 at the right edge and -1 at the left edge, so y is scaled from 0 up
				// to its full value. Example: for a rect from -1 to 1 and x = 0, shrink is -0.5
				// and y is halved.
				shrink = (movePoint.x - rectF.right) / (rectF.width());
		        movePoint.y *= -1*shrink;
			}
            discource = Math.abs(movePoint.y) * 90.0F;
            discource = 0 + discource ;
            if(!(movePoint.y > 0))
            		discource = -discource;
        }else {
			if(movePoint.x > rectF.right) {
				// 右端より外側はそのまま
			}else if(movePoint.x < rectF.left) {
				movePoint.y = 0.0F;
			}else {
				// In this mode shrink runs from 0 at the left edge to 1 at the right edge.
				shrink = (movePoint.x - rectF.left) / (rectF.width());
				movePoint.y *= shrink ;
			}
            // Mirrored angle: y = 0.5 gives 135°, and y = 0 gives -180° because the sign test
            // fails.
            discource = 180.0F - Math.abs(movePoint.y) * 90.0F;
            if(!(movePoint.y > 0))
            		discource = -discource;
        }
        
        discource = discource / 180 * Math.PI;
        backMesh.curlTo(movePoint, discource,radius);
        requestRender();
    }
    
    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
    }

    @Override
    public void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
        LogUtil.logDebugWithTag("CurlSize","CurlView.onSizeChanged "+ paramInt1 +", "+ paramInt2);
    }

    @Override
    public void setBackgroundColor(final int color) {
        // The colour goes to the GL renderer rather than the View background, so a frame must be
        // requested to show it.
        renderer.setBackgroundColor(color);
        requestRender();
    }
}
