package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.R;

public class DocumentController
extends FrameLayout
implements
    View.OnTouchListener,
    SeekBar.OnSeekBarChangeListener {

    public static int   defaultFigureKind = 0;
    public static int   defaultFigureStyle = 0;

    private Activity    hostActivity;
    private PageViewListener listener;
    public AppGlobal    appGlobal;
    private String      packageName;			/* package name */

    /*
     * Managers
     */
    public PageRenderer pageLayout;
    protected DocumentItem document;

    // UI containers
    private RelativeLayout controlPanel;
    private LinearLayout bottomBar;
    private LinearLayout bottomBar2;
    private TextView pageLabel;
    private ConstraintLayout thumbnailPanel;
    private ViewGroup contentGroup;
    private LinearLayout toolBar;
    private LinearLayout toolBar2;
    private Button bookshelfButton;
    private Button actionButton;
    private TextView nameLabelRight;
    private ImageButton backButton;
    private ImageButton nextButton;
    private RelativeLayout bottomOverlay;
    protected CurlView curlView;
    protected PageSurfaceView zoomController;
    private FlipHintView overlayView2;

    private boolean controlPanelHidden = false;
    private int animationDuration = 200;    //animation duration in milliseconds
    private boolean controlsVisible2 = false;
    public  int currentPage;
    public  int pageCount;
    private int bookmarkIndex = 0;
    public  boolean isSpread;
    public  float clipOffset;

    /**
     * Touch state is kept as a string. "none" means no gesture in progress.
     */
    private String touchMode = "none";
    private float downX;
    private float edgeWidth;
    public  float viewWidth;                                //width of drawing area
    public  float viewHeight;                               //height of drawing area
    private float startScale;
    private PointF swipeOffset = new PointF(0.0f, 0.0f);

    public Bitmap nextPageBitmap;
    public Bitmap nextBitmap;
    public Bitmap blankBitmap;

    private boolean isLoading = false;
    public float    pageRight;
    public float    pageBottom;
    public float    pageWidth;
    public float    pageHeight;
    public int      pagesPerScreen = 1;
    public int      pageHeightPx;
    public boolean autoZoom = false;

    public boolean controlsEnabled = true;
    protected boolean firstIsCover = true;
    protected boolean curlEnabled = true;
    protected float pageMargin = 40.0f;
    protected int layoutMode = 0;
    protected boolean doublePage = true;
    protected boolean fitHeight = true;
    public boolean figureEditing = false;
    private boolean flipInProgress = false;

    public int defaultPageCount = 1;
    public ArrayList annotationList = null; //お気に入り(Favorite).
    public ArrayList bookmarkPages = null;
    public ArrayList loadedPages = null;
    private ArrayList highlightLists = null;

    private ArrayList pageHistory = new ArrayList();
    private int historyIndex = 0;
    private boolean historyLocked = false;
    private boolean animating2;
    private FigureEditView documentEditor;
    private Runnable dalayedTask;

    protected int[] leftPageCoords;
    protected int[] curPageState;
    protected int[] nextPageIds;

    protected Handler handler = new Handler();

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
     * Waits 200 ms, then fades over 1 s. The fill keeps the view at alpha 0 afterwards.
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

        if (selectionRect != null) {
            selectionPaint.reset();
            selectionPaint.setColor(0x40808080);
            selectionPaint.setStyle(Paint.Style.FILL);
            // Everything is drawn only while a selection exists. The frame is inset 1 px so the 2
            // px stroke stays inside the view.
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

    public void updateHintVisibility(boolean visible) {

        // A request to show is ignored unless isPageTurning(hostView) holds. A request to hide
        // always proceeds.
        if (visible && !isPageTurning(hostView)) {
            return;
        }
        // Under scoped storage with credentials, progress 1 suppresses the hint. Progress 2
        // suppresses it in landscape (ROTATION_90/270) when requestPurchaseDialog returns true.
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

        // With controls disabled the hint stays hidden whatever was requested.
        if (hostView.controlsEnabled) {
            hintVisible = visible;
        } else {
            hintVisible = false;
        }

        // Any running phase is dropped so the cycle restarts from phase 1.
        clearAnimation();
        setAnimation(null);

        if (hintVisible) {
            hintPhase = 1;
            startAnimation(fadeInAnimation);
        }

        invalidate();
    }

    public void onAnimationRepeat(Animation animation) {}

    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {

        if (hintVisible) {

            ++hintPhase;

            if (hintPhase > 3) {
                hintPhase = 1;
            }

            // Cycle: 1 fades in (1 s), 2 fades out (1 s), 3 holds at alpha 0 (1.5 s), then back to
            // 1. One loop takes 3.5 s, and it runs only while hintVisible.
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
            // Draws the current page and its neighbours (-1, +1) where they overlap the view. With
            // fitHeight only the current page is drawn.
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
 * @class PageViewListener
 * @brief notify events to client.
 */
public interface PageViewListener {
    public void onPageSelected(int pageNumber);
    public void onDisplayChanged();
    public void onDragEnd();
    public void onPreviousPage();
    public void onDocumentLoaded(DocumentItem document);
    public void onDocumentChanged(DocumentItem document);
    public void onHighlightTapped(PageMetadata data);
    public void onBackRequested();
    public void onCloseRequested();
    public void onFigureModeExit();
}

public static class ProgressBarView
extends View {

    public float maxValue = 100.0f;
    public float value = 0.0f;
    public float barScale = 1.0f;
    Paint barPaint = new Paint();

    public ProgressBarView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        barPaint.setColor(0xFF00DDFF);
        barPaint.setStyle(Paint.Style.FILL);
        // Bar width is width / maxValue * value, e.g. 400 px at 25 of 100 gives 100 px. maxValue
        // must be nonzero. The bar is barScale * 2 px tall.
        canvas.drawRect(0, 0, (int) (this.getWidth()/maxValue*value), barScale * 2, barPaint);
    }

    public void setValue(float x) {
        value = x;
        invalidate();
    }
}

public class PageLoader
extends RecyclerView.Adapter {

    private ArrayList thumbnailPaths;
    private ConstraintLayout.LayoutParams itemLayoutParams;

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

    private void decodeIntoHolder(FileInputStream is, PageCallback holder) {

        Bitmap bmp = BitmapFactory.decodeStream(is);

        holder.thumbnailImage.setImageBitmap(bmp);

        // Landscape thumbnails are aligned to the end of the image view.
        if (bmp.getWidth() > bmp.getHeight()) {
            holder.thumbnailImage.setScaleType(ImageView.ScaleType.FIT_END);
        }
    }

    /**
     * bookmarkPages, loadedPages and annotationList hold 1-based page numbers, hence index + 1.
     * All three must be non-null before any bind.
     */
    public void bindThumbnail(PageCallback holder, int index) {

        int itemHeight = itemLayoutParams.height;

        holder.itemRoot.setLayoutParams(new ConstraintLayout.LayoutParams(itemLayoutParams.width, itemHeight));

        ConstraintLayout.LayoutParams iconParams;
        // Icons are a fixed fraction of the row height, e.g. a 110 px row gives floor(110/5.5) =
        // 20 px icons.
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

        // Highlights the row of the current page, clamped and converted to a 0-based index.
        if (index == clampPage(currentPage) - 1) {
            holder.itemRoot.setBackgroundColor(Color.rgb(100, 100, 100));
        } else {
            holder.itemRoot.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }

        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
}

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
            // The positive button is given a null listener at build time and replaced here. This
            // lets invalid input keep the dialog open, since the default handler dismisses on
            // every button press.
            Button ok_button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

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
                    // Accepts 1..document.totalPage only. Non-numeric text leaves page null and
                    // shows the error label.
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
    // Set after show(), so the keyboard opens with the dialog instead of waiting for a tap in the
    // field.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
}

public void updateScreenSyncButton(boolean syncOn, boolean hide) {
    LinearLayout frame = (LinearLayout) findViewById(
            getResources().getIdentifier("mainView_screenSyncFrame", "id", packageName));

    Button syncButton = (Button) findViewById(
            getResources().getIdentifier("screenSyncToggleButton", "id", packageName));

    if (frame == null || syncButton == null) {
        return;
    }
    // Four labels: sync on or off, each with a hide or show variant.
    syncButton.setText(syncOn ? (hide ? R.string.syncButton_hide : R.string.syncButton_on) :
            (hide ? R.string.syncButton_show : R.string.syncButton_off));
    Drawable icon = getResources().getDrawable(hide ? R.drawable.show_screens : R.drawable.hide_screens);
    // icon size 24dp.
    int dp = (int) (24 * getResources().getDisplayMetrics().density);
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
        documentEditor.historyIndex = 0;
    }

    switch (id) {
    case 0:
        ((Button) findViewById(getResources().getIdentifier("view_button_figure", "id", packageName))).
                setEnabled(Boolean.TRUE);
        break;
    case 1:
        overlayView2.updateHintVisibility(false);
        setControllPannelVisible(false);
        if (documentEditor != null) {
            documentEditor.updateToolButtons();
            // The overlay panel appears only when defaultPageCount is nonzero.
            if (defaultPageCount != 0) {
                documentEditor.overlayPanel.setVisibility(View.VISIBLE);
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
        // In mode 3 with no figure updates, the method returns without redrawing the page.
        if (!appGlobal.figuresUpdated) {
            appGlobal.figuresUpdated = false;
            return;
        }
        break;
    // Mode 5 resets undo/redo and returns without the bitmap refresh below.
    case 5:
        documentEditor.historyLimit = 0; // reset undo stack.
        documentEditor.historyIndex = 0;
        documentEditor.updateUndoRedoButtons();
        documentEditor.updateToolButtons();
        advancePage(0);
        setFigureModeButtonsEnabled(Boolean.TRUE);
        return;
    }
    // Modes 0, 1, 2, 3 (after updates) and any other id drop cached page bitmaps and redraw.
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
        // Advanced figures are off only for kind 0 with style 1.
        documentEditor.setAdvancedFigure(defaultFigureKind == 0 && defaultFigureStyle == 1 ? false : true);
        // State is restored and the controller linked before the editor is added to the view tree.
        documentEditor.restoreState(this);
        documentEditor.pageController = this;
        addView(documentEditor);
        setCurlMode(false);
        listener.onDisplayChanged();
    } else {
        // Leaving edit mode requires documentEditor to be non-null, which means edit mode was on.
        // figureEdited records 1 if any history step exists, and is read before cleanup and
        // removal.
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

	// Seek mode applies only at zoom 1.0. Leaving it redraws the current page.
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

    // The mode is stored in bookmarkIndex.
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
    // Document flags are stored as ints, and any nonzero value means on. layoutPages runs before
    // resetLayout, and pageLayout must already exist.
    doublePage = document.doublePage != 0;
    firstIsCover = document.firstIsCover != 0;
    layoutMode = document.direction;
    pageMargin = document.docMargin;
    curlEnabled = document.curlMode != 0;
    autoZoom = document.freeScroll != 0;
    layoutPages();
    resetLayout();
}

/**
 * Returns {scale, baseX, baseY}. The page image is first fitted into the region, keeping its
 * aspect ratio and centring it on the short axis. The margin window is then scaled to fill one
 * page slot. Example: a 1000x1500 image in a 1000x1000 region gives scale 0.667 and baseX 166.7.
 * With margins 0,0,1,1 and an 800x600 view at 2 pages per screen, the slot is 400x600, so fit =
 * 400/1000 = 0.4. The result is {0.267, 66.7, 0}.
 */
protected float[] computePageLayout(int pageNumber) {
    float imgW = (float)pageLayout.getPageSize(pageNumber).x;
    float imgH = (float)pageLayout.getPageSize(pageNumber).y;
    float regionW, regionH;
    // When document.selected, the region size comes from the document's scrollPosition and
    // zoomLevel fields instead of the page size at getSpreadCount().
    if (document.selected) {
        regionW = document.scrollPosition;
        regionH = document.zoomLevel;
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
    // marginX/marginY are the left/top edges and marginW/marginH the right/bottom edges, all as
    // fractions of the region. The window width is therefore scaleX - offsetX. marginW must exceed
    // marginX, and marginH must exceed marginY, or the ratios below become infinite or NaN.
    float offsetX = document.marginX * regionW;
    float offsetY = document.marginY * regionH;
    float scaleX = regionW * document.marginW;
    float scaleY = regionH * document.marginH;
    float pwidth = pageWidth / pagesPerScreen;
    float pheight = pageHeight;
    float actualRatio = (scaleX - offsetX) / (scaleY - offsetY);
    float pageRatio = pwidth / pheight;
    float fit = 1.0f;
    if (actualRatio > pageRatio) {
        fit = pwidth / (scaleX - offsetX);
    } else {
        fit = pheight / (scaleY - offsetY);
    }
    scale *= fit;
    // Offsets are shifted by the cropped margin before scaling, so the window's top-left lands at
    // the slot origin.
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

}
