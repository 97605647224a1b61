/*
 * Hosts a page-by-page document reader on Android. It is a FrameLayout that stacks a curl view for
 * page-turn animation, a zoomable surface view, hint and progress overlays and an inflated control
 * panel, and it takes every touch through one listener. Pages have two numberings: currentPage
 * counts screen spreads from 1 to pageCount, while file pages run from 1 to document.totalPage,
 * and pageToIndex and indexToPage convert between them using pagesPerScreen, pageOffset and
 * layoutMode. refreshCurrentPage rotates a cache of three spreads and starts a 100 ms polling
 * loop; its background threads render thumbnails and full pages and post the results through the
 * handler into setPageBitmap. Touches pass through small state machines that store their outcome
 * in fromMode, which the curl, scroll, pen, memo and figure-deleting handlers read, while figure
 * editing attaches a FigureEditView whose revision counters decide which figures drawPageItems
 * shows.
 */
package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.R;

/**
 * ドキュメント閲覧ビュー
 */
public class DocumentController extends FrameLayout  implements View.OnTouchListener,SeekBar.OnSeekBarChangeListener {
    /**
     * Tag passed to LogUtil for most debug messages here; getLogTag hands it to the delayed tap
     * runnables.
     */
    private static final String logTag = "p";
    protected DocumentItem document;
    public int pageCount;
    /**
     * Holds 1-based file page numbers: the thumbnail strip shows an item's bookmark icon when this
     * list contains its index + 1, and bindThumbnail reads it directly, so it must be set before
     * the strip opens.
     */
    public ArrayList bookmarkPages = null;
    /**
     * Same rule as bookmarkPages, for the note icon of each thumbnail item.
     */
    public ArrayList loadedPages = null;
    public Map pageMap = null;
    /**
     * Figures keyed by 1-based file page. The editing code creates a page's list on first use, and
     * it inserts the clone that holds a figure's earlier revision just before the figure, so list
     * order also sets drawing order.
     */
    public Map<Integer, List<FigureItem>> annotationMap = null;
    /**
     * Draws the page-curl animation; in curl mode setCurlMode hides zoomController so that this
     * view shows through.
     */
    protected CurlView curlView;
    /**
     * Surface view that owns the zoom, scrolling and page rectangles; many branches here test its
     * zoom field for exactly 1.0 as the unzoomed state.
     */
    protected PageSurfaceView zoomController;
    /**
     * Small page overview that layoutThumbnail places in the lower left; its alpha field holds the
     * overview's scale rather than an opacity, and showCurlAnimation uses it to shrink the
     * visible-area rectangle.
     */
    private PageOverlayView curlFrontView;
    /**
     * Blinking overlay that draws the link areas; updateHintVisibility decides whether it runs.
     */
    private FlipHintView overlayView2;
    /**
     * Progress strip that onLayout lays out 3dp high across the top; barScale is the density, so
     * the bar inside it is drawn 2dp tall.
     */
    public ProgressBarView overlayView;
    private ProgressBar progressBar;
    private RelativeLayout controlPanel;
    private TextView pageLabel;
    private RelativeLayout bottomOverlay;
    private Button actionButton;
    private LinearLayout bottomBar, bottomBar2;
    private LinearLayout navLayout;
    /**
     * While true, the curl and scroll handlers swallow taps and keep any pending long press alive.
     */
    public boolean hasSelection = false;
    public boolean figureEditing = false;
    /**
     * Request from setInitialControlPanelHidden, consumed once by onAttachedToWindow.
     */
    private boolean controlPanelHidden = false;
    /**
     * Set when the panel starts hidden, so that the first onLayout with a real width collapses the
     * bars; handleTouchEvent also overwrites it with the result of cancelling zoom animations.
     */
    private boolean isPaused=false;
    private SeekBar pageSeekBar;
    public boolean curling;
    public AppGlobal appGlobal;
    private PageViewListener listener;
    private boolean isLoading;
    /**
     * Number of pages shown side by side: layoutPages sets 2 only for a landscape view with
     * portrait pages and doublePage on, and 1 otherwise.
     */
    public int pagesPerScreen = 1;

    public boolean controlsEnabled = true;
    /**
     * Page-turn style taken from document.curlMode; curl handling runs only while this and
     * fitHeight are both true.
     */
    protected boolean curlEnabled = true;
    public  boolean isSpread = false;
    /**
     * Empty slots before file page 1: pagesPerScreen - 1 with a cover page and 0 without, or the
     * trailing gap when lastPageMode is 1; pageToIndex subtracts it.
     */
    protected int pageOffset;
    /**
     * Gap between spreads in dp, cycled 40 → 4 → 0 → 40 by toggleSetting and added into
     * pageStride.
     */
    protected float pageMargin = 40;
    /**
     * Reading direction from document.direction. Value 1 numbers spreads from the end of the
     * document and swaps the two slots of a spread; getPageSide and getPageRect also handle 2,
     * which stacks the slots vertically.
     */
    protected int layoutMode = 0;
    protected boolean autoFitPage = true;
    protected boolean animatePageTurn = true;
    private boolean firstLayout;

    /**
     * View size stored by onSizeChanged; moveToDocPage defers while their product is 0.
     */
    public float viewWidth;
    public float viewHeight;
    /**
     * Size of one whole spread fitted into the view at zoom 1, computed by layoutPages; one slot
     * is pageWidth / pagesPerScreen wide.
     */
    public float pageWidth;
    public float pageHeight;
    public float pageRight;
    public float pageBottom;
    public int pageWidthPx;
    /**
     * Height in pixels of the translucent tool bar, measured in onLayout.
     */
    public int pageHeightPx;
    /**
     * Marker for an empty cache slot: the slot arrays below hold it until setPageBitmap records a
     * page number in them.
     */
    static int activeIndex  = -99;
    /**
     * Spread shown now, from 1 to pageCount; this is not a file page number, and pageToIndex
     * converts it.
     */
    public int currentPage;
    // 画面の短辺(sp)によるサイズ区分 (0〜3)
    public int currentPage2;
    public boolean curling2 = false;
    private int gestureIndex = 0;
    private long dragStartTime;
    public float density;
    /**
     * Height in pixels of the translucent title bar, measured in onLayout.
     */
    public int pageIndexOffset;
    /**
     * Page numbers cached for the previous spread. Element 0 is set once a full rendering has
     * arrived and element 1 once a thumbnail preview has arrived; preloadPages and
     * preloadThumbnails keep requesting while an element holds activeIndex.
     */
    protected int[] leftPageCoords = new int[]{activeIndex, activeIndex};
    /**
     * Same two-element record for the current spread; the spinner stays visible while element 0 is
     * unset.
     */
    protected int[] curPageState = new int[]{activeIndex, activeIndex};
    /**
     * Same two-element record for the next spread.
     */
    protected int[] nextPageIds = new int[]{activeIndex, activeIndex};

    /**
     * Whole-spread bitmaps for the previous, current and next spread; blankBitmap fills them until
     * a rendering arrives.
     */
    public Bitmap prevPageBitmap;
    public Bitmap currentPageBitmap;
    public Bitmap nextPageBitmap;
    public Bitmap blankBitmap;
    /**
     * Zoomed crops of the visible area for the next, previous and current spread, with
     * nextPageRect, clipRect and currentPageRect as their areas; setCurling drops all three
     * whenever the zoom changes.
     */
    public Bitmap nextBitmap;
    public Bitmap cacheBitmap;
    public Bitmap currentBitmap;
    public RectF clipRect;
    public RectF currentPageRect;
    public RectF nextPageRect;
    public float pageScale;
    public PageRenderer pageLayout;
    private boolean autoHide;
    private boolean controlsVisible = true;
    public boolean keepAspect = true;
    private int minPage = 0;
    /**
     * File page asked for before the view had a size; moveToDocPage stores it here instead of
     * scrolling.
     */
    private int pendingPage;
    private int bookmarkIndex = 0;
    private int thumbnailPosition;
    /**
     * Spread for which labels and history were last updated, so that refreshCurrentPage redoes
     * them only when currentPage changes.
     */
    private int lastSelectedPage = -1;
    private PointF touchPoint = new PointF(0.0F, 0.0F);
    /**
     * Runnable of the 100 ms loading loop; it is non-null while the loop runs.
     */
    private Runnable pageLoadCheck;
    private Handler handler2 = null;
    private boolean firstLayout2 = false;
    /**
     * Running thumbnail worker. Its thread clears this field when done, and closeDocument waits
     * for that.
     */
    private Runnable finishLoadTask;
    private Runnable autoHideTask;
    private float pinchStartDistance;
    private float pinchDistance = 0f;
    private RecyclerView thumbnailList;
    private PageLoader thumbAdapter;
    private LinearLayoutManager layoutManager;
    private Bitmap defaultThumbBitmap;

    private float lastX, lastY;
    private float downX, downY;
    Paint paint = new Paint();
    private String packageName;
    private Activity hostActivity;
    private float velocityX;
    private float velocityY;
    private LinearLayout footerLayout;
    private ImageButton nextButton;
    private ImageButton prevButton;
    public int memoWritingMode = 1;
    private ConstraintLayout constraintRoot;
    private TextView leftLabel;
    private TextView nameLabelRight;
    private Button bookshelfButton;
    private ImageButton backButton;
    private ViewGroup labelFrame;
    private String fromMode = "none";
    private String touchMode = "none";

    protected boolean fitHeight = true;
    /**
     * Duration for the next panel animation only; setControllPannelVisible resets it to 200 ms
     * after each use.
     */
    private int animationDuration = 200;
    private boolean autoHide2 = false;
    private Runnable hideTask3;
    private boolean autoHide3 = false;
    private boolean animating2 = false;
    private FigureEditView documentEditor;
    public ArrayList annotationList = null;

    public boolean useUpdateBtn = true;
    private boolean hasLinkAnnot = false;
    /**
     * Page labels built by getAryNombre, with index 0 for file page 1.
     */
    private ArrayList historyList = null;
    /**
     * Position in pageHistory of the page shown now; the back and forward buttons move it.
     */
    private int historyIndex = 0;
    /**
     * While true, recordHistory neither trims nor appends.
     */
    private boolean historyLocked = false;
    private boolean flipPending = false;
    private boolean animating;
    public static int defaultFigureKind;
    public static boolean useInfoButton;
    public static int defaultFigureStyle;
    public static boolean jumpFrameEnabled;

    /**
     * File pages visited, oldest first, appended by recordHistory.
     */
    private ArrayList pageHistory = new ArrayList<>();
    /**
     * Link rectangles per file page, with index 0 for page 1; a list that holds only null marks a
     * page already checked and found to have no links.
     */
    private ArrayList highlightLists = null;
    public static String dataDirectory;

    public static String cmapsDirectory = "/cmaps";
    public int memoDisplayMode = 3;
    private float maxZoom = 16.0f;
    private float downX2, downY2;
    private float downX3, downY3;
    protected Handler handler = new Handler();
    public int backgroundColor = Color.GRAY;
    private ConstraintLayout thumbnailPanel;
    private ViewGroup contentGroup;
    private LinearLayout toolBar;
    private LinearLayout toolBar2;
    private boolean controlsVisible2 = false;
    /**
     * Zoom at which the last crop was requested; setPageBitmap drops a crop when the zoom has
     * changed since.
     */
    public  float clipOffset;
    /**
     * Width of the tap zones at each side, 50dp, set in layoutPages; it is also the unscrolled
     * swipe distance that turns a page.
     */
    private float edgeWidth;
    private float startScale;
    /**
     * Part of a two-finger drag that the zoom view could not scroll, per axis.
     */
    private PointF swipeOffset = new PointF(0.0f, 0.0f);
    public boolean autoZoom = false;
    protected boolean firstIsCover = true;
    protected boolean doublePage = true;
    /**
     * Page seek mode: while true, the load loop renders thumbnails only.
     */
    private boolean flipInProgress = false;
    private Runnable dalayedTask;
    public ArrayList bookmarkTitles = null;
    private boolean closed;
    private boolean dragging;
    /**
     * Set by onConfigurationChanged, so that updatePageLabels relayouts the left label once.
     */
    private boolean configChanged = false;
    private int lastPageIndex = 0;
    /**
     * Pending long-press timer, non-null from a touch down until it fires or is cancelled.
     */
    private Handler delayHandler = null;
    private float edgeMargin = 16.0F;
    /**
     * When true, refreshCurrentPage stops right after rotating the cache.
     */
    private boolean suspended = false;
    private boolean linksLoaded = false;
    private ArrayList pendingPages = new ArrayList<>();
    private boolean thumbnailsVisible = false;
    protected int[] pageIndices;
    private boolean zooming;
    private float startZoom;
    private float lastDistance;
    public Bitmap pageBitmap;
    public Bitmap leftPageBitmap;
    public Bitmap rightPageBitmap;
    public RectF visibleRect;
    public RectF targetRect;
    /**
     * Running full-render worker, cleared by its own thread on completion; only one runs at a
     * time.
     */
    private Runnable restoreTask;

    private Runnable refreshTask;
    private float     prevVelocityX, prevVelocityY;
    
    /**
     * Number of null renderings for in-range pages since the last refreshCurrentPage; above 10 the
     * load loop stops.
     */
    private int errorCount;
    private ViewGroup contentContainer;
    /**
     * Pending single-tap action; a second tap while it is set is taken as a double tap.
     */
    private Runnable delayedTask;
    private long slideTime ;

    // タッチ操作の状態
    private boolean dragMoved;
	public int viewMode;
	private float lastLocalX;
	private float lastLocalY;
	private float zoomStartSize;
	private float zoomStartScale;
	private boolean locked = false;
	/**
	 * Part of a one-finger drag that zoomController.scrollBy could not take, used at DragEnd to
	 * decide whether the page turns.
	 */
	private PointF logicalSwipeOffset = new PointF(0.0F, 0.0F);
	protected boolean pageNumberVisible = true;
	private boolean initialized = false;
	public int scrollDirection = 1;
	public ArrayList pageList = null;
	private ArrayList markList = null;
	private ArrayList pageItems = null;
	private ArrayList taskList = new ArrayList<>();
	private boolean layoutDone = false;
	private String documentName;
	private RelativeLayout overlayLayout;
	private LinearLayout headerLayout;
	private LinearLayout buttonLayout;
	private ImageButton menuButton;
	public float pageStride, contentHeight;		// View全体のサイズ現在値
	public int displayIndex;
	private float leftMargin;
	private float scrollOffset;
	public float bindingMargin;
	private boolean firstPageOnly;
	protected int[] markIndexes;
	protected int lastPageMode = 0;			// 最終ページを空白より優先するか
	public boolean animationDisabled = false;	// ページめくりアニメしないか
	private float dragOffset = 0.0F;

    private Runnable pendingTask, repeatTask;
	private boolean historyNavigating = false;

	public Bitmap displayBitmap;
	public Bitmap backPageBitmap;
	public Bitmap frontPageBitmap;
	public Bitmap spareBitmap;
    private ConstraintLayout.LayoutParams thumbnailParams;
    private int thumbnailScrollX;
    public float baseScale;
    public float thumbWidth;
    public float thumbHeight;
    public Bitmap noImageBitmap;
    public Bitmap frontBitmap;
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
    private Runnable pageChangeTask;
    private Runnable delayedHideTask;
    public boolean hintEnabled = true;
    private boolean seekChanged = false;
    Paint thumbPaint = new Paint();
    /**
     * Set when refreshCurrentPage runs while the load loop is already active.
     */
    private boolean reloadRequested;
    private ConstraintLayout panelLayout;
    private RelativeLayout moverLayout;
    private ImageButton spreadButton;



