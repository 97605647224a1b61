package jp.TorviVex.SideBooks.DocumentView;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.ArrayList;

import jp.co.renvevo.SideBooks.AppGlobal;

/**
 * Page viewer that ties together the curl view, zoom view, control panel, page labels, seek bar
 * and thumbnail strip. currentPage counts spreads from 1 to maxPage, while document pages run from
 * 1 to pageCount.
 */
public class DocumentController extends FrameLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    public static int layoutType;
    static int unloadedState;
    public int currentPage;
    public int maxPage;
    private RecyclerView thumbnailList;
    private PageLoader thumbnailAdapter;
    private LinearLayoutManager thumbnailLayoutManager;
    private ConstraintLayout.LayoutParams thumbnailParams;
    private int thumbnailScrollX;
    private Bitmap defaultThumbnail;
    protected int touchMode;
    public float viewWidth;
    public float viewHeight;
    public float baseScale;
    public float thumbWidth;
    public float thumbHeight;
    public AppGlobal appGlobal;
    protected DocumentInfo document;
    public PageSource pageSource;
    public Bitmap cacheBitmap;
    public Bitmap noImageBitmap;
    public Bitmap frontBitmap;
    private DocumentOverlay overlay;
    public Bitmap backBitmap;
    public RectF displayRect;
    private float touchStartX;
    public RectF leftDisplayRect;
    private float touchStartY;
    public RectF rightDisplayRect;
    private float lastTouchX;
    public float flickRatio;
    private float lastTouchY;
    private float touchDistance;
    private long touchStartTime;
    private float dragOffsetX;
    private float dragOffsetY;
    private Runnable imageLoadTask;
    private Runnable pageChangeTask;
    private Runnable delayedLoadTask;
    private boolean seeking;
    private Runnable delayedHideTask;
    protected Handler handler = new Handler();
    private boolean controlPanelVisible = true;
    private int panelAnimationDuration = 200;
    private boolean pageLabelNeedsLayout = false;
    private int pendingPage = 0;
    private int seekPosition = 0;
    private PointF touchDownPoint = new PointF(0.0F, 0.0F);
    private boolean loadSuspended = false;
    private Handler seekHandler = null;
    private int displayedPage = -1;
    public int pagesPerScreen = 1;
    public boolean freeScroll = false;
    public boolean hintEnabled = true;
    /**
     * -7829368 is 0xFF888888, an opaque grey.
     */
    public int backgroundColor = -7829368;
    protected boolean firstPageIsCover = true;
    protected boolean curlMode = true;
    protected float pageMargin = 40.0F;
    protected int pageDirection = 0;
    protected boolean curlActive = true;
    public boolean overlayEnabled = false;
    public ArrayList pageItems = null;
    /**
     * pageLabels and pageLinks hold one entry per document page, at index page - 1.
     */
    private ArrayList pageLabels = null;
    private ArrayList pageLinks = null;
    private boolean hasLinks = false;
    private boolean seekChanged = false;
    protected int[] pageLoadStates;
    Paint thumbPaint;
    private boolean reloadRequested;
    private int loadRetryCount;
    private String packageName;
    public float density;
    protected CurlView curlView;
    protected ZoomController zoomController;
    private PageOverlayView pageOverlayView;
    private FlipHintView flipHintView;
    private ProgressBar progressBar;
    private RelativeLayout controlPanel;
    private TextView pageLabel;
    private ConstraintLayout panelLayout;
    private TextView leftPageLabel;
    private TextView rightPageLabel;
    private SeekBar pageSeekBar;
    private ViewGroup topBar;
    private LinearLayout leftLabelArea;
    private LinearLayout rightLabelArea;
    private RelativeLayout moverLayout;
    private LinearLayout bottomBar;
    private LinearLayout thumbnailArea;
    private Button menuButton;
    private ImageButton spreadButton;

    private void updateSettingButtons() {
        // Layout type 0 has no setting buttons to label.
        if (layoutType == 0) {
            return;
        }
        TextView directionButton = (Button) findViewById(getResources().getIdentifier("view_button_direction", "id", packageName));
        TextView marginButton = (Button) findViewById(getResources().getIdentifier("view_button_docMargin", "id", packageName));
        TextView coverButton = (Button) findViewById(getResources().getIdentifier("view_button_firstIsCover", "id", packageName));
        TextView curlModeButton = (Button) findViewById(getResources().getIdentifier("view_button_curlMode", "id", packageName));
        TextView scrollButton = (Button) findViewById(getResources().getIdentifier("view_button_freeScroll", "id", packageName));
        if (pageDirection == 0) {
            directionButton.setText(getResources().getIdentifier("btn_vs_LtoR", "string", packageName));
        } else {
            directionButton.setText(getResources().getIdentifier("btn_vs_RtoL", "string", packageName));
        }
        float margin = pageMargin;
        // These are exact float comparisons, so only margins of exactly 0 and 4 get their own
        // labels. Every other value, including the default 40, shows the wide label.
        if (margin == 0.0F) {
            marginButton.setText(getResources().getIdentifier("btn_vs_NoneInterval", "string", packageName));
        } else if (margin == 4.0F) {
            marginButton.setText(getResources().getIdentifier("btn_vs_SmallInterval", "string", packageName));
        } else {
            marginButton.setText(getResources().getIdentifier("btn_vs_WideInterval", "string", packageName));
        }
        if (firstPageIsCover) {
            coverButton.setText(getResources().getIdentifier("btn_vs_HaveCover", "string", packageName));
        } else {
            coverButton.setText(getResources().getIdentifier("btn_vs_NonCover", "string", packageName));
        }
        if (curlMode) {
            curlModeButton.setText(getResources().getIdentifier("btn_vs_Curl", "string", packageName));
        } else {
            curlModeButton.setText(getResources().getIdentifier("btn_vs_Slide", "string", packageName));
        }
        if (freeScroll) {
            scrollButton.setText(getResources().getIdentifier("btn_vs_FreeScroll", "string", packageName));
            return;
        }
        scrollButton.setText(getResources().getIdentifier("btn_vs_PageScroll", "string", packageName));
    }

    /**
     * These static accessors let the anonymous listeners reach private fields.
     */
    static SeekBar getPageSeekBar(DocumentController documentController) { return documentController.pageSeekBar; }

    /**
     * Loads links for each page of the spread, but only when the document has links. With
     * direction 1 and several pages per screen, firstPage + 1 comes first; otherwise firstPage
     * does. The second page is loaded only when more than one page is shown.
     */
    private void loadLinks(int spreadIndex) {
        if (document.linkType != 0) {
            int firstPage = getFirstPageOfSpread(spreadIndex);
            int direction = pageDirection;
            int primaryPage = (direction == 1 && pagesPerScreen > 1 ? 1 : 0) + firstPage;
            int secondaryPage = firstPage + (direction != 1 || pagesPerScreen <= 1 ? 1 : 0);
            loadPageLinks(primaryPage);
            if (pagesPerScreen > 1) {
                loadPageLinks(secondaryPage);
            }
        }
    }

    static int getSeekPosition(DocumentController documentController) {
        return documentController.seekPosition;
    }

    /**
     * Returns the first link whose bounds meet a square around the touched point. It returns null
     * when the point is on no page.
     */
    private LinkArea findLinkAt(float x, float y) {
        Point point = new Point();
        int page = hitTestPage(point, x, y);
        if (page <= 0) {
            return null;
        }
        // In curl mode only the spread on screen counts, and a hit on a neighbouring spread yields
        // no link.
        if (curlActive && currentPage != getSpreadIndex(page)) {
            return null;
        }
        ArrayList links = (ArrayList) pageLinks.get(page - 1);
        // Widen the hit area step by step; the margin shrinks as the zoom grows
        for (int attempt = 0; attempt < 3; attempt++) {
            // Attempt 0 always uses a 1-pixel margin. At scale 2, attempts 1 and 2 give margins of
            // 26 and 51. The first link that meets the square wins, so list order decides between
            // overlapping links.
            int margin = (int) (attempt * 50 / zoomController.scale + 1.0F);
            Rect hitRect = new Rect(point.x - margin, point.y - margin, point.x + margin, point.y + margin);
            for (int index = 0; index < links.size(); index++) {
                // Null entries are the no-links marker set in loadPageLinks.
                if (links.get(index) != null) {
                    Rect linkRect = new Rect();
                    linkRect.left = ((LinkArea) links.get(index)).bounds.left;
                    linkRect.top = ((LinkArea) links.get(index)).bounds.top;
                    linkRect.right = ((LinkArea) links.get(index)).bounds.right;
                    linkRect.bottom = ((LinkArea) links.get(index)).bounds.bottom;
                    if (Rect.intersects(linkRect, hitRect)) {
                        return (LinkArea) links.get(index);
                    }
                }
            }
        }
        return null;
    }

    /**
     * currentPage is a spread index, and page is the document page shown first in it. Single-page
     * mode uses only the left label.
     */
    private void updatePageLabels() {
        int page = getDisplayPageIndex(currentPage);
        if (pagesPerScreen == 1) {
            leftPageLabel.setText(getPageLabel(page));
            leftLabelArea.setVisibility(View.VISIBLE);
            rightLabelArea.setVisibility(View.GONE);
            if (pageLabelNeedsLayout) {
                pageLabelNeedsLayout = false;
                leftPageLabel.requestLayout();
            }
            return;
        }
        int direction = pageDirection;
        // For direction 0 the first spread is 1 and the first label is the left one. For any other
        // direction both are mirrored.
        int firstSpread = direction == 0 ? 1 : maxPage;
        int lastSpread = direction == 0 ? maxPage : 1;
        TextView firstLabel = direction == 0 ? leftPageLabel : rightPageLabel;
        TextView secondLabel = direction == 0 ? rightPageLabel : leftPageLabel;
        View firstArea = direction == 0 ? leftLabelArea : rightLabelArea;
        View secondArea = direction == 0 ? rightLabelArea : leftLabelArea;
        // The cover spread holds one page, shown in the second slot. The first slot is made
        // invisible but still takes its space.
        if (firstPageIsCover && currentPage == firstSpread) {
            secondLabel.setText(getPageLabel(page));
            firstArea.setVisibility(View.INVISIBLE);
            secondArea.setVisibility(View.VISIBLE);
            return;
        }
        if (currentPage == lastSpread) {
            firstLabel.setText(getPageLabel(page));
            firstArea.setVisibility(View.VISIBLE);
            // On the last spread the second label is hidden when the first page is already the
            // document's last page.
            if (page != document.pageCount) {
                secondLabel.setText(getPageLabel(page + 1));
                secondArea.setVisibility(View.VISIBLE);
                return;
            }
            secondArea.setVisibility(View.INVISIBLE);
            return;
        }
        firstLabel.setText(getPageLabel(page));
        secondLabel.setText(getPageLabel(page + 1));
        firstArea.setVisibility(View.VISIBLE);
        secondArea.setVisibility(View.VISIBLE);
    }

    static boolean isSeeking(DocumentController documentController) {
        return documentController.seeking;
    }

    /**
     * An empty list in pageLinks means the page has not been asked yet. A null result from
     * getLinks leaves the list empty, so the next call asks again. Page numbers outside
     * 1..pageCount are ignored.
     */
    private void loadPageLinks(int page) {
        if (page >= 1 && page <= document.pageCount) {
            int index = page - 1;
            if (((ArrayList) pageLinks.get(index)).size() == 0) {
                ArrayList links = pageSource.getLinks(page);
                if (links != null) {
                    if (links.size() == 0) {
                        // a null entry marks a page without links as already loaded
                        links.add(null);
                    } else {
                        // hasLinks becomes true once any page returns links, and nothing here sets
                        // it back.
                        hasLinks = true;
                    }
                    pageLinks.set(index, links);
                }
            }
        }
    }

    static ConstraintLayout.LayoutParams getThumbnailParams(DocumentController documentController) {
        return documentController.thumbnailParams;
    }

    private String getPageLabel(int page) {
        return (String) pageLabels.get(page - 1);
    }

    static int getThumbnailScrollX(DocumentController documentController) {
        return documentController.thumbnailScrollX;
    }

    /**
     * Example: "5 / 120", where the first number is getDisplayPageIndex(page) and the second is
     * the page count.
     */
    private String updatePageIndicator(int page) {
        return getDisplayPageIndex(page) + " / " + document.pageCount;
    }

    /**
     * Builds the thumbnail strip once; later calls do nothing while thumbnailList exists. It reads
     * the bars' positions and thumbnailArea's width, which stay 0 until layout has run.
     */
    private void setupThumbStrip() {
        if (thumbnailList == null) {
            defaultThumbnail = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("file_default", "drawable", getContext().getPackageName()));
            (thumbnailList = new RecyclerView(getContext())).setHasFixedSize(true);
            (thumbnailLayoutManager = new LinearLayoutManager(getContext())).setOrientation(0);
            // Direction 1 lays the strip out right to left, matching the page order.
            if (pageDirection == 1) {
                thumbnailLayoutManager.setReverseLayout(true);
            }
            thumbnailList.setLayoutManager(thumbnailLayoutManager);
            ArrayList<String> paths = new ArrayList<>();
            for (int page = 1; page <= document.pageCount; page++) {
                // Thumbnail files are named by six-digit zero-padded page numbers, so page 12
                // reads thumbs/000012 plus the document's image extension.
                paths.add(document.basePath + "/thumbs/" + String.format("%1$06d", Integer.valueOf(page)) + "." + document.imageExtension);
            }
            // Thumbnail height: the space between the bars less a margin, at most 200dp
            int availableHeight = bottomBar.getTop() - topBar.getBottom();
            float scale = this.density;
            // Example at density 2: 500 px between the bars gives 500 - 36 = 464, which is capped
            // to 400. Items are then 320 wide and 400 high, since width is 0.8 of height.
            int itemHeight = availableHeight - (int) (18.0F * scale);
            int maxHeight = (int) (scale * 200.0F);
            if (itemHeight >= maxHeight) {
                itemHeight = maxHeight;
            }
            ConstraintLayout.LayoutParams params = thumbnailParams = new ConstraintLayout.LayoutParams((int) (itemHeight * 0.8F), itemHeight);
            PageLoader adapter = thumbnailAdapter = new PageLoader(paths, params);
            thumbnailList.setAdapter(adapter);
            thumbnailList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    DocumentController controller = DocumentController.this;
                    DocumentController.setThumbnailScrollX(controller, DocumentController.getThumbnailScrollX(controller) + dx);
                    // The scrolled distance is summed from dx and divided by the item width with
                    // integer division, so progress moves only after a whole item. The step sign
                    // flips for direction 1, and the minus one makes the result a zero-based
                    // seek-bar value.
                    int scrolledItems = DocumentController.getThumbnailScrollX(DocumentController.this) / DocumentController.getThumbnailParams(DocumentController.this).width;
                    DocumentController current = DocumentController.this;
                    int progress = current.getSpreadIndex(DocumentController.getThumbnailBasePage(current) + 1 + scrolledItems * (DocumentController.this.pageDirection == 1 ? -1 : 1)) - 1;
                    if (progress != DocumentController.getPageSeekBar(DocumentController.this).getProgress()) {
                        DocumentController.getPageSeekBar(DocumentController.this).setProgress(progress);
                    }
                }
            });
            // Padding of half the area width minus half an item lets the first and last thumbnails
            // scroll to the centre. clipToPadding false keeps thumbnails drawn inside the padding.
            int padding = thumbnailArea.getWidth() / 2 - thumbnailParams.width / 2;
            thumbnailList.setPadding(padding, 0, padding, 0);
            thumbnailList.setClipToPadding(false);
            thumbnailArea.addView(thumbnailList, new RecyclerView.LayoutParams(-1, thumbnailParams.height));
            // Seek-bar progress is zero-based, so adding one turns it back into a spread index.
            scrollThumbnailsTo(pageSeekBar.getProgress() + 1);
            thumbnailArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the panel is already in the requested state. The panel is made visible
     * before animating so that a hide can animate out.
     */
    private void setControllPannelVisible(boolean visible) {
        if (controlPanelVisible != visible) {
            controlPanelVisible = visible;
            controlPanel.setVisibility(View.VISIBLE);
            Runnable hideTask = new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the task runs, so a show that arrives before
                    // the hide finishes keeps the panel up.
                    if (!DocumentController.isPanelVisible(DocumentController.this)) {
                        DocumentController.getControlPanel(DocumentController.this).setVisibility(View.INVISIBLE);
                        if (DocumentController.getThumbnailList(DocumentController.this) != null) {
                            DocumentController.this.hideThumbnails();
                        }
                    }
                }
            };
            boolean animated = PanelAnimator.animateVisibility(controlPanel, panelAnimationDuration, hideTask);
            // A duration set before this call applies to one transition only, because it returns
            // to 200 ms afterwards.
            panelAnimationDuration = 200;
            onControlPanelVisibilityChanged(visible);
            // When no animation started, the hide step is posted directly so a hidden panel still
            // ends up invisible.
            if (!animated) {
                new Handler().post(hideTask);
            }
        }
    }

    private void setCurlMode(boolean available) {
        // Curl is used only when the caller allows it and curlMode is on. The zoom view is hidden
        // while curl is active and shown otherwise.
        if (available && curlMode) {
            zoomController.setVisibility(View.INVISIBLE);
            curlActive = true;
        } else {
            zoomController.setVisibility(View.VISIBLE);
            curlActive = false;
        }
    }

    static RecyclerView getThumbnailList(DocumentController documentController) {
        return documentController.thumbnailList;
    }

    private TextView createPageLabel(Configuration config) {
        if (layoutType == 0) {
            int id = getResources().getIdentifier("pageLabel", "id", packageName);
            return (TextView)findViewById(id);
        }
        // In the portrait layout, the label keeps the text of the previous label and opens the
        // page jump dialog when tapped.
        CharSequence nowText = "";
        if (pageLabel!=null) nowText = pageLabel.getText();
        int id = getResources().getIdentifier("pageLabel_port", "id", packageName);
        TextView txt = (TextView)findViewById(id);
        txt.setVisibility(VISIBLE);
        txt.setText(nowText);
        txt.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        showPageJumpDialog();
                    }
        });
        return txt;
    }

    static void setPageChangeTask(DocumentController documentController, Runnable task) {
        documentController.pageChangeTask = task;
    }

    /**
     * Builds the seek thumbnail for a spread and returns null once the page source is released.
     * With several pages per screen, the pages are drawn side by side on a background-coloured
     * canvas. A page outside 1..pageCount, such as the empty half beside a cover, is left blank.
     */
    private Bitmap getThumbImage(int spreadIndex) {
        PageSource source = pageSource;
        if (source != null && !source.released) {
            int firstPage = getFirstPageOfSpread(spreadIndex);
            int pages = pagesPerScreen;
            if (pages > 1) {
                int direction = pageDirection;
                int primaryPage = (direction == 1 && pages > 1 ? 1 : 0) + firstPage;
                int secondaryPage = firstPage + (direction == 1 && pages > 1 ? 0 : 1);
                Bitmap bitmap = Bitmap.createBitmap((int) thumbWidth, (int) thumbHeight, Bitmap.Config.RGB_565);
                bitmap.eraseColor(backgroundColor);
                Canvas canvas = new Canvas(bitmap);
                thumbPaint.reset();
                thumbPaint.setAntiAlias(false);
                thumbPaint.setFilterBitmap(false);
                Bitmap primary = getThumbImageSub(primaryPage);
                if (primary != null) {
                    canvas.drawBitmap(primary, 1.0F, 0.0F, thumbPaint);
                }
                Bitmap secondary = getThumbImageSub(secondaryPage);
                if (secondary != null) {
                    canvas.drawBitmap(secondary, thumbWidth / pagesPerScreen, 0.0F, thumbPaint);
                }
                return bitmap;
            }
            return getThumbImageSub(firstPage);
        }
        return null;
    }

    static void setSeekChanged(DocumentController documentController, boolean changed) {
        documentController.seekChanged = changed;
    }

    /**
     * Renders one page's thumbnail file into a white box of thumbWidth / pagesPerScreen by
     * thumbHeight. A page outside 1..pageCount or a failed allocation gives null, and an
     * unreadable file gives noImageBitmap.
     */
    private Bitmap getThumbImageSub(int page) {
        if (page >= 1 && page <= document.pageCount) {
            String path = document.basePath + "/thumbs/" + String.format("%1$06d", Integer.valueOf(page)) + "." + document.imageExtension;
            Bitmap source = loadBitmap(new File(path));
            if (source == null) {
                return noImageBitmap;
            }
            float targetWidth = thumbWidth / pagesPerScreen;
            float targetHeight = thumbHeight;
            float sourceWidth = source.getWidth();
            float sourceHeight = source.getHeight();
            float pageWidth;
            float pageHeight;
            if (document.fixedPageSize) {
                pageWidth = document.pageWidth;
                pageHeight = document.pageHeight;
            } else {
                pageWidth = pageSource.getPageSize(pageSource.getPageIndex()).x;
                pageHeight = pageSource.getPageSize(pageSource.getPageIndex()).y;
            }
            // Fit the image into the page, centred along the side with spare room
            float offsetX = 0.0F;
            float fitScale;
            float offsetY;
            if (sourceWidth / sourceHeight > pageWidth / pageHeight) {
                fitScale = pageWidth / sourceWidth;
                offsetY = (pageHeight - sourceHeight * fitScale) / 2.0F;
            } else {
                fitScale = pageHeight / sourceHeight;
                offsetX = (pageWidth - sourceWidth * fitScale) / 2.0F;
                offsetY = 0.0F;
            }
            // Crop the page by the document's ratios and scale the crop to the thumbnail
            float cropLeft = document.cropLeft * pageWidth;
            float cropTop = document.cropTop * pageHeight;
            float cropRight = pageWidth * document.cropRight;
            float cropBottom = pageHeight * document.cropBottom;
            float cropWidth = cropRight - cropLeft;
            float cropHeight = cropBottom - cropTop;
            float thumbScale;
            if (cropWidth / cropHeight > targetWidth / targetHeight) {
                thumbScale = targetWidth / cropWidth;
            } else {
                thumbScale = targetHeight / cropHeight;
            }
            int width = (int) targetWidth;
            int height = (int) targetHeight;
            Bitmap thumbnail;
            try {
                thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                LogUtil.logErrorWithTag("OutOfMemoryError", "getThumbImageSub:createBitmap");
                return null;
            }
            thumbPaint.reset();
            thumbPaint.setAntiAlias(false);
            thumbPaint.setFilterBitmap(true);
            // -1 is opaque white, so any part of the box the page does not cover stays white.
            thumbnail.eraseColor(-1);
            Canvas canvas = new Canvas(thumbnail);
            // One matrix does both steps. It scales the source into page units and then into
            // thumbnail units, and shifts by the fit offset minus the crop origin, so the crop's
            // top-left corner lands at the thumbnail origin.
            float scale = fitScale * thumbScale;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate((offsetX - cropLeft) * thumbScale, (offsetY - cropTop) * thumbScale);
            canvas.drawBitmap(source, matrix, thumbPaint);
            return thumbnail;
        }
        return null;
    }

    static void setImageLoadTask(DocumentController documentController, Runnable task) {
        documentController.imageLoadTask = task;
    }

    /**
     * With several pages per screen, the first branch applies when page + (1 if firstPageIsCover)
     * divides evenly by pagesPerScreen. With a cover and two pages, that means odd pages; without
     * a cover, even pages. Direction 2 gives 2 for that branch and 0 otherwise, direction 0 gives
     * 1 and 0, and any other direction gives 0 and 1. One page per screen always gives 0.
     */
    private int getPageSide(int page) {
        int pages = pagesPerScreen;
        if (pages > 1) {
            if ((page + (firstPageIsCover ? 1 : 0)) % pages == 0) {
                int direction = pageDirection;
                if (direction == 2) {
                    return 2;
                }
                if (direction == 0) {
                    return 1;
                }
                return 0;
            }
            int direction = pageDirection;
            if (direction == 2) {
                return 0;
            }
            if (direction == 0) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    static void setDelayedLoadTask(DocumentController documentController, Runnable task) {
        documentController.delayedLoadTask = task;
    }

    static void setDelayedHideTask(DocumentController documentController, Runnable task) {
        documentController.delayedHideTask = task;
    }

    static void setSeekHandler(DocumentController documentController, Handler seekHandler) {
        documentController.seekHandler = seekHandler;
    }

    public boolean isControlPanelVisible() {
        return controlPanelVisible;
    }

    public boolean isOverlayShowing() {
        if (overlayEnabled) {
            DocumentOverlay overlayView = overlay;
            if (overlayView != null) {
                View view = overlayView.panelView;
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshCurrentPage() {

        // The steps run in order: rotate the cache, show the progress bar if slot 0 is unloaded,
        // then stop if loading is suspended. A suspended view therefore still shows the progress
        // bar.
        rotatePageCache();

        if (pageLoadStates[0] == unloadedState) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (loadSuspended) {
            return;
        }

        // Labels and history update only when the spread differs from the one last shown, so
        // refreshing the same spread records history once.
        if (displayedPage != currentPage) {
            if (overlay != null) {
                overlay.setPageLabel(currentPage);
            }
            pageLabel.setText(updatePageIndicator(currentPage));
            updatePageLabels();
            displayedPage = currentPage;

            recordHistory();
        }

        // Seek-bar progress is zero-based, so spread 1 is progress 0.
        pageSeekBar.setProgress(currentPage - 1);

        loadRetryCount = 0;

        // Only one load task runs at a time. A refresh during a load sets reloadRequested instead
        // of queuing a second task.
        if (imageLoadTask != null) {
            reloadRequested = true;
            return;
        }

        LogUtil.logDebugWithTag("DocImage", "LoadStart:" + getWidth());
        imageLoadTask = new Runnable() {
            @Override
            public void run() {
                // A scroll position above 10 drops the task and clears the field, so the next
                // refresh can start a new one.
                if (getScrollPosition(DocumentController.this) > 10) {
                    setImageLoadTask(DocumentController.this, null);
                    LogUtil.logDebugWithTag("DocImage", "LoadEnd(cause ERR)");
                } else {
                    updateLoadState(DocumentController.this);
                    if (!isFlipped(DocumentController.this)) {
                        requestPageLoad(DocumentController.this);
                    }
                    // The follow-up step is posted 100 ms later on the same handler.
                    handler.postDelayed(getPendingRunnable(DocumentController.this), 100L);
                }
            }
        };
        handler.post(imageLoadTask);
	}

    /**
     * Takes a document page and converts it to a spread index. Before the view has a size, the
     * page is kept in pendingPage and nothing moves.
     */
    public void moveToDocPage(int page, int animatetime) {
        LogUtil.logDebugWithTag("MainView", "moveDocPage:" + page + " anime:" + animatetime);
        if (viewWidth * viewHeight == 0) {
            pendingPage = page;
            return;
        }

        animateToPage(getSpreadIndex(page), animatetime);
    }

    public void goToNextPage() {
        // Ignored while the overlay is on or while a curl or scroll animation runs.
        if (overlayEnabled) return;
        if (curlView.animating || zoomController.scrolling) return;

        if (curlMode && curlActive && currentPage < maxPage) {

            // The curl starts at the bottom-right corner and animates from the page's right edge
            // to its left edge with target event 1.
            RectF pageRect = curlView.renderer.getPageRect(2);

            curlView.pointerPos.set(viewWidth, viewHeight);
            curlView.renderer.translate(curlView.pointerPos);
            setControllPannelVisible(false);
            flipHintView.updateHintVisibility(false);

            curlView.setCurlDirection(2);
            curlView.animationSource.set(curlView.pointerPos);
            curlView.animationSource.x = pageRect.right;
            curlView.animationStartTime = System.currentTimeMillis();
            curlView.animationTarget.set(curlView.pointerPos);
            curlView.animationTarget.x = pageRect.left;
            curlView.animationTargetEvent = 1;
            curlView.animating = true;
            curlView.requestRender();
        } else {
            // When zoomed in, this scrolls within the page instead of turning it. Otherwise it
            // moves one spread forward and stops at maxPage.
            setControllPannelVisible(false);
            if (zoomController.scale > 1.0f) {
                zoomController.scrollPage(true, 8);
            } else if (currentPage < maxPage) {
                animateToPage(currentPage + 1, 8);
            }
        }

    }

    /**
     * Takes a spread index, not a document page.
     */
    public void animateToPage(int page, int animatetime) {
      zoomController.moveToPage(page, animatetime);
    }

    public void goToPreviousPage() {

        if (overlayEnabled) return;
        if (curlView.animating || zoomController.scrolling) return;

        if (curlMode && curlActive && currentPage > 1) {

            // Mirrors goToNextPage: the curl starts at the bottom-left corner and runs from 1.5
            // times the page's left edge to its right edge with target event 2.
            RectF pageRect = curlView.renderer.getPageRect(2);

            curlView.pointerPos.set(0, viewHeight);
            curlView.renderer.translate(curlView.pointerPos);
            setControllPannelVisible(false);
            flipHintView.updateHintVisibility(false);

            curlView.setCurlDirection(1);
            curlView.animationSource.set(curlView.pointerPos);
            curlView.animationSource.x = pageRect.left * 1.5f;
            curlView.animationStartTime = System.currentTimeMillis();
            curlView.animationTarget.set(curlView.pointerPos);
            curlView.animationTarget.x = curlView.renderer.getPageRect(2).right;
            curlView.animationTargetEvent = 2;
            curlView.animating = true;
            curlView.requestRender();
        } else {
            // When zoomed in, this scrolls back within the page. Otherwise it moves one spread
            // back and stops at spread 1.
            setControllPannelVisible(false);
            if (zoomController.scale > 1.0f) {
                zoomController.scrollPage(false, 8);
            } else if (currentPage > 1) {
                animateToPage(currentPage - 1, 8);
            }
        }
    }

    protected void movePageBy(int offset) {
        // A zero offset or an out-of-range target moves nothing, but the flip hint is shown either
        // way.
        if (offset != 0) {
            int page = currentPage + offset;
            if (page > 0 && page <= maxPage) {
                animateToPage(page, 0);
            }
        }
        flipHintView.updateHintVisibility(true);
    }

    public boolean isDocumentAvailable(){
        return appGlobal.isDocumentAvailable(document);
    }
}
