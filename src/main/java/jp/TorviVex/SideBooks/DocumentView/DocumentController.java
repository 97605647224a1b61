package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Map;

import jp.co.renvevo.SideBooks.AppGlobal;

/**
 * ドキュメント閲覧ビュー
 */
public class DocumentController extends FrameLayout  implements View.OnTouchListener,SeekBar.OnSeekBarChangeListener {
    private static final String logTag = "p";
    protected DocumentItem document;
    public int pageCount;
    public ArrayList bookmarkPages = null;
    public ArrayList loadedPages = null;
    public Map pageMap = null;
    public Map annotationMap = null;
    protected CurlView curlView;
    protected PageSurfaceView zoomController;
    private PageOverlayView curlFrontView;
    private FlipHintView overlayView2;
    public ProgressBarView overlayView;
    private ProgressBar progressBar;
    private RelativeLayout controlPanel;
    private TextView pageLabel;
    private RelativeLayout bottomOverlay;
    private Button actionButton;
    private LinearLayout bottomBar, bottomBar2;
    private LinearLayout navLayout;
    public boolean hasSelection = false;
    public boolean figureEditing = false;
    private boolean controlPanelHidden = false;
    private boolean isPaused=false;
    private SeekBar pageSeekBar;
    public boolean curling;
    public AppGlobal appGlobal;
    private PageViewListener listener;
    private ConstraintLayout.b_2 layoutParams;
    private boolean isLoading;
    public int pagesPerScreen = 1;

    private boolean controlsEnabled = true;
    protected boolean curlEnabled = true;
    public  boolean isSpread = false;
    protected int pageOffset;
    protected float pageMargin = 40;
    protected int layoutMode = 0;
    protected boolean autoFitPage = true;
    protected boolean animatePageTurn = true;
    private boolean firstLayout;

    public float viewWidth;
    public float viewHeight;
    public float pageWidth;
    public float pageHeight;
    public float pageRight;
    public float pageBottom;
    public int pageWidthPx;
    public int pageHeightPx;
    static int activeIndex  = -99;
    // 画面の短辺(sp)によるサイズ区分 (0〜3)
    public int currentPage;
    public boolean curling2 = false;
    private int gestureIndex = 0;
    private long dragStartTime;
    public float density;
    public int pageIndexOffset;
    /**
     * All three pairs start with both slots at the -99 sentinel held in activeIndex.
     */
    protected int[] leftPageCoords = new int[]{activeIndex, activeIndex};
    protected int[] curPageState = new int[]{activeIndex, activeIndex};
    protected int[] nextPageIds = new int[]{activeIndex, activeIndex};

    public Bitmap prevPageBitmap;
    public Bitmap currentPageBitmap;
    public Bitmap nextPageBitmap;
    public Bitmap blankBitmap;
    public Bitmap nextBitmap;
    public Bitmap cacheBitmap;
    public Bitmap currentBitmap;
    public RectF clipRect;
    public RectF currentPageRect;
    public RectF nextPageRect;
    public float pageScale;
    public PageLayout pageLayout;
    private boolean autoHide;
    private boolean controlsVisible = true;
    public boolean keepAspect = true;
    private int minPage = 0;
    private int pendingPage;
    private int bookmarkIndex = 0;
    private int thumbnailPosition;
    private int lastSelectedPage = -1;
    private PointF touchPoint = new PointF(0.0F, 0.0F);
    private Runnable pageLoadCheck;
    private Handler handler2 = null;
    private boolean firstLayout2 = false;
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
    public int defaultPageCount = 1;
    private ConstraintLayout constraintRoot;
    private TextView leftLabel;
    private TextView nameLabelRight;
    private Button bookshelfButton;
    private ImageButton backButton;
    private ViewGroup labelFrame;
    private String fromMode = "none";
    private String touchMode = "none";

    protected boolean fitHeight = true;
    private int animationDuration = 200;
    private boolean autoHide2 = false;
    private Runnable hideTask3;
    private boolean autoHide3 = false;
    private boolean animating2 = false;
    private FigureEditView documentEditor;
    public ArrayList annotationList = null;