    // コンストラクタ
    public DocumentController(Context context) {
        super(context);
        packageName = context.getPackageName();
        this.listener = (PageViewListener)context;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        hostActivity = (Activity) context;
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // scaledDensity serves as the dp factor for every size computed in this class.
        float density = displayMetrics.scaledDensity;
        this.density = density;
        // Both sides are converted to sp and truncated, and the shorter one picks the bucket. For
        // example, 1080x1920 px at scaledDensity 3.0 gives 360x640, short side 360, so currentPage2
        // becomes 1. Values of exactly 320, 400 and 640 fall into the lower bucket.
        int min = (int) (displayMetrics.widthPixels / density);
        int min2 = (int) (displayMetrics.heightPixels / density);
        if (min < min2) {
            min2 = min;
        }
        if (min2 <= 320) {
            currentPage2 = 0;
        } else if (min2 <= 400) {
            currentPage2 = 1;
        } else if (min2 <= 640) {
            currentPage2 = 2;
        } else {
            currentPage2 = 3;
        }
        // Children are added back to front: curl view, zoom surface, overview, hint overlay,
        // spinner, control panel and progress strip, and ordinary children draw in that order.
        setBackgroundColor(backgroundColor);
        // ページ画面
        this.curlView =  new CurlView(getContext().getApplicationContext());
        curlView.controller = this;
        curlView.setBackgroundColor(backgroundColor);
        addView(curlView);

        this.zoomController = new PageSurfaceView(getContext().getApplicationContext());
        zoomController.document = this;
        // These calls place the surface view's surface above the window instead of behind it.
        zoomController.setZOrderOnTop(true);
        zoomController.setZOrderMediaOverlay(true);
        addView(zoomController);

        this.curlFrontView = new PageOverlayView(getContext().getApplicationContext());
        addView(curlFrontView);

        this.overlayView2 = new FlipHintView(getContext().getApplicationContext());
        overlayView2.hostView = this;
        addView(overlayView2);

        progressBar = new ProgressBar(getContext().getApplicationContext(),null, android.R.attr.progressBarStyleSmallInverse);
        progressBar.setVisibility(INVISIBLE);
        addView(progressBar);

        LayoutInflater inflater = LayoutInflater.from(getContext().getApplicationContext());
        // defaultFigureKind picks one of two control-panel layouts, and the same test guards the
        // buttons below that exist in only one of them.
        if (defaultFigureKind == 0) {
            controlPanel = (RelativeLayout) inflater.inflate(getResources().getIdentifier("mainview",
                            "layout", packageName),
                    null);
        } else {
            controlPanel = (RelativeLayout) inflater.inflate(getResources().getIdentifier("sb_mainview",
                            "layout", packageName),
                    null);
        }
        addView(controlPanel); // メニュー

        this.overlayView = new ProgressBarView(getContext().getApplicationContext());
        this.overlayView.barScale = density;
        this.overlayView.setVisibility(INVISIBLE);
        addView(this.overlayView); // プログレス

        // Every touch on the controller goes to onTouch.
        setOnTouchListener(this);
        // The label can be found only now, after controlPanel was added, because findViewById
        // searches the child views.
        pageLabel = createPageLabel(getResources().getConfiguration());
        pageLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageJumpDialog();
            }
        });

        constraintRoot = findViewById(getResources()
                .getIdentifier("nombreLayout", "id", packageName));

        leftLabel = findViewById(getResources()
                .getIdentifier("nombreLabelLeft", "id", packageName));
        nameLabelRight = findViewById(getResources().getIdentifier("nombreLabelRight", "id", packageName));
        pageSeekBar = findViewById(getResources().getIdentifier("seekBar", "id", packageName));
        pageSeekBar.setFocusable(false);
        /** ラベルフレーム */
        labelFrame = findViewById(getResources().getIdentifier("mainView_pageLabelFrame"
                ,"id",packageName));
        bottomBar = findViewById(getResources().getIdentifier("mainView_nombreLeftFrame"
                ,"id",packageName));

        bottomBar2 = findViewById(getResources().getIdentifier("mainView_nombreRightFrame"
                ,"id",packageName));

        bottomOverlay = findViewById(getResources()
                .getIdentifier("mainView_meetingPanel", "id", packageName));
        navLayout = findViewById(getResources()
                .getIdentifier("mainView_seekBarFrame", "id", packageName));
        // Seek bar moves come back to onProgressChanged and to the tracking callbacks of this
        // class.
        pageSeekBar.setOnSeekBarChangeListener(this);
        footerLayout = findViewById(getResources()
                .getIdentifier("mainView_seekThumbFrame", "id", packageName));
        bookshelfButton = findViewById(getResources()
                .getIdentifier("view_button_bookshelf", "id", packageName));
        bookshelfButton.setFocusable(false);
        // Each menu button hands a numeric code to listener.onPageSelected and leaves the action
        // to the host: -1 here, then 0, 1, 2, 3 and 4 below, and higher codes for meetings,
        // settings and the action menu.
        bookshelfButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 本棚へ戻る
                listener.onPageSelected(-1);
            }
        });
        if (defaultFigureKind == 0) {
            Button firstPage = findViewById(getResources()
                    .getIdentifier("view_button_firstpage", "id", packageName));
            firstPage.setFocusable(false);
            firstPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // 先頭ページへ移動
                    listener.onPageSelected(0);
                }
            });
        }
        Button bookmark = findViewById(getResources()
                .getIdentifier("view_button_bookmark", "id", packageName));
        bookmark.setFocusable(false);
        bookmark.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // ブックマークへ移動
                listener.onPageSelected(1);
            }
        });
        if (defaultFigureKind == 0) {
            Button indexView = findViewById(getResources()
                    .getIdentifier("view_button_index", "id", packageName));
            indexView.setFocusable(false);
            indexView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // 目次表示へ移動
                    listener.onPageSelected(2);
                }
            });
        }
        Button search = findViewById(getResources()
                .getIdentifier("view_button_search", "id", packageName));
        search.setFocusable(false);

        search.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 検索へ移動
                listener.onPageSelected(4);
            }
        });
        ImageButton manage = findViewById(getResources()
                .getIdentifier("view_button_action", "id", packageName));
        manage.setFocusable(false);
        manage.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // アクションメニューを表示
                String[] options;
                // Local documents get an extra first choice. The pick is matched by its text, not
                // its position, so both option lists map to the same codes.
                if (document.isLocal == 1) {
                    options = new String[]{getContext().getString(2131558593),getContext().getString(2131558595)};
                } else {
                    options = new String[]{getContext().getString(2131558595)};
                }
                final String[] choices = options;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(DocumentController.this));
                dialogBuilder.setTitle(getActivity(DocumentController.this).getString(2131558721));
                dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (choices[which].equals(getContext().getString(2131558593))) {
                            listener.onPageSelected(5);
                            return;
                        }
                        if (choices[which].equals(getContext().getString(2131558595))) {
                            listener.onPageSelected(110);
                            return;
                        }
                    }
                });
                dialogBuilder.setNegativeButton(getActivity(DocumentController.this).getString(2131558468), null);

                final AlertDialog dialog = dialogBuilder.create();
                // The thumbnail strip is closed before the dialog opens.
                hideMenus();
                dialog.show();
            }
        });

        if (defaultFigureKind == 0) {
            Button info = findViewById(getResources()
                    .getIdentifier("view_button_info", "id", packageName));
            info.setFocusable(false);
            info.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // ドキュメント情報ページへ移動
                    listener.onPageSelected(9);
                }
            });
        }
        Button thumb = findViewById(getResources()
                .getIdentifier("view_button_thumb", "id", packageName));
        thumb.setFocusable(false);
        thumb.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // サムネイルへ移動
                listener.onPageSelected(3);
            }
        });
        Button meetingListButton = findViewById(getResources()
                .getIdentifier("view_button_quickswitch", "id", packageName));
        meetingListButton.setFocusable(false);
        meetingListButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // クイック切り替え
                listener.onPageSelected(100);
            }
        });

        if (defaultFigureKind == 0 && defaultFigureStyle == 2) {
            meetingListButton.setVisibility(VISIBLE);
        }

        this.actionButton = (Button) findViewById(getResources().getIdentifier("meetingSendButton", "id", packageName));
        actionButton.setFocusable(false);
        actionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // ミーティングの送信
                listener.onPageSelected(101);

            }
        });
        Button meetingSettingButton = findViewById(getResources().getIdentifier("meetingListButton","id",packageName));
        meetingSettingButton.setFocusable(false);
        meetingSettingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // ミーティング一覧を表示
                listener.onPageSelected(102);
            }

        });

        Button meetingSyncToggleButton = findViewById(getResources().getIdentifier("screenSyncToggleButton","id",packageName));
        if (meetingSyncToggleButton != null) {
            meetingSyncToggleButton.setFocusable(false);
            meetingSyncToggleButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 画面同期の切り替え
                    listener.onPageSelected(103);
                }

            });
        }

        Button figure = findViewById(getResources()
                .getIdentifier("view_button_figure", "id", packageName));
        figure.setFocusable(false);
        figure.setOnClickListener(new OnClickListener() {


            public void onClick(View v) {
                // 作図へ移動
                setNextControlPanelAnimationDuration(0);

                setFigureEditMode(true);
            }
        });
        // Figure editing stays off until setAryPageFigure(0) enables this button.
        figure.setEnabled(false);

        backButton = findViewById(getResources()
                .getIdentifier("view_button_pageReload", "id", packageName));
        backButton.setFocusable(false);
        backButton.setOnClickListener(new OnClickListener() {


            public void onClick(View v) {
                // ページを再読み込み（前回から10秒未満なら抑止）
                long currentTimeSec = DocumentViewUtils.currentUnixTime();
                // The first press always reloads, because lastSyncTime is 0; later, with
                // lastSyncTime 100, a press at 105 only shows the toast, while one at 110 reloads
                // and stores 110.
                if (appGlobal.lastSyncTime > 0
                        && currentTimeSec - appGlobal.lastSyncTime < 10) {
                    appGlobal.showToast(getContext().getString(2131558610));
                    return;
                }
                refreshCurrentPage();
                appGlobal.lastSyncTime = DocumentViewUtils.currentUnixTime();
            }
        });
        if (defaultFigureKind == 1) {
            ImageButton settings = findViewById(getResources()
                    .getIdentifier("view_button_setting", "id", packageName));
            settings.setFocusable(false);
            settings.setOnClickListener(new OnClickListener() {


                public void onClick(View v) {
                    // アプリ設定の表示・変更
                    listener.onPageSelected(90);
                }
            });
        }
        prevButton = (ImageButton) findViewById(getResources()
                .getIdentifier("view_button_JumpBack", "id", packageName));
        prevButton.setFocusable(false);
        prevButton.setOnClickListener(new OnClickListener() {

            // ジャンプ履歴を戻る
            public void onClick(View v) {
                // historyIndex moves first, then the page stored there is opened with
                // historyLocked raised, so recordHistory keeps the forward entries during the
                // move; refreshPageControls then re-dims the arrows.
                if (historyIndex > 0) {
                    setPageCursor(DocumentController.this, historyIndex - 1);
                    setBusy(DocumentController.this, true);
                    DocumentController.this.moveToDocPage(
                            (Integer) getPageHistory(DocumentController.this).get(historyIndex), 0);
                    setBusy(DocumentController.this, false);
                    refreshPageControls(DocumentController.this);
                }

            }
        });
        nextButton = (ImageButton) findViewById(getResources()
                .getIdentifier("view_button_JumpForward", "id", packageName));
        nextButton.setFocusable(false);
        nextButton.setOnClickListener(new OnClickListener() {

            // ジャンプ履歴を進む
            public void onClick(View v) {
                // Forward is possible only while historyIndex is below the last entry.
                if (historyIndex < getPageHistory(DocumentController.this).size() - 1) {

                    int i = historyIndex + 1;
                    setPageCursor(DocumentController.this, i);
                    setBusy(DocumentController.this, true);
                    DocumentController.this.moveToDocPage((Integer) getPageHistory(DocumentController.this).get(historyIndex),
                            0);
                    setBusy(DocumentController.this, false);
                    refreshPageControls(DocumentController.this);
                }
            }
        });

        // The jump history frame is hidden but keeps its space in the layout when jumpFrameEnabled
        // is false.
        if (!jumpFrameEnabled) {
            LinearLayout jumpFrame = findViewById(getResources()
                    .getIdentifier("mainView_JumpFrame", "id", packageName));

            jumpFrame.setVisibility(INVISIBLE);
        }
        Button doublePage = findViewById(getResources()
                .getIdentifier("view_button_doublePage", "id", packageName));
        doublePage.setFocusable(false);
        // Setting codes passed to toggleSetting: 6 double page here, then 1 direction, 2 margin, 3
        // cover, 4 curl and 5 free scroll below.
        doublePage.setOnClickListener(new OnClickListener() {


            public void onClick(View v) {
                // 見開き表示への変更
                setToolMode(DocumentController.this, 6);
            }
        });
        if (defaultFigureKind == 1) {
            Button info = findViewById(getResources()
                    .getIdentifier("view_button_info", "id", packageName));
            info.setFocusable(false);
            info.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // ドキュメント情報ページへ移動
                    listener.onPageSelected(9);
                }
            });
            Button direction = findViewById(getResources()
                    .getIdentifier("view_button_direction", "id", packageName));
            direction.setFocusable(false);
            direction.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // 方向を変更
                    setToolMode(DocumentController.this, 1);
                }
            });
            Button docMargin = findViewById(getResources()
                    .getIdentifier("view_button_docMargin", "id", packageName));
            docMargin.setFocusable(false);
            docMargin.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // ドキュメント余白を変更
                    setToolMode(DocumentController.this, 2);
                }
            });
            Button firstIsCover = findViewById(getResources()
                    .getIdentifier("view_button_firstIsCover", "id", packageName));
            firstIsCover.setFocusable(false);
            firstIsCover.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // 先頭ページを表紙とするか設定変更
                    setToolMode(DocumentController.this, 3);
                }
            });
            Button timeAxis = findViewById(getResources()
                    .getIdentifier("view_button_curlMode", "id", packageName));
            timeAxis.setFocusable(false);
            timeAxis.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // カールモードの設定
                    setToolMode(DocumentController.this, 4);
                }
            });
            Button selection = findViewById(getResources()
                    .getIdentifier("view_button_freeScroll", "id", packageName));
            selection.setFocusable(false);
            selection.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    // 自由スクロールモードの設定
                    setToolMode(DocumentController.this, 5);
                }
            });
            // With useInfoButton, the info button takes the place of the direction button.
            if (useInfoButton) {
                direction.setVisibility(GONE);
                info.setVisibility(VISIBLE);
            }
        }
    }
    // ---------------------------------------------------------------
    // リスナー
    // ---------------------------------------------------------------
    public static abstract interface PageViewListener {
        public abstract void onDocumentLoaded(DocumentItem document);
        public abstract void onDocumentChanged(DocumentItem document);
        public abstract void onCloseRequested();
        public abstract void onPageSelected(int menuChoiceId);
        public abstract void onDisplayChanged();
        public abstract void onBackRequested();
        public abstract void onPreviousPage();
        public abstract void onFigureModeExit();
        public abstract void onHighlightTapped(PageMetadata highlight);
        public abstract void onDragEnd();
    }

    // ---------------------------------------------------------------
    // 進捗バー
    // ---------------------------------------------------------------
    public static class ProgressBarView extends View {
        public float maxValue = 100.0F;
        public float value = 0.0F;
        public float barScale = 1.0F;
        Paint paint = new Paint();

        public ProgressBarView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(-16777216);
            paint.setColor(-16720385);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0.0F, 0.0F, (int) (getWidth() / maxValue * value), barScale * 2.0F, paint);
        }

        public void setValue(float value) {
            this.value = value;
            invalidate();
        }
    }

    /**
     * Static helpers like this one let the anonymous runnables and inner classes below reach
     * private state through an explicit controller argument.
     */
    static void setGestureIndex(DocumentController controller, int index) {
        controller.gestureIndex = index;
    }

    static void setPageCursor(DocumentController controller, int index) {
        controller.historyIndex = index;
    }

    static void setPendingTarget(DocumentController controller, int page) {
        controller.pendingPage = page;
    }

    static void setBusy(DocumentController controller, boolean locked) {
        controller.historyLocked = locked;
    }

    static ArrayList getPageHistory(DocumentController controller) {
        return controller.pageHistory;
    }

    static void refreshPageControls(DocumentController controller) {
        controller.updateNavButtons();
    }

    static void setToolMode(DocumentController controller, int setting) {
        controller.toggleSetting(setting);
    }

    static void setRetryLoadTask(DocumentController controller, Runnable task) {
        controller.restoreTask = task;
    }

    static void setFinishLoadTask(DocumentController controller, Runnable task) {
        controller.finishLoadTask = task;
    }

    static boolean isDragging(DocumentController controller) {
        return controller.dragging;
    }

    /**
     * Returns historyList, which holds the page labels, not the jump history.
     */
    static ArrayList getPageTitles(DocumentController controller) {
        return controller.historyList;
    }

    static void setThumbnailScrollX(DocumentController controller, int scrollX) {
        controller.thumbnailScrollX = scrollX;
    }

    /**
     * Returns controlsVisible; isTouchEnabled returns the same flag.
     */
    static boolean isPanelVisible(DocumentController controller) {
        return controller.controlsVisible;
    }

    static RelativeLayout getControlPanel(DocumentController controller) {
        return controller.controlPanel;
    }

    /**
     * Reports a tapped link to the listener; returning false on null lets the tap handlers fall
     * back to toggling the panel.
     */
    private boolean notifyHighlightTapped(PageMetadata highlight) {
        if (highlight == null) {
            return false;
        }
        listener.onHighlightTapped(highlight);
        return true;
    }

    static PageMetadata hitTestPageAt(DocumentController controller, float x, float y) {
        return controller.highlightAt(x, y);
    }

    static Bitmap loadBitmapFor(DocumentController controller, int page) {
        return controller.getThumbImage(page);
    }

    // ファイルから画像を読み込む（存在しない・空の画像は null）
    private Bitmap loadBitmapFile(File file) {
        boolean exists = file.exists();
        Bitmap bitmap = null;
        if (!exists) {
            return null;
        }
        // try-with-resources closes the stream on every path. A decode that throws returns
        // whatever bitmap was decoded before the failure, which is null when decodeStream itself
        // threw.
        try (FileInputStream is = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                return null;
            }
            if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                return bitmap;
            }
            return null;
        } catch (Exception ex) {
            LogUtil.logError(ex.getLocalizedMessage());
            return bitmap;
        }
    }

    static boolean notifyPageChosen(DocumentController controller, PageMetadata highlight) {
        return controller.notifyHighlightTapped(highlight);
    }

/**
 * Page overview that shows the visible area as a rectangle; layoutThumbnail sets alpha to the
 * overview's scale, not to an opacity.
 */
private static class PageOverlayView
extends View
implements Animation.AnimationListener {

    public float alpha = 1.0f;
    public RectF selectionRect = null;
    Paint selectionPaint = new Paint();

    public PageOverlayView(Context context) {
        super(context);
    }

    /**
     * Keeps full opacity for 200 ms, then fades over 1 s; because of fill-after it stays
     * transparent until the animation is cleared.
     */
    public void fadeOut() {
        Animation fade = new AlphaAnimation(1.0f, 0.0f);

        fade.setDuration(1000);
        fade.setStartOffset(200);
        fade.setFillEnabled(true);
        fade.setFillAfter(true);
        fade.setAnimationListener(this);
        startAnimation(fade);
    }

    public void onAnimationRepeat(Animation anim) {
    }

    public void onAnimationStart(Animation anim) {
    }

    public void onAnimationEnd(Animation anim) {
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        // Nothing is drawn until a selection rectangle exists. Then a translucent frame fills the
        // view and the rectangle is painted over it.
        if (selectionRect != null) {
            selectionPaint.reset();
            selectionPaint.setColor(0x40808080);
            selectionPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, selectionPaint);

            selectionPaint.setColor(0x80000000);
            selectionPaint.setStrokeWidth(2);
            selectionPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(1, 1, getWidth()-1, getHeight()-1, selectionPaint);

            selectionPaint.setColor(0x80ff8888);
            selectionPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(selectionRect, selectionPaint);
        }
    }
}

/**
 * Overlay that blinks the link areas of the visible spreads: fade in, fade out, then a transparent
 * hold, repeated while hintVisible.
 */
private static class FlipHintView
extends View
implements Animation.AnimationListener {

    public DocumentController hostView = null;
    private boolean hintVisible = false;
    private AlphaAnimation fadeInAnimation = null;
    private AlphaAnimation fadeOutAnimation = null;
    private AlphaAnimation holdAnimation = null;
    private int hintPhase = 0;
    private RectF hintBounds = new RectF();
    private boolean animationEnabled = true;

    public FlipHintView(Context context) {
        super(context);

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setFillEnabled(true);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(this);

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(1000);
        fadeOutAnimation.setFillEnabled(true);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(this);

        holdAnimation = new AlphaAnimation(0.0f, 0.0f);
        holdAnimation.setDuration(1500);
        holdAnimation.setFillEnabled(true);
        holdAnimation.setFillAfter(true);
        holdAnimation.setAnimationListener(this);
    }

    /**
     * A request to show is ignored unless isPageTurning reports link annotations; a request to
     * hide always applies.
     */
    public void updateHintVisibility(boolean visible) {

        if (visible && !isPageTurning(hostView)) {
            return;
        }
        // Under scoped storage with stored credentials, bookmarkIndex (set through
        // setSplit2ndViewMode) can suppress the hint: a value of 1 always does, and 2 does in
        // landscape when requestPurchaseDialog returns true.
        if (visible && hostView.appGlobal.isScopedStorage() && hostView.appGlobal.hasCredentials()) {
            int progress = getScrollProgress(hostView);
            if (progress == 1) {
                visible = false;
            } else if (progress == 2) {
                int orientation = ((WindowManager) getActivity(hostView).
                        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (orientation == Surface.ROTATION_90 ||
                        orientation == Surface.ROTATION_270) {
                    DocumentController parent = hostView;
                    if (parent.appGlobal.requestPurchaseDialog(getActivity(parent))) {
                        visible = false;
                    }
                }
            }
        }

        // controlsEnabled false forces the hint off, whatever was asked.
        if (hostView.controlsEnabled) {
            hintVisible = visible;
        } else {
            hintVisible = false;
        }

        // Any running cycle is cleared first, so each call restarts from the fade-in.
        clearAnimation();
        setAnimation(null);

        if (hintVisible) {
            hintPhase = 1;
            // Without animation the hint is drawn steadily instead of blinking.
            if (animationEnabled) {
                startAnimation(fadeInAnimation);
            }
        }

        invalidate();
    }

    /**
     * Turning animation off stops the blink at once; a visible hint is then drawn steadily.
     */
    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
        if (!enabled) {
            clearAnimation();
            setAnimation(null);
        }
    }

    public void onAnimationRepeat(Animation animation) {}

    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {

        if (hintVisible) {

            // Phases cycle 1 → 2 → 3 → 1: fade in for 1 s, fade out for 1 s, hold at zero for 1.5
            // s, so one blink takes 3.5 s.
            ++hintPhase;

            if (hintPhase > 3) {
                hintPhase = 1;
            }

            switch (hintPhase) {
            case 1:
                startAnimation(fadeInAnimation);
                break;

            case 2:
                startAnimation(fadeOutAnimation);
                break;

            case 3:
                startAnimation(holdAnimation);
                break;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (hintVisible) {
            hintBounds.set(0, 0, hostView.viewWidth, hostView.viewHeight);
            // In curl mode (fitHeight) only the current spread is checked, otherwise the
            // neighbouring spreads too; each is drawn only if its rectangle overlaps the view.
            for (int i=-1; i<=1; ++i) {
                if (hostView.fitHeight && i != 0) {
                    continue;
                }
                RectF rect = hostView.zoomController.getPageRect(hostView.currentPage+i);
                if (RectF.intersects(rect, hintBounds)) {
                    hostView.drawThumbPair(canvas, i, rect);
                }
            }
        }
    }
}

/**
 * RecyclerView adapter for the thumbnail strip. Each item shows the file at the same index in
 * thumbnailPaths, with index 0 for file page 1, plus three status icons.
 */
public class PageLoader
extends RecyclerView.Adapter {

    private ArrayList thumbnailPaths;
    private ConstraintLayout.LayoutParams itemLayoutParams;

    /**
     * View holder with the item's root, image, label and three icon views.
     */
    public class PageCallback
    extends RecyclerView.ViewHolder {

        public ConstraintLayout itemRoot;
        public ImageView thumbnailImage;
        public TextView pageLabel;
        public ImageView bookmarkIcon;
        public ImageView noteIcon;
        public ImageView favoriteIcon;

        public PageCallback(View view) {

            super(view);

            itemRoot = (ConstraintLayout) view.findViewById(2131231115);
            thumbnailImage = (ImageView) view.findViewById(2131231246);
            pageLabel = (TextView) view.findViewById(2131231159);
            bookmarkIcon = (ImageView) view.findViewById(2131231120);
            noteIcon = (ImageView) view.findViewById(2131231121);
            favoriteIcon = (ImageView) view.findViewById(2131231119);
        }
    }

    public PageLoader(ArrayList thumbnailPaths, ConstraintLayout.LayoutParams layoutParams) {
        this.thumbnailPaths = thumbnailPaths;
        this.itemLayoutParams = layoutParams;
    }

    @Override
    public PageCallback onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(2131427434, parent, false);

        return new PageCallback(view);
    }

    /**
     * Decodes on the calling thread. Thumbnails wider than tall are aligned to the end of the
     * image view; other images keep the view's current scale type.
     */
    private void decodeIntoHolder(FileInputStream is, PageCallback holder) {

        Bitmap bmp = BitmapFactory.decodeStream(is);

        holder.thumbnailImage.setImageBitmap(bmp);

        if (bmp != null && bmp.getWidth() > bmp.getHeight()) {
            holder.thumbnailImage.setScaleType(ImageView.ScaleType.FIT_END);
        }
    }

    public void bindThumbnail(PageCallback holder, int index) {

        int itemHeight = itemLayoutParams.height;

        holder.itemRoot.setLayoutParams(new ConstraintLayout.LayoutParams(itemLayoutParams.width, itemHeight));

        ConstraintLayout.LayoutParams iconParams;
        // Icons are the item height divided by 5.5, floored: a 200 px item gives 36 px icons.
        int iconSize = (int) Math.floor(itemHeight / 5.5);

        iconParams = (ConstraintLayout.LayoutParams) holder.bookmarkIcon.getLayoutParams();
        iconParams.width = iconSize;
        iconParams.height = iconSize;

        iconParams = (ConstraintLayout.LayoutParams) holder.noteIcon.getLayoutParams();
        iconParams.width = iconSize;
        iconParams.height = iconSize;

        iconParams = (ConstraintLayout.LayoutParams) holder.favoriteIcon.getLayoutParams();
        iconParams.width = iconSize;
        iconParams.height = iconSize;

        File file = new File((String) thumbnailPaths.get(index));

        // An existing file is decoded right away, and a read failure deletes it so it is fetched
        // again. A missing file shows the placeholder while a background thread fetches it.
        if (file.exists()) {
            try {
                FileInputStream is;
                is = new FileInputStream(file);
                decodeIntoHolder(is, holder);
            } catch (IOException e) {
                LogUtil.logError(e.getLocalizedMessage());
                file.delete();
            } catch (Exception e) {
                LogUtil.logError(e.getLocalizedMessage());
            }
        } else {
            holder.thumbnailImage.setImageBitmap(getPlaceholderBitmap(DocumentController.this));
            Runnable task = new PageLoadTask(this, index, holder);

            new Thread(task).start();
        }

        // getPageTitles returns the page labels, so the caption is this page's label.
        holder.pageLabel.setText((CharSequence) getPageTitles(DocumentController.this).get(index));

        if (bookmarkPages.contains(index + 1)) {
            holder.bookmarkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.bookmarkIcon.setVisibility(View.INVISIBLE);
        }

        if (loadedPages.contains(index + 1)) {
            holder.noteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.noteIcon.setVisibility(View.INVISIBLE);
        }

        if (annotationList.contains(index + 1)) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.INVISIBLE);
        }

        // clampPage returns the first file page of the current spread, so that item gets the grey
        // background.
        if (index == clampPage(currentPage) - 1) {
            holder.itemRoot.setBackgroundColor(Color.rgb(100, 100, 100));
        } else {
            holder.itemRoot.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // index + 1 is a file page; indexToPage turns it into the spread to scroll to.
                animateToPage(indexToPage(index + 1), 0);
                hideMenus();
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindThumbnail((PageCallback) holder, index);
    }

    @Override
    public int getItemCount() {
        return thumbnailPaths.size();
    }

/**
 * Runs off the main thread. It asks the renderer to fetch page pageIndex + 1 and, only if the call
 * returns 1 and the file now exists, opens the file and posts the decode to the main handler,
 * because views may be changed only on that thread.
 */
class PageLoadTask implements Runnable {
    final DocumentController.PageLoader loader;
    final int pageIndex;
    final DocumentController.PageLoader.PageCallback callback;

    PageLoadTask(final DocumentController.PageLoader loader, final int pageIndex, final DocumentController.PageLoader.PageCallback callback) {
        this.loader = loader;
        this.pageIndex = pageIndex;
        this.callback = callback;
    }

    @Override
    public void run() {
        if( pageLayout.downloadPage( pageIndex + 1, 1, document.version ) != 1 ) return;
        final File imageFile = new File( (String) loader.thumbnailPaths.get(pageIndex) );
        if( ! imageFile.exists() ) return;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream( imageFile );
            handler.post(new StreamPostTask(this, stream));
        }catch( IOException e ){
            LogUtil.logError( e.getLocalizedMessage() );
            imageFile.delete();
        }catch( Exception e ){
            LogUtil.logError( e.getLocalizedMessage() );
        }
    }

/**
 * Decodes the opened stream on the handler's thread into the holder captured when the fetch began.
 */
class StreamPostTask implements Runnable {
    final PageLoadTask task;
    final FileInputStream stream;

    StreamPostTask(PageLoadTask task, FileInputStream stream) {
        this.task = task;
        this.stream = stream;
    }

    @Override
    public void run() {
        task.loader.decodeIntoHolder(stream, task.callback);
    }
}
}
}

