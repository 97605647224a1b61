package jp.TorviVex.SideBooks.DocumentView;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renvevo.SideBooks.AppGlobal;

public class DocumentController extends FrameLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    public static String cmapsDirectory;
    public static int defaultFigureStyle;
    private static final String logTag;
    public ArrayList bookmarkPages = null;
    public ArrayList bookmarkTitles = null;
    private boolean closed;
    protected boolean curlEnabled = true;
    protected CurlView curlView;
    protected PageSurfaceView zoomController;
    public int columnCount = 3;
    public int currentPage;
    public int currentPage2;
    public int defaultPageCount = 1;
    public int pageCount;
    public int pageIndexOffset;
    public int pageHeightPx;
    public float density;
    public AppGlobal appGlobal;
    protected DocumentItem document;
    protected boolean firstIsCover = true;
    public boolean autoZoom = false;
    protected int pageOffset;
    public int pagesPerScreen = 1;
    public boolean controlsEnabled = true;
    protected boolean doublePage = true;
    private PageOverlayView curlFrontView;
    protected int layoutMode = 0;
    public float viewWidth;
    public float viewHeight;
    public float pageWidth;
    public float pageHeight;
    private float pinchDistance = 0.0f;
    public PageRenderer pageLayout;
    private String packageName;
    private String fromMode = "none";
    private String touchMode = "none";
    public float pageBottom;
    public float pageRight;
    private int historyIndex = 0;
    public boolean isSpread;
    private long dragStartTime;
    private float lastX;
    private float lastY;
    private boolean dragging;
    public boolean curling;
    private boolean controlsVisible = true;
    private boolean isLoading = false;
    private float downX;
    private float downY;
    protected Handler handler = new Handler();
    private boolean controlPanelHidden = false;
    private boolean isPaused = false;
    private boolean autoHide = false;
    private boolean configChanged = false;
    private int minPage = 0;
    private int lastPageIndex = 0;
    private Handler delayHandler = null;
    protected float pageMargin = 40.0F;
    private float edgeMargin = 16.0F;
    protected boolean fitHeight = true;
    public boolean figureEditing = false;
    private boolean suspended = false;
    private ArrayList historyList = null;
    private boolean linksLoaded = false;
    public Map annotationMap = null;
    private ArrayList pendingPages = new ArrayList<>();
    private boolean thumbnailsVisible = false;
    protected int[] pageIndices;
    Paint paint;
    private DocumentListener listener;
    private HintView overlayView2;
    private boolean zooming;
    private float startZoom;
    private float lastDistance;
    public Bitmap pageBitmap;
    public Bitmap leftPageBitmap;
    public Bitmap rightPageBitmap;
    public Bitmap cacheBitmap;
    public Bitmap currentBitmap;
    public Bitmap nextBitmap;
    public RectF visibleRect;
    public RectF targetRect;

    /**
     * Type 1 leaves curling and zooms to fit at the last touch-down point. Type 2 snaps a zoom of
     * 1.05 or less to 1.0 and resumes curl mode when curl is enabled. Type 4 only leaves curling.
     * Every type, including unknown ones, ends with a refresh.
     */
    public void onPageFlipAction(int type) {
        if (type == 1) {
            setCurling(false);
            setCurlMode(false);
            zoomController.zoomToFitPage(downX, downY, 8);
        }

        if (type == 2) {
            if (zoomController.zoom <= 1.05f) {
                zoomController.zoom = 1.0f;
                setCurling(false);
                if (curlEnabled) {
                    curlView.redrawImage(0);
                    setCurlMode(true);
                }
            } else {
                // setCurling keeps this true only while zoom is not exactly 1.0.
                setCurling(true);
            }
        }

        if (type == 4) {
            setCurling(false);
            setCurlMode(false);
        }

        zoomController.refresh();
    }

    /**
     * Returns 0 on success, 1 when createRenderer gives null, and otherwise the renderer's own
     * code. On any failure pageLayout ends up null and no document settings are applied.
     */
    public int openDocument(DocumentItem docItem) {
        document = docItem;
        pageLayout = PageRenderer.createRenderer(document, defaultFigureStyle);
        if (pageLayout != null) {
            pageLayout.setPageView(this);
            pageLayout.setPath(cmapsDirectory);
            // listener is cast to Context, so it must be one.
            int rc = pageLayout.openDocument((Context) listener, document);
            if (rc != 0) {
                pageLayout = null;
            } else {
                doublePage = (document.doublePage != 0);
                firstIsCover = (document.firstIsCover != 0);
                layoutMode = document.direction;
                pageMargin = document.docMargin;
                curlEnabled = (document.curlMode != 0);
                autoZoom = (document.freeScroll != 0);
                if (document.isLocal == 1) {
                    // 8 is View.GONE and 0 is View.VISIBLE.
                    backButton.setVisibility(8);
                } else {
                    backButton.setVisibility(0);
                }

                refreshNombreList();
                refreshLinkAnnotations();
            }

            return rc;
        } else {
            return 1;
        }
    }

    public void closeDocument() {
        if (figureEditing) {
            setFigureEditMode(false);
        }

        closed = true;
        if (pageLayout != null) {
            // The flag is set before the wait so that running loads can see the cancellation.
            pageLayout.cancelled = true;
            handler.removeCallbacks(pageLoadCheck);

            // This blocks the calling thread, polling every 100 ms, until both task fields are
            // null. Whatever runs those tasks has to clear them, or this loop never returns.
            while (finishLoadTask != null || hideTask != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages((Object) null);
                delayHandler = null;
            }

            pageLayout.close();
            pageLayout.setPageView((DocumentController) null);
            pageLayout = null;
            LogUtil.logDebugWithTag("documentFile", "Close");
        }

        // This is cleared even when no renderer was open.
        pageLoadCheck = null;
    }

    public void refreshOverlay() {
        overlayView2.invalidate();
    }

    public void refreshThumbAdapter() {
        thumbAdapter.notifyDataChanged();
    }

    protected void hideMenus() {
        footerLayout.setVisibility(View.INVISIBLE);
        footerLayout.removeView(thumbnailList);
        // After this, refreshThumbAdapter must not be called until the strip is built again, and
        // getIsVisibleThumbSeekView returns false.
        thumbAdapter = null;
        thumbnailList = null;
    }

    private RelativeLayout controlPanel;
    private LinearLayout footerLayout;
    private RecyclerView thumbnailList;
    public ProgressBarView overlayView;
    private Runnable pageLoadCheck;
    private Runnable finishLoadTask;
    private PageLoader thumbAdapter;
    private Runnable hideTask;
    private TextView pageLabel;

    /**
     * Curling never stays on at zoom exactly 1.0. The cached bitmaps are dropped on every call,
     * whatever the mode.
     */
    public void setCurling(boolean mode) {
        curling = mode;
        if (zoomController.zoom == 1.0f) {
            curling = false;
        }

        cacheBitmap = null;
        currentBitmap = null;
        nextBitmap = null;
        if (curling) {
            refreshCurrentPage();
        }
    }

    private FigureEditView documentEditor;
    /**
     * With no selection, a non-empty comment creates a new text figure, and an empty one does
     * nothing. With a text figure selected, a changed comment or width becomes a new undo step.
     * Any other selected figure type is left untouched.
     */
    public void addTextFigure(String comment, Rect imgRect) {
        if (documentEditor.selectedFigure == null) {
            if (!comment.equals("")) {
                // Setting historyLimit to the new historyIndex discards any redo steps.
                documentEditor.pruneDeletedFigures();
                documentEditor.historyIndex++;
                documentEditor.historyLimit = documentEditor.historyIndex;
                documentEditor.updateUndoRedoButtons();
                // The figure is filed under figureCounter, not under a page taken from imgRect.
                int page = documentEditor.figureCounter;
                FigureItem figure = new FigureItem();
                figure.shared = (defaultPageCount == 2 ? 1 : 0);
                figure.figureType = 2;
                figure.color = documentEditor.penButton.color;
                int newWidth = documentEditor.getEditingTextFigureNewWidth();
                if (newWidth > 0) {
                    figure.width = (float) newWidth;
                } else {
                    // The default width scales with the pen: lineWidth 1 gives 40 × 3 = 120.
                    figure.width = 40.0f * (2.0f + documentEditor.penButton.lineWidth);
                }

                figure.text = comment;
                Point point = documentEditor.toRelativePoint(getPageRect(page), new Point(imgRect.left, imgRect.top));
                Point bottomRight = documentEditor.toRelativePoint(getPageRect(page), new Point(imgRect.right, imgRect.bottom));
                Rect rect = new Rect(point.x, point.y, bottomRight.x, bottomRight.y);
                // This moves the rectangle so its top-left corner lands on the last touch point,
                // keeping its size.
                rect.offset(documentEditor.lastTouchPoint.x - point.x, documentEditor.lastTouchPoint.y - point.y);
                // The bottom is trimmed by a fifth of the width, so width 120 removes 24.
                rect.bottom -= (int) ((double) figure.width * 0.2);
                figure.bounds = rect;
                figure.filePage = page;
                figure.strokeIndex = documentEditor.historyIndex;
                figure.pointCount = 0;
                if (!annotationMap.containsKey(page)) {
                    annotationMap.put(page, new ArrayList());
                }
                List list1 = (List) annotationMap.get(page);
                list1.add(figure);
                figure.dirty = true;
                documentEditor.selectedFigure = figure;
                documentEditor.hitFigureCount = 1;
                documentEditor.selectTool(2);
            }
        } else if (documentEditor.selectedFigure.figureType == 2) {
            documentEditor.selectedFigure.selected = false;
            boolean sameText = documentEditor.selectedFigure.text.equals(comment);
            int newWidth = documentEditor.getEditingTextFigureNewWidth();
            // A new width of 0 or less means no width change was asked for.
            boolean sameWidth = newWidth <= 0 || newWidth == documentEditor.selectedFigure.width;
            if (sameText && sameWidth) {
                documentEditor.clearSelection();
            } else {
                documentEditor.pruneDeletedFigures();
                documentEditor.historyIndex++;
                documentEditor.historyLimit = documentEditor.historyIndex;
                documentEditor.updateUndoRedoButtons();
                documentEditor.selectedFigure.regOrder = 0;
                // An empty comment keeps the figure in the list and records this step in its
                // pointCount.
                if (comment.equals("")) {
                    documentEditor.selectedFigure.pointCount = documentEditor.historyIndex;
                    documentEditor.clearSelection();
                } else {
                    // The clone is made before text and width change. It goes in just before the
                    // original in the page list, carrying this step in pointCount, while the
                    // original takes this step as strokeIndex.
                    FigureItem figItem = documentEditor.selectedFigure.clone();
                    figItem.pointCount = documentEditor.historyIndex;
                    figItem.dirty = false;
                    List list = (List) annotationMap.get(figItem.filePage);
                    list.add(list.indexOf(documentEditor.selectedFigure), figItem);
                    documentEditor.selectedFigure.strokeIndex = documentEditor.historyIndex;
                    if (!sameText) {
                        documentEditor.selectedFigure.text = comment;
                    }

                    if (!sameWidth) {
                        documentEditor.selectedFigure.width = newWidth;
                    }

                    documentEditor.toRelativePoint(getPageRect(documentEditor.selectedFigure.filePage), new Point(imgRect.left, imgRect.top));
                    Point bottomRight = documentEditor.toRelativePoint(getPageRect(documentEditor.selectedFigure.filePage), new Point(imgRect.right, imgRect.bottom));
                    Rect storedBounds = documentEditor.selectedFigure.bounds;
                    // Only the bottom edge follows imgRect; left, top and right keep their stored
                    // values.
                    Rect newRect = new Rect(storedBounds.left, storedBounds.top, storedBounds.right, bottomRight.y);
                    documentEditor.selectedFigure.bounds = newRect;
                }
            }
        }

        zoomController.refresh();
    }

    /**
     * figureEdited is 1 whenever the undo history holds any step. The back request is sent in
     * either case.
     */
    public void saveDocument() {
        document.figureEdited = (documentEditor.historyIndex > 0 ? 1 : 0);
        if (document.figureEdited == 1) {
            documentEditor.cleanupFigures(isSpread);
        }

        listener.onBackRequested();
    }

    public void showCurlAnimation(RectF rect) {
        float alpha = curlFrontView.alpha;
        if (zoomController.zoom != 1.0f || curlFrontView.selectionRect != null) {
            if (rect != null) {
                curlFrontView.clearAnimation();
                alpha /= zoomController.zoom;
                // This runs only for a non-null rect, and only when the zoom is not 1.0 or a
                // selection rectangle already exists. The rect is scaled by alpha / zoom, so alpha
                // 2 at zoom 4 halves it.
                rect = new RectF(rect.left * alpha, rect.top * alpha, rect.right * alpha, rect.bottom * alpha);
                curlFrontView.selectionRect = rect;
                curlFrontView.invalidate();
                curlFrontView.fadeOut();
            }
        }
    }

    private ArrayList highlightLists;
    public void refreshLinkAnnotations() {
        if (highlightLists != null) {
            highlightLists.clear();
        }
        highlightLists = getAryLinkAnnot();
        refreshOverlay();
    }

    public void refreshNombreList() {
        if (historyList != null) {
            historyList.clear();
        }
        historyList = getAryNombre();
        pageLabel.setText(formatPageIndicator(currentPage));
        updatePageLabels();
    }

    public void reloadDocument() {
        DocumentItem figObj = document;
        FigureEditView figView = documentEditor;
        // Whether or not anything was edited, the history is then reset and the figures are
        // reloaded from appGlobal.
        int newState = figView.historyIndex > 0 ? 1 : 0;
        figObj.figureEdited = newState;
        if (newState == 1) {
            figView.cleanupFigures(isSpread);
            listener.onCloseRequested();
        }

        documentEditor.historyLimit = 0;
        documentEditor.historyIndex = 0;
        documentEditor.updateUndoRedoButtons();
        annotationMap = appGlobal.getFiguresByPage(document.bookId, columnCount);
        advancePage(0);
        setFigureModeButtonsEnabled(true);
    }

    public void addImageFigure(int page, File imageFile) {
        // A page of 0 or less is ignored. Any positive value only lets the call proceed, since the
        // figure is filed under figureCounter.
        if (page <= 0) {
        } else {
            Point resized = documentEditor.resizeImageFile(imageFile, 1920.0f);
            if (resized == null) {
                // The file is deleted when it cannot be resized.
                imageFile.delete();
            } else {
                float width = (float) resized.x;
                float height = (float) resized.y;
                float aspect = width / height;
                int maxDimension = 2000;
                // The longer side becomes 2000 and the other side keeps the aspect ratio,
                // truncated. For example, 1600 × 800 gives 2000 × 1000. A square image takes the
                // else branch.
                if (width > height) {
                    width = (float) maxDimension;
                    height = (float) ((int) ((float) maxDimension / aspect));
                } else {
                    height = (float) maxDimension;
                    width = (float) ((int) ((float) maxDimension * aspect));
                }

                Rect rect = new Rect(0, 0, (int) width, (int) height);
                rect.offset(documentEditor.lastTouchPoint.x, documentEditor.lastTouchPoint.y);
                documentEditor.pruneDeletedFigures();
                documentEditor.historyIndex++;
                documentEditor.historyLimit = documentEditor.historyIndex;
                documentEditor.updateUndoRedoButtons();
                int page2 = documentEditor.figureCounter;
                FigureItem figure = new FigureItem();
                figure.shared = (defaultPageCount == 2 ? 1 : 0);
                figure.figureType = 3;
                figure.color = documentEditor.penButton.color;
                figure.width = 10.0f;
                // The figure text holds the image file name.
                figure.text = imageFile.getName();
                figure.bounds = rect;
                figure.filePage = page2;
                figure.strokeIndex = documentEditor.historyIndex;
                figure.pointCount = 0;
                if (!annotationMap.containsKey(page2)) {
                    annotationMap.put(page2, new ArrayList());
                }
                List list = (List) annotationMap.get(page2);
                list.add(figure);
                figure.dirty = true;
                documentEditor.selectedFigure = figure;
                documentEditor.hitFigureCount = 1;
                documentEditor.selectTool(2);
                zoomController.refresh();
            }
        }
    }

    /**
     * This only switches between GONE and VISIBLE. An INVISIBLE overlay is left as it is, and
     * nothing happens without an editor.
     */
    public void setMeetingPanelVisible(boolean visible) {
        if (documentEditor != null) {
            if (visible) {
                if (documentEditor.progressOverlay.getVisibility() == View.GONE) {
                    documentEditor.progressOverlay.setVisibility(View.VISIBLE);
                }
            } else if (documentEditor.progressOverlay.getVisibility() == View.VISIBLE) {
                documentEditor.progressOverlay.setVisibility(View.GONE);
            }

            return;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // isLoading stays true for the whole seek-bar drag.
        isLoading = true;
        setupThumbStrip();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isLoading = false;
    }

    private ImageButton backButton;

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // With no document open, every touch is consumed.
        if (pageLayout == null) {
            return true;
        }

        // This is called for every event, before any mode handling.
        listener.onDragEnd();
        if (figureEditing) {
            if (documentEditor.textEditor.getVisibility() == View.VISIBLE) {
                return false;
            }
            // A tool other than 1, 2 or 3 falls through to the curl or normal handling below.
            switch (documentEditor.selectedTool) {
                case 1:
                    return onDrawTouch(v, e);
                case 2:
                    return onMemoTouch(v, e);
                case 3:
                    return onZoomTouch(v, e);
            }
        }

        // Curl touch handling needs both curlEnabled and fitHeight.
        if (curlEnabled && fitHeight) {
            return onCurlTouch(v, e);
        }

        return handleTouchEvent(v, e);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogUtil.logDebugWithTag(logTag, "onProgressChanged" + progress + ":" + fromUser);
        if (fromUser) {
            // Progress is 0-based and pages are 1-based. Only user changes seek, so setting the
            // progress in code does not move the page.
            seekToPage(seekBar.getProgress() + 1);
        }
    }

    private RelativeLayout bottomOverlay;
    public int drawThumbPair(Canvas canvas, int page, RectF rect) {
        if (canvas == null || pageLayout == null) {
            return 0;
        }
        // page is counted from currentPage here, unlike drawPagePair, which takes an absolute
        // screen number.
        int fileIndex = pageToIndex(currentPage + page);
        // In mode 1 with two pages per screen, the left slot draws the higher index and the right
        // slot the lower one. Otherwise the left slot draws fileIndex and the right slot
        // fileIndex+1.
        int offsetIndex = (layoutMode == 1 && pagesPerScreen > 1 ? 1 : 0) + fileIndex;
        int secondIndex = fileIndex + (layoutMode == 1 && pagesPerScreen > 1 ? 0 : 1);
        int drawn = drawHighlights(canvas, offsetIndex, rect, 0.0F, 0.0F);
        if (pagesPerScreen > 1) {
            // The second page is shifted right by one slot, pageWidth / pagesPerScreen. The return
            // value is the sum of both drawHighlights results.
            drawn += drawHighlights(canvas, secondIndex, rect, (float) pageWidth / (float) pagesPerScreen, 0.0F);
        }

        return drawn;
    }

    public boolean getIsVisibleThumbSeekView() {
        return thumbnailList != null;
    }

    public void showMeetingLabel(String nombre, boolean isPrivate) {
        // Views and strings are looked up by resource name within packageName.
        TextView label = (TextView) findViewById(getResources().getIdentifier("meetingLabel", "id", packageName));
        setMeetingSendButtonVisible(isPrivate);
        String text = getContext().getString(getResources().getIdentifier("name_meeting_Participation", "string", packageName));
        // $TITLE$ in the string resource is replaced with nombre.
        label.setText(text.replace("$TITLE$", nombre));
        bottomOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.logDebugWithTag(logTag, "onConfigurationChanged");
        pageLabel = createPageLabel(newConfig);
        configChanged = true;

        if (curlView.curlDirection != 0) {
            curlView.curlDirection = 0;
        }

        // During figure editing, a configuration change clears the selection unless the text
        // editor is open, and always hides the pen panel.
        if (figureEditing) {
            if (documentEditor.textEditor.getVisibility() != View.VISIBLE) {
                documentEditor.clearSelection();
            }

            documentEditor.penPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.logDebugWithTag(logTag, "onAttachedToWindow");
        // controlPanelHidden acts only once. The panel starts hidden, and isPaused defers the
        // initial layout until onLayout sees a nonzero width.
        if (controlPanelHidden) {
            controlPanelHidden = false;
            controlsVisible = false;
            controlPanel.setVisibility(View.INVISIBLE);
            isPaused = true;
        } else {
            setControllPannelVisible(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.logDebugWithTag(logTag, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogUtil.logDebugWithTag(logTag, "onVisibilityChanged");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        LogUtil.logDebugWithTag(logTag, "onWindowFocusChanged " + hasWindowFocus);
        if (hasWindowFocus && !figureEditing) {
            overlayView2.updateHintVisibility(true);
        } else {
            overlayView2.clearAnimation();
            overlayView2.setAnimation(null);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        LogUtil.logDebugWithTag(logTag, "onWindowVisibilityChanged");
    }

    private ProgressBar progressBar;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtil.logDebugWithTag("MainView", "onLayout r" + right + " b" + bottom + " flg:" + changed);
        int width = right - left;
        int height = bottom - top;
        controlPanel.layout(0, 0, width, height);
        overlayView2.layout(0, 0, width, height);
        // This is a strip 3 dp high along the top, 6 px at density 2.
        overlayView.layout(0, 0, width, (int) (3.0f * density));
        layoutThumbnail();
        if (isPaused && width > 0) {
            isPaused = false;
            applyInitialLayout(false);
        }

        // The progress bar is a 20 dp square centred in the view. At density 2 and width 1080 it
        // is 40 px wide with its left edge at 520.
        int progressSize = (int) (20.0f * density);
        int progressLeft = width / 2 - progressSize / 2;
        int progressTop = height / 2 - progressSize / 2;
        progressBar.layout(progressLeft, progressTop, progressSize + progressLeft, progressSize + progressTop);
        View titleBar = (LinearLayout) findViewById(getResources().getIdentifier("titleBarTranslucent", "id", packageName));
        pageIndexOffset = titleBar.getBottom() - titleBar.getTop();
        // Consumes clicks so they do not reach the page beneath the bar
        titleBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        titleBar.setFocusable(false);
        View ctrlBar = (LinearLayout) findViewById(getResources().getIdentifier("toolBarTranslucent", "id", packageName));
        pageHeightPx = ctrlBar.getBottom() - ctrlBar.getTop();
        // Like the title bar, this bar consumes taps.
        ctrlBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ctrlBar.setFocusable(false);
        zoomController.updateMargins();
        // The start page is lastReadPage, but never below 1.
        minPage = document.lastReadPage;
        if (minPage < 1) {
            minPage = 1;
        }

        // The document is repositioned only when the layout changed, or once when autoHide is set.
        // A zoom above 1 turns curling back on afterwards.
        if (changed || autoHide) {
            autoHide = false;
            moveToDocPage(minPage, 0);
            if (zoomController.zoom > 1.0f) {
                setCurling(true);
            }
        }

        updatePageLabels();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtil.logDebugWithTag("MainView", "onMeasure \uff57" + widthMeasureSpec + " \uff48" + heightMeasureSpec + " mode:" + MeasureSpec.getMode(widthMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        LogUtil.logDebugWithTag("MainView", "onSizeChanged" + width + "x" + height);
        // Without a renderer only the control panel is resized. The view size and page layout are
        // updated only while a document is open.
        if (pageLayout == null) {
            controlPanel.layout(0, 0, width, height);
        } else {
            viewWidth = (float) width;
            viewHeight = (float) height;
            layoutPages();
        }
    }

    // Layout mode 1 numbers the pages from the end of the document
    public int pageToIndex(int page) {
        int index;
        if (layoutMode == 1) {
            // Mode 1 counts back from the last page. With totalPage 10, pagesPerScreen 2 and
            // pageOffset 0, screen 1 starts at index 9.
            index = document.totalPage - page * pagesPerScreen + pageOffset + 1;
        } else {
            // With pagesPerScreen 2 and pageOffset 1, screen 3 starts at index 4. Screen 1 starts
            // at index 0, which is below the range 1..totalPage, so callers must clamp the result.
            index = (page - 1) * pagesPerScreen - pageOffset + 1;
        }

        return index;
    }

    /**
     * This maps any index on a screen back to that screen. In mode 1 with totalPage 10,
     * pagesPerScreen 2 and pageOffset 0, indices 9 and 10 both give screen 1.
     */
    public int indexToPage(int index) {
        int page;
        if (layoutMode == 1) {
            page = document.totalPage - index + pageOffset;
            // page / pagesPerScreen is already integer division, so a negative value truncates
            // toward zero before floor sees it.
            page = (int) Math.floor(page / pagesPerScreen) + 1;
        } else {
            page = index + pageOffset - 1;
            page = (int) Math.floor(page / pagesPerScreen) + 1;
        }

        return page;
    }

    /**
     * This returns a document index, not a screen number, limited to 1..totalPage. When totalPage
     * is 0 the result is 0.
     */
    public int clampPage(int page) {
        int index = pageToIndex(page);
        if (index <= 0) {
            index = 1;
        }

        if (index > document.totalPage) {
            index = document.totalPage;
        }

        return index;
    }

    public int[] getCurrentDocPages() {
        int index = pageToIndex(currentPage);
        int index2 = index;
        if (pagesPerScreen == 2) {
            // Mode 1 reports the higher index first: screen index 9 yields {10, 9}.
            if (layoutMode == 1) {
                int temp = index;
                index++;
                index2 = temp;
            } else {
                index2 = index + 1;
            }
        }

        // Each entry is clamped to 1..totalPage on its own, so a spread at either end of the
        // document can hold the same index twice.
        int[] indices = new int[]{index, index2};
        if (index < 1) {
            indices[0] = 1;
        }

        if (indices[0] > document.totalPage) {
            indices[0] = document.totalPage;
        }

        if (indices[1] < 1) {
            indices[1] = 1;
        }

        if (indices[1] > document.totalPage) {
            indices[1] = document.totalPage;
        }

        return indices;
    }

    public void drawPageOverlayPair(Canvas canvas, int page, PointF offset, Map overlayMap) {
        if (canvas != null && overlayMap != null) {
            int myCurrentPage = pageToIndex(page);
            // This uses the same slot order as drawThumbPair. The local currentPage is a document
            // index and hides the field of that name.
            int myPage2 = (layoutMode == 1 && pagesPerScreen > 1 ? 1 : 0) + myCurrentPage;
            int currentPage = myCurrentPage + (layoutMode == 1 && pagesPerScreen > 1 ? 0 : 1);
            drawPageOverlays(canvas, myPage2, offset, 0.0F, 0.0F, (List) overlayMap.get(myPage2));
            if (pagesPerScreen > 1) {
                drawPageOverlays(canvas, currentPage, offset, (float) pageWidth / (float) pagesPerScreen, 0.0F, (List) overlayMap.get(currentPage));
                return;
            }
        }

    }

    public void drawPagePair(Canvas canvas, int page, PointF point, Map data) {
        if (canvas != null && data != null) {
            int pageIndex = pageToIndex(page);
            int leftIndex = pageIndex + (layoutMode == 1 && pagesPerScreen > 1 ? 1 : 0);
            int rightIndex = pageIndex + (layoutMode == 1 && pagesPerScreen > 1 ? 0 : 1);
            drawPageItems(canvas, leftIndex, point, 0.0F, 0.0F, (List) data.get(leftIndex));
            if (pagesPerScreen > 1) {
                drawPageItems(canvas, rightIndex, point, (float) pageWidth / (float) pagesPerScreen, 0.0F, (List) data.get(rightIndex));
            }

            if (documentEditor != null && documentEditor.lastHitRect != null) {
                canvas.save();
                // paint is shared, so it is reset before use. save/restore leaves the canvas state
                // as it was for later drawing.
                paint.reset();
                paint.setAntiAlias(false);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStyle(Paint.Style.FILL);
                // A low-alpha fill is drawn first, then an outline with a higher alpha, so the hit
                // area shows over the page content.
                paint.setColor(0x1900C8FF);
                canvas.drawRect(documentEditor.lastHitRect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0x320080FF);
                canvas.drawRect(documentEditor.lastHitRect, paint);
                canvas.restore();
            }
        }
    }
}
