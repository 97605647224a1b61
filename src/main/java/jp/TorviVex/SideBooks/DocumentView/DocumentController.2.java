package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import java.util.ArrayList;

import jp.co.renvevo.SideBooks.AppGlobal;

/** This class creates controller for document view. */
public class DocumentController extends FrameLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    private static final String logTag;

    protected Handler handler = new Handler();

    protected DocumentItem document;
    public PageRenderer pageLayout;
    protected PageSurfaceView zoomController;
    protected CurlView curlView;
    private PageFlipOverlay curlFrontView;
    public PageOverlayView overlayView;
    private PageShadowView overlayView2;
    private TextView pageLabel;
    private ConstraintLayout constraintRoot;
    private ViewGroup contentContainer;
    private LinearLayout bottomBar2;
    private RelativeLayout bottomOverlay;
    private LinearLayout navLayout;
    private Button actionButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private RelativeLayout controlPanel;
    private ProgressBar progressBar;
    private FigureEditView documentEditor;
    private DocumentListener listener ;
    private boolean controlsVisible = true;
    public boolean hasSelection = false;
    public float density;
    private boolean controlPanelHidden = false;
    public int currentPage;
    private boolean isPaused = false;
    private String packageName;
    private int animationDuration = 200;
    private Runnable delayedTask;
    private boolean autoHide = false;
    private boolean controlsVisible2 = false;
    private int bookmarkIndex = 0;
    private String fromMode = "none";
    private PointF swipeOffset = new PointF(0f, 0f);
    private Handler delayHandler = null;
    public boolean autoZoom = false;
    public boolean keepAspect = true;
    protected float pageMargin = 40.0F;
    protected int layoutMode = 0;
    private float maxZoom = 16.0F;
    static int activeIndex;
    public AppGlobal appGlobal;

    public int pageCount;
    public float viewWidth;
    public boolean isSpread;
    public boolean figureEditing = false;

    // ページのBitmap
    public Bitmap prevPageBitmap;
    public Bitmap currentBitmap;
    public Bitmap nextPageBitmap;
    public Bitmap cacheBitmap;
    public Bitmap nextBitmap;
    public float clipOffset;
    private boolean flipInProgress = false;

    // ページのprefetchパラメータ
    protected int[] leftPageCoords;
    protected int[] curPageState;
    protected int[] nextPageIds;
    private Runnable finishLoadTask;
    private Runnable restoreTask;
    private Runnable pageLoadCheck;

    public boolean curling;
    private long slideTime ;
    public int defaultPageCount = 1;
    private ArrayList historyList = null;
    private ArrayList pageHistory = new ArrayList<>();
    private boolean historyLocked = false;
    private boolean firstLayout;

    // タッチ操作の状態
    private boolean dragMoved;
    private float edgeWidth;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private float velocityX;
    private float velocityY;
    private float prevVelocityX;
    private float prevVelocityY;
    private float pinchStartDistance;
    private float startScale;

    /**
     * Starts at most one background load of a full page image, trying slot 0 of the current, next
     * and previous page state arrays in that order. When a page matches `activeIndex` it loads the
     * whole page. Otherwise, while curling, it renders the zoomed visible area of a page whose
     * bitmap is still null.
     */
    private void preloadPages() {
        // A non-null `restoreTask` means a load is still running. Each task clears it through
        // `setRetryLoadTask` when it finishes, so a second call does nothing until then.
        if (restoreTask == null && this.pageLayout != null) {
            final Boolean thumbnail = !this.figureEditing;
            // The page number is captured now, so a page change while the thread runs does not
            // change which page that thread loads.
            final int finalCurPage = this.currentPage;
            // The order of the branches sets the priority: current page, then the page after it,
            // then the page before it. Within each, the whole-page load comes before the zoomed
            // area.
            if (this.curPageState[0] == activeIndex) {
                restoreTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage;
                    }

                    @Override
                    public void run() {
                        Bitmap loadPageImage = pageLayout.loadPageImage(this.pageIndex, thumbnail);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, loadPageImage, null, 0);
                        setRetryLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.restoreTask).start();
            } else if (this.currentBitmap == null && this.curling && this.zoomController.getVisibleRect(finalCurPage) != null) {
                this.restoreTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage;
                    }

                    @Override
                    public void run() {
                        RectF visibleRect = DocumentController.this.zoomController.getVisibleRect(this.pageIndex);
                        // `clipOffset` is set on the worker thread to the zoom the image is
                        // rendered at, before rendering starts.
                        float zoom = DocumentController.this.clipOffset = DocumentController.this.zoomController.zoom;
                        Bitmap zoomImage = pageLayout.getZoomImage(this.pageIndex, zoom, visibleRect, thumbnail);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, zoomImage, visibleRect, 0);
                        setRetryLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.restoreTask).start();
            } else if (this.nextPageIds[0] == activeIndex) {
                this.restoreTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage + 1;
                    }

                    @Override
                    public void run() {
                        Bitmap loadPageImage = pageLayout.loadPageImage(this.pageIndex, thumbnail);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, loadPageImage, null, 0);
                        setRetryLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.restoreTask).start();
            } else if (this.nextBitmap == null && this.curling && this.zoomController.getVisibleRect(finalCurPage + 1) != null) {
                this.restoreTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage + 1;
                    }

                    @Override
                    public void run() {
                        RectF visibleRect = DocumentController.this.zoomController.getVisibleRect(this.pageIndex);
                        float zoom = DocumentController.this.clipOffset = DocumentController.this.zoomController.zoom;
                        Bitmap zoomImage = pageLayout.getZoomImage(this.pageIndex, zoom, visibleRect, thumbnail);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, zoomImage, visibleRect, 0);
                        setRetryLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.restoreTask).start();
            } else if (this.leftPageCoords[0] == activeIndex) {
                this.restoreTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage - 1;
                    }

                    @Override
                    public void run() {
                        Bitmap loadPageImage = pageLayout.loadPageImage(this.pageIndex, thumbnail);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, loadPageImage, null, 0);
                        setRetryLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.restoreTask).start();
            } else if (this.cacheBitmap == null && this.curling && this.zoomController.getVisibleRect(finalCurPage - 1) != null) {
                this.restoreTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage - 1;
                    }

                    @Override
                    public void run() {
                        RectF visibleRect = DocumentController.this.zoomController.getVisibleRect(this.pageIndex);
                        float zoom = DocumentController.this.clipOffset = DocumentController.this.zoomController.zoom;
                        Bitmap zoomImage = pageLayout.getZoomImage(this.pageIndex, zoom, visibleRect, thumbnail);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, zoomImage, visibleRect, 0);
                        setRetryLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.restoreTask).start();
            } else if (this.firstLayout) {
                this.firstLayout = false;
            } else {
                // Nothing is left to load, so the repeating load check is cancelled.
                this.handler.removeCallbacks(this.pageLoadCheck);
                this.pageLoadCheck = null;
                LogUtil.logDebugWithTag("DocImage", "LoadEnd");
            }
        }
    }

    static void runPreloadPages(DocumentController controller) {
        controller.preloadPages();
    }

    /**
     * Same scheme as `preloadPages`, but it uses slot 1 of the state arrays, loads through
     * `loadBitmapFor`, and has no zoomed-area step. `finishLoadTask` guards against overlapping
     * loads in the same way.
     */
    private void preloadThumbnails() {
        if (this.finishLoadTask == null && this.pageLayout != null) {
            final int finalCurPage = this.currentPage;
            if (this.curPageState[1] == activeIndex) {
                this.finishLoadTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage;
                    }

                    @Override
                    public void run() {
                        Bitmap loadBitmapFor = loadBitmapFor(DocumentController.this, this.pageIndex);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, loadBitmapFor, null, 1);
                        setFinishLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.finishLoadTask).start();
            } else if (this.nextPageIds[1] == activeIndex) {
                this.finishLoadTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage + 1;
                    }

                    @Override
                    public void run() {
                        Bitmap loadBitmapFor = loadBitmapFor(DocumentController.this, this.pageIndex);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, loadBitmapFor, null, 1);
                        setFinishLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.finishLoadTask).start();
            } else if (this.leftPageCoords[1] == activeIndex) {
                this.finishLoadTask = new Runnable() {
                    int pageIndex;

                    {
                        this.pageIndex = finalCurPage - 1;
                    }

                    @Override
                    public void run() {
                        Bitmap loadBitmapFor = loadBitmapFor(DocumentController.this, this.pageIndex);
                        callSetPageBitmap(DocumentController.this, this.pageIndex, loadBitmapFor, null, 1);
                        setFinishLoadTask(DocumentController.this, null);
                    }
                };
                new Thread(this.finishLoadTask).start();
            }
        }
    }

    static void runPreloadThumbnails(DocumentController controller) {
        controller.preloadThumbnails();
    }

    static void callUpdatePageState(DocumentController controller, int value) {
        controller.updatePageState(value);
    }

    static void callUpdateDisplayState(DocumentController controller, int value) {
        controller.updateDisplayState(value);
    }

    static void callSetControllPannelVisible(DocumentController controller, boolean visible) {
        controller.setControllPannelVisible(visible);
    }

    static void callRefreshDisplay(DocumentController controller) {
        controller.refreshDisplay();
    }

    /**
     * `kind` 0 is used by the full-page and zoomed loads, and `kind` 1 by the `loadBitmapFor`
     * loads. `rect` is null except for zoomed-area images.
     */
    static void callSetPageBitmap(DocumentController controller, int page, Bitmap bitmap, RectF rect, int kind) {
        controller.setPageBitmap(page, bitmap, rect, kind);
    }

    /** カールビューのタッチイベント処理 */
    private boolean onCurlViewTouch(View view, MotionEvent event) {
        // The touch point is handed to the renderer before any branch, so the curl always sees the
        // latest finger position, even during an animation.
        RectF rectF = curlView.renderer.getPageRect(2);
        curlView.capPoint.set(event.getX(), event.getY());
        curlView.renderer.updateTouchPoint(curlView.capPoint);

        // アニメーション中
        if (curlView.animating) {
            // State 3 follows the finger. On release a forward curl (direction 2) finishes towards
            // the page's left edge in state 1, and a backward curl finishes towards the right edge
            // in state 2.
            if (curlView.curlState == 3) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (curlView.curlDirection == 2) {
                        curlView.curlState = 1;
                        curlView.endPoint.x = rectF.left;
                        curlView.endPoint.y = curlView.capPoint.y;
                    } else {
                        curlView.curlState = 2;
                        curlView.endPoint.x = rectF.right;
                        curlView.endPoint.y = curlView.capPoint.y;
                    }
                } else curlView.endPoint.set(curlView.capPoint);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A new touch during an automatic curl moves the start time back by the full
                // duration. This makes the running animation count as already finished, and the
                // touch stream is claimed from here.
                curlView.animStartTime = System.currentTimeMillis() - curlView.animDuration;
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                dragMoved = false;
                return true;
            }
            return false;
        }

        // Movement smaller than 24 dp is not treated as a drag.
        boolean handled = handleTouchGesture(event, density * 24.0F);
        if (fromMode.equals("Down")) {
            boolean nearEdge = (event.getX() > viewWidth - edgeWidth)
                    || (event.getX() < edgeWidth);
            // The 1-second long press is armed only once per press, never near the left or right
            // edge, and never while a selection exists.
            if (hasSelection || delayHandler != null || nearEdge) return true;
            // Long press applies only to documents whose extension is exactly pdf or spdf.
            if (!document.extension.matches("^(pdf|spdf)$")) return true;
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callSetControllPannelVisible(DocumentController.this, true);
                    getListener(DocumentController.this).onPageSelected(110);
                    setDelayHandler(DocumentController.this, null);
                }
            }, 1000L);
        } else if (!hasSelection && delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
        if (hasSelection) return true;
        if (fromMode.equals("Click")) {
            // ダブルタップ
            if (delayedTask != null) {
                handler.removeCallbacks(delayedTask);
                delayedTask = null;
                LogUtil.logDebugWithTag(logTag, "DoubleTap");
                setControllPannelVisible(false);
                onPageFlipAction(1);
                return handled;
            } else if (event.getX() > viewWidth - edgeWidth && currentPage < pageCount) {
                setControllPannelVisible(false);
                overlayView2.updateHintVisibility(false);
                curlView.setCurlDirection(2);
                curlView.startPoint.set(curlView.capPoint);
                curlView.startPoint.x = rectF.right;
                curlView.animStartTime = System.currentTimeMillis();
                curlView.endPoint.set(curlView.capPoint);
                curlView.endPoint.x = rectF.left;
                curlView.curlState = 1;
                curlView.animating = true;
                curlView.requestRender();
                return handled;
            } else if (event.getX() < edgeWidth && currentPage > 1) {
                setControllPannelVisible(false);
                overlayView2.updateHintVisibility(false);
                curlView.setCurlDirection(1);
                curlView.startPoint.set(curlView.capPoint);
                curlView.startPoint.x = rectF.left * 1.5f;
                curlView.animStartTime = System.currentTimeMillis();
                curlView.endPoint.set(curlView.capPoint);
                curlView.endPoint.x = curlView.renderer.getPageRect(2).right;
                curlView.curlState = 2;
                curlView.animating = true;
                curlView.requestRender();
                return handled;
            } else {

                //コントロールパネル
                final float fx = event.getX();
                final float fy = event.getY();
                // The single-tap action waits 250 ms so that a double tap can cancel it. If the
                // tap hits no page, it shows or hides the control panel depending on
                // `isTouchEnabled`.
                delayedTask = new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(this);
                        setScrollEndAction(DocumentController.this, null);
                        LogUtil.logDebugWithTag(getLogTag(), "SingleTap");
                        if (!notifyPageChosen(DocumentController.this, hitTestPageAt(DocumentController.this, fx, fy))) {
                            if (isTouchEnabled(DocumentController.this)) callSetControllPannelVisible(DocumentController.this, false);
                            else callSetControllPannelVisible(DocumentController.this, true);
                        }
                    }
                };
                handler.postDelayed(delayedTask, 250L);
                return handled;
            }
        } else if (fromMode.equals("DragStart")) {
            LogUtil.logDebugWithTag(logTag, "CURL START");
            setControllPannelVisible(false);
            return handled;
        } else if (fromMode.equals("Dragging")) {
            // Once a drag has picked a direction, later moves only update the curl. The direction
            // is not chosen again within the drag.
            if (curlView.curlDirection != 0) {
                curlView.updateCurl(curlView.capPoint);
                return handled;
            }
            // A finger moving left from the press point curls forward and a finger moving right
            // curls backward. If the page limits allow neither, no curl starts.
            if (downX - event.getX() > 0 && currentPage < pageCount) {
                overlayView2.updateHintVisibility(false);
                curlView.setCurlDirection(2);
                curlView.startPoint.set(curlView.capPoint);
                curlView.startPoint.x = rectF.right;
            } else if (downX - event.getX() < 0 && currentPage > 1) {
                overlayView2.updateHintVisibility(false);
                curlView.setCurlDirection(1);
                curlView.startPoint.set(curlView.capPoint);
                curlView.startPoint.x = rectF.left * 1.5f;
            }
            if (curlView.curlDirection != 0) {
                curlView.animStartTime = System.currentTimeMillis();
                curlView.endPoint.set(curlView.capPoint);
                curlView.curlState = 3;
                curlView.animating = true;
                curlView.requestRender();
                return handled;
            }
        } else if (fromMode.equals("DragEnd")) {
            if (curlView.curlDirection != 0) {
                curlView.startPoint.set(curlView.capPoint);
                curlView.animStartTime = System.currentTimeMillis();
                // The release point picks the ending. With a page rect from 0 to 1000, a release
                // at x = 600 (past the 500 midpoint) finishes in state 2 at the right edge. A
                // release at 400 finishes in state 1 at the left edge.
                if (curlView.capPoint.x > (rectF.left + rectF.right) / 2) {
                    curlView.endPoint.set(curlView.capPoint);
                    curlView.endPoint.x = curlView.renderer.getPageRect(2).right;
                    curlView.curlState = 2;
                } else {
                    curlView.endPoint.set(curlView.capPoint);
                    curlView.endPoint.x = rectF.left;
                    curlView.curlState = 1;
                }
                curlView.animating = true;
                curlView.requestRender();
                return handled;
            }
        } else if (fromMode.equals("PinchStart")) {
            // ２指接触
            pinchStartDistance = (float) Math.hypot(
                    event.getX(0) - event.getX(1),    // スクリーンのx座標
                    event.getY(0) - event.getY(1)    // スクリーンのy座標
            );
            // This distance and zoom are the baseline that later pinch steps scale from.
            startScale = zoomController.zoom;
            setControllPannelVisible(false);
            onPageFlipAction(4);
            return handled;
        } else if (fromMode.equals("Pinching")) {
            return handled;
        } else if (fromMode.equals("PinchEnd")) {
            return handled;
        }
        return handled;
    }

    static String getLogTag() {
        return logTag;
    }

    /** 作画モード編集用のイベントハンドラ */
    private boolean onZoomViewTouch(View view, MotionEvent event) {
        // Editing uses a 12 dp drag threshold. When the edit handler returns false, the event is
        // consumed with no further action.
        if (!handleEditTouch(event, density * 12.0F)) {
            return true;
        }
        if (fromMode.equals("Down")) {
            documentEditor.memoDirty = Boolean.FALSE;
            documentEditor.penPanel.setVisibility(INVISIBLE);
            documentEditor.displayPanel.setVisibility(INVISIBLE);
            documentEditor.writingPanel.setVisibility(INVISIBLE);
        } else if (fromMode.equals("MultiDown")) {
            setControllPannelVisible(false);
            pinchStartDistance = (float) Math.hypot(
                    event.getX(0) - event.getX(1),    // スクリーンのx座標
                    event.getY(0) - event.getY(1)    // スクリーンのy座標
            );
            startScale = zoomController.zoom;
            setCurling(false);
        } else if (fromMode.equals("PinchStart") || fromMode.equals("Pinching")) {
            documentEditor.setVisibilityBarMaximizeButton(false);
            float mScaleFactor = (float) Math.hypot(
                    event.getX(0) - event.getX(1),    // スクリーンのx座標
                    event.getY(0) - event.getY(1)    // スクリーンのy座標
            );
            setCurling(false);
            // Zoom scales with the finger spread. A start zoom of 2 with the spread growing from
            // 100 px to 150 px gives 2 × 1.5 = 3.
            float zoomAtScale = startScale * (mScaleFactor / pinchStartDistance);
            LogUtil.logDebugWithTag("MainView", "zoomAtScale:" + zoomAtScale);
            // The zoom is kept between 1 (no zoom-out below page size) and `maxZoom`.
            if (zoomAtScale < 1) zoomAtScale = 1;
            if (zoomAtScale > maxZoom) zoomAtScale = maxZoom;
            // The zoom is centred on the midpoint between the two fingers.
            zoomController.animateZoom(zoomAtScale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2, 1);
            // Speeds are cleared so a pinch never leaves a fling speed behind for the next drag
            // end.
            velocityX = velocityY = prevVelocityX = prevVelocityY = 0;
            lastX = event.getX();
            lastY = event.getY();
        } else if (fromMode.equals("PinchEnd")) {
            documentEditor.setVisibilityBarMaximizeButton(true);
            setCurling(true);
        } else if (fromMode.equals("MultiDragStart")) {
            setControllPannelVisible(false);
            setCurling(false);
            lastX = event.getX();
            lastY = event.getY();
        } else if (fromMode.equals("MultiDragging")) {
            documentEditor.setVisibilityBarMaximizeButton(false);
            long duration = System.currentTimeMillis() - slideTime;
            slideTime = System.currentTimeMillis();
            prevVelocityX = velocityX;
            prevVelocityY = velocityY;
            velocityX = (event.getX() - lastX) * 10 / (float) duration;
            velocityY = (event.getY() - lastY) * 10 / (float) duration;

            // The fling speed used at drag end is the last per-event movement in pixels.
            velocityX = event.getX() - lastX;
            velocityY = event.getY() - lastY;
            // On each axis where `scrollBy` reports 0, the finger movement adds up in
            // `swipeOffset`, and it returns to 0 as soon as that axis scrolls. For example, three
            // 10 px moves against an edge make 30.
            PointF ptValue = zoomController.scrollBy(
                    event.getX() - lastX,
                    event.getY() - lastY, true);
            // スクロールできなかった分だけ累積する
            swipeOffset.x = (ptValue.x == 0 ? swipeOffset.x + event.getX() - lastX : 0);
            swipeOffset.y = (ptValue.y == 0 ? swipeOffset.y + event.getY() - lastY : 0);
            LogUtil.logDebugWithTag("MainView", "fSwipePtValue" + swipeOffset.x + ", " + swipeOffset.y);
            lastX = event.getX();
            lastY = event.getY();
        } else if (fromMode.equals("MultiDragEnd")) {
            LogUtil.logDebugWithTag(logTag, "SPEED=" + velocityX + " " + velocityY);
            documentEditor.setVisibilityBarMaximizeButton(true);
            // The larger of the last two speeds is kept, so a slow final event does not cancel a
            // fling.
            if (Math.abs(velocityX) < Math.abs(prevVelocityX)) velocityX = prevVelocityX;
            if (Math.abs(velocityY) < Math.abs(prevVelocityY)) velocityY = prevVelocityY;
            // A fling needs more than 10 dp of movement in the last event. Below that, curling is
            // switched back on instead.
            if (Math.hypot(velocityX, velocityY) > density * 10.0F) {
                zoomController.onSwipe(velocityX, velocityY);
            } else {
                setCurling(true);
            }
            swipeOffset.set(0f, 0f);
        } else if (fromMode.equals("Dragging")) {
            documentEditor.setVisibilityBarMaximizeButton(false);
            handleTap(event);
        } else if (fromMode.equals("Click")) {
            handleTap(event);
        } else if (fromMode.equals("DragEnd")) {
            documentEditor.setVisibilityBarMaximizeButton(true);
        }
        return true;
    }

    /**
     * Slides the title bar and tool bar off screen or back by changing margins, not visibility.
     * The views are found by resource name in `packageName` and must be `LinearLayout`s with
     * margin layout params.
     */
    private void setBarMargins(boolean visible) {
        View view, view1, view2;
        ViewGroup.MarginLayoutParams layoutParams, layoutParams2;
        view = (LinearLayout) findViewById(getResources().getIdentifier("titleBarTranslucent", "id", packageName));
        view1 = (LinearLayout) findViewById(getResources().getIdentifier("toolBarTranslucent", "id", packageName));
        view2 = (LinearLayout) findViewById(getResources().getIdentifier("mainView_seekBarFrame", "id", packageName));
        layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams2 = (ViewGroup.MarginLayoutParams) view1.getLayoutParams();

        if (visible) {
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams2.setMargins(0, 0, 0, 0);
        } else {
            // The title bar moves up by its own bottom edge; a bottom of 120 px gives a top margin
            // of -120. The tool bar moves down by the gap between its bottom and the seek bar
            // frame's top.
            layoutParams.setMargins(0, -view.getBottom(), 0, 0);
            layoutParams2.setMargins(0, 0, 0, -(view1.getBottom() - view2.getTop()));
        }


        // The params are set again so the new margins take effect in the next layout.
        view.setLayoutParams(layoutParams);
        view1.setLayoutParams(layoutParams2);
    }
}