/**
 * Asks for a file page number and jumps to it.
 */
protected void showPageJumpDialog() {

    //reference EditText layout from res/layout/file_page_jump_dialog.xml
    final View view = LayoutInflater.from(hostActivity).inflate(R.layout.file_page_jump_dialog, null);
    final TextView error_label = (TextView) view.findViewById(R.id.pageJumpDialog_errorLabel);
    final EditText input = (EditText) view.findViewById(R.id.pageJumpDialog_pageEntry);
    final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(hostActivity);

    dialog_builder.setTitle(hostActivity.getString(R.string.dialog_gotoPage));
    dialog_builder.setView(view);
    dialog_builder.setPositiveButton(hostActivity.getString(R.string.button_ok), null);
    dialog_builder.setNegativeButton(hostActivity.getString(R.string.button_cancel), null);

    final Dialog dialog = dialog_builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(final DialogInterface dialog) {
            Button ok_button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

            // The OK listener is replaced after the dialog is shown, so an invalid entry leaves
            // the dialog open with the error label instead of dismissing it.
            ok_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String value = input.getText().toString().trim();
                    Integer page = null;

                    try {
                        page = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        ; // not a number; reported below.
                    }
                    // Accepts 1 to document.totalPage: with 120 pages, the entries 0 and 121 and
                    // non-numbers all show the error.
                    if (page != null && page > 0 && page <= document.totalPage) {
                        moveToDocPage(page, 0);
                        dialog.cancel();
                    } else {
                        error_label.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    });
    hideMenus();
    dialog.show();
    input.requestFocus();
    // Keeps the soft keyboard up for the page entry.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
}

/**
 * Shows the screen-sync frame and labels its button from syncOn and hide; it returns without
 * change when the current layout lacks the frame or the button.
 */
public void updateScreenSyncButton(boolean syncOn, boolean hide) {
    LinearLayout frame = (LinearLayout) findViewById(
            getResources().getIdentifier("mainView_screenSyncFrame", "id", packageName));

    Button syncButton = (Button) findViewById(
            getResources().getIdentifier("screenSyncToggleButton", "id", packageName));

    if (frame == null || syncButton == null) {
        return;
    }
    syncButton.setText(syncOn ? (hide ? R.string.syncButton_hide : R.string.syncButton_on) :
            (hide ? R.string.syncButton_show : R.string.syncButton_off));
    Drawable icon = getResources().getDrawable(hide ? R.drawable.show_screens : R.drawable.hide_screens);
    // icon size 24dp.
    int dp = (int) (24 * getResources().getDisplayMetrics().density);
    // At density 2.0 the icon bounds become 48 × 48 px.
    icon.setBounds(0, 0, dp, dp);
    syncButton.setCompoundDrawables(icon, null, null, null);
    frame.setVisibility(View.VISIBLE);
}

/**
 * @brief			figure layer の操作モードを適用.
 * @param id		操作モード (0, 1, 2, 3, 5).
 */
public void setAryPageFigure(int id) {

    if (documentEditor != null) {
        // Every mode first resets the editor's revision counter.
        documentEditor.historyIndex = 0;
    }

    switch (id) {
    // Mode 0 enables the figure button, then falls through, like modes 1 and 2, to clearing the
    // bitmap cache and rendering again.
    case 0:
        ((Button) findViewById(getResources().getIdentifier("view_button_figure", "id", packageName))).
                setEnabled(Boolean.TRUE);
        break;
    case 1:
        // Mode 1 hides the hint and the panel, and shows the pen panel unless writing is off
        // (memoWritingMode 0).
        overlayView2.updateHintVisibility(false);
        setControllPannelVisible(false);
        if (documentEditor != null) {
            documentEditor.updateToolButtons();
            if (memoWritingMode != 0) {
                documentEditor.penPanel.setVisibility(View.VISIBLE);
            }
            documentEditor.displayPanel.setVisibility(View.INVISIBLE);
            documentEditor.writingPanel.setVisibility(View.INVISIBLE);
        }
        break;
    case 2:
        overlayView2.updateHintVisibility(true);
        setControllPannelVisible(true);
        break;
    case 3:
        // In edit mode, mode 3 drops the selection and the undo stack and redraws without clearing
        // the cache; outside edit mode it renders again only when appGlobal.figuresUpdated is
        // true.
        if (figureEditing) {
            // cancel selected
            documentEditor.clearSelection();
            // reset undo stack.
            documentEditor.historyLimit = 0 ;
            documentEditor.historyIndex = 0;
            documentEditor.updateUndoRedoButtons();
            documentEditor.setEnablegoPageButton(Boolean.FALSE);
            setMeetingPanelVisible(Boolean.FALSE);

            advancePage(0);
            return;
        }
        if (!appGlobal.figuresUpdated) {
            appGlobal.figuresUpdated = false;
            return;
        }
        break;
    case 5:
        // Mode 5 resets the undo stack and re-enables the mode switches; it needs documentEditor,
        // so it applies in edit mode only.
        documentEditor.historyLimit = 0; // reset undo stack.
        documentEditor.historyIndex = 0;
        documentEditor.updateUndoRedoButtons();
        documentEditor.updateToolButtons();
        advancePage(0);
        setFigureModeButtonsEnabled(Boolean.TRUE);
        return;
    }
    // The cache is cleared so that every spread is rendered again with its changed figures.
    clearPageBitmaps();
    refreshCurrentPage();
}

/**
 * Turns the figure editing layer on or off.
 */
public void setFigureEditMode(boolean aryOn) {

    figureEditing = aryOn;

    if (aryOn == Boolean.TRUE) {
        documentEditor = new FigureEditView(hostActivity);
        // Advanced figures are used unless defaultFigureKind is 0 with defaultFigureStyle 1.
        documentEditor.setAdvancedFigure(defaultFigureKind == 0 && defaultFigureStyle == 1 ? false : true);
        documentEditor.restoreState(this);
        documentEditor.pageController = this;
        addView(documentEditor);
        // Leaving curl mode shows the zoom surface, where figures are drawn and touched.
        setCurlMode(false);
        listener.onDisplayChanged();
    } else {
        // onPageFlipAction(2) returns to curl mode when the zoom is at most 1.05; the edit state
        // is stored before the editor view is discarded.
        onPageFlipAction(2);
        document.figureEdited = documentEditor.historyIndex > 0 ? 1 : 0;
        documentEditor.cleanupFigures(isSpread);
        removeView(documentEditor);
        documentEditor = null;
        setControllPannelVisible(true);
        listener.onFigureModeExit();
    }
}

/**
 * @brief			figure mode の切り替えボタンの有効/無効を設定.
 * @param enabled	指定状態に設定.
 */
protected void setFigureModeButtonsEnabled(boolean enabled) {
    if (documentEditor == null) {
        return;
    }
    documentEditor.switchDisplayPersonalButton.setEnabled(enabled);
    documentEditor.switchDisplaySharedButton.setEnabled(enabled);
    documentEditor.switchWritingPersonalButton.setEnabled(enabled);
    documentEditor.switchWritingSharedButton.setEnabled(enabled);
    documentEditor.switchLocalButton.setEnabled(enabled);
}

public void setInitialControlPanelHidden(boolean hidden) {
    controlPanelHidden = hidden;
}

/**
 * @brief			会議送信ボタン(actionButton)の表示/非表示.
 * @param visibility			true で表示, false で GONE.
 */
public void setMeetingSendButtonVisible(boolean visibility) {

    if (actionButton == null) {
        return;
    }

    actionButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
}

public void setNextControlPanelAnimationDuration(int millisec) {
    animationDuration = millisec; //how much need animation duration.
}

public void setPageSeekMode(boolean seekMode) {

	// Seek mode can be on only at zoom 1.0. Leaving it renders again, because while flipInProgress
	// is set the load loop skips full renderings.
	boolean enable = seekMode && zoomController.zoom == 1.0f;

	if (flipInProgress && !enable) {
        refreshCurrentPage();
    }
	flipInProgress = enable;
}

/**
 * @brief		splitの第2 view表示モードを設定.
 * @param mode		表示モード.
 */
public void setSplit2ndViewMode(int mode) {

    // bookmarkIndex is the value getScrollProgress hands to FlipHintView, where 1 or 2 can
    // suppress the hint.
    bookmarkIndex = mode;

    if (bookshelfButton != null) {
        bookshelfButton.setText("\u9589\u3058\u308b");
    }
}

/**
 * Set the current document.
 */
public void setDocument(DocumentItem docInfo) {
    document = docInfo;
    pageLayout.docInfo = document;
    doublePage = document.doublePage != 0;
    firstIsCover = document.firstIsCover != 0;
    layoutMode = document.direction;
    pageMargin = document.docMargin;
    curlEnabled = document.curlMode != 0;
    autoZoom = document.freeScroll != 0;
    // layoutPages recomputes the sizes for the new settings, and resetLayout forces a layout pass
    // in which onLayout moves to the last read page.
    layoutPages();
    resetLayout();
}

/**
 * Returns {scale, x, y}, which maps the page-size units of a file page into its slot at zoom 1.
 * The page is first fitted into the reference page and centred on the spare side; then the
 * reference page's crop box is fitted into one slot. Example: page 1000×800, reference 600×800, no
 * crop, slot 300×400: the first fit gives scale 0.6 and y 160, the second a factor of 0.5, so the
 * result is {0.3, 0, 80}.
 */
protected float[] computePageLayout(int pageNumber) {
    float imgW = (float)pageLayout.getPageSize(pageNumber).x;
    float imgH = (float)pageLayout.getPageSize(pageNumber).y;
    float regionW, regionH;
    // When document.selected, the region size comes from the document's imageWidth and
    // imageHeight fields instead of the page size at getSpreadCount().
    if (document.selected) {
        regionW = document.imageWidth;
        regionH = document.imageHeight;
    } else {
        regionW = (float)pageLayout.getPageSize(pageLayout.getSpreadCount()).x;
        regionH = (float)pageLayout.getPageSize(pageLayout.getSpreadCount()).y;
    }
    float baseX = 0, baseY;
    float scale;
    if (imgW / imgH > regionW / regionH) {
        scale = regionW / imgW;
        baseY = (regionH - imgH * scale) / 2;
    } else {
        scale = regionH / imgH;
        baseX = (regionW - imgW * scale) / 2;
        baseY = 0;
    }
    // marginX and marginY are the left and top crop edges, and marginW and marginH the right and
    // bottom edges, all as ratios of the reference page.
    float offsetX = document.marginX * regionW;
    float offsetY = document.marginY * regionH;
    float scaleX = regionW * document.marginW;
    float scaleY = regionH * document.marginH;
    float pwidth = pageWidth / pagesPerScreen;
    float pheight = pageHeight;
    float actualRatio = (scaleX - offsetX) / (scaleY - offsetY);
    float pageRatio = pwidth / pheight;
    float fit = 1.0f;
    // Width decides when the crop box is relatively wider than the slot, height otherwise; the
    // chosen factor scales the image and the offsets together.
    if (actualRatio > pageRatio) {
        fit = pwidth / (scaleX - offsetX);
    } else {
        fit = pheight / (scaleY - offsetY);
    }
    scale *= fit;
    baseX = (baseX - offsetX) * fit;
    baseY = (baseY - offsetY) * fit;
    return new float[]{scale, baseX, baseY};
}

/**
 * Called when overlay should disappear.
 */
public void hideOverlay() {
    bottomOverlay.setVisibility(INVISIBLE);
}