    public boolean useUpdateBtn = true;
    private boolean hasLinkAnnot = false;
    private ArrayList historyList = null;
    private int historyIndex = 0;
    private boolean historyLocked = false;
    private boolean flipPending = false;
    private boolean animating;
    public static int defaultFigureKind;
    public static boolean useInfoButton;
    public static int defaultFigureStyle;
    public static boolean jumpFrameEnabled;

    private ArrayList pageHistory = new ArrayList<>();
    private ArrayList highlightLists = null;
    public static String dataDirectory;

    public static String cmapsDirectory = "/cmaps";
    public int columnCount = 3;
    private float maxZoom = 16.0f;
    private float downX2, downY2;
    private float downX3, downY3;
    /**
     * Created as a field initializer, so it posts to the looper of the thread that runs the
     * constructor.
     */
    protected Handler handler = new Handler();
    public int backgroundColor = Color.GRAY;



    // コンストラクタ
    public DocumentController(Context context) {
        super(context);
        packageName = context.getPackageName();
        // The context must be an Activity that also implements PageViewListener; either cast
        // throws ClassCastException otherwise.
        this.listener = (PageViewListener)context;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        hostActivity = (Activity) context;
        hostActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // scaledDensity includes the user's font scale, so the size bucket drops when text is
        // enlarged. With density 3.0 and font scale 1.15, a 1080 px short side gives 1080 / 3.45 ≈
        // 313, bucket 0 instead of 1.
        float density = displayMetrics.scaledDensity;
        this.density = density;
        // Both sides are converted to sp and truncated, and the shorter one picks the bucket. For
        // example, 1080x1920 px at scaledDensity 3.0 gives 360x640, short side 360, so currentPage
        // becomes 1. Values of exactly 320, 400 and 640 fall into the lower bucket.
        int min = (int) (displayMetrics.widthPixels / density);
        int min2 = (int) (displayMetrics.heightPixels / density);
        if (min < min2) {
            min2 = min;
        }
        if (min2 <= 320) {
            currentPage = 0;
        } else if (min2 <= 400) {
            currentPage = 1;
        } else if (min2 <= 640) {
            currentPage = 2;
        } else {
            currentPage = 3;
        }
        setBackgroundColor(backgroundColor);
        // ページ画面
        this.curlView =  new CurlView(getContext().getApplicationContext());
        curlView.controller = this;
        curlView.setBackgroundColor(backgroundColor);
        // FrameLayout draws later children above earlier ones and offers touches to the topmost
        // first. The order of these addView calls therefore sets the stacking, with this page view
        // at the bottom and the menu panel and progress view last.
        addView(curlView);

        this.zoomController = new PageSurfaceView(getContext().getApplicationContext());
        zoomController.document = this;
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
        // defaultFigureKind is static and must be set before construction. It picks the layout
        // here and decides below which buttons get handlers: kind 0 wires firstpage and index,
        // kind 1 wires settings and the page-layout buttons.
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
        // barScale takes the same scaledDensity as the size buckets, so bar thickness follows font
        // scale too.
        this.overlayView.barScale = density;
        this.overlayView.setVisibility(INVISIBLE);
        addView(this.overlayView); // プログレス

        setOnTouchListener(this);
        pageLabel = createPageLabel(getResources().getConfiguration());
        pageLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPageJumpDialog();
            }
        });

        // These lookups search this view's children, so they find anything only after controlPanel
        // has been added above. Each layout must contain every id used without a null check.
        // Otherwise getIdentifier returns 0, findViewById returns null and the next call on the
        // result throws.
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
        pageSeekBar.setOnSeekBarChangeListener(this);
        footerLayout = findViewById(getResources()
                .getIdentifier("mainView_seekThumbFrame", "id", packageName));
        bookshelfButton = findViewById(getResources()
                .getIdentifier("view_button_bookshelf", "id", packageName));
        bookshelfButton.setFocusable(false);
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
                // isLocal 1 offers two actions; any other value offers only the second one.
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
                        // The choice is matched by its label text rather than by `which`, because
                        // the list has two entries when isLocal is 1 and only one otherwise, so
                        // the same position can mean different actions.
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

        // The button is only ever made visible here; in other configurations it keeps the
        // visibility given by the layout.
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
        // This is the only button allowed to be missing from the layout; it is wired only when
        // found.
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
        // The figure button starts disabled, so its handler cannot fire until it is enabled.
        figure.setEnabled(false);

        backButton = findViewById(getResources()
                .getIdentifier("view_button_pageReload", "id", packageName));
        backButton.setFocusable(false);
        backButton.setOnClickListener(new OnClickListener() {


            public void onClick(View v) {
                // ページを再読み込み（前回から10秒未満なら抑止）
                long currentTimeSec = DocumentViewUtils.currentUnixTime();
                // appGlobal is not assigned in this class's constructor and must be set before
                // this button is pressed. A lastSyncTime of 0 or less counts as no earlier reload,
                // so the first press is never throttled. Times are whole seconds: with the last
                // reload at 1000, a press at 1009 is refused and one at 1010 reloads.
                if (appGlobal.lastSyncTime > 0
                        && currentTimeSec - appGlobal.lastSyncTime < 10) {
                    appGlobal.showToast(getContext().getString(2131558610));
                    return;
                }
                refreshCurrentPage();
                // A fresh timestamp is taken after refreshCurrentPage returns, so the 10-second
                // window starts when the reload call finishes.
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
                if (historyIndex > 0) {
                    // The cursor is moved first, so get(historyIndex) reads the entry being moved
                    // to. The guard keeps the index at 0 or above.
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
                // With an empty history, size() - 1 is -1 and the button does nothing; it also
                // does nothing at the last entry.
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

        // INVISIBLE hides the jump frame but keeps its space in the layout.
        if (!jumpFrameEnabled) {
            LinearLayout jumpFrame = findViewById(getResources()
                    .getIdentifier("mainView_JumpFrame", "id", packageName));

            jumpFrame.setVisibility(INVISIBLE);
        }
        Button doublePage = findViewById(getResources()
                .getIdentifier("view_button_doublePage", "id", packageName));
        doublePage.setFocusable(false);
        doublePage.setOnClickListener(new OnClickListener() {


            public void onClick(View v) {
                // 見開き表示への変更
                setToolMode(DocumentController.this, 6);
            }
        });
        if (defaultFigureKind == 1) {
            // Kind 1 wires info in this branch, so info gets a handler in both kinds but from
            // different places.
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
            // GONE frees the direction button's space, and info is shown in its place.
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
        /**
         * Receives a menu choice code, not a page number; this class sends -1, 0 to 5, 9, 90, 100
         * to 103 and 110.
         */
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
            // Bar width is proportional to value: a 1080 px wide view with maxValue 100 and value
            // 25 draws 270 px. Height is 2 x barScale, so 6 px at barScale 3.0. maxValue must be
            // non-zero for the width to be meaningful.
            canvas.drawRect(0.0F, 0.0F, (int) (getWidth() / maxValue * value), barScale * 2.0F, paint);
        }

        /**
         * The value is not clamped; anything above maxValue fills the whole width. invalidate
         * schedules the redraw.
         */
        public void setValue(float value) {
            this.value = value;
            invalidate();
        }
    }

    /**
     * These static helpers give package code access to private state. They only assign the value
     * and apply no range checks.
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

    private boolean notifyHighlightTapped(PageMetadata highlight) {
        // A null highlight is reported as not handled, and the listener is not called.
        if (highlight == null) {
            return false;
        }
        listener.onHighlightTapped(highlight);
        return true;
    }

    static PageMetadata findHighlightAt(DocumentController controller, float x, float y) {
        return controller.highlightAt(x, y);
    }

    static Bitmap getPageBitmap(DocumentController controller, int page) {
        return controller.createPageBitmap(page);
    }

    // ファイルから画像を読み込む（存在しない・空の画像は null）
    private Bitmap loadBitmapFile(File file) {
        // Returns null when the file is missing, cannot be decoded, or decodes to zero width or
        // height. Exceptions are logged and not rethrown.
        boolean exists = file.exists();
        Bitmap bitmap = null;
        if (!exists) {
            return null;
        }
        try {
            // decodeStream returns null for data it cannot decode.
            bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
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

    static boolean performHighlightTap(DocumentController controller, PageMetadata highlight) {
        return controller.notifyHighlightTapped(highlight);
    }
}
