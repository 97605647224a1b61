package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import java.util.ArrayList;

public class DocumentController extends FrameLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
   
    private static final String logTag;
    
    // marks a page slot that holds no page yet
    static int invalidIndex;
    
    protected Handler handler = new Handler();
    
    private PageViewListener listener;
    protected Document document;
    public PageLayout pageLayout;
    private DocumentEditor documentEditor;
    public int pageCount;
    public int defaultPageCount = 1;
    public float pageWidth;
    public float pageHeight;
   
    protected CurlView curlView;
    protected ZoomController zoomController;
    protected int[] leftPageCoords;
    protected int[] curPageState;
    protected int[] nextPageIds;
    
    public int pagesPerScreen = 1;
    protected int layoutMode = 0;
    
    public int currentPage;
    public Bitmap currentPageBitmap;
    public Bitmap prevPageBitmap;
    public Bitmap nextPageBitmap;
    public Bitmap cacheBitmap;
    public Bitmap blankBitmap;
    
    public Bitmap currentBitmap;
    public RectF currentPageRect;
    public Bitmap nextBitmap;
    public RectF nextPageRect;
    public RectF clipRect;
    public float clipOffset;
    
    public boolean hasSelection = false;
    private boolean hasLinkAnnot = false;
    private boolean flipInProgress = false;
    private boolean autoHide = false;
    
    private boolean historyLocked = false;
    
    private float edgeWidth;

    private PageOverlayView curlFrontView;
    private FlipHintView overlayView2;
    
    private Runnable hideTask;
    
    public float density; // 密度
    
    private LinearLayout navLayout, footerLayout;
    private RelativeLayout controlPanel;
    private SeekBar pageSeekBar;
    
    private int gestureIndex;
    
    private Runnable pageLoadCheck, finishLoadTask, refreshTask;
    
    private String packageName;
    
    public interface PageViewListener {
        
        void onDocumentOpened(Document document);
        
        void onDocumentLoaded(Document document);
        
        void onCloseRequested();
        
        void onPageChanged(int page);
        
        void onMenuShown();
        
        void onMenuHidden();
        
        void onTapped();
        
        void onLongPressed();
        
        void onLinkTapped(PageMetadata link);
        
        void onBookmarkRequested();
    }
    
    /*******************************
     * utility
     ******************************/
    
    static boolean isPageTurning(DocumentController controller)
    {
    	return controller.hasLinkAnnot;
    }

    private int minPage = 0;
    
    private int drawHighlights(final Canvas canvas, final int page, final RectF area, final float x, final float y) {
        
        if (page < 1)
            return 0;
        if (page > document.totalPage)
            return 0;
        
        final PointF pagePos = pageLayout.getPageSize(page);
        if (pagePos == null) {
            return 0;
        }
        
        paint.reset();
        paint.setAntiAlias(false);
        
        final float[] values = computePageLayout(page);
        final float shadowLeft = values[1] * zoomController.zoom;
        final float shadowTop = values[2] * zoomController.zoom;
        final float pageScale = values[0] * zoomController.zoom;
        
        // Bounds are in units of 1/10000 of the page's longer side, so one scale serves both axes.
        // Example: page size 600x800 and pageScale 1.5 give 1.5 * 800 / 10000 = 0.12, so a bound
        // of 5000 lands 600 px from the page origin.
        final float documentScaleX, documentScaleY;
          
        if (pagePos.x > pagePos.y) {// リンク情報はスケール1000で出力されているので10000になる
            documentScaleX = documentScaleY = (pageScale * pagePos.x) / 10000.0F;
        } else {
            documentScaleX = documentScaleY = (pageScale * pagePos.y) / 10000.0F;
        }
        
        float offsetLeft = x * zoomController.zoom;
        float offsetTop = y * zoomController.zoom;
        
        if (area != null)
        {
            offsetLeft += area.left;    
            offsetTop += area.top;    
        }
        
        int count = 0;
        
        // highlightLists holds one list per page at index page-1. The range checks above keep the
        // index valid, and null entries are skipped.
        final ArrayList lists = (ArrayList)highlightLists.get(page - 1);
        
        // The save/restore pair keeps the page clip from affecting later drawing on the same
        // canvas.
        canvas.save();
        
        // Clips to one page slot at the current zoom, so highlights never spill into the
        // neighbouring page.
        final RectF clip = new RectF(offsetLeft, offsetTop, (pageWidth / pagesPerScreen) * zoomController.zoom + offsetLeft, pageHeight * zoomController.zoom + offsetTop);
        
        canvas.clipRect(clip);
        
        for (int i = 0; i < lists.size(); i++) {
            
            if (lists.get(i) == null) {
                continue;
            }
            
            final Rect linkRect = new Rect();
            linkRect.left = (int)((((PageMetadata)lists.get(i)).bounds.left * documentScaleX) + offsetLeft + shadowLeft);
            linkRect.top = (int)((((PageMetadata)lists.get(i)).bounds.top * documentScaleY) + offsetTop + shadowTop);
            linkRect.right = (int)((((PageMetadata)lists.get(i)).bounds.right * documentScaleX) + offsetLeft + shadowLeft);
            linkRect.bottom = (int)((((PageMetadata)lists.get(i)).bounds.bottom * documentScaleY) + offsetTop + shadowTop);
            
            paint.setColor(0x100000ff);
            paint.setStyle(Paint.Style.FILL);
            
            // The same rectangle is drawn twice: a faint fill, then a 2dp outline.
            canvas.drawRect(linkRect, paint);
            
            paint.setColor(0x800000ff);
            paint.setStrokeWidth(density * 2.0F);
            paint.setStyle(Paint.Style.STROKE);
            
            canvas.drawRect(linkRect, paint);
            
            ++count;
        }
        
        canvas.restore();
        
        // Counts only the highlights drawn. Returns 0 when the page is out of range or its size is
        // unknown.
        return count;
    }
    
    private void layoutThumbnail() {
    	float width = 130F * density;
        float height = 130F * density;
        
        final int vMargin = 30;
        final int hMargin = 30;
        
        float scale;
        
        // Fits the page into a 130dp square by its longer side, keeping the aspect ratio. Example:
        // density 2 and a 1000x1500 page give height 260, scale about 0.173 and width 173.
        if (pageWidth <= pageHeight) {
            scale = height / pageHeight;
            width = pageWidth * scale;
        }
        else {
            scale = width / pageWidth;
            height = pageHeight * scale;
        }
        
        // The 30 px margins are raw pixels, not scaled by density. The thumbnail sits just above
        // navLayout.
        final int left = hMargin;
        final int top = navLayout.getTop() - (int)height - vMargin;
        final int right = left + (int)width;
        final int bottom = top + (int)height;

        curlFrontView.layout(left, top, right, bottom);
        
        // The alpha is set to the fit scale.
        curlFrontView.alpha = scale;
    }
    
    static boolean isFlipped(DocumentController controller)
    {
    	return controller.flipInProgress;
    }
    
    private void setPageBitmap(final int page, final Bitmap canvas, final RectF rect, final int side) {
        
        // Once closed, late bitmap deliveries are ignored.
        if (this.closed) {
            return;
        }
      
        // -1: previous page, 0: current page, 1: next page
        int postSelection = 1;
        if (canvas != null) {
            
            final int unsetIndex = invalidIndex;
            
            if (page == currentPage) {
                if (rect != null) {
                    // A zoomed tile is kept only if it was rendered for the zoom now in effect, so
                    // tiles that arrive after a zoom change are dropped.
                    if (clipOffset == zoomController.zoom) {
                        currentBitmap = canvas;
                        currentPageRect = rect;
                    }
                }
                else {
                    // Side 0 always replaces the bitmap; side 1 fills it only while side 0 has not
                    // delivered this page, so a later side-0 bitmap still wins.
                    if (side == 0 || (side == 1 && curPageState[0] == unsetIndex)) {
                        currentPageBitmap = canvas;
                    }
                    
                    // Records which page each side holds, so the side-1 check above can tell
                    // whether side 0 has arrived.
                    curPageState[side] = page;
                }
                postSelection = 0;
            }
            else if (page == currentPage - 1) {
                if (rect != null) {
                    if (clipOffset == zoomController.zoom) {
                        cacheBitmap = canvas;
                        clipRect = rect;
                    }
                }
                else {
                    if (side == 0 || (side == 1 && leftPageCoords[0] == unsetIndex)) {
                        prevPageBitmap = canvas;
                    }
                    
                    leftPageCoords[side] = currentPage - 1;
                }
                postSelection = -1;
            }
            else if (page == currentPage + 1) {
                if (rect != null) {
                    if (clipOffset == zoomController.zoom) {
                        nextBitmap = canvas;
                        nextPageRect = rect;
                    }
                }
                else {
                    if (side == 0 || (side == 1 && nextPageIds[0] == unsetIndex)) {
                        nextPageBitmap = canvas;
                    }
                    
                    nextPageIds[side] = currentPage + 1;
                }
            }
            else {
                // Pages outside current-1..current+1 are not stored and post nothing.
                postSelection = unsetIndex;
            }
            
            if (postSelection != unsetIndex) {
                
                final int posted = postSelection;
                
                // The selection update is posted rather than run here, so it runs later on the
                // handler's thread.
                final Runnable task = new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        setPendingIndex(DocumentController.this, posted);
                     
                        // Selection resets to 0 only while minPage is positive.
                        if (getPendingUpdates(DocumentController.this) > 0)
                        {
                            setSelectedIndex(DocumentController.this, 0);
                        }
                        
                    }
                    
                };
                
                handler.post(task);
                
            }
        }
        else if (page >= 1 && page <= pageCount) {
            
            ++errorCount;
            LogUtil.logDebugWithTag("hoge","errCount="+errorCount);
        }
        
    }
    
    static int getGestureIndex(DocumentController controller)
    {
    	return controller.gestureIndex;
    }
    
    private void drawLabel(final FigureItem item) {
        
        // Marks the figure selected before the editor opens on it.
        item.selected = true;
        
        final RectF pageRect = this.zoomController.getPageRect(indexToPage(item.filePage));
        final PointF pagePos = this.pageLayout.getPageSize(item.filePage);
        final float[] values = computePageLayout(item.filePage);
        final float shadowLeft = values[1] * zoomController.zoom;
        final float shadowTop = values[2] * zoomController.zoom;
        final float pageScale = values[0] * zoomController.zoom;
          
        final float documentScaleX, documentScaleY;
          
        if (pagePos.x > pagePos.y) {// リンク情報はスケール1000で出力されているので10000になる
            documentScaleX = documentScaleY = (pageScale * pagePos.x) / 10000.0F;
        } else {
            documentScaleX = documentScaleY = (pageScale * pagePos.y) / 10000.0F;
        }
          
        float offsetLeft = pageRect.left;    
        float offsetTop = pageRect.top;    
          
        // mNextPage is the page drawn in the second slot of the spread. A figure on that page is
        // shifted right by one slot width.
        final int mNextPage = (layoutMode == 1 && pagesPerScreen > 1) ? pageToIndex(indexToPage(item.filePage)) : pageToIndex(indexToPage(item.filePage)) + 1;
          
        if (pagesPerScreen > 1 && item.filePage == mNextPage) {
              offsetLeft += (pageWidth / pagesPerScreen) * zoomController.zoom;
        }
          
        final Rect rect = new Rect();
          
        rect.left = (int)((item.bounds.left * documentScaleX) + offsetLeft + shadowLeft);
        rect.top = (int)((item.bounds.top * documentScaleY) + offsetTop + shadowTop);
          
        // The box is widened and raised by 20% of the scaled figure width. Example: width 100 at
        // scale 0.12 gives 12 px text with a 2 px pad.
        rect.right = (int)((item.bounds.right * documentScaleX) + offsetLeft + shadowLeft) + (int)(item.width * documentScaleX * 0.2d);
          
        rect.offset(0, -(int)(item.width * documentScaleX * 0.2d));
        
        documentEditor.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(item.width * documentScaleX));
          
        documentEditor.textEditor.setTextColor(item.color);
        
        documentEditor.showTextEditor(rect, item.text);
          
    }
    
    private ArrayList pageHistory = new ArrayList();
    private int historyIndex = 0;
    
    private void recordHistory() {
        
        final int page = clampPage(currentPage);
        
        // The first call seeds the history with the current page, even while history is locked.
        if(pageHistory.size()==0){
          pageHistory.add(page);
            historyIndex = 0;
        }
        
        if (historyLocked == false) {
            
            // Moving after going back drops the forward entries, as browser history does. Example:
            // [3,7,9] at index 0, then going to 5, gives [3,5] at index 1.
            if (historyIndex != pageHistory.size() - 1) {
                
                for (int i = pageHistory.size() - 1; i > historyIndex; --i) {
                    pageHistory.remove(i);
                }
            }
            
            // Consecutive visits to the same page are stored once.
            if (page != (Integer)pageHistory.get(pageHistory.size() - 1)) {
                pageHistory.add(page);
            }
            
            historyIndex = pageHistory.size() - 1;
            
            updateNavButtons();
            
        }
    }
    
    static Runnable getPendingRunnable(DocumentController controller)
    {
    	return controller.pageLoadCheck;
    }
    
    private void handleTap(final MotionEvent e) {
        
        final Point pos = new Point();
        
        final int page = findPageAt(pos, e.getX(), e.getY());
        
        if (page > 0 && page <= document.totalPage) {
        
            final float radius = 12.0F * density;
        
            // The hit area is a square of 12dp around the tap, converted to page-relative
            // coordinates.
            final Point viewA = documentEditor.toRelativePoint(getPageRect(page), new Point((int)(e.getX()-radius), (int)(e.getY()-radius)));
            final Point viewB = documentEditor.toRelativePoint(getPageRect(page), new Point((int)(e.getX()+radius), (int)(e.getY()+radius)));
            
            final Rect area = new Rect(viewA.x, viewA.y, viewB.x, viewB.y);
        
            documentEditor.selectFiguresIn(page, area, false);
        
            if (documentEditor.hitFigureCount > 0) {
                documentEditor.deleteSelected();
                zoomController.refresh();
            }
        }
        // The figure counter is reset on every tap, including taps that miss every page.
        documentEditor.figureCounter = 0;

    }
    
    Paint paint;
    
    /**
     * Package-level accessor that returns minPage.
     */
    static int getPendingUpdates(DocumentController controller)
    {
    	return controller.minPage;
    }
    
    private void updateSeekBarDrawables() {
    	// layoutMode 1 uses the reversed progress drawable to match right-to-left page order. All
    	// drawables are looked up by name in packageName.
    	final Drawable progressDrawable = (layoutMode == 1) ? getResources().getDrawable(getResources().getIdentifier("seekprogress_rev", "drawable", packageName)) : getResources().getDrawable(getResources().getIdentifier("seekprogress", "drawable", packageName));
        // Bounds are set to the intrinsic size before the drawable is handed to the seek bar.
        progressDrawable.setBounds(0, 0, progressDrawable.getIntrinsicWidth(), progressDrawable.getIntrinsicHeight());
        pageSeekBar.setProgressDrawable(progressDrawable);
        
        final Drawable thumbDrawable = getResources().getDrawable(getResources().getIdentifier("thumb", "drawable", packageName));
        thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
        pageSeekBar.setThumb(thumbDrawable);
    }
    
    private void resetLayout() {
        
        // Children are collapsed to 1x1 and a layout is requested, so the next layout pass places
        // them again.
        this.curlView.layout(0, 0, 1, 1);
        
        this.pageSeekBar.layout(0, 0, 1, 1);
        
        this.requestLayout();
        
        autoHide = true;
        
    }
    
    private float     downX, downY, lastX, lastY;
    private float     pinchDistance = 0.0F;
    private String    touchMode = "none", fromMode = "none";
    private boolean   dragging;
    private boolean   animating, flipPending;
    private long      dragStartTime;
    private float     prevVelocityX, prevVelocityY;
    
    private boolean handleTouchGesture(final MotionEvent e, final float wd) {
        
        String curMode = "none";
        
        final int action = e.getAction() & MotionEvent.ACTION_MASK;
        
        switch (action) {
            
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                
                downX = e.getX();
                downY = e.getY();
                
                if (e.getPointerCount() == 1) {

                    dragging = false;
                    animating = false;
                    
                    curMode = "Down";
                }
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                
                if (e.getPointerCount() >= 2) {// pinch
                    
                    if (animating) {
                        
                        curMode = "Pinching";
                    }
                    else if (dragging) {
                        dragging = false;
                        curMode = "DragEnd";
                    }
                    else {
                        
                        animating = true;
                        
                        curMode = "PinchStart";
                    }
                }
                else {
                    
                    if (animating) {
                        
                        animating = false;
                        // The stored position moves to the pointer other than the action index, so
                        // the remaining finger does not look like a large jump.
                        final int index = e.getActionIndex() == 0 ? 1 : 0;
                        downX = e.getX(index);
                        downY = e.getY(index);
                        
                        curMode = "PinchEnd";
                    }
                    else if (dragging) {// dragging
                        
                        curMode = "Dragging";
                    }
                    else if (Math.hypot(downX - e.getX(), downY - e.getY()) > wd) {// dragstart
                        dragging = true;
                        
                        dragStartTime = System.currentTimeMillis();
                        prevVelocityX = prevVelocityY = 0;
                        
                        curMode = "DragStart";
                    }
                }
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                
                if (e.getPointerCount() == 1 && dragging) {
                    
                    dragging = false;
                    
                    curMode = "DragEnd";
                }
                
                if (e.getPointerCount() == 2 && animating == true) {
                    
                    animating = false;
                    
                    curMode = "PinchEnd";
                    
                    final int index = e.getActionIndex() == 0 ? 1 : 0;
                    downX = e.getX(index);
                    downY = e.getY(index);
                    
                }
                
                if (e.getPointerCount() == 1) {
                    
                    // A lift counts as a click only if the last recorded mode was Down, meaning no
                    // drag or pinch happened since the press.
                    if (fromMode.equals("Down")) {
                        curMode = "Click";
                    }
                    
                }
                break;
                
        }
        
        if (!curMode.equals("none")) {
            fromMode = curMode;
        }
        
        // Always consumes the event, whatever mode results.
        return true;
    }
    
    static PageViewListener getListener(DocumentController controller)
    {
    	return controller.listener;
    }
    
    private boolean handleEditTouch(final MotionEvent e, final float wd) {
        
        // With defaultPageCount 0 edit gestures are off: the mode is forced to NonAction and the
        // event is not consumed.
        if (defaultPageCount == 0) {
            fromMode = "NonAction";
            return false;
        }
        
        // pinch threshold
        final float dw = density * 3.0F;
      
        String curMode = "none";
        
        final int action = e.getAction() & MotionEvent.ACTION_MASK;
        
        // #define AMOTION_EVENT_ACTION_DOWN             0
        // #define AMOTION_EVENT_ACTION_UP               1
        // #define AMOTION_EVENT_ACTION_MOVE             2
        // #define AMOTION_EVENT_ACTION_POINTER_DOWN     5
        // #define AMOTION_EVENT_ACTION_POINTER_UP       6
        
        switch (action) { // action
            
            case MotionEvent.ACTION_DOWN: {
                
                touchMode = "single";
                dragging = flipPending = animating = false;
                pinchDistance = 0.0F;
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                
                curMode = "Down";
                
            }
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN: {
                
                final int count = e.getPointerCount();
                
                if (count == 2) { // 2fingers
                    
                    // A second finger during a one-finger drag ends the drag and sets touchMode to
                    // none. Moves after that are NonAction until a new ACTION_DOWN.
                    if (dragging == true) { // Dragging
                        LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: DragEnd");
                        touchMode = "none";
                        
                        curMode = "DragEnd";
                        
                        lastX = e.getX(0);
                        lastY = e.getY(0);
                        
                        break;
                        
                    }
                    
                    touchMode = "multi";
                    
                    final float distance = (float)Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                    
                    // Finger spacing is kept multiplied by density, and every later comparison
                    // uses the same units.
                    pinchDistance = distance * density;
                    
                    downX = lastX = (e.getX(0) + e.getX(1)) / 2;
                    downY = lastY = (e.getY(0) + e.getY(1)) / 2;
                    
                    curMode = "MultiDown";
                    
                }
                else {
                    curMode = "NonAction";
                }
            }
                break;
                
            case MotionEvent.ACTION_MOVE: {
                
                // lastX/lastY are not updated on one-finger moves, so dist is the distance from
                // the down point.
                final float deltaX = (e.getX() - lastX);
                final float deltaY = (e.getY() - lastY);
                
                final float dist = ((float)Math.hypot(deltaX, deltaY)) * density;
                
                if (touchMode.equals("none")) { // none
                    
                    curMode = "NonAction";
                    
                }
                else if (e.getPointerCount() >= 2) // 2fingers
                {
                    
                    touchMode = "multi";
                    
                    float distance = (float)Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                    
                    distance *= density;
                    
                    final float deltaPinch = Math.abs(distance - pinchDistance);
                    
                    // With two fingers the gesture can switch between pinch and two-finger drag.
                    // Moving the midpoint past wd turns a pinch into a drag, and a spacing change
                    // over dw turns a drag back into a pinch.
                    if (animating || flipPending) {
                        
                        if (animating) {// PINCH MODE
                            
                            if (dist > wd) // change mode(PINCH to DRAG)
                            {
                                curMode = "MultiDragStart";
                                animating = false;
                                flipPending = true;
                                
                                dragStartTime = System.currentTimeMillis();
                                prevVelocityX = prevVelocityY = 0;
                                
                            }
                            else {
                                
                                curMode = "Pinching";
                                
                            }
                            
                        }
                        else { // DRAG MODE
                            
                            if (flipPending) {
                                
                                if (deltaPinch > dw) { // change mode(DRAG to PINCH)
                                    
                                    animating = true;
                                    flipPending = false;
                                    
                                    curMode = "PinchStart";
                                    
                                }
                                else {
                                    curMode = "MultiDragging";
                                }
                            }
                            else {
                                curMode = "none";
                            }
                        }
                        
                    }
                    else {
                        
                        if (deltaPinch > dw) // PINCH
                        {
                            LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: PinchStart");
                            curMode = "PinchStart";
                            
                            animating = true;
                            flipPending = false;
                            
                        }
                        else if (dist > wd) // DRAG
                        {
                            LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: MultiDragStart");
                            curMode = "MultiDragStart";
                            
                            animating = false;
                            flipPending = true;
                            
                            dragStartTime = System.currentTimeMillis();
                            prevVelocityX = prevVelocityY = 0;
                            
                        }
                        else {
                            curMode = "NonAction";
                        }
                    }
                    
                    // Spacing is compared move to move, so dw limits the change per event rather
                    // than the total since the fingers went down.
                    pinchDistance = distance;
                    
                }
                else // 1fingers
                {
                    if (!touchMode.equals("none")) {
                        
                        touchMode = "single";
                        
                        if (dragging) {
                            
                            curMode = "Dragging";
                            
                        }
                        else if (dist > wd) // DRAG
                        {
                            LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: DragStart");
                            curMode = "DragStart";
                            dragging = true;
                        }
                        else {
                            curMode = "NonAction";
                        }
                        
                    }
                    else {
                        curMode = "NonAction";
                    }
                    
                }
            }
                
                break;
                
            case MotionEvent.ACTION_POINTER_UP: {
                
                final int count = e.getPointerCount();
                
                // Fires when the second of two fingers lifts. The gesture then ends (touchMode
                // none), so the finger still down cannot start a new drag.
                if (touchMode.equals("multi") && count - 1 == 1) // multi
                {
                    if (animating) {
                        
                        LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: PinchEnd");
                        touchMode = "none";
                        animating = false;
                        pinchDistance = 0.0F;
                        curMode = "PinchEnd";
                        
                    }
                    else if (flipPending) {
                        LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: MultiDragEnd");
                        touchMode = "none";
                        flipPending = false;
                        pinchDistance = 0.0F;
                        curMode = "MultiDragEnd";
                        
                    }
                    else {
                        curMode = "NonAction";
                    }
                    
                }
                else {
                    curMode = "NonAction";
                }
                
                break;
            }
            
            case MotionEvent.ACTION_UP: {
                
                // Only a gesture that stayed single-finger can end in Click or DragEnd; any pinch
                // or two-finger drag gives NonAction on the final lift.
                if (!touchMode.equals("single")) {
                    curMode = "NonAction";
                    break;
                }
                
                if (dragging) {
                    LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: DragEnd");
                    curMode = "DragEnd";
                }
                else {
                    LogUtil.logDebugWithTag(logTag, "FIGURE EDIT: Click");
                    curMode = "Click";
                }
                
                pinchDistance = 0.0F;
                
            }
                
                break;
                
        }// action
        
        // "none" leaves fromMode unchanged, so the return value repeats the last recorded mode.
        if (!curMode.equals("none")) {
            fromMode = curMode;
        }
        
        return fromMode.equals("NonAction") ? false : true;
        
    }
    
    static int getHistoryIndex(DocumentController controller)
    {
    	return controller.historyIndex;
    }
    
    private int findPageAt(final Point pos, final float x, final float y) {
        
        if (this.pageLayout == null) return -1;
        
        // View座標からPage番号をadjustして取ってくる
        final int basePage = zoomController.getPageAt(x, y);
        final RectF pageRect = zoomController.getPageRect(basePage);
        
        int targetPage = pageToIndex(basePage);
        float clipOffset = 0.0F;
        
        // A point past one slot width is in the second slot. In layoutMode 0 that slot holds the
        // following page; in layoutMode 1 with more than one page per screen the first slot holds
        // it, so pages read right to left.
        if ((x - pageRect.left) > (pageRect.width()/pagesPerScreen)) {
            
            clipOffset = (pageRect.width()/pagesPerScreen);
            
            if (layoutMode == 0) {
                ++targetPage;
            }
        }
        else {
            
            clipOffset = 0.0F;
            
            if (layoutMode == 1 && pagesPerScreen > 1) {
                ++targetPage;
            }
        }
        
        if (targetPage < 1 || targetPage > document.totalPage) {
            return -1;
        }
        
        final PointF pagePos = this.pageLayout.getPageSize(targetPage);
        
        if (pagePos == null) {
            
            return -1;
        }
        
        final float[] values = computePageLayout(targetPage);
        final float shadowLeft = values[1] * zoomController.zoom;
        final float shadowTop = values[2] * zoomController.zoom;
        final float pageScale = values[0] * zoomController.zoom;
        
        final RectF rc = new RectF(pageRect.left + clipOffset, pageRect.top + 0.0F, pageRect.left + clipOffset + (pageWidth/pagesPerScreen) * zoomController.zoom, pageRect.top + 0.0F+ pageHeight * zoomController.zoom);
        
        // The box is one slot at zoom without the shadow offset, so taps in the gap between the
        // pages, or outside the spread, return -1.
        if (!rc.contains(x, y)) {
            
            return -1;
            
        }
        
        // This is the inverse of the highlight mapping: view pixels become units of 1/10000 of the
        // longer page side. Example: pageScale 1.5 on an 800-high page gives screenScale 1200, so
        // a point 600 px past the origin becomes 5000.
        float screenScale = pageScale * (pagePos.x > pagePos.y ? pagePos.x : pagePos.y); //scale
        
        if (pos != null) {
            pos.x = (int)(((x - (pageRect.left + clipOffset + shadowLeft)) * 10000) / screenScale);
            pos.y = (int)(((y - (pageRect.top + 0.0F + shadowTop)) * 10000) / screenScale);
        }
        
        return targetPage;
        
    }
    
    private int errorCount;
    private boolean closed;
    
    private ArrayList highlightLists = null;
    
    // on-screen rectangle of the page content, or null while its size is unknown
    private RectF getPageRect(final int page) {
        
        final RectF pageRect = zoomController.getPageRect(indexToPage(page));
        final int side = getPageSide(page);
        // In layoutMode 2 pages stack vertically, so the spread height is split into slots; other
        // modes split the width.
        final float slotWidth = pageRect.width() / (layoutMode != 2 ? pagesPerScreen : 1);
        final float slotHeight = pageRect.height() / (layoutMode == 2 ? pagesPerScreen : 1);
        
        final PointF pagePos = pageLayout.getPageSize(page);
        if (pagePos == null) {
            return null;
        }
        
        final float[] values = computePageLayout(page);
        final float shadowLeft = values[1] * zoomController.zoom;
        final float shadowTop = values[2] * zoomController.zoom;
        final float pageScale = values[0] * zoomController.zoom;
        
        final RectF rect = new RectF();
        // Side 1 takes the second horizontal slot and side 2 the second vertical slot.
        // computePageLayout supplies the scale and the shadow offsets, and all three are
        // multiplied by the zoom.
        rect.left = pageRect.left + (side == 1 ? slotWidth : 0.0F) + shadowLeft;
        rect.top = pageRect.top + (side == 2 ? slotHeight : 0.0F) + shadowTop;
        rect.right = rect.left + pagePos.x * pageScale;
        rect.bottom = rect.top + pagePos.y * pageScale;
        
        return rect;
    }
    
}