public void hideScreenSyncFrame() {
    LinearLayout frame = (LinearLayout) findViewById(
            getResources().getIdentifier("mainView_screenSyncFrame", "id", packageName));
    if (frame != null) {
        frame.setVisibility(GONE);
    }
}

    /**
     * Switches between curl and zoom presentation. Type 1 leaves curl mode and zooms to fit at the
     * last touch-down point. Type 2 snaps a zoom of at most 1.05 back to 1 and returns to curl
     * mode when it is enabled, or else keeps zoomed rendering. Type 4 only leaves curl mode. Every
     * type refreshes the zoom view.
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
     * Returns 0 on success, the renderer's error code on failure, with pageLayout set back to
     * null, or 1 when createRenderer yields no renderer. On success the document's view settings
     * are copied into the fields, the reload button is hidden for local documents, and the page
     * labels and link annotations are loaded.
     */
    public int openDocument(DocumentItem docItem) {
        document = docItem;
        pageLayout = PageRenderer.createRenderer(document, defaultFigureStyle);
        if (pageLayout != null) {
            pageLayout.setPageView(this);
            pageLayout.setPath(cmapsDirectory);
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
                    backButton.setVisibility(View.GONE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }

                refreshNombreList();
                refreshLinkAnnotations();
            }

            return rc;
        } else {
            return 1;
        }
    }

    /**
     * Marks the renderer cancelled, then waits on the calling thread in 100 ms steps until both
     * loader fields are null. The worker threads clear those fields at the end of their run, so
     * every running worker finishes before the renderer is closed.
     */
    public void closeDocument() {
        if (figureEditing) {
            setFigureEditMode(false);
        }

        closed = true;
        if (pageLayout != null) {
            pageLayout.cancelled = true;
            handler.removeCallbacks(pageLoadCheck);

            while (finishLoadTask != null || restoreTask != null) {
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

        pageLoadCheck = null;
    }

    public void refreshOverlay() {
        overlayView2.invalidate();
    }

    public void refreshThumbAdapter() {
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the thumbnail strip and drops its adapter and view; setupThumbStrip builds new ones
     * next time.
     */
    protected void hideMenus() {
        footerLayout.setVisibility(View.INVISIBLE);
        footerLayout.removeView(thumbnailList);
        thumbAdapter = null;
        thumbnailList = null;
    }

    /**
     * curling asks for zoomed crops of the visible area and is forced false at zoom 1. Crops kept
     * from the previous zoom are always dropped, and when curling a refresh starts rendering new
     * ones.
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
    public void addTextFigure(String comment, Rect imgRect) {
        // With no selection, a non-empty comment creates a new text figure at
        // documentEditor.touchPoint on page figureCounter as a new revision; an empty comment does
        // nothing.
        if (documentEditor.selectedFigure == null) {
            if (!comment.equals("")) {
                documentEditor.pruneDeletedFigures();
                // Each edit is a revision: historyIndex goes up and historyLimit is set to it, so
                // the undo buttons reflect the new end.
                documentEditor.historyIndex++;
                documentEditor.historyLimit = documentEditor.historyIndex;
                documentEditor.updateUndoRedoButtons();
                int page = documentEditor.figureCounter;
                FigureItem figure = new FigureItem();
                figure.shared = (memoWritingMode == 2 ? 1 : 0);
                figure.figureType = 2;
                figure.color = documentEditor.penButton.color;
                int newWidth = documentEditor.getEditingTextFigureNewWidth();
                if (newWidth > 0) {
                    figure.width = (float) newWidth;
                } else {
                    // The default text size follows the pen radius: radius 1 gives 40 × 3 = 120
                    // page units.
                    figure.width = 40.0f * (2.0f + documentEditor.penButton.radius);
                }

                figure.text = comment;
                Point point = documentEditor.toRelativePoint(getPageRect(page), new Point(imgRect.left, imgRect.top));
                Point bottomRight = documentEditor.toRelativePoint(getPageRect(page), new Point(imgRect.right, imgRect.bottom));
                Rect rect = new Rect(point.x, point.y, bottomRight.x, bottomRight.y);
                // The box keeps the editor's size but is moved so that its top-left sits at
                // touchPoint; the bottom then rises by a fifth of the text size, which is 24 units
                // for size 120.
                rect.offset(documentEditor.touchPoint.x - point.x, documentEditor.touchPoint.y - point.y);
                rect.bottom -= (int) ((double) figure.width * 0.2);
                figure.bounds = rect;
                figure.filePage = page;
                // strokeIndex is the first revision in which the figure is visible, and a
                // pointCount of 0 means it is never hidden; drawPageItems applies both.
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
            boolean sameWidth = newWidth <= 0 || newWidth == documentEditor.selectedFigure.width;
            if (sameText && sameWidth) {
                documentEditor.clearSelection();
            } else {
                documentEditor.pruneDeletedFigures();
                documentEditor.historyIndex++;
                documentEditor.historyLimit = documentEditor.historyIndex;
                documentEditor.updateUndoRedoButtons();
                documentEditor.selectedFigure.regOrder = 0;
                // An empty text hides the figure from this revision on, by setting its end
                // revision.
                if (comment.equals("")) {
                    documentEditor.selectedFigure.pointCount = documentEditor.historyIndex;
                    documentEditor.clearSelection();
                } else {
                    // A non-empty change puts a clone that ends at this revision just before the
                    // figure in its page list, so undoing shows the old text; the figure itself
                    // starts at the new revision.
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
                    // Only the bottom edge follows the editor; the figure keeps its stored left,
                    // top and right.
                    Rect newRect = new Rect(storedBounds.left, storedBounds.top, storedBounds.right, bottomRight.y);
                    documentEditor.selectedFigure.bounds = newRect;
                }
            }
        }

        zoomController.refresh();
    }

    /**
     * Stores the edits if any revision was made, then asks the host to go back.
     */
    public void saveDocument() {
        document.figureEdited = (documentEditor.historyIndex > 0 ? 1 : 0);
        if (document.figureEdited == 1) {
            documentEditor.cleanupFigures(isSpread);
        }

        listener.onBackRequested();
    }

    /**
     * Shows the visible area in the overview only when zoomed or when a rectangle is already
     * shown. The rectangle is scaled by overview scale / zoom: with a scale of 0.2 at zoom 2, an
     * area 1000 px wide becomes 100 px. It then fades out over 1.2 s in total.
     */
    public void showCurlAnimation(RectF rect) {
        float alpha = curlFrontView.alpha;
        if (zoomController.zoom != 1.0f || curlFrontView.selectionRect != null) {
            if (rect != null) {
                curlFrontView.clearAnimation();
                alpha /= zoomController.zoom;
                rect = new RectF(rect.left * alpha, rect.top * alpha, rect.right * alpha, rect.bottom * alpha);
                curlFrontView.selectionRect = rect;
                curlFrontView.invalidate();
                curlFrontView.fadeOut();
            }
        }
    }
    /**
     * Rebuilds the link lists from linkannot.txt and redraws the hint overlay; loadPageLinks later
     * fills the pages the file left empty.
     */
    public void refreshLinkAnnotations() {
        if (highlightLists != null) {
            highlightLists.clear();
        }
        highlightLists = getAryLinkAnnot();
        refreshOverlay();
    }

    /**
     * Reloads the page labels from nombre.txt and refreshes the page indicator and the bottom
     * labels.
     */
    public void refreshNombreList() {
        if (historyList != null) {
            historyList.clear();
        }
        historyList = getAryNombre();
        pageLabel.setText(updatePageIndicator(currentPage));
        updatePageLabels();
    }

    /**
     * Needs edit mode. It stores the edits and asks the host to close when any revision exists,
     * resets the undo stack, fetches the figures again for the book filtered by memoDisplayMode,
     * and redraws.
     */
    public void reloadDocument() {
        DocumentItem figObj = document;
        FigureEditView figView = documentEditor;
        int newState = figView.historyIndex > 0 ? 1 : 0;
        figObj.figureEdited = newState;
        if (newState == 1) {
            figView.cleanupFigures(isSpread);
            listener.onCloseRequested();
        }

        documentEditor.historyLimit = 0;
        documentEditor.historyIndex = 0;
        documentEditor.updateUndoRedoButtons();
        annotationMap = appGlobal.getFiguresByPage(document.bookId, memoDisplayMode);
        advancePage(0);
        setFigureModeButtonsEnabled(true);
    }

    public void addImageFigure(int page, File imageFile) {
        // Places an image figure at touchPoint on the page held in figureCounter; the page
        // argument only gates the call, and a value of 0 or below does nothing.
        if (page <= 0) {
        } else {
            // The editor resizes the image file to at most 1920 px; null means that failed, and
            // the file is deleted.
            Point resized = documentEditor.resizeImageFile(imageFile, 1920.0f);
            if (resized == null) {
                imageFile.delete();
            } else {
                float width = (float) resized.x;
                float height = (float) resized.y;
                float aspect = width / height;
                int maxDimension = 2000;
                // The box's long side becomes 2000 page units and the short side keeps the aspect
                // ratio, truncated: 1920×1080 gives 2000×1125.
                if (width > height) {
                    width = (float) maxDimension;
                    height = (float) ((int) ((float) maxDimension / aspect));
                } else {
                    height = (float) maxDimension;
                    width = (float) ((int) ((float) maxDimension * aspect));
                }

                Rect rect = new Rect(0, 0, (int) width, (int) height);
                rect.offset(documentEditor.touchPoint.x, documentEditor.touchPoint.y);
                documentEditor.pruneDeletedFigures();
                documentEditor.historyIndex++;
                documentEditor.historyLimit = documentEditor.historyIndex;
                documentEditor.updateUndoRedoButtons();
                int page2 = documentEditor.figureCounter;
                FigureItem figure = new FigureItem();
                figure.shared = (memoWritingMode == 2 ? 1 : 0);
                figure.figureType = 3;
                figure.color = documentEditor.penButton.color;
                figure.width = 10.0f;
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
     * Toggles the editor's progress overlay; outside edit mode nothing happens.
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
        // Touching the seek bar opens the thumbnail strip; isLoading, which isSeeking reports,
        // stays true until the finger lifts.
        isLoading = true;
        setupThumbStrip();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isLoading = false;
    }

    /**
     * Routes each event. Edit mode goes by the selected tool (1 pen, 2 memo, 3 figure deletion),
     * curl mode goes to onCurlViewTouch, and everything else to handleTouchEvent; an edit tool
     * outside 1 to 3 falls through to the same routing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (pageLayout == null) {
            return true;
        }

        // listener.onDragEnd runs for every event, before any routing.
        listener.onDragEnd();
        if (figureEditing) {
            // While the text editor is shown, returning false lets the event reach other views.
            if (documentEditor.textEditor.getVisibility() == View.VISIBLE) {
                return false;
            }
            switch (documentEditor.selectedTool) {
                case 1:
                    return onDrawTouch(v, e);
                case 2:
                    return onMemoTouch(v, e);
                case 3:
                    return onZoomViewTouch(v, e);
            }
        }

        if (curlEnabled && fitHeight) {
            return onCurlViewTouch(v, e);
        }

        return handleTouchEvent(v, e);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogUtil.logDebugWithTag(logTag, "onProgressChanged" + progress + ":" + fromUser);
        // Only user moves jump: progress p scrolls the strip to spread p + 1. The setProgress
        // calls from the strip's scroll listener are not from the user and are ignored here, so
        // the two cannot loop.
        if (fromUser) {
            jumpToPage(seekBar.getProgress() + 1);
        }
    }
    /**
     * Draws the link rectangles of spread currentPage + page into rect and returns how many. In
     * two-up layout 0 the left slot gets the first file page and the right one the next; layout 1
     * swaps them. Example: pageOffset 1 and spread 2 give file pages 2 and 3.
     */
    public int drawThumbPair(Canvas canvas, int page, RectF rect) {
        if (canvas == null || pageLayout == null) {
            return 0;
        }
        int fileIndex = pageToIndex(currentPage + page);
        int offsetIndex = (layoutMode == 1 && pagesPerScreen > 1 ? 1 : 0) + fileIndex;
        int secondIndex = fileIndex + (layoutMode == 1 && pagesPerScreen > 1 ? 0 : 1);
        int drawn = drawHighlights(canvas, offsetIndex, rect, 0.0F, 0.0F);
        if (pagesPerScreen > 1) {
            drawn += drawHighlights(canvas, secondIndex, rect, (float) pageWidth / (float) pagesPerScreen, 0.0F);
        }

        return drawn;
    }

    public boolean getIsVisibleThumbSeekView() {
        return thumbnailList != null;
    }

    /**
     * $TITLE$ in the localized text is replaced by the meeting name; isPrivate also decides
     * whether the send button shows.
     */
    public void showMeetingLabel(String nombre, boolean isPrivate) {
        TextView label = (TextView) findViewById(getResources().getIdentifier("meetingLabel", "id", packageName));
        setMeetingSendButtonVisible(isPrivate);
        String text = getContext().getString(getResources().getIdentifier("name_meeting_Participation", "string", packageName));
        label.setText(text.replace("$TITLE$", nombre));
        bottomOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.logDebugWithTag(logTag, "onConfigurationChanged");
        // The page label is looked up again for the new orientation and carries the old text over.
        pageLabel = createPageLabel(newConfig);
        configChanged = true;

        // Any curl direction in progress is dropped.
        if (curlView.curlDirection != 0) {
            curlView.curlDirection = 0;
        }

        if (figureEditing) {
            // The selection survives only while the text editor is open.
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
        // Starting hidden skips the animation; isPaused lets the next onLayout with a width
        // collapse the bars.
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
        // The hint blinks only while the window has focus and figure editing is off.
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

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtil.logDebugWithTag("MainView", "onLayout r" + right + " b" + bottom + " flg:" + changed);
        int width = right - left;
        int height = bottom - top;
        // The overlay children are laid out by hand over the whole area, and overlayView as a 3dp
        // strip along the top.
        controlPanel.layout(0, 0, width, height);
        overlayView2.layout(0, 0, width, height);
        overlayView.layout(0, 0, width, (int) (3.0f * density));
        layoutThumbnail();
        if (isPaused && width > 0) {
            isPaused = false;
            setBarMargins(false);
        }

        int progressSize = (int) (20.0f * density);
        // The spinner is a centred 20dp square: at width 1080 and density 3 it is 60 px wide, with
        // its left edge at 510.
        int progressLeft = width / 2 - progressSize / 2;
        int progressTop = height / 2 - progressSize / 2;
        progressBar.layout(progressLeft, progressTop, progressSize + progressLeft, progressSize + progressTop);
        View titleBar = (LinearLayout) findViewById(getResources().getIdentifier("titleBarTranslucent", "id", packageName));
        // pageIndexOffset takes the title bar height, and pageHeightPx below takes the tool bar
        // height.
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
        ctrlBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ctrlBar.setFocusable(false);
        zoomController.updateMargins();
        // minPage is the last read file page, at least 1.
        minPage = document.lastReadPage;
        if (minPage < 1) {
            minPage = 1;
        }

        // It moves only on a size change or after resetLayout set autoHide, so ordinary layout
        // passes keep the current page.
        if (changed || autoHide) {
            autoHide = false;
            moveToDocPage(minPage, 0);
            historyLocked = false; // toggleSetting's lock covers only the setting's own page move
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
        // Before a document is open only the panel is sized; afterwards the new size feeds
        // layoutPages.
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
        // Returns the first file page of a spread, which can be 0 or beyond totalPage at the ends.
        // Layout 0, two-up, pageOffset 1: spread 1 gives 0, the empty slot before the cover, and
        // spread 3 gives 4. Layout 1 with pageCount 5: spread 5 gives 0 and spread 1 gives 8.
        int index;
        if (layoutMode == 1) {
            index = (pageCount - page) * pagesPerScreen - pageOffset + 1;
        } else {
            index = (page - 1) * pagesPerScreen - pageOffset + 1;
        }

        return index;
    }

    public int indexToPage(int index) {
        // Inverse of pageToIndex: returns the spread that holds a file page, with integer division
        // doing the rounding down. Layout 0, two-up, pageOffset 1: page 4 gives (4 + 1 - 1) / 2 +
        // 1 = 3, and page 1 gives spread 1. Layout 1, pageCount 5: page 8 gives (10 - 1 - 8) / 2 +
        // 1 = 1.
        int page;
        if (layoutMode == 1) {
            page = pageCount * pagesPerScreen - pageOffset - index;
            page = (int) Math.floor(page / pagesPerScreen) + 1;
        } else {
            page = index + pageOffset - 1;
            page = (int) Math.floor(page / pagesPerScreen) + 1;
        }

        return page;
    }

    public int clampPage(int page) {
        // Returns the first file page of a spread clamped to 1..totalPage, not a spread; labels,
        // history and the thumbnail highlight use it.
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
        // Returns the two file pages on screen, left slot first, each clamped to 1..totalPage;
        // one-up returns the same page twice. Layout 1 two-up with first page 2 returns {3, 2}.
        int index = pageToIndex(currentPage);
        int index2 = index;
        if (pagesPerScreen == 2) {
            if (layoutMode == 1) {
                int temp = index;
                index++;
                index2 = temp;
            } else {
                index2 = index + 1;
            }
        }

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
        // Fills the PageMetadata rectangles of both slots of a spread; the right slot is offset by
        // one slot width, which drawPageOverlays scales by the zoom.
        if (canvas != null && overlayMap != null) {
            int myCurrentPage = pageToIndex(page);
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
        // Draws the figures of both slots of a spread, then the editor's rubber-band rectangle if
        // one is being dragged.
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
                paint.reset();
                paint.setAntiAlias(false);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x1900C8FF);
                canvas.drawRect(documentEditor.lastHitRect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0x320080FF);
                canvas.drawRect(documentEditor.lastHitRect, paint);
                canvas.restore();
            }
        }
    }
    
    /*******************************
     * utility
     ******************************/
    
    static boolean isPageTurning(DocumentController controller)
    {
    	// Returns hasLinkAnnot, which FlipHintView requires before it shows anything.
    	return controller.hasLinkAnnot;
    }
    
    /**
     * Draws the link rectangles of one file page and returns how many. Link coordinates run from 0
     * to 10000 along the page's longer side: with a layout scale of 0.3 and a page 1000 units
     * wide, one link unit is 0.03 px, so a left edge of 5000 lands 150 px into the slot.
     */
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
        
        final float documentScaleX, documentScaleY;
          
        if (pagePos.x > pagePos.y) {// リンク情報はスケール1000で出力されているので10000になる
            documentScaleX = documentScaleY = (pageScale * pagePos.x) / 10000.0F;
        } else {
            documentScaleX = documentScaleY = (pageScale * pagePos.y) / 10000.0F;
        }
        
        // x and y are unzoomed offsets (one slot width for the right page), so they scale with the
        // zoom; area adds the spread's on-screen position.
        float offsetLeft = x * zoomController.zoom;
        float offsetTop = y * zoomController.zoom;
        
        if (area != null)
        {
            offsetLeft += area.left;    
            offsetTop += area.top;    
        }
        
        int count = 0;
        
        // highlightLists needs an entry for this page; getAryLinkAnnot creates one for every page.
        final ArrayList lists = (ArrayList)highlightLists.get(page - 1);
        
        canvas.save();
        
        final RectF clip = new RectF(offsetLeft, offsetTop, (pageWidth / pagesPerScreen) * zoomController.zoom + offsetLeft, pageHeight * zoomController.zoom + offsetTop);
        
        // Clipping to the slot keeps a rectangle from spilling onto the neighbouring page.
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
            
            canvas.drawRect(linkRect, paint);
            
            paint.setColor(0x800000ff);
            paint.setStrokeWidth(density * 2.0F);
            paint.setStyle(Paint.Style.STROKE);
            
            canvas.drawRect(linkRect, paint);
            
            ++count;
        }
        
        canvas.restore();
        
        return count;
    }
    
    /**
     * Fits the overview into a 130dp square with the spread's aspect and places it 30 px from the
     * left and 30 px above the seek bar frame. Example: a 600×800 spread at density 2 gives a 260
     * px box, scale 260 / 800 = 0.325 and width 195. The scale is kept in curlFrontView.alpha.
     */
    private void layoutThumbnail() {
    	float width = 130F * density;
        float height = 130F * density;
        
        final int vMargin = 30;
        final int hMargin = 30;
        
        float scale;
        
        if (pageWidth <= pageHeight) {
            scale = height / pageHeight;
            width = pageWidth * scale;
        }
        else {
            scale = width / pageWidth;
            height = pageHeight * scale;
        }
        
        final int left = hMargin;
        final int top = navLayout.getTop() - (int)height - vMargin;
        final int right = left + (int)width;
        final int bottom = top + (int)height;

        curlFrontView.layout(left, top, right, bottom);
        
        curlFrontView.alpha = scale;
    }
    
    static boolean isFlipped(DocumentController controller)
    {
    	// Returns flipInProgress, the page seek mode.
    	return controller.flipInProgress;
    }
    
    /**
     * Runs on the handler thread through callSetPageBitmap and files a finished rendering into the
     * cache slot of the previous, current or next spread; renderings for any other page are
     * dropped, since currentPage may have moved while the worker ran.
     */
    private void setPageBitmap(final int page, final Bitmap canvas, final RectF rect, final int side) {
        
        if (this.closed) {
            return;
        }
      
        // -1: previous page, 0: current page, 1: next page
        int postSelection = 1;
        if (canvas != null) {
            
            final int unsetIndex = activeIndex;
            
            if (page == currentPage) {
                // A crop (non-null rect) is kept only if clipOffset still equals the zoom, so a
                // crop rendered at an older zoom is ignored.
                if (rect != null) {
                    if (clipOffset == zoomController.zoom) {
                        currentBitmap = canvas;
                        currentPageRect = rect;
                    }
                }
                else {
                    // Side 0 is a full rendering and always wins; a side 1 thumbnail is stored
                    // only while no full rendering has arrived, so a late preview cannot replace a
                    // sharper image. The page number is recorded either way, which stops the
                    // preload passes from asking again.
                    if (side == 0 || (side == 1 && curPageState[0] == unsetIndex)) {
                        currentPageBitmap = canvas;
                    }
                    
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
                postSelection = unsetIndex;
            }
            
            // The redraw is posted rather than run at once; for the current spread, advancePage(0)
            // also hides the spinner and saves the reading position.
            if (postSelection != unsetIndex) {
                
                final int posted = postSelection;
                
                final Runnable task = new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        advancePage(posted);
                     
                        // minPage is reset to 0 once a rendering is shown.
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
    
    /**
     * Opens the text editor over an existing text figure. The figure's page box is converted to
     * view pixels and widened and raised by a fifth of its text size, the reverse of the trim in
     * addTextFigure, and the font becomes the text size in view pixels.
     */
    private void drawLabel(final FigureItem item) {
        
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
          
        // mNextPage is the file page in the right slot of the figure's spread; a figure there
        // shifts by one zoomed slot width.
        final int mNextPage = (layoutMode == 1 && pagesPerScreen > 1) ? pageToIndex(indexToPage(item.filePage)) : pageToIndex(indexToPage(item.filePage)) + 1;
          
        if (pagesPerScreen > 1 && item.filePage == mNextPage) {
              offsetLeft += (pageWidth / pagesPerScreen) * zoomController.zoom;
        }
          
        final Rect rect = new Rect();
          
        rect.left = (int)((item.bounds.left * documentScaleX) + offsetLeft + shadowLeft);
        rect.top = (int)((item.bounds.top * documentScaleY) + offsetTop + shadowTop);
          
        rect.right = (int)((item.bounds.right * documentScaleX) + offsetLeft + shadowLeft) + (int)(item.width * documentScaleX * 0.2d);
          
        rect.offset(0, -(int)(item.width * documentScaleX * 0.2d));
        
        documentEditor.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(item.width * documentScaleX));
          
        documentEditor.textEditor.setTextColor(item.color);
        
        documentEditor.showTextEditor(rect, item.text);
          
    }
    
    /**
     * Stores the clamped first file page of the spread. When unlocked, it drops entries after
     * historyIndex, appends the page if it differs from the last entry, and points historyIndex at
     * the end. Example: [1, 5, 9] at index 1, arriving at page 7, becomes [1, 5, 7] at index 2.
     */
    private void recordHistory() {
        
        final int page = clampPage(currentPage);
        
        // The first call seeds the list even while locked.
        if(pageHistory.size()==0){
          pageHistory.add(page);
            historyIndex = 0;
        }
        
        if (historyLocked == false) {
            
            if (historyIndex != pageHistory.size() - 1) {
                
                for (int i = pageHistory.size() - 1; i > historyIndex; --i) {
                    pageHistory.remove(i);
                }
            }
            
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
    
    /**
     * Deletes the figures under a 24dp square centred on the touch, on the file page under the
     * finger; figureCounter is cleared afterwards.
     */
    private void handleTap(final MotionEvent e) {
        
        final Point pos = new Point();
        
        final int page = findPageAt(pos, e.getX(), e.getY());
        
        if (page > 0 && page <= document.totalPage) {
        
            final float radius = 12.0F * density;
        
            final Point viewA = documentEditor.toRelativePoint(getPageRect(page), new Point((int)(e.getX()-radius), (int)(e.getY()-radius)));
            final Point viewB = documentEditor.toRelativePoint(getPageRect(page), new Point((int)(e.getX()+radius), (int)(e.getY()+radius)));
            
            final Rect area = new Rect(viewA.x, viewA.y, viewB.x, viewB.y);
        
            documentEditor.selectFiguresIn(page, area, false);
        
            if (documentEditor.hitFigureCount > 0) {
                documentEditor.deleteSelected();
                zoomController.refresh();
            }
        }
        documentEditor.figureCounter = 0;

    }
    
    static int getPendingUpdates(DocumentController controller)
    {
    	// Returns minPage, the last read page stored by onLayout and cleared by setPageBitmap.
    	return controller.minPage;
    }

    static void setSelectedIndex(DocumentController controller, int page)
    {
    	controller.minPage = page;
    }
    
    private void updateSeekBarDrawables() {
    	// Layout 1 uses the reversed progress drawable, so the filled part grows from the other
    	// side.
    	final Drawable progressDrawable = (layoutMode == 1) ? getResources().getDrawable(getResources().getIdentifier("seekprogress_rev", "drawable", packageName)) : getResources().getDrawable(getResources().getIdentifier("seekprogress", "drawable", packageName));
        progressDrawable.setBounds(0, 0, progressDrawable.getIntrinsicWidth(), progressDrawable.getIntrinsicHeight());
        pageSeekBar.setProgressDrawable(progressDrawable);
        
        final Drawable thumbDrawable = getResources().getDrawable(getResources().getIdentifier("thumb", "drawable", packageName));
        thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
        pageSeekBar.setThumb(thumbDrawable);
    }
    
    /**
     * Shrinking the curl view and the seek bar to 1×1 and requesting layout makes the next pass
     * lay them out again, and autoHide makes that pass's onLayout return to the last read page.
     */
    private void resetLayout() {
        
        this.curlView.layout(0, 0, 1, 1);
        
        this.pageSeekBar.layout(0, 0, 1, 1);
        
        this.requestLayout();
        
        autoHide = true;
        
    }
    
    /**
     * Sorts raw events into modes stored in fromMode: Down, Click, DragStart, Dragging, DragEnd,
     * PinchStart, Pinching and PinchEnd. A move becomes a drag only past wd pixels from the down
     * point, and a lift counts as Click only while fromMode is still Down. Events that change
     * nothing leave fromMode as it was, so small moves after a touch report Down again to the
     * caller. The animating field serves as the pinch flag here, and the result is always true.
     */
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
                    
                    // When one of two pointers lifts, the down point moves to the remaining
                    // pointer, so a following drag measures from there.
                    final int index = e.getActionIndex() == 0 ? 1 : 0;
                    downX = e.getX(index);
                    downY = e.getY(index);
                    
                }
                
                if (e.getPointerCount() == 1) {
                    
                    if (fromMode.equals("Down")) {
                        curMode = "Click";
                    }
                    
                }
                break;
                
        }
        
        if (!curMode.equals("none")) {
            fromMode = curMode;
        }
        
        return true;
    }
    
    static PageViewListener getListener(DocumentController controller)
    {
    	return controller.listener;
    }
    
    /**
     * Edit-mode version of the gesture sorter, with separate one- and two-finger modes: animating
     * marks a pinch and flipPending a two-finger drag. It returns false, with fromMode NonAction,
     * for anything the edit handlers should ignore, including every event while memoWritingMode is
     * 0.
     */
    private boolean handleEditTouch(final MotionEvent e, final float wd) {
        
        if (memoWritingMode == 0) {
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
                    
                    // A second finger during a one-finger drag ends the drag; touchMode none then
                    // ignores moves until the next touch down.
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
                
                final float deltaX = (e.getX() - lastX);
                final float deltaY = (e.getY() - lastY);
                
                // dist is measured from lastX and lastY, which the edit handlers update, and is
                // scaled by density; against wd = 12 × density this means 12 raw pixels.
                final float dist = ((float)Math.hypot(deltaX, deltaY)) * density;
                
                // touchMode none, left by a finished two-finger gesture or by a drag that a second
                // finger ended, ignores all moves until the next ACTION_DOWN.
                if (touchMode.equals("none")) { // none
                    
                    curMode = "NonAction";
                    
                }
                else if (e.getPointerCount() >= 2) // 2fingers
                {
                    
                    touchMode = "multi";
                    
                    float distance = (float)Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
                    
                    distance *= density;
                    
                    final float deltaPinch = Math.abs(distance - pinchDistance);
                    
                    // A running two-finger gesture can switch: a pinch becomes a drag when the
                    // first pointer moves past wd, and a drag becomes a pinch when the spacing
                    // changes by more than dw.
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
                    
                    // Spacing is compared with the previous event, not with the start of the
                    // gesture, so a pinch slower than dw per event stays a drag.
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
                
                // Lifting one of two fingers ends the pinch or the two-finger drag; a lift while
                // three or more fingers are down is ignored.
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
                
                // A lift counts as Click or DragEnd only after a gesture that stayed one-finger
                // throughout.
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
        
        if (!curMode.equals("none")) {
            fromMode = curMode;
        }
        
        return fromMode.equals("NonAction") ? false : true;
        
    }
    
    static int getHistoryIndex(DocumentController controller)
    {
    	return controller.historyIndex;
    }
    
    /**
     * Returns the file page under a view point, or -1 when no renderer is open, the slot is empty
     * or out of range, or the point misses the slot. If pos is given, it receives the point in
     * link coordinates, 0 to 10000 along the page's longer side, the inverse of drawHighlights:
     * with layout scale 0.3 and a 1000-unit page, 150 px into the slot gives 5000.
     */
    private int findPageAt(final Point pos, final float x, final float y) {
        
        if (this.pageLayout == null) return -1;
        
        // View座標からPage番号をadjustして取ってくる
        final int basePage = zoomController.getPageAt(x, y);
        final RectF pageRect = zoomController.getPageRect(basePage);
        
        int targetPage = pageToIndex(basePage);
        float clipOffset = 0.0F;
        
        // A point past half the spread's width lies in the right slot, which holds the next file
        // page in layout 0; in layout 1 the left slot holds the next page instead.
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
        
        if (!rc.contains(x, y)) {
            
            return -1;
            
        }
        
        float screenScale = pageScale * (pagePos.x > pagePos.y ? pagePos.x : pagePos.y); //scale
        
        if (pos != null) {
            pos.x = (int)(((x - (pageRect.left + clipOffset + shadowLeft)) * 10000) / screenScale);
            pos.y = (int)(((y - (pageRect.top + 0.0F + shadowTop)) * 10000) / screenScale);
        }
        
        return targetPage;
        
    }
    
    // on-screen rectangle of the page content, or null while its size is unknown
    private RectF getPageRect(final int page) {
        
        final RectF pageRect = zoomController.getPageRect(indexToPage(page));
        final int side = getPageSide(page);
        // Slots split the width, or the height in layoutMode 2; getPageSide says which slot the
        // page occupies.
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
        rect.left = pageRect.left + (side == 1 ? slotWidth : 0.0F) + shadowLeft;
        rect.top = pageRect.top + (side == 2 ? slotHeight : 0.0F) + shadowTop;
        rect.right = rect.left + pagePos.x * pageScale;
        rect.bottom = rect.top + pagePos.y * pageScale;
        
        return rect;
    }

    /**
     * Starts at most one full-render thread per loop tick, for the first missing item in this
     * order: current spread, its zoomed crop while curling, next spread, its crop, previous
     * spread, its crop. When nothing is missing it ends the load loop, except that a call with
     * firstLayout set only clears that flag.
     */
    private void preloadPages() {
        if (restoreTask == null && this.pageLayout != null) {
            // The renderer's last argument is true except during figure editing.
            final Boolean thumbnail = !this.figureEditing;
            final int finalCurPage = this.currentPage;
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
                        // Clearing restoreTask at the end lets the next tick start another render
                        // and ends closeDocument's wait.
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
                        // The zoom is stored in clipOffset before rendering, so setPageBitmap can
                        // tell whether the crop still matches.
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
     * Same scheme for quick previews built from thumbnail files: current, next, then previous
     * spread, one thread at a time, delivered as side 1.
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

    static void callSetControllPannelVisible(DocumentController controller, boolean visible) {
        controller.setControllPannelVisible(visible);
    }

    /**
     * Worker threads deliver their results through this, so the cache fields change only on the
     * handler's thread, the one that constructed the controller.
     */
    static void callSetPageBitmap(final DocumentController controller, final int page, final Bitmap bitmap, final RectF rect, final int kind) {
        controller.handler.post(new Runnable() {
            @Override
            public void run() {
                controller.setPageBitmap(page, bitmap, rect, kind);
            }
        });
    }

    /** カールビューのタッチイベント処理 */
    private boolean onCurlViewTouch(View view, MotionEvent event) {
        // Page rectangle from the curl renderer; its edges give the start and end x positions of
        // the curls below.
        RectF rectF = curlView.renderer.getPageRect(2);
        curlView.capPoint.set(event.getX(), event.getY());
        curlView.renderer.updateTouchPoint(curlView.capPoint);

        // アニメーション中
        if (curlView.animating) {
            if (curlView.curlState == 3) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Finishing a drag: a forward curl (direction 2) runs to the left edge in
                    // state 1, any other curl to the right edge in state 2.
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
                curlView.animationStartTime = System.currentTimeMillis() - curlView.animationDuration;
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                dragMoved = false;
                return true;
            }
            return false;
        }

        boolean handled = handleTouchGesture(event, density * 24.0F);
        // Long press: 1 s after a touch down outside the edge zones, with no selection and no
        // pending timer, and only for pdf or spdf files, the panel is shown and code 110 is
        // reported.
        if (fromMode.equals("Down")) {
            boolean nearEdge = (event.getX() > viewWidth - edgeWidth)
                    || (event.getX() < edgeWidth);
            if (hasSelection || delayHandler != null || nearEdge) return true;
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
                curlView.animationStartTime = System.currentTimeMillis();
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
                curlView.animationStartTime = System.currentTimeMillis();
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
                delayedTask = new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(this);
                        setDelayedTask(DocumentController.this, null);
                        LogUtil.logDebugWithTag(getLogTag(), "SingleTap");
                        if (!notifyPageChosen(DocumentController.this, hitTestPageAt(DocumentController.this, fx, fy))) {
                            // isTouchEnabled reports whether the panel is visible, so the tap
                            // hides a visible panel and shows a hidden one.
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
            // Once a direction is set, the curl follows the finger. The first drag event sets it
            // from the drag's sign: a finger moving left is forward and needs a next spread, a
            // finger moving right is backward and needs a previous one.
            if (curlView.curlDirection != 0) {
                curlView.updateCurl(curlView.capPoint);
                return handled;
            }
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
                curlView.animationStartTime = System.currentTimeMillis();
                curlView.endPoint.set(curlView.capPoint);
                curlView.curlState = 3;
                curlView.animating = true;
                curlView.requestRender();
                return handled;
            }
        } else if (fromMode.equals("DragEnd")) {
            if (curlView.curlDirection != 0) {
                curlView.startPoint.set(curlView.capPoint);
                curlView.animationStartTime = System.currentTimeMillis();
                // Released right of the page centre, the curl runs to the right edge in state 2;
                // otherwise it runs to the left edge in state 1.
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
            zoomStartSize = (float) Math.hypot(
                    event.getX(0) - event.getX(1),    // スクリーンのx座標
                    event.getY(0) - event.getY(1)    // スクリーンのy座標
            );
            // A pinch leaves curl mode; with fitHeight cleared, the rest of the gesture goes to
            // handleTouchEvent.
            zoomStartScale = zoomController.zoom;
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
        if (!handleEditTouch(event, density * 12.0F)) {
            return true;
        }
        if (fromMode.equals("Down")) {
            // A touch down resets memoDirty and closes the editor panels.
            documentEditor.memoDirty = Boolean.FALSE;
            documentEditor.penPanel.setVisibility(INVISIBLE);
            documentEditor.displayPanel.setVisibility(INVISIBLE);
            documentEditor.writingPanel.setVisibility(INVISIBLE);
        } else if (fromMode.equals("MultiDown")) {
            setControllPannelVisible(false);
            // The spacing when the second finger touches is the reference for the zoom ratio.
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
            // The zoom follows the spacing ratio, clamped to 1..maxZoom: starting at 1.5, fingers
            // going from 200 to 300 px apart give 2.25.
            float zoomAtScale = startScale * (mScaleFactor / pinchStartDistance);
            LogUtil.logDebugWithTag("MainView", "zoomAtScale:" + zoomAtScale);
            if (zoomAtScale < 1) zoomAtScale = 1;
            if (zoomAtScale > maxZoom) zoomAtScale = maxZoom;
            zoomController.animateZoom(zoomAtScale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2, 1);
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

            // velocityX and velocityY end up as the last per-event movement in pixels, which the
            // fling test at MultiDragEnd uses.
            velocityX = event.getX() - lastX;
            velocityY = event.getY() - lastY;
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
            // The larger of the last two per-event movements on each axis is used. Above 10 ×
            // density, 20 px at density 2, the view flings; below it, crops are rendered for the
            // new position.
            if (Math.abs(velocityX) < Math.abs(prevVelocityX)) velocityX = prevVelocityX;
            if (Math.abs(velocityY) < Math.abs(prevVelocityY)) velocityY = prevVelocityY;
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
     * Slides the title and tool bars in or out through their margins, so it needs laid-out views.
     * Hidden, the title bar's top margin is minus its bottom, for example -120 for a bar ending at
     * 120 px, and the tool bar's bottom margin is minus the distance from the seek bar frame's top
     * to the tool bar's bottom.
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
            layoutParams.setMargins(0, -view.getBottom(), 0, 0);
            layoutParams2.setMargins(0, 0, 0, -(view1.getBottom() - view2.getTop()));
        }


        view.setLayoutParams(layoutParams);
        view1.setLayoutParams(layoutParams2);
    }

    /**
     * Pen tool handler: pen style 0 draws straight segments, 1 freehand strokes, 2 opens the text
     * editor at the tap, and 3 reports onPreviousPage; two fingers zoom and scroll as with the
     * other edit tools.
     */
    private boolean onDrawTouch(View v,MotionEvent event){
		if (!handleEditTouch(event, density * 12)) return true;

		if(fromMode.equals("Down")){
			documentEditor.displayPanel.setVisibility(View.INVISIBLE);
			documentEditor.writingPanel.setVisibility(View.INVISIBLE);
			downX= lastX =event.getX();
			downY= lastY =event.getY();
			// figureCounter records the page where the stroke started and touchPoint the start in
			// page coordinates; a press outside every page leaves both as they were.
			int pageIndex = findPageAt(new Point(),event.getX(), event.getY());
			if((documentEditor.penButton.style == 2 ||documentEditor.penButton.style == 3) && pageIndex >0){
				documentEditor.penPanel.setVisibility(View.INVISIBLE);
			}
			if (pageIndex > 0){
				documentEditor.figureCounter = pageIndex;
				documentEditor.touchPoint = documentEditor.toRelativePoint(getPageRect(pageIndex), new Point((int)event.getX(),(int) event.getY()));
			}
		} else if(fromMode.equals("MultiDown")){
			setControllPannelVisible(false);
			pinchStartDistance =(float)Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			startScale = zoomController.zoom;
			setCurling(false);
		} else if(fromMode.equals("PinchStart") || fromMode.equals("Pinching")){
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
		} else if(fromMode.equals("Click") || fromMode.equals("Dragging")){
			documentEditor.setVisibilityBarMaximizeButton(false);
			Point currentTouchPoint = new Point();
			int pageIndex = findPageAt(currentTouchPoint,event.getX(),event.getY());
			if(documentEditor.penButton.style == 0 || documentEditor.penButton.style == 1){
				if(pageIndex > 0){
					// A freehand stroke that crosses onto another page is closed on the old page,
					// with the current point added twice in that page's coordinates, and a new
					// stroke then starts on the new page.
					if (pageIndex != documentEditor.figureCounter && documentEditor.pendingFigure !=null && documentEditor.penButton.style == 1){
						//p1にする点p0を追加,新p1を追加
						if(documentEditor.figureCounter > 0){
							documentEditor.pendingFigure.points.add(documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int)event.getY())));
							documentEditor.pendingFigure.points.add(documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(),(int)event.getY())));
						}
							documentEditor.commitPendingFigure();
					}
					// A new stroke opens a revision. Its width follows the pen radius: radius 1
					// gives 8, and radius 3 gives (3 − 1) × 16 = 32 page units.
					if(documentEditor.pendingFigure == null){
						documentEditor.pruneDeletedFigures();
						documentEditor.historyLimit = ++documentEditor.historyIndex;
						documentEditor.updateUndoRedoButtons();
						documentEditor.pendingFigure = new FigureItem();
						documentEditor.pendingFigure.shared = (memoWritingMode == 2) ? 1 : 0;
						documentEditor.pendingFigure.figureType = documentEditor.penButton.style;
						documentEditor.pendingFigure.width = (documentEditor.penButton.radius == 1) ? 8 : (documentEditor.penButton.radius-1)*16;
						documentEditor.pendingFigure.color = documentEditor.penButton.color;
						ArrayList basePoints = new ArrayList();
						basePoints.add(documentEditor.toRelativePoint(getPageRect(pageIndex), new Point((int)lastX,(int)lastY)));
						documentEditor.touchPointF = new PointF(event.getX(),event.getY());
						documentEditor.pendingFigure.points = basePoints;
						documentEditor.pendingFigure.filePage = pageIndex;
						documentEditor.pendingFigure.strokeIndex = documentEditor.historyIndex;
						documentEditor.pendingFigure.pointCount = 0;
					}
					if (documentEditor.penButton.style == 0){
						// A straight line keeps exactly two points, start and end, and updates
						// them in place after the second.
						if(documentEditor.pendingFigure.points.size()==1){
							documentEditor.pendingFigure.points.add(currentTouchPoint);
						}else{
							int axis = 1;//1は水平、２は垂直、０は点
							// Within 12dp of the start the line is a point. Otherwise it snaps
							// horizontal when the x movement is at least the y movement, and
							// vertical when not, by copying the end's y or x onto the start.
							if (Math.hypot(documentEditor.touchPointF.x-event.getX(), documentEditor.touchPointF.y-event.getY()) < density*12) axis = 0;
							if(axis == 1 && Math.abs(documentEditor.touchPointF.x-event.getX()) < Math.abs(documentEditor.touchPointF.y - event.getY())) axis = 2;
							if(axis == 1)documentEditor.touchPointF.y = event.getY();
							else if(axis == 2)documentEditor.touchPointF.x = event.getX();
							RectF pageRect = getPageRect(documentEditor.pendingFigure.filePage );
							Point prev = documentEditor.toRelativePoint(pageRect,new Point((int)event.getX(), (int)event.getY()));
								float px = documentEditor.touchPointF.x;
								float py = documentEditor.touchPointF.y;
								// The snap is applied only while the snapped start position still
								// lies on the stroke's page.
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

					// Preview redraws thin out with length: every point below 1000 points, every
					// second point from 1000 to 1999, and so on.
					int divideCount = documentEditor.pendingFigure.points.size() / 1000 + 1;
					if(documentEditor.pendingFigure.points.size() % divideCount == 0)
						documentEditor.invalidatePreview();

				} else {
					// Moving off every page ends a freehand stroke on the page where it was drawn.
					if (documentEditor.figureCounter > 0 && documentEditor.pendingFigure != null && documentEditor.penButton.style == 1){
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
			// A tap commits the figure; for styles 2 and 3 on a page, it instead opens text entry
			// or reports to the listener.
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

    /**
     * Selection tool: selects, moves and resizes text and image figures, or drags a rectangle to
     * select several; two fingers zoom and scroll.
     */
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
            	// With a figure selected, a press off its pins selects again within a 24dp square;
            	// if that finds a different figure the selection is cleared, so the first tap
            	// elsewhere only deselects.
            	if(documentEditor.selectedFigure != null){
	                int lastSelIndex = ((List) annotationMap.get(documentEditor.selectedFigure.filePage)).indexOf(documentEditor.selectedFigure);
	                LogUtil.logDebug(documentEditor.selectedFigure.filePage + "");
	                int hit = documentEditor.hitTestPin(new Point((int) event.getX(), (int) event.getY()));
	                if(hit == 0){
	                    float pinSize = 12 * density;//タッチ範囲12dp
	                    Point tl = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)(event.getX()-pinSize), (int)(event.getY()-pinSize)));
	                    Point br = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)(event.getX()+pinSize), (int)(event.getY()+pinSize)));
	                    Rect clickRect = new Rect(tl.x, tl.y, br.x, br.y);
	                    documentEditor.clearSelection();
	                    documentEditor.selectFiguresIn(documentEditor.figureCounter, clickRect, true);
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
            	// The first move past 12dp opens a revision: a clone of the figure that ends at
            	// the new revision is inserted before it, as in addTextFigure, and later moves
            	// change the figure itself.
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
		        // Dragging a pin resizes toward the finger with a minimum of 500 page units, or
		        // the text size when that is larger; images keep the aspect of their cached
		        // bitmap, and text boxes are cut to lineStyle lines of their text size.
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
		            float bitmapRatio = (documentEditor.selectedFigure.figureType == 3) ? (float)bitmapW / bitmapH : 0;
		        	float minSizeItem = (documentEditor.selectedFigure.figureType == 2 && documentEditor.selectedFigure.width > 500) ? documentEditor.selectedFigure.width : 500;
		        	documentEditor.selectedFigure.bounds = documentEditor.computeResizedRect(new PointF(cur), new PointF(minSizeItem,minSizeItem), bitmapRatio, documentEditor.selectedFigure.figureType);
		        	if(documentEditor.selectedFigure.figureType == 2){
		        		int selHeight = (int)(documentEditor.selectedFigure.width * documentEditor.selectedFigure.lineStyle);
				        documentEditor.selectedFigure.bounds.bottom = documentEditor.selectedFigure.bounds.top + selHeight;
		        	}
		        	
		        }else if(documentEditor.memoDirty == true && documentEditor.figureCounter == findPageAt(new Point(), event.getX(), event.getY())){
		        	Rect mBounds = new Rect(documentEditor.selectedFigure.bounds);
		        	Point p0 = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)lastX, (int)lastY));
		            Point p1 = documentEditor.toRelativePoint(getPageRect(documentEditor.figureCounter), new Point((int)event.getX(), (int)event.getY()));
    				mBounds.offset(p1.x - p0.x, p1.y - p0.y);
    				documentEditor.selectedFigure.bounds = mBounds;
		        }
				documentEditor.selectedFigure.regOrder = 0;
            } else{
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
				// Releasing on a text figure that was not moved opens its text for editing.
				if(documentEditor.selectedFigure.figureType == 2 &&
						documentEditor.memoDirty == false){
					drawLabel(documentEditor.selectedFigure);
				}
			} else {
	            documentEditor.clearSelection();
	            // With nothing selected, a short tap selects within a 24dp square; a longer drag
	            // selects the figures inside the rectangle on every page of the previous, current
	            // and next spreads.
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
			        for(int i = currentPage - 1; i <= currentPage + 1; i++){
			        	int pageIndex = pageToIndex(i);
			        	int pageLeft = pageIndex;
			        	int pageRight = pageIndex;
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
			
			documentEditor.lastHitRect = null;
			documentEditor.figureCounter = 0;
			zoomController.refresh();
			
 		}
        return true;
    }

	/**
	 * Touch handler outside curl mode and figure editing: taps at the edges change spread, double
	 * taps toggle zoom, one finger scrolls, two fingers zoom, and a horizontal swipe the view
	 * cannot scroll turns the page.
	 */
	private boolean handleTouchEvent(View view, MotionEvent motionEvent) {
		boolean handled = handleTouchGesture(motionEvent, density * 12.0F);
		if (fromMode.equals("Down")) {

			// A touch down stops any running zoom or scroll animation.
			isPaused = zoomController.cancelAnimations();
			boolean edgeSelected;
			if (motionEvent.getX() > viewWidth - edgeWidth
					|| motionEvent.getX() < edgeWidth) {
				edgeSelected = true;
			} else {
				edgeSelected = false;
			}
			if (hasSelection == true || delayHandler != null
					|| edgeSelected == true) {
				return true;
			}
			// 長押しは PDF のときだけ受け付ける
			if (!document.fileType.matches("^(pdf|spdf)$")) {
				return true;
			}
			delayHandler = new Handler();

			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DocumentController.callSetControllPannelVisible(DocumentController.this, true);
					DocumentController.getListener(DocumentController.this).onPageSelected(110);
					DocumentController.setDelayHandler(DocumentController.this, null);
				}
			}, 1000);

		} else {
			if (!hasSelection) {
				if (delayHandler != null) {
					delayHandler.removeCallbacksAndMessages(null);
					delayHandler = null;
				}
			}
		}
		if (hasSelection == true)
			return true;

		if (fromMode.equals("Click")) {

			// At zoom 1, edge taps scroll to the neighbouring spread; when zoomed, they turn
			// through goToPreviousPage or goToNextPage.
			if (motionEvent.getX() < edgeWidth) {
				if (zoomController.zoom == 1.0f) {
					if (currentPage > 1) {
						zoomController.scrollToPage(
								currentPage - 1,
								6);
					}
				} else {
					goToPreviousPage();
				}
			} else if (motionEvent.getX() > viewWidth - edgeWidth) {
				if (zoomController.zoom == 1.0f) {
					if (currentPage < pageCount) {
						zoomController.scrollToPage(
								currentPage + 1,
								6);
					}
				} else {
					goToNextPage();
				}
			} else {
				if (delayedTask != null) {
					// 2回タップされたとき
					handler.removeCallbacks(delayedTask);
					delayedTask = null;
					LogUtil.logDebugWithTag(logTag, "DoubleTap");
					setControllPannelVisible(false);
					setCurling(false);
					zoomStartScale = zoomController.zoom;
					// A double tap while zoomed in animates back to the whole page under the
					// finger; at zoom 1 it calls zoomToFitPage at the tap point.
					if (zoomStartScale > 1.0f) {
						zoomController.animateToPage(zoomController
								.getPageAt(motionEvent.getX(),
										motionEvent.getY()));
					} else {
						zoomController.zoomToFitPage(
								motionEvent.getX(),
								motionEvent.getY(),
								8);
					}
				} else {
					// 1回だけタップされたとき
					final float tapX = motionEvent.getX();
					final float tapY = motionEvent.getY();
					delayedTask = new Runnable() {
						@Override
						public void run() {
							handler.removeCallbacks(this);
							DocumentController.setDelayedTask(DocumentController.this, null);
							// A tap that turned into a drag within the 250 ms renders crops
							// instead of toggling the panel.
							if (DocumentController.isDragging(DocumentController.this)) {
								setCurling(true);
								return;
							}
							LogUtil.logDebugWithTag(DocumentController.getLogTag(), "SingleTap");
							DocumentController controller = DocumentController.this;
							if (!DocumentController.notifyPageChosen(controller,
									DocumentController.hitTestPageAt(controller, tapX, tapY))) {
								if (DocumentController.isTouchEnabled(DocumentController.this)) {
									DocumentController.callSetControllPannelVisible(DocumentController.this, false);
									return;
								}
								DocumentController.callSetControllPannelVisible(DocumentController.this, true);
							}
						}
					};
					handler.postDelayed(delayedTask, 250);
				}
			}
			logicalSwipeOffset.set(0, 0);
			return handled;
		} else if (fromMode.equals("DragStart")) {
			// スワイプ or ドラッグ
			setControllPannelVisible(false);
			setCurling(false);
			lastLocalX = downX;
			lastLocalY = downY;

			return handled;
		} else if (fromMode.equals("Dragging")) {

			final long tElapsed = System.currentTimeMillis() - dragStartTime;
			dragStartTime = System.currentTimeMillis();
			prevVelocityX = velocityX;
			prevVelocityY = velocityY;
			velocityX = ((motionEvent.getX() - lastLocalX) * 10) / tElapsed;
			velocityY = ((motionEvent.getY() - lastLocalY) * 10) / tElapsed;
			velocityX = (motionEvent.getX() - lastLocalX);
			velocityY = (motionEvent.getY() - lastLocalY);

			PointF tAos = zoomController.scrollBy(
					(motionEvent.getX() - lastLocalX),
					(motionEvent.getY() - lastLocalY), true);
			// The swipe offset grows only while scrollBy returns 0 for that axis, and resets to 0
			// as soon as the view scrolls again.
			logicalSwipeOffset.x = (tAos.x == 0) ? logicalSwipeOffset.x
					+ motionEvent.getX() - lastLocalX : 0;
			logicalSwipeOffset.y = (tAos.y == 0) ? logicalSwipeOffset.y
					+ motionEvent.getY() - lastLocalY : 0;
			LogUtil.logDebugWithTag("MainView", "fSwipePtValue" + logicalSwipeOffset.x + ", "
					+ logicalSwipeOffset.y);

			lastLocalX = motionEvent.getX();
			lastLocalY = motionEvent.getY();

			return handled;
		} else if (fromMode.equals("DragEnd")) {
			LogUtil.logDebugWithTag(logTag, "SPEED=" + velocityX + " "
					+ velocityY);
			// A mostly horizontal drag whose unscrolled part exceeds edgeWidth, 100 px at density
			// 2, turns the page: a positive offset goes back and a negative one forward. Otherwise
			// the larger recent movement decides between a fling and rendering crops.
			if (Math.abs(downX - motionEvent.getX()) > Math.abs(downY - motionEvent.getY())
					&& logicalSwipeOffset.x > edgeWidth) {
				if (currentPage > 1)
					zoomController
							.scrollToPage(currentPage - 1, 8);
			} else if (Math.abs(downX - motionEvent.getX()) > Math.abs(downY - motionEvent.getY())
					&& logicalSwipeOffset.x < -edgeWidth) {
				if (currentPage < pageCount)
					zoomController
							.scrollToPage(currentPage + 1, 8);
			} else {
				if (Math.abs(velocityX) < Math.abs(prevVelocityX))
					velocityX = prevVelocityX;
				if (Math.abs(velocityY) < Math.abs(prevVelocityY))
					velocityY = prevVelocityY;

				if (Math.hypot(velocityX, velocityY) > density * 10) {
					zoomController.onSwipe(velocityX,
							velocityY);
				} else {
					setCurling(true);
				}
			}
			logicalSwipeOffset.set(0, 0);
			return handled;
		}

		else if (fromMode.equals("PinchStart")) {
			// ピンチ拡大開始
			setControllPannelVisible(false);
			zoomStartSize = (float) Math.hypot(motionEvent.getX(0) - motionEvent.getX(1),
					motionEvent.getY(0) - motionEvent.getY(1));
			zoomStartScale = zoomController.zoom;
			setCurling(false);
			return handled;
		} else if (fromMode.equals("Pinching")) {
			// ピンチ変形中
			setCurling(false);
			float tNewDistance = (float) Math.hypot(motionEvent.getX(0) - motionEvent.getX(1),
					motionEvent.getY(0) - motionEvent.getY(1));
			// Same zoom rule as the edit tools: the ratio to the spacing at PinchStart, clamped to
			// 1..maxZoom.
			float tNewScale = zoomStartScale * (tNewDistance / zoomStartSize);
			LogUtil.logDebugWithTag("MainView", "zoomAtScale:" + tNewScale);
			if (tNewScale < 1.0f) {
				tNewScale = 1.0f;
			}
			if (tNewScale > maxZoom) {
				tNewScale = maxZoom;
			}
			zoomController.animateZoom(tNewScale, (motionEvent.getX(0) + motionEvent
					.getX(1)) / 2, (motionEvent.getY(0) + motionEvent
					.getY(1)) / 2, 1);
			velocityX = velocityY = 0;
			prevVelocityX = prevVelocityY = 0;
			return handled;
		} else if (fromMode.equals("PinchEnd")) {
			// ピンチ変形終了
			logicalSwipeOffset.set(0, 0);
			// onPageFlipAction(2) returns to curl mode when the pinch ended near zoom 1.
			onPageFlipAction(2);
		}

		return handled;
	}

	/**
	 * Scrolls the thumbnail strip so that the first item of spread page sits at the padding, which
	 * centres it; gestureIndex keeps that item as the base the scroll listener counts from.
	 */
	private void jumpToPage(int page) {
		pendingPage = 0;
		gestureIndex = pageToIndex(page) - 1;
		layoutManager.scrollToPositionWithOffset(gestureIndex, 0);

	}

	/**
	 * Empties all three cache slots: the whole-spread bitmaps point at a shared 1×1 white bitmap,
	 * and the crops and page numbers are cleared, so the load loop renders everything again.
	 */
	private void clearPageBitmaps() {
		if (blankBitmap == null) {
			blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			blankBitmap.eraseColor(Color.WHITE);
		}

		prevPageBitmap = blankBitmap;
		cacheBitmap = null;
		clipRect = null;
		leftPageCoords[0] = leftPageCoords[1] = activeIndex;
		currentPageBitmap = blankBitmap;
		currentBitmap = null;
		currentPageRect = null;
		curPageState[0] = curPageState[1] = activeIndex;
		nextPageBitmap = blankBitmap;
		nextBitmap = null;
		nextPageRect = null;
		nextPageIds[0] = nextPageIds[1] = activeIndex;
	}

	/**
	 * Redraws after a cache change: loads links for spread currentPage + i and refreshes the zoom
	 * view and curl images; for the current spread it also hides the spinner and saves the reading
	 * position. Without a renderer, or after cancellation, nothing happens.
	 */
	private void advancePage(int i) {
		if (pageLayout == null || pageLayout.cancelled)
			return;
		loadLinks(currentPage + i);
		zoomController.refresh();
		if (curlEnabled) {
			curlView.redrawImage(0);
		}
		if (i == 0) {
			progressBar.setVisibility(View.INVISIBLE);
			refreshLayout();
		}

	}

	/**
	 * After currentPage changes, reuses cached bitmaps whose recorded page numbers match the new
	 * previous, current and next spreads, and blanks the slots with no match. Moving from 4 to 5,
	 * the old current becomes the previous, the old next becomes the current, and the next slot
	 * for 6 is blanked. The old arrays and bitmaps are copied first, because the slots are
	 * overwritten while matching.
	 */
	private void rotatePageCache() {
		int pageNumber = currentPage;
		int previousPage = pageNumber - 1;
		int nextPage = pageNumber + 1;

		final int[] pagesLeft = leftPageCoords.clone();
		final int[] pagesRight = curPageState.clone();
		final int[] pagesPrev = nextPageIds.clone();

		Bitmap oldPrevPageBitmap = prevPageBitmap;
		Bitmap oldCurrentPageBitmap = currentPageBitmap;
		Bitmap bitmap = nextPageBitmap;
		Bitmap oldPrevBitmap = cacheBitmap;
		Bitmap oldCurrentBitmap = currentBitmap;
		Bitmap oldNextBitmap = nextBitmap;
		RectF oldClipRect = clipRect;
		RectF currentRect = currentPageRect;
		RectF nextRect = nextPageRect;

		// A slot whose page is unchanged keeps its content, because no branch matches it.
		if (previousPage == pagesRight[0] || previousPage == pagesRight[1]) {
			prevPageBitmap = oldCurrentPageBitmap;
			cacheBitmap = oldCurrentBitmap;
			clipRect = currentRect;
			leftPageCoords = pagesRight.clone();
		} else if (previousPage == pagesPrev[0]
				|| previousPage == pagesPrev[1]) {
			prevPageBitmap = bitmap;
			cacheBitmap = oldNextBitmap;
			clipRect = nextRect;
			leftPageCoords = pagesPrev.clone();
		} else if (previousPage != pagesLeft[0]
				&& previousPage != pagesLeft[1]) {
			prevPageBitmap = blankBitmap;
			cacheBitmap = null;
			clipRect = null;
			leftPageCoords[0] = leftPageCoords[1] = activeIndex;
		}

		boolean shouldRefresh = false;
		if (pageNumber == pagesLeft[0] || pageNumber == pagesLeft[1]) {
			currentPageBitmap = oldPrevPageBitmap;
			currentBitmap = oldPrevBitmap;
			currentPageRect = oldClipRect;
			curPageState = pagesLeft.clone();
			shouldRefresh = true;
		} else if (pageNumber == pagesPrev[0] || pageNumber == pagesPrev[1]) {
			currentPageBitmap = bitmap;
			currentBitmap = oldNextBitmap;
			currentPageRect = nextRect;
			curPageState = pagesPrev.clone();
			shouldRefresh = true;
		} else if (pageNumber != pagesRight[0] && pageNumber != pagesRight[1]) {
			currentPageBitmap = blankBitmap;
			currentBitmap = null;
			currentPageRect = null;
			curPageState[0] = curPageState[1] = activeIndex;
			shouldRefresh = true;
		}

		if (nextPage == pagesLeft[0] || nextPage == pagesLeft[1]) {
			nextPageBitmap = oldPrevPageBitmap;
			nextBitmap = oldPrevBitmap;
			nextPageRect = oldClipRect;
			nextPageIds = pagesLeft.clone();
		} else if (nextPage == pagesRight[0] || nextPage == pagesRight[1]) {
			nextPageBitmap = oldCurrentPageBitmap;
			nextBitmap = oldCurrentBitmap;
			nextPageRect = currentRect;
			nextPageIds = pagesRight.clone();
		} else if (nextPage != pagesPrev[0] && nextPage != pagesPrev[1]) {
			nextPageBitmap = blankBitmap;
			nextBitmap = null;
			nextPageRect = null;
			nextPageIds[0] = nextPageIds[1] = activeIndex;
		}

		// A changed current slot triggers a redraw of the current spread.
		if (shouldRefresh) {
			advancePage(0);
		}
	}

	/**
	 * Flips one view setting, using the codes from the constructor's buttons, then lays out again,
	 * returns to the last read page and stores the settings in the document.
	 */
	private void toggleSetting(int i) {
		switch (i) {
		case 1:
			layoutMode = layoutMode == 0 ? 1 : 0;
			break;
		case 2:
			// The margin cycles 40 → 4 → 0 → 40.
			if (pageMargin == 0) {
				pageMargin = 40f;
			} else if (pageMargin == 4f) {
				pageMargin = 0f;
			} else {
				pageMargin = 4f;
			}
			break;
		case 3:
			firstIsCover = !firstIsCover;
			break;
		case 4:
			curlEnabled = !curlEnabled;
			break;
		case 5:
			autoZoom = !autoZoom;
			break;
		case 6:
			doublePage = !doublePage;
			break;
		}
		layoutPages();
		// historyLocked keeps the repositioning out of the jump history; onLayout clears it after
		// its move.
		historyLocked = true;
		resetLayout();
		applySettings();
	}

	private void notifyListener() {
		listener.onPreviousPage();
	}

	/**
	 * Writes the settings back as the document's integer flags and hands the document to
	 * onDocumentLoaded.
	 */
	private void applySettings() {
		document.doublePage = doublePage ? 1 : 0;
		document.direction = layoutMode;
		document.docMargin = pageMargin;
		document.firstIsCover = firstIsCover ? 1 : 0;
		document.curlMode = curlEnabled ? 1 : 0;
		document.freeScroll = autoZoom ? 1 : 0;
		listener.onDocumentLoaded(document);
	}

	static Activity getActivity(DocumentController controller) {
		return controller.hostActivity;
	}

	/**
	 * Opens an empty text editor where a new text figure will go: at touchPoint on page
	 * figureCounter, with a font of (radius + 2) × 40 page units converted to pixels, raised by
	 * 15% of the font and eight fonts wide. With radius 1 and 0.03 px per unit, the font is 3.6
	 * px, truncated to 3.
	 */
	private void updatePageLabel() {
		RectF PageRect = zoomController.getPageRect(indexToPage(documentEditor.figureCounter));
		PointF pointPageSize = pageLayout.getPageSize(documentEditor.figureCounter);
		float[] pageInfo = computePageLayout(documentEditor.figureCounter);
		float pageTop = pageInfo[1] * zoomController.zoom;
		float pageY = pageInfo[2] * zoomController.zoom;
		float pageZoom = pageInfo[0] * zoomController.zoom;
		float pageZoom2 = pointPageSize.x > pointPageSize.y ? pageZoom
				* pointPageSize.x / 10000.0f : pageZoom
				* pointPageSize.y / 10000.0f;
		float rectLeft = PageRect.left;
		float rectTop = PageRect.top;

		int pageIndex = pageToIndex(indexToPage(documentEditor.figureCounter))
				+ (layoutMode == 1 && pagesPerScreen > 1 ? 0 : 1);

		if (pagesPerScreen > 1 && documentEditor.figureCounter == pageIndex) {
			rectLeft += (pageWidth / pagesPerScreen) * zoomController.zoom;
		}
		Rect rect = new Rect();
		rect.left = (int) (rectLeft + (pageZoom2 * documentEditor.touchPoint.x) + pageTop);
		rect.top = (int) (rectTop + (pageZoom2 * documentEditor.touchPoint.y) + pageY);
		rect.top = rect.top
				- (int) ((documentEditor.penButton.radius + 2)
						* 40 * pageZoom2 * 0.15);
		rect.right = rect.left
				+ (int) ((documentEditor.penButton.radius + 2) * 40 * pageZoom2) * 8;

		documentEditor.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((documentEditor.penButton.radius + 2)
				* 40 * pageZoom2));
		documentEditor.textEditor.setTextColor(documentEditor.penButton.color);
		documentEditor.showTextEditor(rect, "");
	}

	/**
	 * Saves the reading position: pageToIndex of the spread becomes lastReadPage, and the current
	 * time in GMT, as yyyy-MM-dd HH:mm:ss, becomes lastReadDate. Only when the page differs from
	 * the stored one are figures saved and onDocumentChanged sent.
	 */
	private void refreshLayout() {
		int page = pageToIndex(currentPage);
		int previousPage = document.lastReadPage;
		document.lastReadPage = page;
		Calendar cal = Calendar.getInstance(); // カレンダーのインスタンスを生成
		// タイムゾーン設定
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		document.lastReadDate = df.format(cal.getTime());

		if (listener != null && previousPage != page) {
			if (documentEditor != null) {
				document.figureEdited = (documentEditor.historyIndex > 0) ? 1 : 0;
				documentEditor.cleanupFigures(isSpread);
			}
			listener.onDocumentChanged(document);
			LogUtil.logDebugWithTag("MainView", "savePage = " + page);
		}
	}

	static ArrayList getMarkList(DocumentController controller) {
		return controller.markList;
	}

	static ArrayList getTaskList(DocumentController controller) {
		return controller.taskList;
	}

	static RelativeLayout getOverlayLayout(DocumentController controller) {
		return controller.overlayLayout;
	}

	/**
	 * Draws the figures of one file page into its slot, in the same 0..10000 units as links. With
	 * page_size null the coordinates are unzoomed and unshifted; otherwise the zoom applies and
	 * page_size is the spread's screen origin.
	 */
	private void drawPageItems(Canvas canvas, int page, PointF page_size, float offset_x, float offset_y, List<FigureItem> list) {
		 boolean on = (this.pageLayout != null && !this.pageLayout.cancelled);
		 if(on && page >= 1 && page <= this.document.totalPage) {
			  FigureItem page_item;
			  PointF pt_size_item = this.pageLayout.getPageSize(page);
			  if(pt_size_item != null) {
				   float opt = 1.0F;
				   if(page_size != null) {
					    opt = this.zoomController.zoom;
				   }

				   float layout[] = computePageLayout(page);
				   float left = layout[1] * opt;
				   float top = layout[2] * opt;
				   float resize_rate = ((float)layout[0]) * opt;
				   float resize_rate_plus = 0.0F;
				   if(pt_size_item.x > pt_size_item.y) {
					    resize_rate_plus = ((float)((pt_size_item.x * resize_rate))) / 10000.0F;
				   } else {
					    resize_rate_plus = ((float)((pt_size_item.y * resize_rate))) / 10000.0F;
				   }
				   float draw_offset_x = ((float)offset_x) * opt;
				   float draw_offset_y = ((float)offset_y) * opt;
				   if(page_size != null) {
					    draw_offset_x += (float)page_size.x;
					    draw_offset_y += (float)page_size.y;
				   }

				   if(list != null) {
					    canvas.save();
					    RectF rect_page = new RectF(draw_offset_x, draw_offset_y, draw_offset_x + ((float)this.pageWidth) / ((float)this.pagesPerScreen) * opt, draw_offset_y + (((float)this.pageHeight)) * opt);
					    canvas.clipRect(rect_page);
					    int list_size = list.size();
					    int idx_item = 0;
					    while(idx_item < list_size) {
						     this.paint.reset();
						     this.paint.setAntiAlias(true);
						     this.paint.setStyle(Paint.Style.STROKE);
						     this.paint.setStrokeCap(Paint.Cap.ROUND);
						     this.paint.setStrokeJoin(Paint.Join.ROUND);
						     page_item = ((FigureItem)list.get(idx_item));
						     // items outside the current revision range or deleted are skipped
						     boolean visible = true;
						     if(this.documentEditor != null) {
							      int revision = this.documentEditor.historyIndex;
							      // A figure shows for revisions from strokeIndex up to, but not
							      // including, pointCount, where 0 means no end: strokeIndex 3
							      // with pointCount 5 shows at revisions 3 and 4. Without an
							      // editor every figure is drawn.
							      visible = revision >= page_item.strokeIndex
									      && (page_item.pointCount == 0 || revision < page_item.pointCount);
						     }
						     if (visible) {
									      int type_item = page_item.figureType;
									      if (type_item == 2) {
										      Rect rect_item = new Rect(page_item.bounds);
										      rect_item.left = ((int) ((((float) rect_item.left) * resize_rate_plus) + draw_offset_x + left));
										      rect_item.top = ((int) ((((float) rect_item.top) * resize_rate_plus) + draw_offset_y + top));
										      rect_item.right = ((int) ((((float) rect_item.right) * resize_rate_plus) + draw_offset_x + left));
										      rect_item.bottom = ((int) ((((float) rect_item.bottom) * resize_rate_plus) + draw_offset_y + top));
										      int size_item = (int) (((float) page_item.width) * resize_rate_plus);
										      this.paint.setColor(page_item.color);
										      this.paint.setStyle(Paint.Style.FILL);
										      this.paint.setTypeface(Typeface.MONOSPACE);
										      this.paint.setTextSize((float) size_item);
										      Paint.FontMetrics fm = this.paint.getFontMetrics();
										      // Text wraps at the box width plus half the text
										      // size, 420 px for a 400 px box at size 40, and also
										      // after each newline; the loop ends when breakText
										      // fits nothing more.
										      int lineBreakWidth = rect_item.width() + ((int) (size_item * 0.5));
										      int nIndex = Integer.MAX_VALUE;
										      int offset = 0;
										      int y = (rect_item.top + size_item) - ((int) fm.bottom);
										      int countLine = 0;
										      while (nIndex != 0) {
											      nIndex = this.paint.breakText(page_item.text.substring(offset), true, lineBreakWidth, null);
											      int nlIndex = page_item.text.substring(offset).indexOf("\n");
											      if (nlIndex >= 0 && nIndex > (nlIndex + 1)) {
												      nIndex = nlIndex + 1;
											      }
											      if (nIndex != 0) {
												      canvas.drawText(page_item.text.substring(offset, offset + nIndex), (float) rect_item.left, (float) y, this.paint);
												      countLine++;
												      offset += nIndex;
												      y += size_item;
											      }
										      }
										      // The line count, at least 1, is stored in
										      // lineStyle, and onMemoTouch uses it to size the box
										      // when resizing.
										      page_item.lineStyle = countLine == 0 ? 1 : countLine;
										      if (page_item.selected) {
											      this.paint.setStyle(Paint.Style.FILL);
											      this.paint.setColor(436260351);
											      canvas.drawRect(rect_item, this.paint);
											      this.paint.setStyle(Paint.Style.STROKE);
											      this.paint.setColor(0x800080FF);
											      this.paint.setStrokeWidth(10.0F * resize_rate_plus);
											      canvas.drawRect(rect_item, this.paint);
										      }
									      } else {
										      if (type_item == 3) {
											      Rect rect_item = new Rect(page_item.bounds);
											      rect_item.left = ((int) ((((float) rect_item.left) * resize_rate_plus) + draw_offset_x + left));
											      rect_item.top = ((int) ((((float) rect_item.top) * resize_rate_plus) + draw_offset_y + top));
											      rect_item.right = ((int) ((((float) rect_item.right) * resize_rate_plus) + draw_offset_x + left));
											      rect_item.bottom = ((int) ((((float) rect_item.bottom) * resize_rate_plus) + draw_offset_y + top));
											      Bitmap bitmap_image = null;
											      // Images are kept in a .memoImages folder two levels
											      // above the document's tag folder, named by the
											      // figure's text.
											      File file_image = new File(this.document.tag + "/../../.memoImages" + "/" + page_item.text);
											      if (this.documentEditor != null)
												      bitmap_image = this.documentEditor.loadCachedBitmap(file_image);
											      else
												      bitmap_image = loadBitmapFile(file_image);

											      if (bitmap_image != null) {
												      this.paint.setFilterBitmap(true);
												      this.paint.setDither(true);
												      // The top byte of color is the image's alpha; the
												      // shift keeps the sign, so 0x80 in that byte gives
												      // -128, which is corrected to 128.
												      int alpha = page_item.color >> 24;
												      if (alpha < 0) alpha += 256;
												      this.paint.setAlpha(alpha);
												      canvas.drawBitmap(bitmap_image, new Rect(0, 0, bitmap_image.getWidth(), bitmap_image.getHeight()), rect_item, this.paint);
												      this.paint.setAlpha(255);
											      } else {
												      // A missing image is drawn as the name_nonSyncImage
												      // text instead.
												      String strText = getContext().getString(this.getResources().getIdentifier("name_nonSyncImage", "string", this.packageName));
												      this.paint.setTextSize(200.0F * resize_rate_plus);
												      this.paint.setStyle(Paint.Style.FILL);
												      this.paint.setColor(0x800080FF);
												      canvas.drawText(strText, (float) rect_item.left, ((float) rect_item.top) + 200.0F * resize_rate_plus, this.paint);
											      }
											      if (page_item.selected) {
												      this.paint.setStyle(Paint.Style.FILL);
												      this.paint.setColor(0x4C00CDFF);
												      canvas.drawRect(rect_item, this.paint);
											      }
											      this.paint.setStyle(Paint.Style.STROKE);
											      this.paint.setColor(0x800080FF);
											      this.paint.setStrokeWidth(((float) page_item.width) * resize_rate_plus);
											      canvas.drawRect(rect_item, this.paint);
										      } else if (type_item == 0 || type_item == 1) {
											      Path path_item = new Path();
											      List<Point> pt_list = page_item.points;

											      // Selected strokes are drawn twice: first at double
											      // width in a highlight colour, then at normal width
											      // in a second fixed colour instead of their own.
											      if (page_item.selected) {
												      this.paint.setColor(0x800080FF);
												      this.paint.setStrokeWidth(((float) page_item.width) * resize_rate_plus * 2.0F);
												      for (int idx_pt = 0; idx_pt < pt_list.size(); idx_pt++) {
													      if (idx_pt == 0)
														      path_item.moveTo((((float) ((Point) pt_list.get(idx_pt)).x) * resize_rate_plus) + draw_offset_x + left, (((float) ((Point) pt_list.get(idx_pt)).y) * resize_rate_plus) + draw_offset_y + top);
													      else if (type_item == 0)
														      path_item.lineTo((((float) ((Point) pt_list.get(idx_pt)).x) * resize_rate_plus) + draw_offset_x + left, (((float) ((Point) pt_list.get(idx_pt)).y) * resize_rate_plus) + draw_offset_y + top);
													      else
														      path_item.quadTo((((float) ((Point) pt_list.get(idx_pt - 1)).x) * resize_rate_plus) + draw_offset_x + left, (((float) ((Point) pt_list.get(idx_pt - 1)).y) * resize_rate_plus) + draw_offset_y + top, ((((Point) pt_list.get(idx_pt - 1)).x + ((Point) pt_list.get(idx_pt)).x) / 2 * resize_rate_plus) + draw_offset_x + left, (((((Point) pt_list.get(idx_pt - 1)).y + ((Point) pt_list.get(idx_pt)).y) / 2) * resize_rate_plus) + draw_offset_y + top);
												      }
												      canvas.drawPath(path_item, this.paint);
												      this.paint.setColor(0x80FFFFFF);
											      } else {
												      this.paint.setColor(page_item.color);
											      }
											      this.paint.setStrokeWidth(((float) page_item.width) * resize_rate_plus);
											      // Style 0 joins the points with straight lines;
											      // style 1 draws quadratic curves to the midpoint of
											      // each pair with the earlier point as control, which
											      // smooths the stroke.
											      for (int idx_pt = 0; idx_pt < pt_list.size(); idx_pt++) {
												      if (idx_pt == 0)
													      path_item.moveTo((((float) ((Point) pt_list.get(idx_pt)).x) * resize_rate_plus) + draw_offset_x + left, (((float) ((Point) pt_list.get(idx_pt)).y) * resize_rate_plus) + draw_offset_y + top);
												      else if (type_item == 0)
													      path_item.lineTo((((float) ((Point) pt_list.get(idx_pt)).x) * resize_rate_plus) + draw_offset_x + left, (((float) ((Point) pt_list.get(idx_pt)).y) * resize_rate_plus) + draw_offset_y + top);
												      else
													      path_item.quadTo((((float) ((Point) pt_list.get(idx_pt - 1)).x) * resize_rate_plus) + draw_offset_x + left, (((float) ((Point) pt_list.get(idx_pt - 1)).y) * resize_rate_plus) + draw_offset_y + top, ((((Point) pt_list.get(idx_pt - 1)).x + ((Point) pt_list.get(idx_pt)).x) / 2 * resize_rate_plus) + draw_offset_x + left, (((((Point) pt_list.get(idx_pt - 1)).y + ((Point) pt_list.get(idx_pt)).y) / 2) * resize_rate_plus) + draw_offset_y + top);
											      }

											      canvas.drawPath(path_item, this.paint);
										      }
									      }
						     }
						     idx_item++;
					    }
					    // Resize pins are drawn for a selected text or image figure on this page.
					    if(this.documentEditor != null && this.documentEditor.selectedFigure != null) {
						     if(this.documentEditor.selectedFigure.filePage == page) {
							      int type_item = this.documentEditor.selectedFigure.figureType;
							      if(type_item == 2 || type_item == 3) {
								       Rect rect_item = new Rect(this.documentEditor.selectedFigure.bounds);
								       rect_item.left = (int) (((float) rect_item.left) * resize_rate_plus + draw_offset_x + left);
								       rect_item.top = (int) (((float) rect_item.top) * resize_rate_plus + draw_offset_y + top);
								       rect_item.right = (int) (((float) rect_item.right) * resize_rate_plus + draw_offset_x + left);
								       rect_item.bottom = (int) (((float) rect_item.bottom) * resize_rate_plus + draw_offset_y + top);
								       this.documentEditor.drawPins(canvas, rect_item);
							      }
						     }
					    }
					    canvas.restore();
				   }
			  }
		 }
	}

	static boolean isTouchEnabled(DocumentController controller) {
		return controller.controlsVisible;
	}

	/**
	 * Fills each PageMetadata rectangle of one file page, scaled like drawPageItems and clipped to
	 * the slot.
	 */
	private void drawPageOverlays(Canvas canvas, int page, PointF origin, float offset_x, float offset_y, List<PageMetadata> list) {
		boolean on = (this.pageLayout != null && !this.pageLayout.cancelled);
		if(on && page >= 1 && page <= this.document.totalPage) {
			PointF pt_size_item = this.pageLayout.getPageSize(page);
			if(pt_size_item != null) {
				float opt = 1.0F;
				if(origin != null) {
					opt = this.zoomController.zoom;
				}

				float layout[] = computePageLayout(page);
				float left = layout[1] * opt;
				float top = layout[2] * opt;
				float resize_rate = layout[0] * opt;
				float resize_rate_plus;
				if(pt_size_item.x > pt_size_item.y) {
					resize_rate_plus = pt_size_item.x * resize_rate / 10000.0F;
				} else {
					resize_rate_plus = pt_size_item.y * resize_rate / 10000.0F;
				}
				float draw_offset_x = offset_x * opt;
				float draw_offset_y = offset_y * opt;
				if(origin != null) {
					draw_offset_x += origin.x;
					draw_offset_y += origin.y;
				}

				if(list != null) {
					canvas.save();
					canvas.clipRect(new RectF(draw_offset_x, draw_offset_y, this.pageWidth / this.pagesPerScreen * opt + draw_offset_x, this.pageHeight * opt + draw_offset_y));
					for(int idx_item = 0; idx_item < list.size(); idx_item++) {
						this.paint.reset();
						this.paint.setAntiAlias(false);
						PageMetadata item = (PageMetadata)list.get(idx_item);
						Rect rect_item = new Rect();
						rect_item.left = (int) (item.bounds.left * resize_rate_plus + draw_offset_x + left);
						rect_item.top = (int) (item.bounds.top * resize_rate_plus + draw_offset_y + top);
						rect_item.right = (int) (item.bounds.right * resize_rate_plus + draw_offset_x + left);
						rect_item.bottom = (int) (item.bounds.bottom * resize_rate_plus + draw_offset_y + top);
						this.paint.setColor(0x80FF8000);
						this.paint.setStyle(Paint.Style.FILL);
						canvas.drawRect(rect_item, this.paint);
					}
					canvas.restore();
				}
			}
		}
	}

	static int getScrollPosition(DocumentController controller) {
		// Returns errorCount, which the load loop checks against its limit.
		return controller.errorCount;
	}

	/**
	 * Recomputes every layout value from the view size and settings: slots per screen, pageOffset,
	 * spread size, pageCount, edge zones and seek bar range. It also clears the bitmap cache and
	 * picks curl mode.
	 */
	private void layoutPages() {
		LogUtil.logDebugWithTag(logTag, "setFrameSize");
		DocumentViewUtils.clearLayoutTransition(this.controlPanel);

		this.setBackgroundColor(this.backgroundColor);
		this.curlView.setBackgroundColor(this.backgroundColor);

		if(viewMode == 1) {
			((TextView)this.findViewById(this.getResources().getIdentifier("mainViewTitleLabel", "id", this.packageName))).setText(this.document.viewName);
		}
		Button doublePageButton = (Button)this.findViewById(this.getResources().getIdentifier(
				"view_button_doublePage", "id", this.packageName));
		Button coverButton = (Button)this.findViewById(this.getResources().getIdentifier(
				"view_button_firstIsCover", "id", this.packageName));
		if(this.doublePage) {
			doublePageButton.setText(this.getResources().getIdentifier("btn_setting_DoublePage_on", "string", this.packageName));
		}
		else {
			doublePageButton.setText(this.getResources().getIdentifier("btn_setting_DoublePage_off", "string", this.packageName));
		}

		this.updateSettingButtons();

		PointF pageSize = null;
		// Reference page size: the document's image size when selected, else the renderer's page
		// at getSpreadCount(), or 300×400 when that is unknown; a new PointF is made so that the
		// cropping below leaves the renderer's value untouched.
		if(this.document.selected) {
			pageSize = new PointF(this.document.imageWidth, this.document.imageHeight);
		}
		else {
			pageSize = this.pageLayout.getPageSize(this.pageLayout.getSpreadCount());
			if(pageSize == null) {
				pageSize = new PointF(300, 400);
			}
			else {
				pageSize = new PointF(pageSize.x, pageSize.y);
			}
		}

		// The crop ratios shrink it: marginX 0.1 with marginW 0.9 keeps 80% of the width.
		pageSize.x *= (this.document.marginW - this.document.marginX);
		pageSize.y *= (this.document.marginH - this.document.marginY);
		// Two-up is chosen only for a landscape view with a cropped page taller than wide.
		if(this.viewWidth > this.viewHeight && pageSize.x < pageSize.y) {
			this.pagesPerScreen = 2;
		}
		else {
			this.pagesPerScreen = 1;
		}

		if(this.pagesPerScreen == 1) {
			doublePageButton.setVisibility(View.INVISIBLE);
			coverButton.setVisibility(View.INVISIBLE);
		}
		else {
			doublePageButton.setVisibility(View.VISIBLE);
			coverButton.setVisibility(View.VISIBLE);
		}

		boolean forcedSinglePage = false;
		// doublePage off forces one slot, and the zoom is then set to viewWidth / (pageWidth + 1)
		// further down.
		if(!this.doublePage && this.pagesPerScreen > 1) {
			this.pagesPerScreen = 1;
			forcedSinglePage = true;
		}

		this.pageOffset = 0;
		// A cover page takes a slot on its own: pageOffset is 1 in two-up and 0 in one-up.
		if(this.firstIsCover) {
			this.pageOffset = this.pagesPerScreen - 1;
		}

		float spreadWidth = pageSize.x * this.pagesPerScreen;
		float spreadHeight = pageSize.y;
		// Fits the spread into the view: a 2000×1200 view with 600×800 pages two-up gives a
		// 1200×800 spread, which is relatively narrower, so pageHeight becomes 1200 and pageWidth
		// 1800.
		if(spreadWidth / spreadHeight > this.viewWidth / this.viewHeight) {
			this.pageWidth = this.viewWidth;
			this.pageHeight = spreadHeight * (this.viewWidth / spreadWidth);
		}
		else {
			this.pageHeight = this.viewHeight;
			this.pageWidth = spreadWidth * (this.viewHeight / spreadHeight);
		}
		// The preview a page shows while it renders is built from its thumbnail file at the spread's size.
		this.thumbWidth = this.pageWidth;
		this.thumbHeight = this.pageHeight;

		int totalSlots = this.document.totalPage + this.pageOffset;
		// pageCount covers all slots: 9 pages plus the cover offset in two-up give ceil(10 / 2) =
		// 5. With lastPageMode 1 the offset becomes the gap at the end instead: here 5 × 2 − 10 =
		// 0, so page 1 shares its spread.
		this.pageCount = (int)Math.ceil(((float)totalSlots) / this.pagesPerScreen);
		if(this.lastPageMode == 1) {
			this.pageOffset = this.pageCount * this.pagesPerScreen - totalSlots;
		}
		this.curlView.updateCurlPosition(((int)this.viewWidth), ((int)this.viewHeight));

		if(forcedSinglePage) {
			this.zoomController.zoom = (this.viewWidth / (this.pageWidth + 1.0f));
		}
		else {
			this.zoomController.zoom = 1.0f;
		}

		// edgeWidth is 50dp, which is 100 px at density 2.
		this.edgeWidth = (50.0f * this.density);
		this.pageStride = (this.pageWidth + (this.pageMargin * this.density));
		this.contentHeight = this.pageHeight;
		// Seek bar positions are spread numbers minus 1.
		this.pageSeekBar.setMax(this.pageCount - 1);
		this.updateSeekBarDrawables();
		this.clearPageBitmaps();
		boolean curlMode = false;
		if(this.curlEnabled && this.zoomController.zoom == 1.0f && !this.animationDisabled) {
			curlMode = this.curlEnabled;
		}

		this.setCurlMode(curlMode);

		if(this.thumbnailList != null) {
			this.hideMenus();
		}

		this.overlayView2.setAnimationEnabled(!this.animationDisabled);
	}

	static Bitmap getPlaceholderBitmap(DocumentController controller) {
		return controller.defaultThumbBitmap;
	}

	/**
	 * Dims to alpha 0.3 and disables the forward arrow at the newest history entry and the back
	 * arrow at the oldest.
	 */
	private void updateNavButtons() {
		if(this.historyIndex == (this.pageHistory.size() - 1)) {
			DocumentViewUtils.setViewAlpha(this.nextButton, 0.3f);
			this.nextButton.setEnabled(false);
		}
		else {
			DocumentViewUtils.setViewAlpha(this.nextButton, 1f);
			this.nextButton.setEnabled(true);
		}

		if(this.historyIndex == 0) {
			DocumentViewUtils.setViewAlpha(this.prevButton, 0.3f);
			this.prevButton.setEnabled(false);
			return;
		}

		DocumentViewUtils.setViewAlpha(this.prevButton, 1f);
		this.prevButton.setEnabled(true);
	}

	/**
	 * Reads linkannot.txt in the document folder into one list per file page. Each line holds
	 * tab-separated fields: the page, the rectangle as left,top,right,bottom, a number stored in
	 * pageCount, and an optional label. For example, fields 3, 100,200,900,400, 7 and abc add to
	 * page 3 a link with that rectangle, pageCount 7 and label abc. hasLinkAnnot turns true once
	 * any line is read.
	 */
	private ArrayList<ArrayList<PageMetadata>> getAryLinkAnnot() {
		ArrayList<ArrayList<PageMetadata>> list = new ArrayList<ArrayList<PageMetadata>>();
		for(int index = 0; index < this.document.totalPage; ++index) {
			list.add(index, new ArrayList<PageMetadata>());
		}

		this.hasLinkAnnot = false;
		File file = new File(this.document.tag + "/linkannot.txt");
		try {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				while(true) {
					String line = reader.readLine();
					if(line == null) {
						break;
					}

					StringTokenizer tokenizer = new StringTokenizer(line, "\t");
					PageMetadata item = new PageMetadata();
					item.pageNumber = Integer.parseInt(tokenizer.nextToken());
					StringTokenizer rectTokenizer = new StringTokenizer(tokenizer.nextToken(), ",");
					Rect rect = new Rect();
					rect.left = Integer.parseInt(rectTokenizer.nextToken());
					rect.top = Integer.parseInt(rectTokenizer.nextToken());
					rect.right = Integer.parseInt(rectTokenizer.nextToken());
					rect.bottom = Integer.parseInt(rectTokenizer.nextToken());
					item.bounds = rect;
					item.pageCount = Integer.parseInt(tokenizer.nextToken());
					if(tokenizer.hasMoreTokens()) {
						item.label = "" + tokenizer.nextToken();
					}

					list.get(item.pageNumber - 1).add(item);
					this.hasLinkAnnot = true;
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (IOException e) {
			// a missing or unreadable file leaves the list as read so far
		}
		return list;
	}

	/**
	 * Builds one label per file page from nombre.txt, where each line is a key and a value
	 * separated by a tab. A numeric key names that page, and key S sets the number where generated
	 * labels start, with the last S line winning. Generated labels count only unnamed pages: 4
	 * pages with S 5 and 2 Cover give Page 5, Cover, Page 6, Page 7 outside Japanese locales.
	 * Without the file, labels are plain numbers and the label bar is hidden.
	 */
	private ArrayList<String> getAryNombre() {
		this.constraintRoot.setVisibility(View.VISIBLE);
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(this.document.tag + "/nombre.txt");
		if(file.exists()) {
			int index = 0;
			while(index < this.document.totalPage) {
				list.add(index, null);
				++index;
			}

			// numbering of unnamed pages starts at 1 unless an "S" line sets it
			int pageNumber = 1;
			try {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					while(true) {
						String line = reader.readLine();
						if(line == null) {
							break;
						}

						StringTokenizer tokenizer = new StringTokenizer(line, "\t");
						// A line without two tokens, a key that is not a number or is out of
						// range is skipped, and its page gets a generated label below.
						try {
							String key = tokenizer.nextToken();
							String value = tokenizer.nextToken();
							if(key.equals("S")) {
								pageNumber = Integer.parseInt(value);
							}
							else {
								list.set(Integer.parseInt(key) - 1, value);
							}
						} catch(RuntimeException e) {
						}
					}
				} finally {
					if(reader != null) {
						reader.close();
					}
				}
			}
			catch(IOException e) {
				// a missing or unreadable file leaves the list as read so far
			}

			int pageIndex = 0;
			while(pageIndex < this.document.totalPage) {
				if(list.get(pageIndex) == null) {
					Locale locale = Locale.getDefault();
					if(!(locale.equals(Locale.JAPAN)) && !(locale.equals(Locale.JAPANESE)))
					{
						list.set(pageIndex, "Page " + pageNumber);
					}
					else
						list.set(pageIndex, pageNumber + "ページ");
					++pageNumber;
				}
				++pageIndex;
			}
		}
		else {
			this.constraintRoot.setVisibility(View.GONE);
			int pageNumber = 1;
			while(pageNumber <= this.document.totalPage) {
				list.add(pageNumber - 1, String.format("%d", pageNumber));
				++pageNumber;
			}
		}

		return list;
	}

    /**
     * Labels the setting buttons with their current state; only the defaultFigureKind 1 layout has
     * these buttons.
     */
    private void updateSettingButtons() {
        if (defaultFigureKind == 0) {
            return;
        }
        TextView directionButton = (Button) findViewById(getResources().getIdentifier("view_button_direction", "id", packageName));
        TextView marginButton = (Button) findViewById(getResources().getIdentifier("view_button_docMargin", "id", packageName));
        TextView coverButton = (Button) findViewById(getResources().getIdentifier("view_button_firstIsCover", "id", packageName));
        TextView curlModeButton = (Button) findViewById(getResources().getIdentifier("view_button_curlMode", "id", packageName));
        TextView scrollButton = (Button) findViewById(getResources().getIdentifier("view_button_freeScroll", "id", packageName));
        if (layoutMode == 0) {
            directionButton.setText(getResources().getIdentifier("btn_vs_LtoR", "string", packageName));
        } else {
            directionButton.setText(getResources().getIdentifier("btn_vs_RtoL", "string", packageName));
        }
        float margin = pageMargin;
        if (margin == 0.0F) {
            marginButton.setText(getResources().getIdentifier("btn_vs_NoneInterval", "string", packageName));
        } else if (margin == 4.0F) {
            marginButton.setText(getResources().getIdentifier("btn_vs_SmallInterval", "string", packageName));
        } else {
            marginButton.setText(getResources().getIdentifier("btn_vs_WideInterval", "string", packageName));
        }
        if (firstIsCover) {
            coverButton.setText(getResources().getIdentifier("btn_vs_HaveCover", "string", packageName));
        } else {
            coverButton.setText(getResources().getIdentifier("btn_vs_NonCover", "string", packageName));
        }
        if (curlEnabled) {
            curlModeButton.setText(getResources().getIdentifier("btn_vs_Curl", "string", packageName));
        } else {
            curlModeButton.setText(getResources().getIdentifier("btn_vs_Slide", "string", packageName));
        }
        if (autoZoom) {
            scrollButton.setText(getResources().getIdentifier("btn_vs_FreeScroll", "string", packageName));
            return;
        }
        scrollButton.setText(getResources().getIdentifier("btn_vs_PageScroll", "string", packageName));
    }

    static SeekBar getPageSeekBar(DocumentController documentController) { return documentController.pageSeekBar; }

    /**
     * Loads links lazily for both slots of a spread, only when the document's linkType is
     * non-zero.
     */
    private void loadLinks(int spreadIndex) {
        if (document.linkType != 0) {
            int firstPage = pageToIndex(spreadIndex);
            int direction = layoutMode;
            int primaryPage = (direction == 1 && pagesPerScreen > 1 ? 1 : 0) + firstPage;
            int secondaryPage = firstPage + (direction != 1 || pagesPerScreen <= 1 ? 1 : 0);
            loadPageLinks(primaryPage);
            if (pagesPerScreen > 1) {
                loadPageLinks(secondaryPage);
            }
        }
    }

    static int getScrollProgress(DocumentController documentController) {
        return documentController.bookmarkIndex;
    }

    /**
     * Returns the link under a view point, or null. In curl mode only links on the current spread
     * count; the hit square grows over three tries, so an exact hit wins over a near one.
     */
    private PageMetadata highlightAt(float x, float y) {
        Point point = new Point();
        int page = findPageAt(point, x, y);
        if (page <= 0) {
            return null;
        }
        if (fitHeight && currentPage != indexToPage(page)) {
            return null;
        }
        ArrayList links = (ArrayList) highlightLists.get(page - 1);
        // Widen the hit area step by step; the margin shrinks as the zoom grows
        for (int attempt = 0; attempt < 3; attempt++) {
            // At zoom 2 the half-sides are 1, 26 and 51 link units; the first link touched in list
            // order is returned.
            int margin = (int) (attempt * 50 / zoomController.zoom + 1.0F);
            Rect hitRect = new Rect(point.x - margin, point.y - margin, point.x + margin, point.y + margin);
            for (int index = 0; index < links.size(); index++) {
                if (links.get(index) != null) {
                    Rect linkRect = new Rect();
                    linkRect.left = ((PageMetadata) links.get(index)).bounds.left;
                    linkRect.top = ((PageMetadata) links.get(index)).bounds.top;
                    linkRect.right = ((PageMetadata) links.get(index)).bounds.right;
                    linkRect.bottom = ((PageMetadata) links.get(index)).bounds.bottom;
                    if (Rect.intersects(linkRect, hitRect)) {
                        return (PageMetadata) links.get(index);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the bottom page labels. One-up shows only the left label; two-up shows the first and
     * second page of the spread, and layout 1 puts the first on the right. The cover spread shows
     * only the second label, with page 1, and the last spread hides the second label when its
     * first page is the last page: 10 pages with a cover end with spread 6 starting at page 10.
     */
    private void updatePageLabels() {
        int page = clampPage(currentPage);
        if (pagesPerScreen == 1) {
            leftLabel.setText(getPageLabel(page));
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar2.setVisibility(View.GONE);
            if (configChanged) {
                configChanged = false;
                leftLabel.requestLayout();
            }
            return;
        }
        int direction = layoutMode;
        int firstSpread = direction == 0 ? 1 : pageCount;
        int lastSpread = direction == 0 ? pageCount : 1;
        TextView firstLabel = direction == 0 ? leftLabel : nameLabelRight;
        TextView secondLabel = direction == 0 ? nameLabelRight : leftLabel;
        View firstArea = direction == 0 ? bottomBar : bottomBar2;
        View secondArea = direction == 0 ? bottomBar2 : bottomBar;
        if (firstIsCover && currentPage == firstSpread) {
            secondLabel.setText(getPageLabel(page));
            firstArea.setVisibility(View.INVISIBLE);
            secondArea.setVisibility(View.VISIBLE);
            return;
        }
        if (currentPage == lastSpread) {
            firstLabel.setText(getPageLabel(page));
            firstArea.setVisibility(View.VISIBLE);
            if (page != document.totalPage) {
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
        return documentController.isLoading;
    }

    /**
     * Asks the renderer for a page's links only while its list is empty, so each page is read
     * once; a null answer leaves the list empty, to be tried again.
     */
    private void loadPageLinks(int page) {
        if (page >= 1 && page <= document.totalPage) {
            int index = page - 1;
            if (((ArrayList) highlightLists.get(index)).size() == 0) {
                ArrayList links = pageLayout.loadBookmarks(page);
                if (links != null) {
                    if (links.size() == 0) {
                        // a null entry marks a page without links as already loaded
                        links.add(null);
                    } else {
                        hasLinkAnnot = true;
                    }
                    highlightLists.set(index, links);
                }
            }
        }
    }

    static ConstraintLayout.LayoutParams getThumbnailParams(DocumentController documentController) {
        return documentController.thumbnailParams;
    }

    /**
     * page is a 1-based file page.
     */
    private String getPageLabel(int page) {
        return (String) historyList.get(page - 1);
    }

    static int getThumbnailScrollX(DocumentController documentController) {
        return documentController.thumbnailScrollX;
    }

    /**
     * Formats text such as 8 / 9 from the spread's first file page and the total.
     */
    private String updatePageIndicator(int page) {
        return clampPage(page) + " / " + document.totalPage;
    }

    /**
     * Builds the horizontal thumbnail strip above the seek bar, once per opening; hideMenus tears
     * it down again.
     */
    private void setupThumbStrip() {
        if (thumbnailList == null) {
            defaultThumbBitmap = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("file_default", "drawable", getContext().getPackageName()));
            (thumbnailList = new RecyclerView(getContext())).setHasFixedSize(true);
            (layoutManager = new LinearLayoutManager(getContext())).setOrientation(0);
            // Layout 1 reverses the strip to match the reading direction.
            if (layoutMode == 1) {
                layoutManager.setReverseLayout(true);
            }
            thumbnailList.setLayoutManager(layoutManager);
            ArrayList<String> paths = new ArrayList<>();
            for (int page = 1; page <= document.totalPage; page++) {
                // Thumbnail files are named by six-digit zero-padded page numbers, so page 12
                // reads thumbs/000012 plus the document's thumbnail extension.
                paths.add(document.tag + "/thumbs/" + String.format("%1$06d", Integer.valueOf(page)) + "." + document.thumbExtension);
            }
            // Thumbnail height: the space between the bars less a margin, at most 200dp
            int availableHeight = navLayout.getTop() - labelFrame.getBottom();
            float scale = this.density;
            // Example: 400 px between the label frame and the seek bar at density 2 gives items
            // 364 px high, under the 400 px cap, and 291 px wide.
            int itemHeight = availableHeight - (int) (18.0F * scale);
            int maxHeight = (int) (scale * 200.0F);
            if (itemHeight >= maxHeight) {
                itemHeight = maxHeight;
            }
            ConstraintLayout.LayoutParams params = thumbnailParams = new ConstraintLayout.LayoutParams((int) (itemHeight * 0.8F), itemHeight);
            PageLoader adapter = thumbAdapter = new PageLoader(paths, params);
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
                    // Scroll distance is summed into thumbnailScrollX and divided by the item
                    // width to get the whole items moved from gestureIndex; the matching spread
                    // becomes the seek bar position, which onProgressChanged ignores because it is
                    // not from the user.
                    DocumentController.setThumbnailScrollX(controller, DocumentController.getThumbnailScrollX(controller) + dx);
                    int scrolledItems = DocumentController.getThumbnailScrollX(DocumentController.this) / DocumentController.getThumbnailParams(DocumentController.this).width;
                    DocumentController current = DocumentController.this;
                    int progress = current.indexToPage(DocumentController.getGestureIndex(current) + 1 + scrolledItems * (DocumentController.this.layoutMode == 1 ? -1 : 1)) - 1;
                    if (progress != DocumentController.getPageSeekBar(DocumentController.this).getProgress()) {
                        DocumentController.getPageSeekBar(DocumentController.this).setProgress(progress);
                    }
                }
            });
            // Padding of half the free width lets the first and last items reach the centre.
            int padding = footerLayout.getWidth() / 2 - thumbnailParams.width / 2;
            thumbnailList.setPadding(padding, 0, padding, 0);
            thumbnailList.setClipToPadding(false);
            footerLayout.addView(thumbnailList, new RecyclerView.LayoutParams(-1, thumbnailParams.height));
            // The strip opens at the seek bar's spread.
            jumpToPage(pageSeekBar.getProgress() + 1);
            footerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the control panel only when the wanted state changes. The panel is made
     * visible first so that the animation can run; hiding is applied by hideTask after the
     * animation, or at once through a posted runnable if PanelAnimator did not animate. hideTask
     * checks controlsVisible again, so showing the panel in between leaves it up.
     */
    private void setControllPannelVisible(boolean visible) {
        if (controlsVisible != visible) {
            controlsVisible = visible;
            controlPanel.setVisibility(View.VISIBLE);
            Runnable hideTask = new Runnable() {
                @Override
                public void run() {
                    if (!DocumentController.isPanelVisible(DocumentController.this)) {
                        DocumentController.getControlPanel(DocumentController.this).setVisibility(View.INVISIBLE);
                        if (DocumentController.getThumbnailList(DocumentController.this) != null) {
                            DocumentController.this.hideMenus();
                        }
                    }
                }
            };
            boolean animated = PanelAnimator.animateVisibility(controlPanel, animationDuration, visible ? null : hideTask);
            // The duration override lasts one call.
            animationDuration = 200;
            setBarMargins(visible);
            if (!animated) {
                new Handler().post(hideTask);
            }
        }
    }

    /**
     * Curl mode, possible only while curlEnabled, hides the zoom surface and sets fitHeight, which
     * onTouch and the page-turn methods test.
     */
    private void setCurlMode(boolean available) {
        if (available && curlEnabled) {
            zoomController.setVisibility(View.INVISIBLE);
            fitHeight = true;
        } else {
            zoomController.setVisibility(View.VISIBLE);
            fitHeight = false;
        }
    }

    static RecyclerView getThumbnailList(DocumentController documentController) {
        return documentController.thumbnailList;
    }

    /**
     * Returns the page number label for the panel layout; in the kind 1 layout the portrait label
     * takes over the old text and opens the page jump dialog when tapped.
     */
    private TextView createPageLabel(Configuration config) {
        if (defaultFigureKind == 0) {
            int id = getResources().getIdentifier("pageLabel", "id", packageName);
            return (TextView)findViewById(id);
        }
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
     * Builds the quick preview for a spread from thumbnail files: two-up draws each page's preview
     * into its half of a canvas filled with the background, the left one at x 1; one-up returns
     * the page preview directly; without a renderer it returns null.
     */
    private Bitmap getThumbImage(int spreadIndex) {
        PageRenderer source = pageLayout;
        if (source != null && !source.cancelled) {
            int firstPage = pageToIndex(spreadIndex);
            int pages = pagesPerScreen;
            if (pages > 1) {
                int direction = layoutMode;
                int primaryPage = (direction == 1 && pages > 1 ? 1 : 0) + firstPage;
                int secondaryPage = firstPage + (direction == 1 && pages > 1 ? 0 : 1);
                // RGB_565 has no alpha channel, so the canvas is filled with backgroundColor
                // before the halves are drawn.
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
     * Renders one page's thumbnail file at slot size, placed like the full page: fitted into the
     * reference page, cropped by the document margins, and scaled into the slot. Example: a
     * 150×200 file, a 600×800 reference, no crop and a 300×400 slot give fitScale 4 and thumbScale
     * 0.5, drawing it at 300×400. A missing file returns noImageBitmap, and an out-of-memory
     * failure returns null.
     */
    private Bitmap getThumbImageSub(int page) {
        if (page >= 1 && page <= document.totalPage) {
            String path = document.tag + "/thumbs/" + String.format("%1$06d", Integer.valueOf(page)) + "." + document.thumbExtension;
            Bitmap source = loadBitmapFile(new File(path));
            if (source == null) {
                return noImageBitmap;
            }
            float targetWidth = thumbWidth / pagesPerScreen;
            float targetHeight = thumbHeight;
            float sourceWidth = source.getWidth();
            float sourceHeight = source.getHeight();
            float pageWidth;
            float pageHeight;
            if (document.selected) {
                pageWidth = document.imageWidth;
                pageHeight = document.imageHeight;
            } else {
                pageWidth = pageLayout.getPageSize(pageLayout.getSpreadCount()).x;
                pageHeight = pageLayout.getPageSize(pageLayout.getSpreadCount()).y;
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
            float cropLeft = document.marginX * pageWidth;
            float cropTop = document.marginY * pageHeight;
            float cropRight = pageWidth * document.marginW;
            float cropBottom = pageHeight * document.marginH;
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
            // Any part of the box the page does not cover stays white.
            thumbnail.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(thumbnail);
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
        documentController.pageLoadCheck = task;
    }

    /**
     * Slot of a file page in two-up: 1 for the right slot, 2 for the lower slot in layoutMode 2,
     * and 0 for the left or upper one; one-up always gives 0. With a cover in layout 0, page 3
     * gives (3 + 1) % 2 = 0 and so the right slot, while page 2 takes the left.
     */
    private int getPageSide(int page) {
        int pages = pagesPerScreen;
        if (pages > 1) {
            if ((page + (firstIsCover ? 1 : 0)) % pages == 0) {
                int direction = layoutMode;
                if (direction == 2) {
                    return 2;
                }
                if (direction == 0) {
                    return 1;
                }
                return 0;
            }
            int direction = layoutMode;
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

    static void setDelayedTask(DocumentController documentController, Runnable task) {
        documentController.delayedTask = task;
    }

    static void setDelayedHideTask(DocumentController documentController, Runnable task) {
        documentController.delayedHideTask = task;
    }

    static void setDelayHandler(DocumentController documentController, Handler delayHandler) {
        documentController.delayHandler = delayHandler;
    }

    public boolean isControlPanelVisible() {
        return controlsVisible;
    }

    /**
     * True only in figure editing while the pen panel is visible.
     */
    public boolean isOverlayShowing() {
        if (figureEditing) {
            FigureEditView overlayView = documentEditor;
            if (overlayView != null) {
                View view = overlayView.penPanel;
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called after currentPage or the cache changes: rotates the cache, shows the spinner until
     * the current spread has a full rendering, updates labels and history on a spread change,
     * syncs the seek bar, and starts the loading loop unless it already runs.
     */
    public void refreshCurrentPage() {

        rotatePageCache();

        if (curPageState[0] == activeIndex) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (suspended) {
            return;
        }

        if (lastSelectedPage != currentPage) {
            if (documentEditor != null) {
                documentEditor.setPageLabel(currentPage);
            }
            pageLabel.setText(updatePageIndicator(currentPage));
            updatePageLabels();
            lastSelectedPage = currentPage;

            recordHistory();
        }

        pageSeekBar.setProgress(currentPage - 1);

        errorCount = 0;

        if (pageLoadCheck != null) {
            reloadRequested = true;
            return;
        }

        LogUtil.logDebugWithTag("DocImage", "LoadStart:" + getWidth());
        // The loop runs every 100 ms on the handler: a thumbnail pass, then a full-render pass
        // unless seek mode is on. It ends when preloadPages finds nothing left and nulls
        // pageLoadCheck, or after more than 10 failed renderings.
        pageLoadCheck = new Runnable() {
            @Override
            public void run() {
                if (getScrollPosition(DocumentController.this) > 10) {
                    setImageLoadTask(DocumentController.this, null);
                    LogUtil.logDebugWithTag("DocImage", "LoadEnd(cause ERR)");
                } else {
                    runPreloadThumbnails(DocumentController.this);
                    if (!isFlipped(DocumentController.this)) {
                        runPreloadPages(DocumentController.this);
                    }
                    handler.postDelayed(getPendingRunnable(DocumentController.this), 100L);
                }
            }
        };
        handler.post(pageLoadCheck);
	}

    /**
     * page is a file page: before the view has a size it is parked in pendingPage, and otherwise
     * the spread that holds it is scrolled to over animatetime.
     */
    public void moveToDocPage(int page, int animatetime) {
        LogUtil.logDebugWithTag("MainView", "moveDocPage:" + page + " anime:" + animatetime);
        if (viewWidth * viewHeight == 0) {
            pendingPage = page;
            return;
        }

        animateToPage(indexToPage(page), animatetime);
    }

    /**
     * Ignored while editing or while a curl or zoom animation runs. In curl mode it runs a full
     * forward curl from the bottom-right corner; otherwise a zoomed view turns the page and an
     * unzoomed one scrolls to the next spread, each with duration 8.
     */
    public void goToNextPage() {
        if (figureEditing) return;
        if (curlView.animating || zoomController.animating) return;

        if (curlEnabled && fitHeight && currentPage < pageCount) {

            RectF pageRect = curlView.renderer.getPageRect(2);

            curlView.capPoint.set(viewWidth, viewHeight);
            curlView.renderer.translate(curlView.capPoint);
            setControllPannelVisible(false);
            overlayView2.updateHintVisibility(false);

            curlView.setCurlDirection(2);
            curlView.startPoint.set(curlView.capPoint);
            curlView.startPoint.x = pageRect.right;
            curlView.animationStartTime = System.currentTimeMillis();
            curlView.endPoint.set(curlView.capPoint);
            curlView.endPoint.x = pageRect.left;
            curlView.curlState = 1;
            curlView.animating = true;
            curlView.requestRender();
        } else {
            setControllPannelVisible(false);
            if (zoomController.zoom > 1.0f) {
                zoomController.turnPage(true, 8);
            } else if (currentPage < pageCount) {
                animateToPage(currentPage + 1, 8);
            }
        }

    }

    public void animateToPage(int page, int animatetime) {
      zoomController.scrollToPage(page, animatetime);
    }

    /**
     * Mirror of goToNextPage: in curl mode it curls backward from the bottom-left corner.
     */
    public void goToPreviousPage() {

        if (figureEditing) return;
        if (curlView.animating || zoomController.animating) return;

        if (curlEnabled && fitHeight && currentPage > 1) {

            RectF pageRect = curlView.renderer.getPageRect(2);

            curlView.capPoint.set(0, viewHeight);
            curlView.renderer.translate(curlView.capPoint);
            setControllPannelVisible(false);
            overlayView2.updateHintVisibility(false);

            curlView.setCurlDirection(1);
            curlView.startPoint.set(curlView.capPoint);
            curlView.startPoint.x = pageRect.left * 1.5f;
            curlView.animationStartTime = System.currentTimeMillis();
            curlView.endPoint.set(curlView.capPoint);
            curlView.endPoint.x = curlView.renderer.getPageRect(2).right;
            curlView.curlState = 2;
            curlView.animating = true;
            curlView.requestRender();
        } else {
            setControllPannelVisible(false);
            if (zoomController.zoom > 1.0f) {
                zoomController.turnPage(false, 8);
            } else if (currentPage > 1) {
                animateToPage(currentPage - 1, 8);
            }
        }
    }

    /**
     * Scrolls by offset spreads without animation when the target lies within 1..pageCount, then
     * asks for the hint.
     */
    protected void movePageBy(int offset) {
        if (offset != 0) {
            int page = currentPage + offset;
            if (page > 0 && page <= pageCount) {
                animateToPage(page, 0);
            }
        }
        overlayView2.updateHintVisibility(true);
    }

    /**
     * Delegates to appGlobal.canRead for the open document.
     */
    public boolean isMemoShareAvailable(){
        return appGlobal.canRead(document);
    }
}
