package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentController extends FrameLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private static final String logTag;

    private String fromMode = "none";

    //Touch position variables
    private float downX,downY;
	private float lastX,lastY;
	private long dragStartTime;
	private float velocityX,velocityY;
	private float prevVelocityX,prevVelocityY;
	private PointF swipeOffset=new PointF(0,0);
	private float startScale; //ピンチ時のスケール値を格納
	private float pinchStartDistance; //ズーム開始時のピッチ間距離
	private float edgeWidth;

    //Bitmapsholder
	public Bitmap currentBitmap,prevPageBitmap,nextPageBitmap,cacheBitmap,nextBitmap;

    public int currentPage;
    public int pageIndexOffset;
    public int pagesPerScreen = 1;
    protected int layoutMode = 0;
    protected boolean doublePage = true;
    protected DocumentItem document;
    private boolean animating;
    protected PageSurfaceView zoomController;
	private float maxZoom =16.0f;
    public int defaultPageCount = 1;
	public float density;
	public Map annotationMap = null;
	private FigureEditView documentEditor;
	private int historyIndex = 0;
	private boolean historyLocked = false;

    private boolean onDrawTouch(View v,MotionEvent event){
		// When handleEditTouch returns false the event is still reported as consumed, so no other
		// handler sees it. The 12 is in dp and is scaled to pixels by density.
		if (!handleEditTouch(event, density * 12)) return true;

		if(fromMode.equals("Down")){
			documentEditor.displayPanel.setVisibility(View.INVISIBLE);
			documentEditor.writingPanel.setVisibility(View.INVISIBLE);
			downX= lastX =event.getX();
			downY= lastY =event.getY();
			// Only a positive page index counts as a touch on a page. Everything that follows
			// ignores touches that land outside every page.
			int pageIndex = findPageAt(new Point(),event.getX(), event.getY());
			if((documentEditor.penButton.style == 2 ||documentEditor.penButton.style == 3) && pageIndex >0){
				documentEditor.penPanel.setVisibility(View.INVISIBLE);
			}
			if (pageIndex > 0){
				documentEditor.figureCounter = pageIndex;
				documentEditor.lastTouchPoint = documentEditor.toRelativePoint(getPageRect(pageIndex), new Point((int)event.getX(),(int) event.getY()));
			}
		} else if(fromMode.equals("MultiDown")){
			setControllPannelVisible(false);
			// The finger distance at the start of the pinch is the base for every later zoom ratio
			// in this gesture.
			pinchStartDistance =(float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			startScale = zoomController.zoom;
			setCurling(false);
		} else if(fromMode.equals("PinchStart") || fromMode.equals("Pinching")){
			documentEditor.setVisibilityBarMaximizeButton(false);
			float currentDistance =(float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)); //ズーム後のピッチ間の距離を取得
			setCurling(false);
			// The zoom scales linearly with finger spread. For example, startScale 2 with the
			// spread growing from 100 to 150 px gives 3.0.
			float zoomAtScale = startScale *(currentDistance / pinchStartDistance);
			LogUtil.logDebugWithTag("MainView", "zoomAtScale:"+zoomAtScale);

			// The zoom is clamped to the range 1 to maxZoom (16), so a pinch can never shrink the
			// page below fit size.
			if(zoomAtScale <1)zoomAtScale =1.0f;
			if(zoomAtScale > maxZoom)
		    	zoomAtScale =maxZoom;
		    // The zoom is anchored at the midpoint between the two fingers.
		    zoomController.animateZoom(zoomAtScale,(event.getX(0)+event.getX(1))/2, (event.getY(0)+event.getY(1))/2, 1);
		    // Velocities are cleared so that a pinch never leaves behind a fling speed for the
		    // next MultiDragEnd.
		    velocityX = velocityY =prevVelocityX= prevVelocityY = 0.0f;
		    lastX=event.getX();lastY=event.getY();
		} else if(fromMode.equals("PinchEnd")){
			documentEditor.setVisibilityBarMaximizeButton(true);
			setCurling(true);
		} else if(fromMode.equals("MultiDragStart")){
			setControllPannelVisible(false);
			setCurling(false);
			lastX=event.getX();lastY=event.getY();
		} else if(fromMode.equals("MultiDragging")){
			documentEditor.setVisibilityBarMaximizeButton(false);
			long dt =System.currentTimeMillis()-dragStartTime;	dragStartTime=System.currentTimeMillis();
			prevVelocityX=velocityX;prevVelocityY=velocityY;velocityX=(event.getX()-lastX)*10/dt;velocityY=(event.getY()-lastY)*10/dt;
			velocityX=(event.getX()-lastX);velocityY=(event.getY()-lastY);
			PointF stopPt = zoomController.scrollBy(event.getX()-lastX,event.getY()-lastY,true);//動きに応じたスクロール開始
			//スクロールできない方向についてはオフセットとして保持
			swipeOffset.x =(float)((stopPt.x==0)? swipeOffset.x+event.getX()-lastX:0.0);
			swipeOffset.y =(float)((stopPt.y==0)? swipeOffset.y+event.getY()-lastY:0.0);
			LogUtil.logDebugWithTag("MainView", "fSwipePtValue"+swipeOffset.x+", "+swipeOffset.y);
			lastX=event.getX();lastY=event.getY();

		} else if(fromMode.equals("MultiDragEnd")){
			LogUtil.logDebugWithTag(logTag, "SPEED="+velocityX+" "+velocityY);
			documentEditor.setVisibilityBarMaximizeButton(true);
			// Of the last two samples, the larger speed is kept, so a slow final event as the
			// fingers lift does not cancel the fling.
			if(Math.abs(velocityX) < Math.abs(prevVelocityX)) velocityX = prevVelocityX;
			if(Math.abs(velocityY) < Math.abs(prevVelocityY)) velocityY = prevVelocityY;
			// A fling starts only above 10 dp of movement per event, which is 20 px at density 2.
			// Anything slower just turns curling back on.
			if(Math.hypot(velocityX,velocityY) > density*10)
				zoomController.onSwipe(velocityX,velocityY);
			else
				setCurling(true);
			swipeOffset.set(0, 0);
		} else if(fromMode.equals("Click") || fromMode.equals("Dragging")){
			documentEditor.setVisibilityBarMaximizeButton(false);
			Point currentTouchPoint = new Point();
			int pageIndex = findPageAt(currentTouchPoint,event.getX(),event.getY());
			if(documentEditor.penButton.style == 0 || documentEditor.penButton.style == 1){
				if(pageIndex > 0){
					// With style 1, moving onto another page while a figure is pending closes that
					// figure on its original page with two copies of the current point, then
					// commits it. A new figure then starts on the new page.
					if (pageIndex != documentEditor.figureCounter && documentEditor.pendingFigure !=null && documentEditor.penButton.style == 1){
						//p1にする点p0を追加,新p1を追加
						if(documentEditor.figureCounter > 0){
							documentEditor.pendingFigure.points.add(documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int)event.getY())));
							documentEditor.pendingFigure.points.add(documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int)event.getY())));
						}
							documentEditor.commitPendingFigure();
					}
					// Each new figure is one history step. The index is bumped and historyLimit is
					// set to match, so redo cannot go past this step.
					if(documentEditor.pendingFigure == null){
						documentEditor.pruneDeletedFigures();
						documentEditor.historyLimit = ++documentEditor.historyIndex;
						documentEditor.updateUndoRedoButtons();
						documentEditor.pendingFigure = new FigureItem();
						documentEditor.pendingFigure.shared = (defaultPageCount == 2) ? 1 : 0;
						documentEditor.pendingFigure.figureType = documentEditor.penButton.style;
						// Stroke width is 8 for radius 1, otherwise (radius-1)*16. For example,
						// radius 3 gives 32.
						documentEditor.pendingFigure.width = (documentEditor.penButton.radius == 1) ? 8 : (documentEditor.penButton.radius-1)*16;
						documentEditor.pendingFigure.color = documentEditor.penButton.color;
						ArrayList basePoints = new ArrayList();
						// The first point is the previous touch position, not the current one, so
						// the stroke begins where the finger actually went down.
						basePoints.add(documentEditor.toRelativePoint(getPageRect(pageIndex), new Point((int)lastX,(int)lastY)));
						documentEditor.dragOffset = new PointF(event.getX(),event.getY());
						documentEditor.pendingFigure.points = basePoints;
						documentEditor.pendingFigure.filePage = pageIndex;
						documentEditor.pendingFigure.strokeIndex = documentEditor.historyIndex;
						documentEditor.pendingFigure.pointCount = 0;
					}
					// Style 0 keeps exactly two points. The first move adds the second point, and
					// later moves reshape those same two points.
					if (documentEditor.penButton.style == 0){
						if(documentEditor.pendingFigure.points.size()==1){
							documentEditor.pendingFigure.points.add(currentTouchPoint);
						}else{
							// Within 12 dp of dragOffset the point is left unsnapped (axis 0).
							// Otherwise the line snaps horizontal when |dx| >= |dy| and vertical
							// when |dy| is larger.
							int axis = 1;//1は水平、２は垂直、０は点
							if (Math.hypot(documentEditor.dragOffset.x-event.getX(), documentEditor.dragOffset.y-event.getY()) < density*12) axis = 0;
							if(axis == 1 && Math.abs(documentEditor.dragOffset.x-event.getX()) < Math.abs(documentEditor.dragOffset.y - event.getY())) axis = 2;
							if(axis == 1)documentEditor.dragOffset.y = event.getY();
							else if(axis == 2)documentEditor.dragOffset.x = event.getX();
							RectF pageRect = getPageRect(documentEditor.pendingFigure.filePage );
							Point prev = documentEditor.toRelativePoint(pageRect,new Point((int)event.getX(), (int)event.getY()));
								float px = documentEditor.dragOffset.x;
								float py = documentEditor.dragOffset.y;
								// Points are updated only while the snapped position stays inside
								// the figure's page. Point 0 is aligned with point 1 on the
								// snapped axis, which keeps the line straight.
								if(pageRect.contains(px,py)){
									((Point)documentEditor.pendingFigure.points.get(1)).x = prev.x;
									((Point)documentEditor.pendingFigure.points.get(1)).y = prev.y;
									if(axis == 1)((Point)documentEditor.pendingFigure.points.get(0)).y = prev.y;
									else if(axis == 2)((Point)documentEditor.pendingFigure.points.get(0)).x = prev.x;
								}
						}

					} else {
						documentEditor.pendingFigure.points.add(currentTouchPoint);

					}

					// The preview is redrawn every divideCount points. Up to 999 points that means
					// every point, from 1000 to 1999 every second point, and so on. This caps
					// redraw cost on long strokes.
					int divideCount = documentEditor.pendingFigure.points.size() / 1000 + 1;
					if(documentEditor.pendingFigure.points.size() % divideCount == 0)
						documentEditor.invalidatePreview();

				} else {
					// With style 1, a finger leaving every page ends the pending figure on the
					// last page it touched.
					if (documentEditor.figureCounter > 0 && documentEditor.penButton.style == 1){
						documentEditor.pendingFigure.points.add(documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int)event.getY())));
						documentEditor.pendingFigure.points.add(documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int)event.getY())));
					}
					if(documentEditor.penButton.style == 1){
						documentEditor.commitPendingFigure();
					}
				}

				if(pageIndex != documentEditor.figureCounter)
					documentEditor.figureCounter = pageIndex;
			}
			lastX=event.getX();
			lastY=event.getY();
			// A click commits the figure. For styles 0 and 1, resetting figureCounter to 0 makes
			// the next stroke start a fresh figure.
			if(fromMode.equals("Click")) {
				documentEditor.setVisibilityBarMaximizeButton(true);
				documentEditor.commitPendingFigure();
				if(documentEditor.penButton.style == 0 || documentEditor.penButton.style == 1){
					documentEditor.figureCounter = 0;
				}else if (pageIndex > 0){
					if(documentEditor.penButton.style == 2){
                        updatePageLabel();
					} else if(documentEditor.penButton.style == 3)
                        notifyListener();
				}

			}


		} else if(fromMode.equals("DragEnd")){
		documentEditor.setVisibilityBarMaximizeButton(true);
		    documentEditor.commitPendingFigure();
			if (documentEditor.penButton.style == 0 || documentEditor.penButton.style == 1){
				documentEditor.figureCounter = 0;
			}
		}
        return true;
	}

    private boolean onMemoTouch(View v, MotionEvent event) {


        if (!handleEditTouch(event, density * 12)) return true;

        if (fromMode.equals("Down")) {
        	documentEditor.memoDirty = false;
        	documentEditor.penPanel.setVisibility(View.INVISIBLE);
        	documentEditor.displayPanel.setVisibility(View.INVISIBLE);
        	documentEditor.writingPanel.setVisibility(View.INVISIBLE);
            int pageIndex = findPageAt(new Point(), downX, downY);
            if (pageIndex > 0) {
            	documentEditor.figureCounter = pageIndex;
            	if(documentEditor.selectedFigure != null){
	                // The current selection's position in its page list is remembered here, so the
	                // new hit can be checked against it.
	                int lastSelIndex = ((List) annotationMap.get(documentEditor.selectedFigure.filePage)).indexOf(documentEditor.selectedFigure);
	                LogUtil.logDebug(documentEditor.selectedFigure.filePage + "");
	                int hit = documentEditor.hitTestPin(new Point((int) event.getX(), (int) event.getY()));
	                if(hit == 0){
	                    // The hit area is a 12 dp square around the touch, converted to
	                    // page-relative coordinates.
	                    float pinSize = 12 * density;//タッチ範囲12dp
	                    Point tl = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)(event.getX()-pinSize), (int)(event.getY()-pinSize)));
	                    Point br = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)(event.getX()+pinSize), (int)(event.getY()+pinSize)));
	                    Rect clickRect = new Rect(tl.x, tl.y, br.x, br.y);
	                    documentEditor.clearSelection();
	                    documentEditor.selectFiguresIn(documentEditor.figureCounter, clickRect, true);
	                    // If the tap lands on a different figure than the one already selected,
	                    // the selection is cleared.
	                    if(documentEditor.selectedFigure != null && ((List)annotationMap.get(documentEditor.figureCounter)).indexOf(documentEditor.selectedFigure) != lastSelIndex){
	                        documentEditor.clearSelection();
	                    }
	                }
	            }

            }
        } else if(fromMode.equals("MultiDown")){
			setControllPannelVisible(false);
			pinchStartDistance =(float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			startScale = zoomController.zoom;
			setCurling(false);
		} else if(fromMode.equals("PinchStart") || fromMode.equals("Pinching")){
			if(fromMode.equals("PinchStart"))
				documentEditor.clearSelection();
			documentEditor.setVisibilityBarMaximizeButton(false);
			float currentDistance =(float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)); //ズーム後のピッチ間の距離を取得
			setCurling(false);
			float zoomAtScale = startScale *(currentDistance / pinchStartDistance);
			LogUtil.logDebugWithTag("MainView", "zoomAtScale:"+zoomAtScale);

			if(zoomAtScale <1)zoomAtScale =1.0f;
			if(zoomAtScale > maxZoom)
		    	zoomAtScale =maxZoom;
		    zoomController.animateZoom(zoomAtScale,(event.getX(0)+event.getX(1))/2, (event.getY(0)+event.getY(1))/2, 1);
		    velocityX = velocityY =prevVelocityX= prevVelocityY = 0.0f;
		    lastX=event.getX();lastY=event.getY();
		} else if(fromMode.equals("PinchEnd")){
			documentEditor.setVisibilityBarMaximizeButton(true);
			setCurling(true);
		} else if(fromMode.equals("MultiDragStart")){
			setControllPannelVisible(false);
			setCurling(false);
			lastX=event.getX();lastY=event.getY();
		} else if(fromMode.equals("MultiDragging")){
			documentEditor.setVisibilityBarMaximizeButton(false);
			long dt =System.currentTimeMillis()-dragStartTime;	dragStartTime=System.currentTimeMillis();
			prevVelocityX=velocityX;prevVelocityY=velocityY;velocityX=(event.getX()-lastX)*10/dt;velocityY=(event.getY()-lastY)*10/dt;
			velocityX=(event.getX()-lastX);velocityY=(event.getY()-lastY);
			PointF stopPt = zoomController.scrollBy(event.getX()-lastX,event.getY()-lastY,true);//動きに応じたスクロール開始
			//スクロールできない方向についてはオフセットとして保持
			swipeOffset.x =(float)((stopPt.x==0)? swipeOffset.x+event.getX()-lastX:0.0);
			swipeOffset.y =(float)((stopPt.y==0)? swipeOffset.y+event.getY()-lastY:0.0);
			LogUtil.logDebugWithTag("MainView", "fSwipePtValue"+swipeOffset.x+", "+swipeOffset.y);
			lastX=event.getX();lastY=event.getY();

		} else if(fromMode.equals("MultiDragEnd")){
			LogUtil.logDebugWithTag(logTag, "SPEED="+velocityX+" "+velocityY);
			documentEditor.setVisibilityBarMaximizeButton(true);
			if(Math.abs(velocityX) < Math.abs(prevVelocityX)) velocityX = prevVelocityX;
			if(Math.abs(velocityY) < Math.abs(prevVelocityY)) velocityY = prevVelocityY;
			if(Math.hypot(velocityX,velocityY) > density*10)
				zoomController.onSwipe(velocityX,velocityY);
			else
				setCurling(true);
			swipeOffset.set(0, 0);
		} else if(fromMode.equals("Dragging")) {

            documentEditor.setVisibilityBarMaximizeButton(false);
            if(documentEditor.selectedFigure != null){
            	// The first drag past 12 dp in a gesture records a history step. memoDirty makes
            	// this happen once per gesture, because Down resets it.
            	if (!documentEditor.memoDirty && Math.hypot(downX-event.getX(), downY-event.getY()) > 12 * density){
            		documentEditor.memoDirty = true;
					documentEditor.pruneDeletedFigures();
					documentEditor.historyLimit = ++documentEditor.historyIndex;
					documentEditor.updateUndoRedoButtons();
					FigureItem pendingItem = documentEditor.selectedFigure.clone();
					pendingItem.pointCount = documentEditor.historyIndex;
					pendingItem.dirty = false;
                	((List)annotationMap.get(pendingItem.filePage)).add(((List)annotationMap.get(pendingItem.filePage)).indexOf(documentEditor.selectedFigure), pendingItem);
					documentEditor.selectedFigure.strokeIndex = documentEditor.historyIndex;
            	}
		        // Touching a pin (pinHit > 0) resizes the figure. Otherwise the drag moves it, but
		        // only while the finger stays on the figure's page.
		        if(documentEditor.pinHit > 0 && documentEditor.memoDirty){
		        	Rect base = documentEditor.selectedFigure.bounds;
		        	Point cur = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int) event.getY()));
			        int bitmapW = base.width();
		            int bitmapH = base.height();
			        if(documentEditor.selectedFigure.figureType == 3){
			        	File file = new File(document.tag + "/../../.memoImages/" + documentEditor.selectedFigure.text);
	        			Bitmap bitmap = documentEditor.loadCachedBitmap(file);
		            	if(bitmap != null){
		                	bitmapW = bitmap.getWidth();
		                    bitmapH = bitmap.getHeight();
				        }
					}
		            // For figure type 3 the aspect ratio comes from the cached image when it
		            // loads, otherwise from the current bounds. Other types pass 0.
		            float bitmapRatio = (documentEditor.selectedFigure.figureType == 3) ? (float)bitmapW / bitmapH : 0;
		        	// The minimum size is 500 page units. For type 2 the figure's own width is
		        	// used instead when it is larger.
		        	float minSizeItem = (documentEditor.selectedFigure.figureType == 2 && documentEditor.selectedFigure.width > 500) ? documentEditor.selectedFigure.width : 500;
		        	documentEditor.selectedFigure.bounds = documentEditor.computeResizedRect(new PointF(cur), new PointF(minSizeItem,minSizeItem), bitmapRatio, documentEditor.selectedFigure.figureType);
		        	if(documentEditor.selectedFigure.figureType == 2){
		        		// A type 2 figure's height is always recomputed as width * lineStyle after
		        		// a resize.
		        		int selHeight = (int)(documentEditor.selectedFigure.width * documentEditor.selectedFigure.lineStyle);
				        documentEditor.selectedFigure.bounds.bottom = documentEditor.selectedFigure.bounds.top + selHeight;
		        	}
		        	
		        }else if(documentEditor.memoDirty == true && documentEditor.figureCounter == findPageAt(new Point(), event.getX(), event.getY())){
		        	Rect mBounds = new Rect(documentEditor.selectedFigure.bounds);
		        	Point p0 = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)lastX, (int)lastY));
		            Point p1 = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(), (int)event.getY()));
    				// The figure moves by the change between the last and current touch, both
    				// measured in page-relative units.
    				mBounds.offset(p1.x - p0.x, p1.y - p0.y);
    				documentEditor.selectedFigure.bounds = mBounds;
		        }
				documentEditor.selectedFigure.regOrder = 0;
            } else{
                // With nothing selected, the drag draws a rubber-band rectangle in view
                // coordinates. sort() keeps left <= right and top <= bottom whichever way the
                // finger moved.
                documentEditor.lastHitRect = new Rect((int)downX, (int)downY, (int)event.getX(), (int)event.getY());
                documentEditor.lastHitRect.sort();
            }
			zoomController.refresh();
            documentEditor.refreshTextSizeBar();
            lastX = event.getX();
            lastY = event.getY();
		} else if(fromMode.equals("Click") || fromMode.equals("DragEnd")){
			documentEditor.setVisibilityBarMaximizeButton(true);
			if(documentEditor.selectedFigure != null){
				if(documentEditor.selectedFigure.figureType == 2 &&
						documentEditor.memoDirty == false){
					drawLabel(documentEditor.selectedFigure);
				}
			} else {
	            documentEditor.clearSelection();
	            // A release within 12 dp of the down point is treated as a tap at the down
	            // position. Anything longer becomes a rectangle selection.
	            if(Math.hypot(downX-event.getX(), downY-event.getY()) < 12 * density){
	            	int pageIndex = findPageAt(new Point(), downX, downY);
	            	if(pageIndex > 0 && pageIndex <= document.totalPage){
		            	float pinSize = 12 * density;//タッチ範囲12dp
		                Point tl = documentEditor.toRelativePoint(getPageRect(pageIndex), new Point((int)(downX-pinSize), (int)(downY-pinSize)));
		                Point br = documentEditor.toRelativePoint(getPageRect(pageIndex), new Point((int)(downX+pinSize), (int)(downY+pinSize)));
		                Rect clickRect = new Rect(tl.x, tl.y, br.x, br.y);
		                documentEditor.selectFiguresIn(pageIndex, clickRect, true);
	            	}
	            } else{
			        // The rectangle is tested against pages in the screens from currentPage-1 to
			        // currentPage+1, one or two pages per screen.
			        for(int i = currentPage - 1; i <= currentPage + 1; i++){
			        	int pageIndex = pageToIndex(i);
			        	int pageLeft = pageIndex;
			        	int pageRight = pageIndex;
			        	// In layoutMode 1 with several pages per screen, the left page is index+1
			        	// and the right page is index. Otherwise it is the reverse.
			        	if(layoutMode == 1 && pagesPerScreen > 1)
			        		pageLeft++;
			        	else
			        		pageRight++;
					    if(pageLeft > 0 && pageLeft <= document.totalPage){
			            	RectF base = getPageRect(pageLeft);
			                Point p0 = documentEditor.toRelativePoint(base, new Point((int)downX, (int)downY));
					        Point p1 = documentEditor.toRelativePoint(base, new Point((int)event.getX(), (int)event.getY()));
					        Rect clickRect = new Rect(p0.x, p0.y, p1.x, p1.y);
					        clickRect.sort();
					        documentEditor.selectFiguresIn(pageLeft, clickRect, false);//ページごとに範囲内のItemを選択
					        
					    }
					    if(pagesPerScreen > 1 && pageRight > 0 && pageRight <= document.totalPage){
			            	RectF base = getPageRect(pageRight);
			                Point p0 = documentEditor.toRelativePoint(base, new Point((int)downX, (int)downY));
					        Point p1 = documentEditor.toRelativePoint(base, new Point((int)event.getX(), (int)event.getY()));
					        Rect clickRect = new Rect(p0.x, p0.y, p1.x, p1.y);
					        clickRect.sort();
					        documentEditor.selectFiguresIn(pageRight, clickRect, false);//ページごとに範囲内のItemを選択
					        
					    }
			        }
	            }
			}
			
			// The rubber band and page counter are cleared at the end of every tap or drag.
			documentEditor.lastHitRect = null;
			documentEditor.figureCounter = 0;
			zoomController.refresh();
			
 		}
        return true;
    }
}
