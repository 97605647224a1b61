package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.content.Context;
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
import android.media.ExifInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ページ編集モードのオーバーレイビュー。図形の作成・編集ツールバーUIを提供する
 *
 * <p>役割:</p>
 * <ul>
 *   <li>編集モード用のツールボタン（ペン/選択/消しゴム/元に戻す/やり直し等）</li>
 *   <li>メモの表示・書き込みモード（個人/共有/ローカル）の切り替え</li>
 *   <li>ページ送りボタン</li>
 *   <li>テキスト図形の入力と文字サイズ調整</li>
 * </ul>
 */
public class FigureEditView extends FrameLayout {

	/**  呼び出し元のアクティビティ */
	private Activity activity;
	/**  ページ制御 */
	protected DocumentController pageController;
	/**  縮小画像のキャッシュ（ファイル名→Bitmap） */
	private Map bitmapCache;
																	// 図形編集用
																	// =========================================
																		// ツールボタンインスタンス

	/**  編集用レイアウト */
	protected View figureEditLayout;
	/**  表示モード切り替えバー */
	private View switchBarDisplay;
	/**  表示モード切り替えボタン */
	private View switchDisplayButton;
	/**  自身のメモアイコン（表示中） */
	private ImageView iconDisplayPersonal;
	/**  自身のメモアイコン（非表示中） */
	private ImageView iconDisplayPersonalDisabled;
	/**  共有メモアイコン（表示中） */
	private ImageView iconDisplayShared;
	/**  共有メモアイコン（非表示中） */
	private ImageView iconDisplaySharedDisabled;
	/**  書き込みモード切り替えボタン */
	private View switchWritingButton;
	/**  自身のメモアイコン（書き込み可） */
	private ImageView iconWritingPersonal;
	/**  自身のメモアイコン（書き込み不可） */
	private ImageView iconWritingPersonalDisabled;
	/**  共有メモアイコン（書き込み可） */
	private ImageView iconWritingShared;
	/**  共有メモアイコン（書き込み不可） */
	private ImageView iconWritingSharedDisabled;
	/**  表示モードパネル */
	protected View displayPanel;
	/**  自身のメモ表示切り替えボタン */
	protected View switchDisplayPersonalButton;
	/**  自身のメモチェックマーク（表示中） */
	private ImageView checkDisplayPersonal;
	/**  自身のメモチェックマーク（非表示中） */
	private ImageView checkDisplayPersonalDisabled;
	/**  共有メモ表示切り替えボタン */
	protected View switchDisplaySharedButton;
	/**  共有メモチェックマーク（表示中） */
	private ImageView checkDisplayShared;
	/**  共有メモチェックマーク（非表示中） */
	private ImageView checkDisplaySharedDisabled;
	/**  書き込みモードパネル */
	protected View writingPanel;
	/**  自身のメモ書き込み切り替えボタン */
	protected View switchWritingPersonalButton;
	/**  自身のメモチェックマーク（書き込み可） */
	private ImageView checkWritingPersonal;
	/**  自身のメモチェックマーク（書き込み不可） */
	private ImageView checkWritingPersonalDisabled;
	/**  共有メモ書き込み切り替えボタン */
	protected View switchWritingSharedButton;
	/**  共有メモチェックマーク（書き込み可） */
	private ImageView checkWritingShared;
	/**  共有メモチェックマーク（書き込み不可） */
	private ImageView checkWritingSharedDisabled;
	/**  ローカルメモ切り替えバー */
	private View switchBarLocal;
	/**  ローカルメモ切り替えボタン */
	protected View switchLocalButton;
	/**  ローカルメモチェックマーク（表示中） */
	private ImageView checkDisplayLocal;
	/**  ローカルメモチェックマーク（非表示中） */
	private ImageView checkDisplayLocalDisabled;
	/**  ツールバー */
	private View toolBar;
	/**  ペン選択パネル */
	protected View penPanel;
	/**  テキスト入力フィールド */
	protected EditText textEditor;
	/**  テキストサイズ調整バー（拡大/縮小ボタン） */
	private LinearLayout textSizeBar;
	/**  テキストサイズ縮小ボタン */
	private ImageButton textSizeDecreaseButton;
	/**  テキストサイズ拡大ボタン */
	private ImageButton textSizeIncreaseButton;
	/** ペンボタン（現在の図形設定をプレビュー表示する） */
	protected FigureButton penButton;
	/**  図形選択ボタン */
	private ImageButton selectButton;
	/**  消しゴムボタン */
	private ImageButton eraserButton;
	/**  元に戻すボタン */
	private ImageButton undoButton;
	/**  やり直しボタン */
	private ImageButton redoButton;
	/**  前ページボタン */
	private ImageButton pageLeftButton;
	/**  次ページボタン */
	private ImageButton pageRightButton;
	/**  図形削除ボタン */
	private ImageButton deleteButton;
	/**  ページ番号ラベル */
	private TextView pageLabel;
	/**  ツールバー復元バー */
	private LinearLayout maximizeBar;
	/**  処理中オーバーレイ */
	protected View progressOverlay;
	/**  ペンパネルの移動バー */
	protected LinearLayout movePanelBar;
	/**  ペンパネルを閉じるボタン */
	protected ImageButton closePanelButton;
	/**  ペン種別選択行 */
	private View penTypeRow;

	/** タッチ座標 */
	protected Point touchPoint;
	/** タッチ座標 */
	protected PointF touchPointF;

	/* ================================================================= */
	// 図形種類設定リスト

	/** 図形種類ボタンリスト */
	private List<ImageButton> figureTypeButtons = new ArrayList<>();
	/** 色選択ボタンリスト */
	private List<ImageButton> colorButtons = new ArrayList<>();
	/** 太さ選択ボタンリスト */
	private List<ImageButton> penButtons = new ArrayList<>();

	/* ================================================================= */
	// 図形種類設定値

	/** 個人メモ表示設定 */
	private Boolean personalMemoVisible = false;
	/** 共有メモ表示設定 */
	private Boolean sharedMemoVisible = false;
	/** 個人メモ書き込み設定 */
	private Boolean personalMemoEnabled = false;
	/** 共有メモ書き込み設定 */
	private Boolean sharedMemoEnabled = false;
	/** 図形履歴の現在位置 */
	protected int historyIndex = 0;
	/** 図形履歴の上限（やり直し可能な位置） */
	protected int historyLimit = 0;

	/* ================================================================= */
	// 選択中の図形種類設定値

	/** 作成中の図形 */
	protected FigureItem pendingFigure = null;
	/** 図形カウンタ */
	protected int figureCounter = 0;
	/** 当たり判定で選択した図形数　 */
	protected int hitFigureCount = 0;
	/** 選択中の図形 */
	protected FigureItem selectedFigure = null;
	/** 選択範囲枠 */
	protected Rect lastHitRect = null;
	/** 図形の変化あり */
	protected Boolean memoDirty = false;
	/** ペンパネルをドラッグ中か */
	private boolean panelDragging = false;
	/** 再レイアウト後にペンパネルの Y 座標を復元するフラグ */
	private boolean panelRestorePending = false;
	/** ペンパネルのドラッグ開始位置と復元用 Y 座標 */
	private float downRawX, downRawY, startX, startY, savedPanelY = 0f;
	/** 図形操作種別 */
	protected int figCtlType = FIG_CTL_PEN;
	/** 図形種類 */
	protected int figType = 1;
	/** 図形色 */
	protected int figColor = 0;
	/** 図形太さ */
	protected int figWidth = 0;
	/** 透明線の有無 */
	protected boolean figIsMarker = false;
	/** 選択中のツール（1=ペン, 2=選択, 3=消しゴム） */
	protected int selectedTool = FIG_CTL_PEN;
	/** ピンドラッグ 0=なし, 1=左上, 2=右上, 3=左下, 4=右下 */
	protected int pinHit = 0;
	/** ピン移動時の処理用 */
	private Rect pinRect = null;
	/** テキストサイズのインデックス（-1は未設定） */
	private int textSizeIndex = -1;
	/** エディタの文字サイズとサイズ設定値の比率 */
	private float textScale = 1.0f;
	/** テキストサイズの設定値 */
	private float textSizeValue = -1;
	/** 作成中図形のプレビュー */
	private FigurePreviewView previewView;
	/**  テキストの各サイズのレベル */
	private int[] sizeLevels;
	/** ペン幅の内部値設定値 */
	private static final float[] penWidths = {
			1f, 2f, 5f, 8f, 11f, 14f };

	/**  選択枠の四隅に描くピン画像 */
	private Bitmap pinBitmap;
	/**  ピン描画用 */
	private Paint pinPaint;
	/** ビットマップの大きさ*/
	private int pinWidth;
	/** ソフトキーボード制御 */
	private InputMethodManager inputMethodManager;

	/* ================================================================= */
	// 定数定義
	/** 図形種別：直線 */
	private static final int FIG_CTL_PEN_LINE = 0;
	/** 図形種別：ペン */
	private static final int FIG_CTL_PEN = 1;
	/** 図形種別：テキスト */
	private static final int FIG_CTL_TEXT = 2;
	/** 図形種別：ピクチャー */
	private static final int FIG_CTL_PIC = 3;
	/** 図形種別：マーカー直線 */
	private static final int FIG_CTL_MARKER_LINE = 4;
	/** 図形種別：マーカー */
	private static final int FIG_CTL_MARKER = 5;

	/**
	 * FigureEditViewコンストラクタ
	 *
	 * <p>図形編集用レイアウトを読み込み、各ボタンを取得して処理を設定する</p>
	 *
	 * @param context コンテキスト
	 */
	public FigureEditView(final Context context) {
		super(context);

		// The context is cast to Activity, so this view can only be built from an Activity. The
		// activity is kept for the package-name lookups that setUiSharedMemoEnable makes when it
		// swaps toolbar backgrounds.
		activity = (Activity) context;
		Context applicationContext = this.getContext()
				.getApplicationContext();
		String packageName = context.getPackageName();

		// Holds quarter-scale bitmaps keyed by bare file name, filled by loadCachedBitmap and
		// resizeImageFile. Two files with the same name in different folders therefore share one
		// entry.
		bitmapCache = new ConcurrentHashMap();
		// 作成中図形のプレビュー描画用ビュー
		previewView = new FigurePreviewView(activity);
		// The preview view is added before the inflated layout, so FrameLayout draws it beneath
		// the toolbars. Its bounds are set by hand in onLayout rather than by the FrameLayout
		// pass.
		addView(previewView);

		// Each text size level is (pen width + 2) × 40, so penWidths {1, 2, 5, 8, 11, 14} gives
		// levels {120, 160, 280, 400, 520, 640}. Index i in the size bar, in penButtons and in
		// penWidths all refer to the same step.
		sizeLevels = new int[penWidths.length];
		for (int i = 0; i < penWidths.length; i++) {
			sizeLevels[i] = (int) ((penWidths[i] + 2f) * 40);
		}

		// Antialiasing and bitmap filtering are turned off, so drawPins copies the pin image pixel
		// for pixel with no smoothing at the corners.
		pinPaint = new android.graphics.Paint();
		pinPaint.setAntiAlias(false);
		pinPaint.setFilterBitmap(false);
		pinBitmap = BitmapFactory.decodeResource(getResources(), getResources()
				.getIdentifier("dragpin", "drawable", packageName));
		// pinWidth doubles as the half-size of the touch square that hitTestPin builds around a
		// touch point, so a larger pin image also widens the grab area.
		pinWidth = pinBitmap.getWidth();

		LayoutInflater factory = LayoutInflater.from(applicationContext);
		this.inputMethodManager = (InputMethodManager) applicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 図形編集用レイアウト
		this.addView(
				this.figureEditLayout = factory
						.inflate(getResources().getIdentifier("figure_edit",
								"layout", packageName), null));
		// Each view is found by name through getIdentifier rather than through compiled R ids, so
		// renaming an id in the layout breaks the matching lookup here without any compile error.
		this.switchBarDisplay = this.findViewById(getResources()
				.getIdentifier("view_figure_SwitchBar", "id", packageName));

		this.switchDisplayButton = this
				.findViewById(
						getResources().getIdentifier("button_switchDisplay",
								"id", packageName));
		this.switchDisplayButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flips the display panel between VISIBLE and INVISIBLE. Any other state,
						// such as GONE, is treated as shown and becomes INVISIBLE.
						if (FigureEditView.this.displayPanel
								.getVisibility() == View.INVISIBLE) {
							FigureEditView.this.displayPanel
									.setVisibility(View.VISIBLE);
						} else {
							FigureEditView.this.displayPanel
									.setVisibility(View.INVISIBLE);
						}
					}
				});
		this.iconDisplayPersonal = (ImageView) this
				.findViewById(getResources().getIdentifier("iconDisplayPersonal",
						"id", packageName));
		this.iconDisplayPersonalDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"iconDisplayPersonalDisabled", "id", packageName));
		this.iconDisplayShared = (ImageView) this
				.findViewById(getResources().getIdentifier("iconDisplayShared",
						"id", packageName));
		this.iconDisplaySharedDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"iconDisplaySharedDisabled", "id", packageName));

		this.switchWritingButton = this
				.findViewById(
						getResources().getIdentifier("button_switchWriting",
								"id", packageName));
		this.switchWritingButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flips the writing panel in the same way as the display toggle above.
						// selectTool and collapseFigureBar close both panels again.
						if (FigureEditView.this.writingPanel
								.getVisibility() == View.INVISIBLE) {
							FigureEditView.this.writingPanel
									.setVisibility(View.VISIBLE);
						} else {
							FigureEditView.this.writingPanel
									.setVisibility(View.INVISIBLE);
						}
					}
				});
		this.iconWritingPersonal = (ImageView) this
				.findViewById(getResources().getIdentifier("iconWritingPersonal",
						"id", packageName));
		this.iconWritingPersonalDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"iconWritingPersonalDisabled", "id", packageName));
		this.iconWritingShared = (ImageView) this
				.findViewById(getResources().getIdentifier("iconWritingShared",
						"id", packageName));
		this.iconWritingSharedDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"iconWritingSharedDisabled", "id", packageName));

		this.displayPanel = this.findViewById(getResources()
				.getIdentifier("view_figure_switchDisplayPanel", "id",
						packageName));
		this.switchDisplayPersonalButton = this
				.findViewById(
						getResources().getIdentifier(
								"button_switchDisplayPersonal", "id",
								packageName));
		this.switchDisplayPersonalButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The toggle passes the negation of the current flag.
						// setPersonalDisplayVisible then returns early if nothing changes and
						// handles any loss of writing rights.
						FigureEditView.this
								.setPersonalDisplayVisible(!FigureEditView.this.personalMemoVisible);
					}
				});

		this.checkDisplayPersonal = (ImageView) this
				.findViewById(getResources().getIdentifier("checkDisplayPersonal",
						"id", packageName));
		this.checkDisplayPersonalDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"checkDisplayPersonalDisabled", "id", packageName));
		this.switchDisplaySharedButton = this
				.findViewById(
						getResources().getIdentifier(
								"button_switchDisplayShared", "id",
								packageName));
		this.switchDisplaySharedButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles shared display. If shared writing was on,
						// setSharedDisplayVisible turns it off, because hiding a memo also stops
						// writing to it.
						FigureEditView.this
								.setSharedDisplayVisible(!FigureEditView.this.sharedMemoVisible);
					}
				});

		this.checkDisplayShared = (ImageView) this
				.findViewById(getResources().getIdentifier("checkDisplayShared",
						"id", packageName));
		this.checkDisplaySharedDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"checkDisplaySharedDisabled", "id", packageName));

		this.writingPanel = this.findViewById(getResources()
				.getIdentifier("view_figure_switchWritingPanel", "id",
						packageName));
		this.switchWritingPersonalButton = this
				.findViewById(
						getResources().getIdentifier(
								"button_switchWritingPersonal", "id",
								packageName));
		this.switchWritingPersonalButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles personal writing. setPersonalWritingEnabled turns off shared
						// writing when this turns on, so at most one memo is writable at a time.
						FigureEditView.this
								.setPersonalWritingEnabled(!FigureEditView.this.personalMemoEnabled);
					}
				});

		this.checkWritingPersonal = (ImageView) this
				.findViewById(getResources().getIdentifier("checkWritingPersonal",
						"id", packageName));
		this.checkWritingPersonalDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"checkWritingPersonalDisabled", "id", packageName));
		this.switchWritingSharedButton = this
				.findViewById(
						getResources().getIdentifier(
								"button_switchWritingShared", "id",
								packageName));
		this.switchWritingSharedButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles shared writing. This is the mirror of the personal toggle:
						// enabling it disables personal writing and forces shared display on.
						FigureEditView.this
								.setSharedWritingEnabled(!FigureEditView.this.sharedMemoEnabled);
					}
				});

		this.checkWritingShared = (ImageView) this
				.findViewById(getResources().getIdentifier("checkWritingShared",
						"id", packageName));
		this.checkWritingSharedDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"checkWritingSharedDisabled", "id", packageName));
		this.switchBarLocal = this.findViewById(getResources()
				.getIdentifier("view_figure_SwitchBarLocal", "id", packageName));
		this.switchLocalButton = this
				.findViewById(
						getResources().getIdentifier("button_switchLocal",
								"id", packageName));
		this.switchLocalButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Local mode reuses the personal flags, as restoreState does, so the local
						// toggle reads personalMemoVisible rather than a field of its own.
						FigureEditView.this
								.setLocalMemoShown(!FigureEditView.this.personalMemoVisible);
					}
				});
		this.checkDisplayLocal = (ImageView) this
				.findViewById(getResources().getIdentifier("checkDisplayLocal",
						"id", packageName));
		this.checkDisplayLocalDisabled = (ImageView) this
				.findViewById(
						getResources().getIdentifier(
								"checkDisplayLocalDisabled", "id", packageName));

		// //////////////////////////////////////////////////

		this.toolBar = this.findViewById(
				getResources().getIdentifier("view_figure_ToolBar", "id", packageName));
		this.penPanel = this.findViewById(
				getResources().getIdentifier("penSelectPanel", "id", packageName));
		// The pen panel starts hidden. selectTool(FIG_CTL_PEN) shows it at the default spot, and
		// the close button or any other tool hides it.
		this.penPanel.setVisibility(View.INVISIBLE);
		this.textEditor = (EditText) this.findViewById(getResources()
				.getIdentifier("editText", "id", packageName));
		this.textEditor.setVisibility(View.INVISIBLE);

		// フォーカス取得時にソフトキーボードを表示する
		this.textEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					InputMethodManager imm = FigureEditView.this.inputMethodManager;
					// SHOW_IMPLICIT asks for the soft keyboard only as a gentle request. The
					// keyboard is hidden again with HIDE_NOT_ALWAYS in commitTextEdit.
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

				} else {
					LogUtil.logDebug("editText complete");
				}
			}
		});
		this.textEditor
				.addOnLayoutChangeListener((v, left, top, right, bottom,
						oldLeft, oldTop, oldRight, oldBottom) -> {
					// The size bar is only moved when both the editor and the bar are shown and
					// the editor height really changed, for example when typing wraps onto a new
					// line. positionTextEditor changes only the bar's params, so this listener
					// does not fire itself again.
					if (FigureEditView.this.textEditor.getVisibility() == View.VISIBLE
							&& FigureEditView.this.textSizeBar
									.getVisibility() == View.VISIBLE) {
						final int newHeight = bottom - top;
						final int oldHeight = oldBottom - oldTop;
						// 高さが変わった時だけ
						if (oldHeight != newHeight && newHeight > 0) {
							FigureEditView.this.positionTextEditor();
						}
					}
				});
		this.textSizeBar = (LinearLayout) this
				.findViewById(getResources().getIdentifier("textSizeControlBar",
						"id", packageName));
		this.textSizeDecreaseButton = (ImageButton) this
				.findViewById(
						getResources().getIdentifier("textSizeDecreaseButton",
								"id", packageName));
		this.textSizeIncreaseButton = (ImageButton) this
				.findViewById(
						getResources().getIdentifier("textSizeIncreaseButton",
								"id", packageName));
		// Both buttons go through stepTextSize, which clamps to the six levels.
		// positionTextSizeBar disables a button at either end of the range.
		this.textSizeDecreaseButton.setOnClickListener(v -> {
			// インデックスを一つ小さくする
			FigureEditView.this.stepTextSize(-1);
		});
		this.textSizeIncreaseButton.setOnClickListener(v -> {
			// インデックスを一つ大きくする
			FigureEditView.this.stepTextSize(1);
		});

		this.penButton = (FigureButton) this
				.findViewById(getResources().getIdentifier("view_button_figure_pen",
						"id", packageName));
		// Starts selected to match the default selectedTool of FIG_CTL_PEN. Tool codes are 1 for
		// pen, 2 for select and 3 for eraser, and the pen reuses the FIG_CTL_PEN constant.
		this.penButton.setSelected(true); // 初期値は選択状態
		this.penButton.setOnClickListener(v->FigureEditView.this.selectTool(FIG_CTL_PEN));

		this.selectButton = (ImageButton) this
				.findViewById(getResources().getIdentifier("view_button_figure_select",
						"id", packageName));
		this.selectButton.setOnClickListener(v->FigureEditView.this.selectTool(2));

		this.eraserButton = (ImageButton) this
				.findViewById(getResources().getIdentifier("view_button_figure_eraser",
						"id", packageName));
		this.eraserButton.setOnClickListener(v->FigureEditView.this.selectTool(3));

		// 図形描画モードを終了する
		Button closeButton = (Button) this.findViewById(getResources().getIdentifier(
				"view_button_figure_close", "id", packageName));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation duration is set to 0 before leaving edit mode, so the controller's
				// next control panel change happens without animation.
				FigureEditView.this.pageController
						.setNextControlPanelAnimationDuration(0);
				FigureEditView.this.pageController.setFigureEditMode(false);
			}
		});

		this.undoButton = (ImageButton) this
				.findViewById(getResources().getIdentifier("view_button_figure_undo",
						"id", packageName));
		this.undoButton.setOnClickListener(v->FigureEditView.this.undoStep());

		this.redoButton = (ImageButton) this
				.findViewById(getResources().getIdentifier("view_button_figure_redo",
						"id", packageName));
		this.redoButton.setOnClickListener(v->FigureEditView.this.redoStep());
		// Called right after the undo and redo buttons exist. With historyIndex and historyLimit
		// both 0 at start, both buttons come out disabled at 0.3 alpha.
		FigureEditView.this.updateUndoRedoButtons();

		this.deleteButton = (ImageButton) this.findViewById(
				getResources().getIdentifier("view_button_figure_delete", "id", packageName));
		this.deleteButton.setOnClickListener(v-> FigureEditView.this.deleteSelected());

		// 他のページへ移動 ####################################
		this.pageLeftButton = (ImageButton) this.findViewById(
				getResources().getIdentifier("pageLeftButton", "id", packageName));
		this.pageLeftButton.setOnClickListener(v->FigureEditView.this.previousPageAction());

		this.pageRightButton = (ImageButton) this.findViewById(
				getResources().getIdentifier("pageRightButton", "id", packageName));
		this.pageRightButton.setOnClickListener(v-> FigureEditView.this.nextPageAction());

		this.pageLabel = (TextView) this.findViewById(
				getResources().getIdentifier("pageLabel", "id", packageName));
		this.pageLabel.setOnClickListener(v-> FigureEditView.this.pageController.showPageJumpDialog());

		// 最小化ボタン ########################################
		ImageButton barMinimizeButton = (ImageButton) this.findViewById(
				getResources().getIdentifier("view_button_bar_minimize", "id", packageName));
		barMinimizeButton.setOnClickListener(v-> FigureEditView.this.collapseFigureBar());

		// 復元ボタン ########################################
		ImageButton barMaximizeButton = (ImageButton) this.findViewById(
				getResources().getIdentifier("view_button_bar_maximize", "id", packageName));
		barMaximizeButton.setOnClickListener(v->FigureEditView.this.expandFigureBar());

		// 復元バー ########################################
		this.maximizeBar = (LinearLayout) this.findViewById(
				getResources().getIdentifier("view_bar_maximize", "id", packageName));

		/* 処理中オーバーレイ ========================================= */
		this.progressOverlay = this.findViewById(
				getResources().getIdentifier("progressOverlay", "id", packageName));
		this.progressOverlay.setVisibility(View.GONE);

		// 移動バー ========================================= */
		this.movePanelBar = (LinearLayout) this.findViewById(
				getResources().getIdentifier("barFigurePanelMove", "id", packageName));
		// Drags the pen panel by its move bar. ACTION_DOWN stores the raw touch point and the
		// panel origin, and each MOVE places the panel at origin + finger delta, clamped inside
		// its parent.
		this.movePanelBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// タッチ開始時の座標を取得
						FigureEditView.this.downRawX = event.getRawX();
						FigureEditView.this.downRawY = event.getRawY();
						// パネルの開始位置を取得
						FigureEditView.this.startX = FigureEditView.this.penPanel.getX();
						FigureEditView.this.startY = FigureEditView.this.penPanel.getY();
						FigureEditView.this.panelDragging = true;
						return true;
					case MotionEvent.ACTION_MOVE:
						if (!FigureEditView.this.panelDragging)
							return true;
						// Example: down at raw (500, 900) with the panel at (100, 600), then a
						// move to (540, 850) gives dx = 40 and dy = −50, so the panel goes to
						// (140, 550) before clamping.
						float dx = event.getRawX() - FigureEditView.this.downRawX;
						float dy = event.getRawY() - FigureEditView.this.downRawY;
						float newX = FigureEditView.this.startX + dx;
						float newY = FigureEditView.this.startY + dy;
						// 画面外に逸脱しないよう制約
						ViewGroup parent = (ViewGroup) FigureEditView.this.penPanel.getParent();
						if (parent != null) {
							// X is held between 0 and the parent width minus the panel width, so
							// the panel cannot leave the screen sideways.
							newX = Math.max(0, Math.min(newX,
									parent.getWidth() - FigureEditView.this.penPanel.getWidth()));
							// 最小化状態では画面全体、それ以外は切り替えバーの下端とツールバーの間に制約
							float minY;
							float maxY;
							// While the maximize bar shows, the toolbars are hidden and the whole
							// parent height is allowed. Otherwise Y stays between the bottom of
							// the visible switch bar and the top of the toolbar. clampPenPanel
							// repeats this rule.
							if (FigureEditView.this.maximizeBar.getVisibility() == View.VISIBLE) {
								minY = 0;
								maxY = parent.getHeight() - FigureEditView.this.penPanel.getHeight();
							} else {
								minY = FigureEditView.this.getBottomOfActiveSwitchBar();
								maxY = FigureEditView.this.toolBar.getY()
										- FigureEditView.this.penPanel.getHeight();
							}
							newY = Math.max(minY, Math.min(newY, maxY));
						}
						FigureEditView.this.penPanel.setX(newX);
						FigureEditView.this.penPanel.setY(newY);
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Clears the drag flag, so a stray MOVE without a fresh DOWN is swallowed
						// and does not move the panel.
						FigureEditView.this.panelDragging = false;
						return true;
				}
				// Other actions are not consumed, so they reach views beneath the bar.
				return false;
			}
		});

		// 閉じるボタン ========================================= */
		this.closePanelButton = (ImageButton) this.findViewById(
				getResources().getIdentifier("btnCloseFigurePanel", "id", packageName));
		// Hides the panel only and leaves its position alone. The next pen selection calls
		// resetPanelPosition before showing it.
		this.closePanelButton.setOnClickListener(v-> FigureEditView.this.penPanel.setVisibility(View.INVISIBLE));

		// ペン種別選択行 ============================
		this.penTypeRow = this.findViewById(
				getResources().getIdentifier("penSelectTypeRow", "id", packageName));

		// #####################################################################
		//
		// 図形設定ボタンの取得
		// ペン種類
		this.figureTypeButtons.add(
				FIG_CTL_PEN_LINE,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"figure_type_pen_line", "id", packageName)));
		// Buttons are added at list indexes equal to the FIG_CTL constants, in order 0 to 5, so a
		// button's index is its control type. bindFigureButtons stores that index as the tag and
		// compares it with figCtlType.
		this.figureTypeButtons
				.add(FIG_CTL_PEN,
						(ImageButton) this.findViewById(getResources()
								.getIdentifier("figure_type_pen_free", "id",
										packageName)));
		this.figureTypeButtons
				.add(FIG_CTL_TEXT,
						(ImageButton) this.findViewById(getResources()
								.getIdentifier("figure_type_text", "id", packageName)));
		this.figureTypeButtons
				.add(FIG_CTL_PIC,
						(ImageButton) this.findViewById(getResources()
								.getIdentifier("figure_type_pict", "id", packageName)));
		this.figureTypeButtons
				.add(FIG_CTL_MARKER_LINE,
						(ImageButton) this.findViewById(getResources()
								.getIdentifier("figure_type_marker_line", "id",
										packageName)));
		this.figureTypeButtons
				.add(FIG_CTL_MARKER,
						(ImageButton) this.findViewById(getResources()
								.getIdentifier("figure_type_marker_free", "id",
										packageName)));

		// 色
		this.colorButtons
				.add(0,
						(ImageButton) this.findViewById(getResources()
								.getIdentifier("colorSelect_red", "id", packageName)));
		// List index 0–11 is the color code saved by setFigColor and mapped to RGB by
		// applyFigureStyle. The order here must match that switch.
		this.colorButtons.add(1,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_orange", "id", packageName)));
		this.colorButtons.add(2, (ImageButton) this.findViewById(
				getResources().getIdentifier("colorSelect_deep_green", "id", packageName)));
		this.colorButtons.add(3,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_blue", "id", packageName)));
		this.colorButtons.add(4,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_purple", "id", packageName)));
		this.colorButtons.add(5,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_black", "id", packageName)));
		this.colorButtons.add(6, (ImageButton) this.findViewById(
				getResources().getIdentifier("colorSelect_light_pink", "id", packageName)));
		this.colorButtons.add(7,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_yellow", "id", packageName)));
		this.colorButtons.add(8,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_green", "id", packageName)));
		this.colorButtons.add(9,
				(ImageButton) this.findViewById(getResources().getIdentifier(
						"colorSelect_cyan", "id", packageName)));
		this.colorButtons.add(10, (ImageButton) this.findViewById(
				getResources().getIdentifier("colorSelect_magenta", "id", packageName)));
		this.colorButtons.add(11, (ImageButton) this.findViewById(
				getResources().getIdentifier("colorSelect_white", "id", packageName)));

		// 太さ
		this.penButtons.add(0,
				(ImageButton) this.findViewById(
						getResources().getIdentifier("penSelect_pen1", "id", packageName)));
		// Width button indexes 0–5 line up with penWidths and sizeLevels, so one saved index picks
		// both the line width and the default text size.
		this.penButtons.add(1,
				(ImageButton) this.findViewById(
						getResources().getIdentifier("penSelect_pen2", "id", packageName)));
		this.penButtons.add(2,
				(ImageButton) this.findViewById(
						getResources().getIdentifier("penSelect_pen3", "id", packageName)));
		this.penButtons.add(3,
				(ImageButton) this.findViewById(
						getResources().getIdentifier("penSelect_pen4", "id", packageName)));
		this.penButtons.add(4,
				(ImageButton) this.findViewById(
						getResources().getIdentifier("penSelect_pen5", "id", packageName)));
		this.penButtons.add(5,
				(ImageButton) this.findViewById(
						getResources().getIdentifier("penSelect_pen6", "id", packageName)));

		return;
	}

	/**
	 * 図形種類・色・太さボタンの選択状態とクリック処理を設定する
	 *
	 * <p>保存済みの設定値を読み込み、対応するボタンを選択状態にする</p>
	 *
	 */
	private void bindFigureButtons() {

		// 初期値を設定する
		this.figCtlType = this.getFigCtlType();
		// figCtlType is loaded first because getFigColor and getFigWidth build their preference
		// keys from it. Reading color before type would fetch another tool's color.
		this.figType = this.getFigType();
		this.figColor = this.getFigColor();
		this.figWidth = this.getFigWidth();
		this.figIsMarker = this.getFigIsMarker();

		for (int i = 0; i < this.figureTypeButtons.size(); i++) {
			// Each button's list index becomes its tag, so click handlers recover their value from
			// v.getTag() without keeping a separate map.
			ImageButton button = (ImageButton) this.figureTypeButtons.get(i);
			// 保持値の初期化
			button.setTag(i);
			if (i == FigureEditView.this.figCtlType) {
				button.setSelected(true);
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Changing type reloads color and width saved under the new type, so each tool
					// keeps its own settings. For example, picking the marker (5) loads figColor5
					// and figWidth5. All three button groups are then re-marked to the loaded
					// values.
					FigureEditView.this.setFigCtlType((Integer)v.getTag());
					FigureEditView.this.figColor = FigureEditView.this.getFigColor();
					FigureEditView.this.figWidth = FigureEditView.this.getFigWidth();
					for (ImageButton imageButton : FigureEditView.this.figureTypeButtons) {
						imageButton
								.setSelected(
										(Integer) imageButton.getTag() == FigureEditView.this.figCtlType);
					}
					for (ImageButton imageButton : FigureEditView.this.colorButtons) {
						imageButton
								.setSelected(
										(Integer) imageButton.getTag() == FigureEditView.this.figColor);
					}
					for (ImageButton imageButton : FigureEditView.this.penButtons) {
						imageButton
								.setSelected(
										(Integer) imageButton.getTag() == FigureEditView.this.figWidth);
					}
					// Updates the pen button's style fields, then invalidates it so the preview
					// redraws with the new settings.
					FigureEditView.this.applyFigureStyle();
					// ボタン内のプレビューも再描画する
					FigureEditView.this.penButton.invalidate();
				}
			});
		}

		for (int i = 0; i < this.colorButtons.size(); i++) {
			ImageButton button = (ImageButton) this.colorButtons.get(i);
			// 保持値の初期化
			button.setTag(i);
			if (i == FigureEditView.this.figColor) {
				button.setSelected(true);
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears every color button before selecting the clicked one, so exactly one
					// color shows as selected. The value is saved under the current type's key.
					for (ImageButton imageButton : FigureEditView.this.colorButtons) {
						imageButton.setSelected(false);
					}
					FigureEditView.this.setFigColor((Integer)v.getTag());
					v.setSelected(true);
					FigureEditView.this.applyFigureStyle();
					// ボタン内のプレビューも再描画する
					FigureEditView.this.penButton.invalidate();
				}
			});
		}
		// Width buttons work the same way as color buttons, saving into the per-type figWidth key.
		for (int i = 0; i < this.penButtons.size(); i++) {
			ImageButton button = (ImageButton) this.penButtons.get(i);
			// 保持値の初期化
			button.setTag(i);
			if (i == FigureEditView.this.figWidth) {
				button.setSelected(true);
			}
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (ImageButton imageButton : FigureEditView.this.penButtons) {
						imageButton.setSelected(false);
					}
					FigureEditView.this.setFigWidth((Integer)v.getTag());
					v.setSelected(true);
					FigureEditView.this.applyFigureStyle();
					// ボタン内のプレビューも再描画する
					FigureEditView.this.penButton.invalidate();
				}
			});
		}
		// Applied once after binding so the pen button preview matches the restored preferences
		// even before any click.
		this.applyFigureStyle();
		return;
	}

	/**
	 * ローカルメモの表示・書き込み状態を設定する
	 *
	 * @param visible 表示有無
	 */
	private void setLocalMemoShown(boolean visible) {

		// No-op when the state is unchanged, which keeps the controller from reloading for a
		// repeated tap.
		if (this.personalMemoVisible == visible) {
			return;
		}

		// Asks the controller to disable its figure-mode buttons before the state change and
		// reload that follow.
		this.pageController.setFigureModeButtonsEnabled(false);

		this.setUiLocalMemoVisible(visible);

		this.personalMemoVisible = visible;
		// 可視／不可視状態をコントローラに設定する
		this.pageController.memoDisplayMode = this.personalMemoVisible ? 1 : 0;

		// 再描画は後で行うため表示モードの更新のみ
		this.updateMemoMode(true);

		// In local mode writing follows display: showing the local memo enables writing and hiding
		// it disables writing, the same pairing restoreState uses. updateMemoMode was called with
		// skipRedraw true because refreshFigureState below reloads the document once for both
		// changes.
		this.personalMemoEnabled =   visible;
		// 編集状態をコントローラに設定する
		this.pageController.memoWritingMode = this.personalMemoEnabled ? 1 : 0;
		this.updateToolButtons();

		// 書き込みモードを反映して再描画する
		this.refreshFigureState();

		return;
	}

	/**
	 * 個人メモの書き込み状態を設定する
	 *
	 * @param enabled 書き込みの有効/無効
	 */
	private void setPersonalWritingEnabled(boolean enabled) {
		// Returns early when unchanged, so toggling a setting to its current value triggers no
		// reload.
		if (this.personalMemoEnabled == enabled) {
			return;
		}

		this.pageController.setFigureModeButtonsEnabled(false);

		this.personalMemoEnabled = enabled;

		this.setUiPersonalMemoEnable(enabled);

		// Only one memo may be writable at a time, so enabling personal writing switches shared
		// writing off and updates its icons.
		if (this.personalMemoEnabled && this.sharedMemoEnabled) {
			this.sharedMemoEnabled = false;
			this.setUiSharedMemoEnable(false);
		}
		// Writing into a hidden memo is not allowed, so enabling writing also shows the personal
		// memo. The display mode is updated without a reload because refreshFigureState reloads
		// right after.
		if (this.personalMemoEnabled && !this.personalMemoVisible) {
			this.personalMemoVisible = true;
			this.setUiPersonalMemoVisible(true);
			this.updateMemoMode(true);
		}

		this.refreshFigureState();
	}

	/**
	 * 個人メモの表示状態を設定する
	 *
	 * @param visible 表示または非表示
	 */
	private void setPersonalDisplayVisible(boolean visible) {
		if (this.personalMemoVisible == visible) {
			return;
		}

		this.pageController.setFigureModeButtonsEnabled(false);
		this.setUiPersonalMemoVisible(visible);
		this.personalMemoVisible = visible;

		// Records whether hiding also removed writing rights; that flag decides which call does
		// the single reload.
		boolean disabledEditing = false;

		if (!this.personalMemoVisible && this.personalMemoEnabled) {
			this.personalMemoEnabled = false;
			this.setUiPersonalMemoEnable(false);
			disabledEditing = true;
		}

		// If writing was removed, updateMemoMode skips its reload and refreshFigureState reloads
		// instead. Otherwise updateMemoMode reloads itself. For example, hiding a read-only
		// personal memo reloads once inside updateMemoMode.
		this.updateMemoMode(disabledEditing);
		if (disabledEditing) {
			this.refreshFigureState();
		}

		return;
	}

	/**
	 * 共有メモの書き込み状態を設定する
	 *
	 * @param enabled 書き込みの有効/無効
	 */
	private void setSharedWritingEnabled(boolean enabled) {
		if (this.sharedMemoEnabled == enabled) {
			return;
		}

		this.pageController.setFigureModeButtonsEnabled(false);

		this.sharedMemoEnabled = enabled;

		this.setUiSharedMemoEnable(enabled);

		// This is the mirror of the personal case: shared writing and personal writing cannot both
		// be on.
		if (this.personalMemoEnabled && this.sharedMemoEnabled) {
			this.personalMemoEnabled = false;
			this.setUiPersonalMemoEnable(false);
		}
		// Enabling shared writing forces shared display on. The reload is left to
		// refreshFigureState, which runs next.
		if (this.sharedMemoEnabled && !this.sharedMemoVisible) {
			this.sharedMemoVisible = true;
			this.setUiSharedMemoVisible(true);
			this.updateMemoMode(true);
		}

		this.refreshFigureState();
	}

	/**
	 * 共有メモの表示状態を設定する
	 *
	 * @param visible 表示または非表示
	 */
	private void setSharedDisplayVisible(boolean visible) {

		if (this.sharedMemoVisible == visible) {
			return;
		}

		this.pageController.setFigureModeButtonsEnabled(false);

		this.setUiSharedMemoVisible(visible);

		// 表示状態を保持する
		this.sharedMemoVisible = visible;

		// Follows the same pattern as setPersonalDisplayVisible: hiding a writable memo also
		// disables writing and moves the reload to refreshFigureState.
		boolean disabledEditing = false;

		// 不可視なのに編集可である場合、状態を補正する
		if (!this.sharedMemoVisible && this.sharedMemoEnabled) {
			this.sharedMemoEnabled = false;
			this.setUiSharedMemoEnable(false);
			disabledEditing = true;
		}

		this.updateMemoMode(disabledEditing);
		if (disabledEditing) {
			this.refreshFigureState();
		}

		return;
	}

	/**
	 * ペンパネルを画面内に収める
	 */
	private void clampPenPanel() {
		// A panel not yet attached has no parent to measure against, so it is left where it is.
		ViewGroup parent = (ViewGroup) this.penPanel.getParent();
		if (parent == null) {
			return;
		}
		float x = this.penPanel.getX();
		float y = this.penPanel.getY();
		float maxX = parent.getWidth() - this.penPanel.getWidth();
		// 最小化状態では画面全体、それ以外は切り替えバーの下端とツールバーの間に制約
		float minY;
		float maxY;
		// Same bounds as the drag handler: the whole parent while minimized, otherwise between the
		// switch bar and the toolbar. Example: switch bar bottom 120, toolbar Y 1700, panel height
		// 400 gives a Y range of 120 to 1300.
		if (this.maximizeBar.getVisibility() == View.VISIBLE) {
			minY = 0;
			maxY = parent.getHeight() - this.penPanel.getHeight();
		} else {
			minY = this.getBottomOfActiveSwitchBar();
			maxY = this.toolBar.getY() - this.penPanel.getHeight();
		}
		x = Math.max(0, Math.min(x, maxX));
		y = Math.max(minY, Math.min(y, maxY));
		this.penPanel.setX(x);
		this.penPanel.setY(y);
	}

	/** テキストViewに文字サイズを反映する */
	private void applyTextSize() {

		// When no explicit size is set (−1 after commitTextEdit), the value comes from the current
		// index. clampSizeIndex maps an unset index of −1 to 0, giving 120.
		if (this.textSizeValue <= 0) {
			this.textSizeValue = this.sizeLevels[this
					.clampSizeIndex(this.textSizeIndex)];
		}
		// The editor font is the setting value times textScale. For example, a value of 400 with a
		// scale of 0.2 gives 80 px, which keeps the editor's on-screen size proportional to the
		// saved size.
		float raw = this.textSizeValue * this.textScale;
		this.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, raw);
	}

	/** 図形バーを展開する */
	private void expandFigureBar() {

		// Saving Y lets onLayout put the panel back at the same height after the toolbars change
		// visibility, since that relayout can move it.
		if (this.penPanel.getVisibility() == View.VISIBLE) {
			this.panelRestorePending = true;
			this.savedPanelY = this.penPanel.getY();
		}

		this.maximizeBar.setVisibility(View.GONE);
		// Only one switch bar exists per mode: the display and writing bar when memo sharing is
		// available, the local bar otherwise. collapseFigureBar hides the same one.
		if (this.pageController.isMemoShareAvailable()){
			this.switchBarDisplay.setVisibility(View.VISIBLE);
		} else {
			this.switchBarLocal.setVisibility(View.VISIBLE);
		}
		this.toolBar.setVisibility(View.VISIBLE);

	}

	/** 図形バーを収納する */
	private void collapseFigureBar() {

		// Stores the panel Y for onLayout to restore, the same as in expandFigureBar.
		if (this.penPanel.getVisibility() == View.VISIBLE) {
			this.panelRestorePending = true;
			this.savedPanelY = this.penPanel.getY();
		}

		// 展開しているパネルを閉じる
		if (this.displayPanel.getVisibility() == View.VISIBLE) {
			this.displayPanel.setVisibility(View.INVISIBLE);
		}
		if (this.writingPanel.getVisibility() == View.VISIBLE) {
			this.writingPanel.setVisibility(View.INVISIBLE);
		}

		// アクティブなモードに合わせた切り替えバーを隠す
		if (this.pageController.isMemoShareAvailable()) {
			this.switchBarDisplay.setVisibility(View.GONE);
		} else {
			this.switchBarLocal.setVisibility(View.GONE);
		}

		// Hiding the toolbar and showing the maximize bar also widens the pen panel's allowed Y
		// range to the full parent height.
		this.toolBar.setVisibility(View.GONE);
		this.maximizeBar.setVisibility(View.VISIBLE);
	}

	/** ペンパネルのデフォルト位置（中央下）を返す */
	private PointF defaultPanelPosition() {
		// toolBar / penPanel が未初期化の場合は原点を返す
		if (this.penPanel == null || this.toolBar == null)
			return new PointF(0, 0);
		// The parent is needed for the width used to center the panel; without it the origin is
		// returned.
		ViewGroup parent = (ViewGroup) this.penPanel.getParent();
		if (parent == null)
			return new PointF(0, 0);
		int parentW = parent.getWidth();
		int toolBarTop = this.toolBar.getTop();
		// The panel is measured unconstrained so its natural size is known even when it has not
		// been laid out yet.
		this.penPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int panelW = this.penPanel.getMeasuredWidth();
		int panelH = this.penPanel.getMeasuredHeight();
		// Centers horizontally: a parent 1080 wide and a panel 600 wide give x = 240. Y puts the
		// panel's bottom edge one bottom margin above the toolbar top.
		float x = (parentW - panelW) / 2f;
		float bottomMargin = 0f;
		ViewGroup.LayoutParams lp = this.penPanel.getLayoutParams();
		if (lp instanceof RelativeLayout.LayoutParams) {
			bottomMargin = ((RelativeLayout.LayoutParams) lp).bottomMargin;
		}
		float y = toolBarTop - panelH - bottomMargin;
		return new PointF(x, y);
	}

	// =========================================================
	// テキスト編集エリアの自動サイズ測定
	// =========================================================

	/**
	 * 指定された図形(FigureItem)のテキストを既存の幅に合わせて折り返した時の
	 * 実高さを測定して返す。
	 *
	 * <p>
	 * MeasureSpec ベースのレイアウト計算を行うため、レイアウト確定前でも使用可能。
	 * </p>
	 *
	 * @param fig 測定対象の図形。{@code figureType == 2}（テキスト）を想定
	 * @return 測定された高さ（最低 1.5 行分）
	 */
	private int measureTextHeight(FigureItem fig) {
		// If the figure has no width yet, the width falls back to ten times the text size. For
		// example, a size of 280 gives 2800 px.
		int widthPx = fig.bounds.width();
		if (widthPx <= 0) {
			widthPx = (int) (fig.width * 10);
		}
		// ① サイズ設定
		this.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, fig.width * this.textScale);
		// ② テキスト設定
		this.textEditor.setText(fig.text);

		// ③ レイアウト未確定状態でも測定可能にするため MeasureSpec を直接計算
		int wSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
		// 高さに制約を設けず測定（折り返し計算のため UNSPECIFIED を使用）
		int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Measuring reuses the shared textEditor, so it overwrites the editor's text and size.
		// stepTextSize only calls this while the editor is hidden.
		this.textEditor.measure(wSpec, hSpec);
		// 最低でも文字サイズの 1.5 倍の高さを返す
		return Math.max(this.textEditor.getMeasuredHeight(),
				(int) (fig.width * 1.5f));
	}

	/**
	 * メモ表示モードの切替を行う。
	 *
	 * @param skipRedraw true の場合は再描画を行わない
	 */

	private void updateMemoMode(boolean skipRedraw) {
		// Display mode codes are 0 for none, 1 for personal, 2 for shared and 3 for both.
		// restoreState reads the same codes back.
		if (this.personalMemoVisible && this.sharedMemoVisible) {
			this.pageController.memoDisplayMode = 3;
		} else if (this.personalMemoVisible) {
			this.pageController.memoDisplayMode = 1;
		} else if (this.sharedMemoVisible) {
			this.pageController.memoDisplayMode = 2;
		} else {
			this.pageController.memoDisplayMode = 0;
		}
		// Before reloading, any open text is committed and the selection cleared, since the reload
		// can drop figures the selection points at.
		if (!skipRedraw) {
			if (this.textEditor.getVisibility() == View.VISIBLE) {
				this.commitTextEdit();
			}
			this.clearSelection();
			this.pageController.reloadDocument();
		}
	}

	/**
	 * 書き込みモードを反映して図形の状態を更新する
	 */
	private void refreshFigureState() {
		// Open text must be committed before the selection is cleared and the document reloaded,
		// or the typed text would be lost.
		if (this.textEditor.getVisibility() == View.VISIBLE) {
			this.commitTextEdit();
		}
		this.clearSelection();
		// Writing mode codes are 0 for none, 1 for personal and 2 for shared. Personal wins if
		// both flags were somehow set, matching the exclusivity the setters keep.
		if (this.personalMemoEnabled) {
			this.pageController.memoWritingMode = 1;
		} else if (this.sharedMemoEnabled) {
			this.pageController.memoWritingMode = 2;
		} else {
			this.pageController.memoWritingMode = 0;
		}
		this.updateToolButtons();
		this.pageController.reloadDocument();
	}

	/** 文字サイズを一段階ずつ変更する */
	private void stepTextSize(int delta) {

		// A zero step or a step clamped to the current index, such as +1 at index 5, changes
		// nothing and records no history.
		if (delta == 0) {
			return;
		}

		// Example: at index 2 (280), a +1 gives index 3, and textSizeValue becomes 400.
		int newIndex = this.clampSizeIndex(this.textSizeIndex + delta);
		if (newIndex == this.textSizeIndex) {
			return;
		}

		this.textSizeIndex = newIndex;
		this.textSizeValue = this.sizeLevels[this.textSizeIndex];
		// If the editor is open, only the editor font changes and the value is saved when it
		// closes. If a text figure is merely selected, the change is written to it at once as a
		// new undo step.
		if (this.textEditor.getVisibility() == View.VISIBLE) {
			this.applyTextSize();
			this.positionTextEditor();
		} else if (this.selectedFigure != null
				&& this.selectedFigure.figureType == 2) {
			// 取り消された履歴を整理してから新しい履歴を追加する
			this.pruneDeletedFigures();

			// Raises the step and drops any redo. pruneDeletedFigures must run first so undone
			// figures do not survive past the new step.
			this.historyLimit = ++this.historyIndex;
			this.updateUndoRedoButtons();

			// The old version is cloned and marked removed at the new step, while the original is
			// marked created at that step. Undo then hides the resized figure and shows the clone
			// again.
			FigureItem previous = this.selectedFigure.clone();
			previous.pointCount = this.historyIndex;
			previous.dirty = false;
			// The clone is inserted at the original's index, which pushes the original one place
			// later, so both keep their position in draw order.
			this.pageController.annotationMap.get(previous.filePage).add(
					this.pageController.annotationMap.get(previous.filePage).indexOf(
							this.selectedFigure),
					previous);
			this.selectedFigure.strokeIndex = this.historyIndex;
			this.selectedFigure.width = this.textSizeValue;
			this.selectedFigure.regOrder = 0;
			// The new box height comes from measuring the text at the new size with the figure's
			// width, with a minimum of 1.5 × size (420 for a size of 280).
			int h = this.measureTextHeight(this.selectedFigure);
			this.selectedFigure.bounds.bottom = this.selectedFigure.bounds.top
					+ h;

			// 再描画する
			this.pageController.zoomController.refresh();

			// Moves the size bar to follow the figure's new bottom edge.
			this.positionPendingFigureEditor();
		}

	}

	private void redoStep() {
		// Redo only raises historyIndex. Nothing is re-added, because visibility is decided by
		// comparing each figure's steps with historyIndex.
		if (this.historyIndex >= this.historyLimit) {
			return;
		}

		this.historyIndex++;

		this.clearSelection();
		this.pageController.zoomController.refresh();
		this.updateUndoRedoButtons();
	}

	private void undoStep() {
		// Undo only lowers historyIndex and leaves the figure lists as they are. The selection is
		// cleared because a selected figure may have stopped counting at the new step.
		if (this.historyIndex <= 0) {
			return;
		}

		this.historyIndex--;
		this.clearSelection();
		this.pageController.zoomController.refresh();

		this.updateUndoRedoButtons();
	}

	// =========================================================
	// LayoutParams ヘルパー
	// =========================================================

	/**
	 * View の LayoutParams を {@link FrameLayout.LayoutParams} として安全に取得する。
	 * 型が異なる場合は null を返す。
	 */
	private FrameLayout.LayoutParams getFrameLayoutParams(View view) {
		// Returns null, with a log entry, for any other params type. Callers treat null as "do not
		// move".
		if (view == null)
			return null;
		try {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (lp == null)
				return null;
			if (lp instanceof FrameLayout.LayoutParams) {
				return (FrameLayout.LayoutParams) lp;
			}
			LogUtil.logWarning(
					"Expected FrameLayout.LayoutParams but got " + lp.getClass().getSimpleName());
		} catch (Exception e) {
			LogUtil.logError("Error getting LayoutParams: " + e.getMessage());
		}
		return null;
	}

	/**
	 * 前のページへ移動する。1ページ目では何もしない。
	 */
	private void previousPageAction() {
		// Passing true disables both page buttons while the zoom controller is still animating the
		// scroll.
		if (this.pageController.currentPage > 1) {
			this.pageController.zoomController.scrollToPage(this.pageController.currentPage - 1, 0);
			this.setEnablegoPageButton(true);
		}
	}

	/**
	 * 次のページへ移動する。最終ページでは何もしない。
	 */
	private void nextPageAction() {
		if (this.pageController.currentPage < this.pageController.pageCount) {
			this.pageController.zoomController.scrollToPage(this.pageController.currentPage + 1, 0);
			this.setEnablegoPageButton(true);
		}
	}

	private void hideTextSizeBar() {
		// The bar stays up while the editor is open, because it sizes the text being typed.
		if (this.textSizeBar.getVisibility() == View.VISIBLE
				&& this.textEditor.getVisibility() != View.VISIBLE) {
			this.textSizeBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 選択中のテキスト図形の文字サイズでテキストサイズバーを表示する
	 */
	private void showTextSizeBarForEdit() {
		FigureItem fig = this.selectedFigure;
		if (fig != null && fig.figureType == 2) {
			float size = fig.width;
			// The stored size may not be an exact level. For example, 300 maps to index 2 (280),
			// while textSizeValue keeps 300 so the figure is not resized just by being shown.
			this.textSizeIndex = this.findNearestSizeIndex(Math.round(size));
			this.textSizeValue = size;
			this.positionPendingFigureEditor();
			this.textSizeBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * テキストサイズバーを表示中の {@link #textEditor} に合わせて配置する。
	 */
	private void positionTextEditor() {
		if (this.textEditor.getVisibility() != View.VISIBLE) {
			return;
		}
		FrameLayout.LayoutParams editorLp = this.getFrameLayoutParams(this.textEditor);
		if (editorLp == null) {
			return;
		}
		// Before the first layout the height is 0, so the code falls back to the params height or
		// 1.5 × the font size.
		int editorH = this.textEditor.getHeight();
		if (editorH == 0)
			editorH = editorLp.height > 0 ? editorLp.height
					: (int) (this.textEditor.getTextSize() * 1.5f);
		this.positionTextSizeBar(editorLp.leftMargin, editorLp.topMargin,
				editorLp.topMargin + editorH);
	}

	private void positionTextSizeBar(int x, int topY, int anchorBottomY) {
		FrameLayout.LayoutParams lp = this.getFrameLayoutParams(this.textSizeBar);
		if (lp == null)
			return;
		// If the bar has not been laid out yet, its height is measured so the above-the-editor
		// position can still be computed.
		int barH = this.textSizeBar.getHeight();
		if (barH == 0) {
			this.textSizeBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			barH = this.textSizeBar.getMeasuredHeight();
		}
		int screenH = this.getUpperQuarterBoundary();
		int gap = (int) (6 * this.getResources().getDisplayMetrics().density);
		// X は指定座標を使用
		lp.leftMargin = x;
		// Y：画面上部 1/4 より上部のエディタはサイズバーを下に、それ以外は上に配置
		if (topY < screenH) {
			lp.topMargin = anchorBottomY + gap;
		} else {
			lp.topMargin = Math.max(0, topY - barH - gap);
		}
		// 配置を更新
		this.textSizeBar.setLayoutParams(lp);

		// Reaching either end of the six levels disables that button and dims it to half alpha.
		boolean canDecrease = this.textSizeIndex > 0;
		boolean canIncrease = this.textSizeIndex < this.sizeLevels.length - 1;
		this.textSizeDecreaseButton.setEnabled(canDecrease);
		DocumentViewUtils.setViewAlpha(this.textSizeDecreaseButton, canDecrease ? 1.0f : 0.5f);
		this.textSizeIncreaseButton.setEnabled(canIncrease);
		DocumentViewUtils.setViewAlpha(this.textSizeIncreaseButton, canIncrease ? 1.0f : 0.5f);
	}

	/**
	 * 表示中の切り替えバーを返す（なければ null）
	 */
	private View getActiveSwitchBar() {
		// The display switch bar is checked first. Only one of the two bars is shown in each mode,
		// so the order matters only if both were visible.
		if (this.switchBarDisplay != null
				&& this.switchBarDisplay.getVisibility() == View.VISIBLE) {
			return this.switchBarDisplay;
		}
		if (this.switchBarLocal != null
				&& this.switchBarLocal.getVisibility() == View.VISIBLE) {
			return this.switchBarLocal;
		}
		return null;
	}

	/**
	 * 表示中の切り替えバーの下端の Y 座標を返す（なければ 0）
	 */
	private float getBottomOfActiveSwitchBar() {
		View activeSwitchBar = this.getActiveSwitchBar();
		if (activeSwitchBar != null) {
			return activeSwitchBar.getY() + activeSwitchBar.getHeight();
		}
		return 0f;
	}

	/**
	 * 画面上部 1/4 の境界の Y 座標を返す
	 */
	private int getUpperQuarterBoundary() {
		// Uses the parent height, or this view's own height if there is no parent. A parent 2000
		// px tall gives 500.
		ViewGroup parent = (ViewGroup) this.getParent();
		int height;
		if (parent != null) {
			height = parent.getHeight();
		} else {
			height = this.getHeight();
		}
		// Before layout both heights are 0, so the controller's viewHeight is used, then a fixed
		// fallback height.
		if (height == 0) {
			float screenHeight = this.pageController.viewHeight;
			if (screenHeight > 0) {
				height = (int) screenHeight;
			} else {
				height = 1920;
			}
		}
		return height / 4;
	}

	/**
	 * テキスト入力を確定してエディタを閉じる
	 */
	private void commitTextEdit() {
		// The keyboard is hidden before reading the text so it is gone whatever path led to the
		// commit.
		InputMethodManager imm = this.inputMethodManager;
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.textEditor.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Text is trimmed before being handed on. The controller's addTextFigure receives it even
		// if it is now empty.
		String text = this.textEditor.getText().toString().trim();
		// The box comes from the editor's layout margins and its real size, in the same screen
		// coordinates showTextEditorWithSize set.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.textEditor.getLayoutParams();
		int leftMargin = lp.leftMargin;
		Rect rect = new Rect(leftMargin, lp.topMargin,
				this.textEditor.getWidth() + leftMargin,
				lp.topMargin + this.textEditor.getHeight());
		this.pageController.addTextFigure(text, rect);
		this.textEditor.setVisibility(View.INVISIBLE);
		this.hideTextSizeBar();
		this.textEditor.clearFocus();
		// The toolbar returns only if not minimized. While minimized it stays GONE, so the
		// maximize bar remains the only control.
		if (this.maximizeBar.getVisibility() == View.VISIBLE) {
			this.toolBar.setVisibility(View.GONE);
		} else {
			this.toolBar.setVisibility(View.VISIBLE);
		}
		this.textEditor.setOnEditorActionListener(null);
		// Resets scale and size, so the next applyTextSize derives its value from the index until
		// another editor session sets them again.
		this.textScale = 1.0f;
		this.textSizeValue = -1;
	}

	/**
	 * 色値の変更処理
	 *
	 * @param color 設定する色値
	 */
	private void setFigColor(int color) {

		// Colors are saved per control type, for example "figColor2" for text. Locale.US keeps the
		// digits ASCII in any system locale.
		this.figColor = color;

		this.pageController.appGlobal.prefs.putInt(String.format(Locale.US, "figColor%d",
				this.figCtlType), color);

		return;
	}

	/**
	 * 図形種類値の変更処理
	 *
	 * @param type 設定する図形操作種別
	 */
	private void setFigCtlType(int type) {

		this.figCtlType = type;

		this.pageController.appGlobal.prefs.putInt("figCtlType", type);

		// Maps control type to drawing shape: both line tools give 0, both freehand tools give 1,
		// text 2 and picture 3. Marker tools differ from pens only in figIsMarker.
		this.figType = 1;
		switch (this.figCtlType) {
			case FIG_CTL_PEN_LINE:
				this.figType = 0;
				break;
			case FIG_CTL_PEN:
				this.figType = 1;
				break;
			case FIG_CTL_TEXT:
				this.figType = 2;
				break;
			case FIG_CTL_PIC:
				this.figType = 3;
				break;
			case FIG_CTL_MARKER_LINE:
				this.figType = 0;
				break;
			case FIG_CTL_MARKER:
				this.figType = 1;
				break;
			default:
				this.figType = 1;
				break;

		}
		this.pageController.appGlobal.prefs.putInt("figType", this.figType);

		// Marker tools set the marker flag, stored as 1 or 0 under "figAlpha", which
		// getFigIsMarker reads back.
		this.figIsMarker = false;
		if (this.figCtlType == FIG_CTL_MARKER_LINE
				|| this.figCtlType == FIG_CTL_MARKER) {
			this.figIsMarker = true;
		}
		this.pageController.appGlobal.prefs.putInt("figAlpha", this.figIsMarker ? 1 : 0);

		return;
	}

	/**
	 * 図形太さ値の変更処理
	 *
	 * @param width 設定する太さ
	 */
	private void setFigWidth(int width) {

		// Saved per control type, like color, so switching tools restores each tool's own width.
		this.figWidth = width;

		this.pageController.appGlobal.prefs.putInt(String.format(Locale.US, "figWidth%d",
				this.figCtlType), width);

		return;
	}

	/**
	 * 現在の図形設定をペンボタンのプレビューに反映する
	 */
	private void applyFigureStyle() {
		int type;
		// Shape codes pass through unchanged for 0, 2 and 3, and any other value becomes 1, the
		// freehand style.
		switch (this.figType) {
			case 0:
				type = 0;
				break;
			case 2:
				type = 2;
				break;
			case 3:
				type = 3;
				break;
			default:
				type = 1;
				break;
		}
		int color;
		switch (this.figColor) {
			case 1:
				color = 0xFF8000;
				break;
			case 2:
				color = 0x008000;
				break;
			case 3:
				color = 0x0000FF;
				break;
			case 4:
				color = 0x800080;
				break;
			case 5:
				color = 0x000000;
				break;
			case 6:
				color = 0xFCB6B6;
				break;
			case 7:
				color = 0xFFFF00;
				break;
			case 8:
				color = 0x00FF00;
				break;
			case 9:
				color = 0x00FFFF;
				break;
			case 10:
				color = 0xFF00FF;
				break;
			case 11:
				color = 0xFFFFFF;
				break;
			default:
				color = 0xFF0000;
				break;
		}
		// マーカーは半透明、それ以外は不透明
		int argb = this.figIsMarker ? color + 0x4D000000 : color + 0xFF000000;
		// The RGB code is combined with an alpha byte: a partial one for markers, fully opaque
		// otherwise. For example, color 3 (0x0000FF) as a pen becomes 0xFF0000FF.
		float lineWidth;
		// Index 0 and out-of-range values both give 1.0, which equals penWidths[0]. Index 5 gives
		// 14.
		if (this.figWidth >= 1 && this.figWidth <= penWidths.length - 1) {
			lineWidth = penWidths[this.figWidth];
		} else {
			lineWidth = 1.0f;
		}
		// Only the pen button's fields are set here; callers invalidate it to redraw.
		this.penButton.style = type;
		this.penButton.color = argb;
		this.penButton.radius = lineWidth;
	}

	/**
	 * ローカルメモの表示アイコンを切替表示
	 *
	 * @param visible 表示有無
	 */
	private void setUiLocalMemoVisible(boolean visible) {
		// Exactly one of each check pair is visible at a time. The one not shown is GONE, so it
		// takes no space in the row.
		if (visible) {
			this.checkDisplayLocal.setVisibility(View.VISIBLE);
			this.checkDisplayLocalDisabled.setVisibility(View.GONE);
		} else {
			this.checkDisplayLocal.setVisibility(View.GONE);
			this.checkDisplayLocalDisabled.setVisibility(View.VISIBLE);
		}
		return;
	}

	/**
	 * 自身メモの編集状態アイコンを切替表示
	 *
	 * @param enable 書き込み可否
	 */
	private void setUiPersonalMemoEnable(boolean enable) {
		// Switches the toolbar icon and the panel check mark together, so they always agree.
		if (enable) {
			this.iconWritingPersonal.setVisibility(View.VISIBLE);
			this.iconWritingPersonalDisabled.setVisibility(View.GONE);
			this.checkWritingPersonal.setVisibility(View.VISIBLE);
			this.checkWritingPersonalDisabled.setVisibility(View.GONE);
		} else {
			this.iconWritingPersonal.setVisibility(View.GONE);
			this.iconWritingPersonalDisabled.setVisibility(View.VISIBLE);
			this.checkWritingPersonal.setVisibility(View.GONE);
			this.checkWritingPersonalDisabled.setVisibility(View.VISIBLE);
		}
		return;
	}

	/**
	 * 自身メモの表示アイコンを切替表示
	 *
	 * @param visible 表示有無
	 */
	private void setUiPersonalMemoVisible(boolean visible) {
		if (visible) {
			this.iconDisplayPersonal.setVisibility(View.VISIBLE);
			this.iconDisplayPersonalDisabled.setVisibility(View.GONE);
			this.checkDisplayPersonal.setVisibility(View.VISIBLE);
			this.checkDisplayPersonalDisabled.setVisibility(View.GONE);
		} else {
			this.iconDisplayPersonal.setVisibility(View.GONE);
			this.iconDisplayPersonalDisabled.setVisibility(View.VISIBLE);
			this.checkDisplayPersonal.setVisibility(View.GONE);
			this.checkDisplayPersonalDisabled.setVisibility(View.VISIBLE);
		}
		return;
	}

	/**
	 * 共有メモの編集状態アイコンと背景を切替表示
	 *
	 * @param enable 書き込み可否
	 */
	private void setUiSharedMemoEnable(boolean enable) {
		if (enable) {
			this.iconWritingShared.setVisibility(View.VISIBLE);
			this.iconWritingSharedDisabled.setVisibility(View.GONE);
			this.checkWritingShared.setVisibility(View.VISIBLE);
			this.checkWritingSharedDisabled.setVisibility(View.GONE);
			// Shared writing also swaps the switch bar, toolbar and maximize bar backgrounds
			// between the plain and green drawables, so the writing target can be seen at a
			// glance.
			this.switchBarDisplay.setBackgroundResource(getResources().getIdentifier(
					"toolbar_green", "drawable", activity.getPackageName()));
			this.toolBar.setBackgroundResource(getResources().getIdentifier(
					"toolbar_green", "drawable", activity.getPackageName()));
			this.maximizeBar
					.setBackgroundResource(getResources()
							.getIdentifier("figure_maximize_back_green",
									"drawable", activity.getPackageName()));
		} else {
			this.iconWritingShared.setVisibility(View.GONE);
			this.iconWritingSharedDisabled.setVisibility(View.VISIBLE);
			this.checkWritingShared.setVisibility(View.GONE);
			this.checkWritingSharedDisabled.setVisibility(View.VISIBLE);
			this.switchBarDisplay.setBackgroundResource(getResources().getIdentifier(
					"toolbar", "drawable", activity.getPackageName()));
			this.toolBar.setBackgroundResource(getResources().getIdentifier(
					"toolbar", "drawable", activity.getPackageName()));
			this.maximizeBar
					.setBackgroundResource(getResources().getIdentifier("figure_maximize_back",
							"drawable", activity.getPackageName()));
		}
		return;
	}

	/**
	 * 共有メモの表示アイコンを切替表示
	 *
	 * @param visible 表示有無
	 */
	private void setUiSharedMemoVisible(boolean visible) {
		// Same pattern as the personal display icons.
		if (visible) {
			this.iconDisplayShared.setVisibility(View.VISIBLE);
			this.iconDisplaySharedDisabled.setVisibility(View.GONE);
			this.checkDisplayShared.setVisibility(View.VISIBLE);
			this.checkDisplaySharedDisabled.setVisibility(View.GONE);
		} else {
			this.iconDisplayShared.setVisibility(View.GONE);
			this.iconDisplaySharedDisabled.setVisibility(View.VISIBLE);
			this.checkDisplayShared.setVisibility(View.GONE);
			this.checkDisplaySharedDisabled.setVisibility(View.VISIBLE);
		}
		return;
	}

	/**
	 * 選択中のテキスト図形の位置に合わせてテキストサイズバーを配置する
	 */
	private void positionPendingFigureEditor() {

		FigureItem fig = this.selectedFigure;
		if (fig == null) {
			// 何もやらない
		} else {
			// Figure pages are stored as file page indexes and converted to a display page for the
			// zoom controller. Each lookup that fails leaves the bar where it is.
			int page = this.pageController.indexToPage(fig.filePage);
			// ページの表示枠を取得
			RectF skinFrame = this.pageController.zoomController.getPageRect(page);
			// 取れない場合は戻る
			if (skinFrame != null) {
				PointF pageNo = this.pageController.pageLayout
						.getPageSize(fig.filePage);
				if (pageNo == null) {
					// 何もやらない
				} else {
					// computePageLayout must give at least three values: scale, x offset and y
					// offset, all multiplied by the current zoom below.
					float[] movePoi = this.pageController
							.computePageLayout(fig.filePage);
					if (movePoi == null || movePoi.length < 3) {
						// 何もやらない
					} else {
						// 相対座標換算位置生成
						float ofsetX = movePoi[1] * this.pageController.zoomController.zoom;
						float ofsetY = movePoi[2] * this.pageController.zoomController.zoom;
						float elementScale = movePoi[0] * this.pageController.zoomController.zoom;
						// Figure bounds use 0–10000 along the page's longer side, as
						// toRelativePoint produces. For example, a page of 1000 × 1400 with an
						// element scale of 0.5 gives pageScale 0.07, so bounds.left 2000 lands 140
						// px right of the page origin.
						float pageScale = pageNo.x > pageNo.y
								? pageNo.x * elementScale / 10000
								: pageNo.y * elementScale / 10000;
						float ofsetPointX = skinFrame.left;
						float ofsetPointY = skinFrame.top;
						// 見開きの場合に座標換算を補正
						int basePage = this.pageController.pageToIndex(
								this.pageController.indexToPage(fig.filePage));
						// In a multi-page spread, the figure on the second page of the pair is
						// shifted by one page width times zoom. Whether basePage or basePage + 1
						// counts as that page depends on layoutMode.
						int doublePageStart = basePage
								+ (this.pageController.layoutMode == 1
										&& this.pageController.pagesPerScreen > 1 ? 0
												: 1);
						if (this.pageController.pagesPerScreen > 1
								&& fig.filePage == doublePageStart) {
							// 1ページ分の表示幅だけずらす
							ofsetPointX += this.pageController.viewWidth
									/ this.pageController.pagesPerScreen
									* this.pageController.zoomController.zoom;
						} else {
							// 見開きでない場合は補正しない
						}
						// テキストサイズバーを配置（絶対座標）
						int barX = (int) (ofsetPointX + ofsetX
								+ fig.bounds.left * pageScale);
						// The top and bottom edges go to positionTextSizeBar so it can place the
						// bar above or below the figure.
						int barTopY = (int) (ofsetPointY + ofsetY
								+ fig.bounds.top * pageScale);
						int barBottomY = (int) (ofsetPointY + ofsetY
								+ fig.bounds.bottom * pageScale);
						this.positionTextSizeBar(barX, barTopY, barBottomY);
					}
				}
			}
		}
	}

	/**
	 * ペンパネルを既定位置に配置する
	 */
	private void resetPanelPosition() {
		// The default spot is centered just above the toolbar. It is applied each time the pen
		// panel is opened, which drops any earlier drag.
		PointF pos = this.defaultPanelPosition();
		this.penPanel.setX(pos.x);
		this.penPanel.setY(pos.y);
	}

	/** 文字サイズのインデックスを有効範囲内に制限する */
	private int clampSizeIndex(int index) {
		// Keeps the result within 0–5, for example −1 → 0 and 9 → 5, so sizeLevels lookups stay in
		// range.
		if (index < 0) {
			return 0;
		}
		return index >= this.sizeLevels.length ? this.sizeLevels.length - 1 : index;
	}

	/** 指定値に最も近い文字サイズのインデックスを返す */
	private int findNearestSizeIndex(int value) {
		// Ties go to the lower index because only a strictly smaller difference replaces the best.
		// For example, 340 is 60 away from both 280 and 400 and picks index 2.
		int bestIndex = 0;
		int bestDiff = Integer.MAX_VALUE;
		for (int i = 0; i < this.sizeLevels.length; i++) {
			int diff = Math.abs(this.sizeLevels[i] - value);
			if (diff < bestDiff) {
				bestDiff = diff;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	// =========================================================
	// 矩形範囲内の図形を選択する
	// =========================================================

	protected int selectFiguresIn(int filePage, Rect rect, boolean exact) {

		// Scans from the end of the list, so the figure added last is tested first. In exact mode
		// that figure wins.
		int count = 0;
		List<FigureItem> pageFigures = this.pageController.annotationMap.get(filePage);
		if (pageFigures != null) {
			for (int i = pageFigures.size() - 1; i >= 0; i--) {
				FigureItem fig = pageFigures.get(i);
				// 編集不可の図形はスキップ
				if (fig.editable == 0) {

				} else {

					// 書き込み対象外のメモの図形はスキップ
					if (fig.shared == 0
							&& this.pageController.memoWritingMode != 1) {
						// Only figures of the memo being written can be picked: unshared ones need
						// writing mode 1, shared ones need mode 2. Figures with editable 0 are
						// never picked.
						continue;
					} else if (fig.shared == 1
							&& this.pageController.memoWritingMode != 2) {
						continue;
					} else {
					}

					// 現在の履歴で有効な図形のみ選択する
					if (this.historyIndex < fig.strokeIndex) {

					} else if (fig.pointCount == 0
							|| this.historyIndex < fig.pointCount) {

						// A figure counts only if it was created at or before historyIndex and is
						// not removed by it. The dirty flag doubles as the selection mark that
						// deleteSelected and clearSelection use.
						if (fig.intersects(rect)) {
							count++;
							fig.dirty = true;
							this.selectedFigure = fig;
						} else {

						}
					} else {
					}

					// In exact mode the scan stops at the first hit, and only such single hits are
					// kept as selectedFigure.
					if (exact && count > 0) {
						break;
					}
				}
			}
		} else {

		}
		// hitFigureCount adds up across calls until clearSelection resets it. selectedFigure is
		// kept only when the running total is exactly one, so a second hit drops the single
		// selection.
		this.hitFigureCount += count;
		if (this.hitFigureCount != 1) {
			this.selectedFigure = null;
		}
		// Shows the size bar if the one selected figure is text, otherwise hides it.
		this.updateTextSizeBarVisibility();
		return count;
	}

	/**
	 * undo/redoボタンの有効状態を更新する
	 */
	protected void updateUndoRedoButtons() {

		// Undo needs at least one step behind, and redo needs historyIndex below historyLimit.
		// Disabled buttons drop to 0.3 alpha.
		this.undoButton.setEnabled(this.historyIndex > 0);
		this.redoButton.setEnabled(this.historyIndex < this.historyLimit);
		if (this.undoButton.isEnabled()) {
			DocumentViewUtils.setViewAlpha(this.undoButton, 1.0f);
		} else {
			DocumentViewUtils.setViewAlpha(this.undoButton, 0.3f);
		}
		if (this.redoButton.isEnabled()) {
			DocumentViewUtils.setViewAlpha(this.redoButton, 1.0f);
		} else {
			DocumentViewUtils.setViewAlpha(this.redoButton, 0.3f);
		}

	}

	/**
	 * ツールボタンの有効状態を pageController の書き込みモードに合わせて更新する
	 */
	protected void updateToolButtons() {
		// With no writable memo, every editing tool is disabled and the pen panel is hidden.
		if (this.pageController.memoWritingMode == 0) {
			this.penButton.setEnabled(false);
			DocumentViewUtils.setViewAlpha(this.penButton, 0.3f);
			this.selectButton.setEnabled(false);
			DocumentViewUtils.setViewAlpha(this.selectButton, 0.3f);
			this.eraserButton.setEnabled(false);
			DocumentViewUtils.setViewAlpha(this.eraserButton, 0.3f);
			this.deleteButton.setEnabled(false);
			DocumentViewUtils.setViewAlpha(this.deleteButton, 0.3f);
			this.undoButton.setEnabled(false);
			DocumentViewUtils.setViewAlpha(this.undoButton, 0.3f);
			this.redoButton.setEnabled(false);
			DocumentViewUtils.setViewAlpha(this.redoButton, 0.3f);
			this.penPanel.setVisibility(View.INVISIBLE);
		} else {
			this.penButton.setEnabled(true);
			DocumentViewUtils.setViewAlpha(this.penButton, 1.0f);
			this.selectButton.setEnabled(true);
			DocumentViewUtils.setViewAlpha(this.selectButton, 1.0f);
			this.eraserButton.setEnabled(true);
			DocumentViewUtils.setViewAlpha(this.eraserButton, 1.0f);
			this.deleteButton.setEnabled(true);
			DocumentViewUtils.setViewAlpha(this.deleteButton, 1.0f);

			// Undo and redo are re-evaluated instead of simply enabled, so they still follow the
			// history.
			this.updateUndoRedoButtons();
		}
	}

	/**
	 * テキスト編集エリアを指定矩形に表示する
	 */
	protected void showTextEditor(Rect bounds, String existingText) {
		// A size of −1 means the current editor font is kept and the size is worked out from the
		// selection or preferences.
		this.showTextEditorWithSize(bounds, existingText, -1);
	}

	/**
	 * テキスト編集エリアを表示し、テキストサイズを設定する
	 * @param bounds 表示領域の矩形
	 * @param existingText 既存テキスト
	 * @param textSizePx 文字サイズ(px)。0以下なら変更しない
	 */
	protected void showTextEditorWithSize(Rect bounds, String existingText, float textSizePx) {
		// The editor is placed by FrameLayout margins; commitTextEdit reads the same margins back
		// for the figure box.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.textEditor.getLayoutParams();
		lp.leftMargin = bounds.left;
		lp.topMargin = bounds.top;
		lp.width = bounds.width();
		this.textEditor.setText(existingText);
		// The explicit size is applied first so fontPx below reads it when it is computed.
		if (textSizePx > 0) {
			this.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		}
		// インデックスと基準値を保持する
		float fontPx = this.textEditor.getTextSize();
		float resolvedSizePx;
		// A selected text figure supplies its own size. Otherwise the saved width index for the
		// current tool picks a level, for example width index 1 gives 160.
		if (this.selectedFigure != null
				&& this.selectedFigure.figureType == 2) {
			resolvedSizePx = this.selectedFigure.width;
			this.textSizeIndex = this
					.findNearestSizeIndex(Math.round(resolvedSizePx));
		} else {
			int currentIndex = this.clampSizeIndex(this.getFigWidth());
			resolvedSizePx = this.sizeLevels[currentIndex];
			this.textSizeIndex = currentIndex;
		}
		// Guards the scale division below; a non-positive size falls back to level 0 (120).
		if (resolvedSizePx <= 0) {
			resolvedSizePx = this.sizeLevels[0];
			this.textSizeIndex = 0;
		}
		this.textSizeValue = resolvedSizePx;
		// textScale is the ratio of the editor's font to the setting value, so the first
		// applyTextSize leaves the font as it is. For example, 56 px over 280 gives 0.2, and a
		// later step to 400 gives 80 px.
		this.textScale = fontPx / resolvedSizePx;
		this.applyTextSize();
		this.textEditor.setVisibility(View.VISIBLE);

		// テキスト編集中はツールボタンを隠す
		this.toolBar.setVisibility(View.INVISIBLE);

		// テキストサイズバーをエディタに合わせて配置
		this.positionTextEditor();

		// The toolbar is hidden while typing, and the size bar is placed next to the editor before
		// it is made visible.
		this.textSizeBar.setVisibility(View.VISIBLE);

		// 完了ボタンでキーボードを隠して編集を保存
		this.textEditor
				.setOnEditorActionListener((v, actionId, event) -> {
					// The Done action on the keyboard commits; other actions are left to the
					// editor.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						this.commitTextEdit();
						return true;
					}
					return false;
				});
		// Focus triggers the listener set in the constructor, which asks for the soft keyboard.
		this.textEditor.requestFocus();
	}

	/**
	 * 図形の選択をクリアする
	 */
	protected void clearSelection() {
		// Dirty flags are reset on every page only when something was hit, which avoids walking
		// all pages when nothing is selected.
		if (this.hitFigureCount > 0) {

			for (Map.Entry<Integer, List<FigureItem>> e : this.pageController.annotationMap
					.entrySet()) {
				for (FigureItem figureItem : e.getValue()) {
					figureItem.dirty = false;
				}
			}
		}

		// Dropping pinRect makes hitTestPin return 0 until drawPins runs again, so stale corners
		// cannot be grabbed.
		this.lastHitRect = null;
		this.hitFigureCount = 0;
		this.selectedFigure = null;
		this.pinRect = null;
		this.pinHit = 0;
		this.memoDirty = false;
		this.hideTextSizeBar();
		return;
	}

	/** 選択中のテキストサイズ表示を更新する */
	protected void refreshTextSizeBar() {

		// Moves an already-visible size bar with its text figure, for example after scrolling or
		// zooming, but never while the editor is open.
		if (this.selectedFigure != null
				&& this.selectedFigure.figureType == 2
				&& this.textSizeBar.getVisibility() == View.VISIBLE
				&& this.textEditor.getVisibility() != View.VISIBLE) {
			this.positionPendingFigureEditor();
		}

	}

	/**
	 * 選択状態に応じてテキストサイズ変更バーの表示/非表示を更新する。
	 * テキスト編集中（textEditor 表示中）は表示しない。
	 */
	protected void updateTextSizeBarVisibility() {

		// Whether the bar shows follows the selection: one text figure selected and no open
		// editor.
		if (this.selectedFigure != null
				&& this.selectedFigure.figureType == 2
				&& this.textEditor.getVisibility() != View.VISIBLE) {
			this.showTextSizeBarForEdit();
		} else {
			this.hideTextSizeBar();
		}
	}

	/**
	 * ツールを切り替える
	 */
	protected void selectTool(int tool) {

		// The tool is stored before the switch, so any other value is still recorded while only
		// the panels below close.
		this.selectedTool = tool;
		switch (tool) {

			case FIG_CTL_PEN:
				// ペンパネルの表示を切り替えて選択を解除する
				if (this.penPanel.getVisibility() == View.INVISIBLE) {
					// Opening the pen panel always resets its position. Tapping the pen again
					// while the panel is open only hides it.
					this.resetPanelPosition();
					this.penPanel.setVisibility(View.VISIBLE);
				} else {
					this.penPanel.setVisibility(View.INVISIBLE);
				}
				this.penButton.setSelected(true);
				this.selectButton.setSelected(false);
				this.eraserButton.setSelected(false);
				// Pen and eraser clear the selection and redraw, while the select tool keeps
				// whatever is selected.
				this.clearSelection();
				this.pageController.zoomController.refresh();
				break;

			case 2:
				// 選択ツール：ペンパネルを非表示にする
				this.penPanel.setVisibility(View.INVISIBLE);
				this.penButton.setSelected(false);
				this.selectButton.setSelected(true);
				this.eraserButton.setSelected(false);
				break;

			case 3:
				this.penPanel.setVisibility(View.INVISIBLE);
				this.penButton.setSelected(false);
				this.selectButton.setSelected(false);
				this.eraserButton.setSelected(true);
				this.clearSelection();
				this.pageController.zoomController.refresh();
				break;

		}
		// Any tool change closes the display and writing panels.
		if (this.displayPanel.getVisibility() == View.VISIBLE) {
			this.displayPanel.setVisibility(View.INVISIBLE);
		}
		if (this.writingPanel.getVisibility() == View.VISIBLE) {
			this.writingPanel.setVisibility(View.INVISIBLE);
		}

	}

	private int getFigCtlType() {
		// With nothing saved the default is 1, freehand pen, matching the field's initial value.
		return this.pageController.appGlobal.prefs.getInt("figCtlType", 1);
	}

	/**
	 * 図形種類値の取得
	 *
	 * @return 図形種類値
	 */
	private int getFigType() {

		return this.pageController.appGlobal.prefs.getInt("figType", 1);
	}

	/**
	 * 図形色値の取得
	 *
	 * @return 図形色値
	 */
	private int getFigColor() {

		int nowValue = this.figCtlType;

		// Any control type outside 0–5 reads the pen's key instead. With nothing saved the default
		// is color 0.
		switch (nowValue) {
			case FIG_CTL_PEN_LINE:
			case FIG_CTL_PEN:
			case FIG_CTL_TEXT:
			case FIG_CTL_PIC:
			case FIG_CTL_MARKER_LINE:
			case FIG_CTL_MARKER:
				break;
			default:
				nowValue = 1;
				break;
		}

		// The key pairs the name with the type, for example "figColor4" for the marker line.
		return this.pageController.appGlobal.prefs
				.getInt(String.format(Locale.US, "figColor%d", nowValue), 0);

	}

	/**
	 * 図形太さ値の取得
	 *
	 * @return 図形太さ値
	 */
	private int getFigWidth() {

		int nowValue = this.figCtlType;

		switch (nowValue) {
			case FIG_CTL_PEN_LINE:
			case FIG_CTL_PEN:
			case FIG_CTL_TEXT:
			case FIG_CTL_PIC:
			case FIG_CTL_MARKER_LINE:
			case FIG_CTL_MARKER:
				break;
			default:
				nowValue = 1;
				break;
		}

		return this.pageController.appGlobal.prefs
				.getInt(String.format(Locale.US, "figWidth%d", nowValue), 0);
	}

	/**
	 * 透過線設定を取得する
	 *
	 * @return 透過設定
	 */
	private boolean getFigIsMarker() {
		// Marker mode is saved as 1 or 0 under "figAlpha" by setFigCtlType.
		return this.pageController.appGlobal.prefs.getInt("figAlpha", 0) == 1;

	}

	/**
	 * 選択枠の四隅のピンのヒットテスト
	 *
	 * @param pointOnDevice デバイスの座標での当たり判定基準点
	 * @return 当たったコーナー（0=なし）
	 */
	protected int hitTestPin(Point pointOnDevice)
	{

		int hit = 0;
		// Without a drawn frame nothing can be hit, and pinHit is reset to 0.
		if (this.pinRect != null) {

			// タッチ点の周囲に判定範囲を作成
			Point ulPoint = new Point(this.pinRect.left, this.pinRect.top);
			Point rlPoint = new Point(this.pinRect.right, this.pinRect.bottom);
			// Builds a square of ±pinWidth around the touch and tests whether each frame corner
			// falls inside it.
			Rect tPoi = new Rect(pointOnDevice.x - this.pinWidth,
					pointOnDevice.y - this.pinWidth,
					pointOnDevice.x + this.pinWidth,
					pointOnDevice.y + this.pinWidth);

			// Corners are tested in the order upper-left, lower-right, upper-right, lower-left, so
			// in a frame small enough for several corners to fit, the earlier one wins.
			if (tPoi.contains(ulPoint.x, ulPoint.y)) {
				hit = 1;
			} else if (tPoi.contains(rlPoint.x, rlPoint.y)) {
				hit = 4;
			} else if (tPoi.contains(rlPoint.x, ulPoint.y)) {
				hit = 2;
			} else if (tPoi.contains(ulPoint.x, rlPoint.y)) {
				hit = 3;
			} else {

			}
			LogUtil.logDebug("PinTouch:" + hit);
		}

		// The result stays in pinHit, which computeResizedRect reads.
		this.pinHit = hit;
		// ピンが掴まれた場合はテキストサイズバーの表示を更新する
		if (hit > 0) {
			this.updateTextSizeBarVisibility();
		}
		return hit;
	}

	 /** 図形編集の矩形に対する相対座標（0〜10000）を求める */

	protected Point toRelativePoint(RectF elFrame, Point ptDevice) {
		// Both axes scale by the longer side, so a point in a portrait frame keeps x below 10000.
		// Example: frame 800 wide and 1000 tall at the origin, point (400, 500), gives (4000,
		// 5000).
		Point ptRelative = new Point();

		// 長辺を基準にスケーリングする
		float pageScale = elFrame.width() > elFrame.height()
				? (float) elFrame.width()
				: (float) elFrame.height();
		ptRelative.x = (int) (10000 * (ptDevice.x - elFrame.left) / pageScale);
		ptRelative.y = (int) (10000 * (ptDevice.y - elFrame.top) / pageScale);
		return ptRelative;
	}

	/**
	 * 選択中の図形、選択がなければ表示中ページの図形を削除する
	 */
	protected void deleteSelected() {
		// 取り消された履歴を整理する
		this.pruneDeletedFigures();

		// 削除用の履歴を追加する
		this.historyLimit = ++this.historyIndex;

		// A step is recorded before knowing whether anything will be removed; the else branch at
		// the end rolls it back if nothing changed.
		boolean changed = false;
		// With a selection, every dirty figure on any page is removed at the new step. Without
		// one, all eligible figures on the visible page or pages are removed.
		if (this.hitFigureCount > 0) {
			// 選択中の図形が存在するなら、それを削除する
			for (Map.Entry<Integer, List<FigureItem>> entry : this.pageController.annotationMap
					.entrySet()) {
				for (FigureItem fig : entry.getValue()) {
					if (fig.dirty) {
						fig.dirty = false;
						// Removal only writes the step into pointCount, so undo brings the figure
						// back.
						fig.pointCount = this.historyIndex;
						fig.regOrder = 0;
						changed = true;
					}
				}
			}
		} else {
			// 選択中の図形が無ければ、表示中ページの図形を削除する
			int targetPage1 = this.pageController
					.clampPage(this.pageController.currentPage);
			// In a spread the next page is also cleared. Example: pages per screen 2 at page 5
			// clears pages 5 and 6, but with firstIsCover at page 1 only page 1 is cleared.
			int targetPage2 =
					this.pageController.pagesPerScreen > 1 ? targetPage1 + 1
							: targetPage1;
			// 見開きで、かつ1ページ目単独表示なら2ページ目を対象にしない
			if (this.pageController.pagesPerScreen > 1
					&& this.pageController.firstIsCover) {
				if (targetPage1 == 1) {
					targetPage2 = targetPage1;
				}
			}

			for (int i = targetPage1; i <= targetPage2; i++) {
				if (this.pageController.annotationMap.containsKey(i)) {
					List<FigureItem> lstFig = this.pageController.annotationMap.get(i);

					for (int j = 0; j < lstFig.size(); j++) {
						FigureItem fig = lstFig.get(j);
						// 編集不可の図形はスキップ
						if (fig.editable == 0) {

						} else {

							// 書き込み対象外のメモの図形はスキップ
							if (fig.shared == 0
									&& this.pageController.memoWritingMode != 1) {
								continue;
							} else if (fig.shared == 1
									&& this.pageController.memoWritingMode != 2) {
								continue;
							} else {
							}
							// 削除済みでなければ削除する
							if (fig.pointCount != 0
									&& fig.pointCount <= this.historyIndex) {

							} else {

								// Figures already removed at or before this step are skipped, so
								// they keep their original removal step.
								fig.pointCount = this.historyIndex;
								fig.regOrder = 0;
								changed = true;

							}
						}
					}
				}
			}

		}
		// 履歴ボタンの更新
		if (changed) {
			// The new step is kept only if some figure changed; it then refreshes buttons, clears
			// the selection and redraws.
			this.updateUndoRedoButtons();
			this.clearSelection();
			this.pageController.zoomController.refresh();

		} else {
			// Nothing was removed, so the step is taken back and historyLimit follows it. Any redo
			// was already discarded by pruneDeletedFigures.
			this.historyLimit = --this.historyIndex;
			return;
		}
	}

	/**
	 * ピンを描画する
	 *
	 * @param blipCanvas   描画先キャンバス
	 * @param selectedRect 基本となる枠の長方形
	 */
	protected void drawPins(Canvas blipCanvas, Rect selectedRect) {

		// Without a frame nothing is drawn and pinRect keeps its previous value.
		if (selectedRect == null) {
			return;
		}

		// ヒットテスト用に枠を保持し、ピン画像の中心を四隅に合わせる
		this.pinRect = new Rect(selectedRect);
		// The frame is kept for hitTestPin, and each pin is offset by half its size so its center
		// sits on the corner. Integer halving drops half a pixel on odd sizes.
		PointF ulPoint = new PointF(this.pinRect.left - this.pinBitmap.getWidth() / 2,
				this.pinRect.top - this.pinBitmap.getHeight() / 2);
		PointF rlPoint = new PointF(this.pinRect.right - this.pinBitmap.getWidth() / 2,
				this.pinRect.bottom - this.pinBitmap.getHeight() / 2);

		// 四隅にピンを描画
		blipCanvas.drawBitmap(this.pinBitmap, ulPoint.x, ulPoint.y,
				this.pinPaint);
		// The four draws combine the left and right x with the top and bottom y to reach all
		// corners.
		blipCanvas.drawBitmap(this.pinBitmap, rlPoint.x, ulPoint.y,
				this.pinPaint);
		blipCanvas.drawBitmap(this.pinBitmap, ulPoint.x, rlPoint.y,
				this.pinPaint);
		blipCanvas.drawBitmap(this.pinBitmap, rlPoint.x, rlPoint.y,
				this.pinPaint);
		return;
	}

	/** 作成中図形のプレビューを再描画する */
	protected void invalidatePreview() {
		this.previewView.invalidate();
	}

	/**
	 * 編集中テキストの文字サイズ
	 * @return 文字サイズ（未設定なら -1）
	 */
	public int getEditingTextFigureNewWidth(){
		// Returns the level for the current index, for example 400 at index 3, or −1 before any
		// index is set.
		if (this.textSizeIndex < 0) return -1;
		return this.sizeLevels[this.textSizeIndex];
	}

	/**
	 * テキストの大きさ
	 * @return textSizeIndexの値
	 */
	public int getEditingTextSizeIndex(){
		return this.textSizeIndex;
	}

	protected Bitmap loadCachedBitmap(File resourcePageFile) {

		Bitmap resourceImage = null;
		// Looks up by file name only. On a miss the file is decoded and scaled to a quarter in
		// each dimension before being cached.
		if (this.bitmapCache.containsKey(resourcePageFile.getName())) {
			resourceImage = (Bitmap) this.bitmapCache
					.get(resourcePageFile.getName());
		} else {
			if (resourcePageFile.exists()) {
				// 1/4 に縮小してキャッシュする
				resourceImage = BitmapFactory.decodeFile(
						resourcePageFile.getAbsolutePath(), null);
				Matrix matrix = new Matrix();
				// Quarter scale means a 2000 × 1600 image is cached as 500 × 400.
				matrix.postScale(0.25f, 0.25f);
				resourceImage = Bitmap.createBitmap(resourceImage, 0, 0,
						resourceImage.getWidth(),
						resourceImage.getHeight(), matrix, true);
				this.bitmapCache.put(resourcePageFile.getName(),
						resourceImage);
				// The value is read back from the map so the caller gets the cached instance.
				resourceImage = (Bitmap) this.bitmapCache
						.get(resourcePageFile.getName());
			} else {
				// A missing file returns null and caches nothing, so the next call checks the disk
				// again.
				resourceImage = null;

			}
		}
		return resourceImage;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Open text is saved before the configuration change, since layout coordinates will
		// change.
		if (this.textEditor.getVisibility() == View.VISIBLE) {
			this.commitTextEdit();
		}
		super.onConfigurationChanged(newConfig);

	}

	// ///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int editFigureLayoutW = r - l;

		// bindFigureButtons runs on every layout pass, reloading settings from preferences and
		// setting the click listeners again.
		this.bindFigureButtons();

		// The pen button preview scales its drawing with the controller's screen density.
		this.penButton.scale = this.pageController.density;
		// プレビュー領域の更新
		this.previewView.layout(0, 0, editFigureLayoutW, b - t);

		// The preview view is laid out over the full area before the normal FrameLayout pass.
		super.onLayout(changed, l, t, r, b);

		// ツールバー切替後、ペンパネルの Y 座標を復元する
		if (this.panelRestorePending) {
			// Restores the Y stored by expandFigureBar or collapseFigureBar after the toolbar
			// relayout, then clears the flag so later passes leave the panel alone.
			this.penPanel.setY(this.savedPanelY);
			this.panelRestorePending = false;
		}

		// Page buttons and the label show only when the width is at least 600 dp. For example,
		// 1080 px at density 2.0 is 540 dp, so they are hidden.
		float scReal_forLabel = editFigureLayoutW / this.pageController.density;

		if (scReal_forLabel < 600) {
			this.pageLeftButton.setVisibility(View.GONE);
			this.pageRightButton.setVisibility(View.GONE);
			this.pageLabel.setVisibility(View.GONE);
		} else {
			this.pageLeftButton.setVisibility(View.VISIBLE);
			this.pageRightButton.setVisibility(View.VISIBLE);
			this.pageLabel.setVisibility(View.VISIBLE);
		}

		// Refreshes the label and the page button states on each layout.
		this.setPageLabel(this.pageController.currentPage);

		// ツールバーを再レイアウト・再描画する
		this.toolBar.requestLayout();
		this.toolBar.invalidate();

		// ペンパネルを画面内に収める
		if (this.penPanel.getVisibility() == View.VISIBLE) {
			// A visible panel is pulled back inside the new bounds after rotation or toolbar
			// changes.
			this.clampPenPanel();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While typing, a touch anywhere on this view commits the text and is consumed.
		if (this.textEditor.getVisibility() == View.VISIBLE) {
			// テキスト編集中のタッチで入力を確定する
			this.commitTextEdit();
			// 選択中のテキスト図形があればテキストサイズバーを表示する
			if (this.selectedFigure != null && this.selectedFigure.figureType == 2) {
				this.showTextSizeBarForEdit();
			}
			return true;
		}
		// Otherwise touches are not consumed and reach the views below.
		return false;
	}

	protected void restoreState(DocumentController controller) {
		// Rebuilds the four flags from the controller's mode codes. Which switch bar shows depends
		// on whether memo sharing is available.
		if (controller.isMemoShareAvailable()) {
			this.switchBarDisplay.setVisibility(VISIBLE);

			this.switchBarLocal.setVisibility(GONE);

			// Display codes map back to the flags: 0 none, 1 personal, 2 shared, 3 both. An
			// unknown code leaves the flags as they were.
			switch (controller.memoDisplayMode) {
				case 0:
					this.personalMemoVisible = this.sharedMemoVisible = false;
					break;

				case 1:
					this.personalMemoVisible = true;
					this.sharedMemoVisible = false;
					break;

				case 2:
					this.personalMemoVisible = false;
					this.sharedMemoVisible = true;
					break;

				case 3:
					this.personalMemoVisible = true;
					this.sharedMemoVisible = true;
					break;

			}
			this.setUiPersonalMemoVisible(this.personalMemoVisible);
			this.setUiSharedMemoVisible(this.sharedMemoVisible);

			// Writing code 0 clears both flags, 1 enables personal and 2 enables shared, keeping
			// at most one flag on.
			switch (controller.memoWritingMode) {
				case 0:
					this.personalMemoEnabled = this.sharedMemoEnabled = false;
					break;

				case 1:
					this.personalMemoEnabled = true;
					this.sharedMemoEnabled = false;
					break;

				case 2:
					this.personalMemoEnabled = false;
					this.sharedMemoEnabled = true;
					break;

			}
			this.setUiPersonalMemoEnable(this.personalMemoEnabled);
			this.setUiSharedMemoEnable(this.sharedMemoEnabled);

		} else {
			this.switchBarDisplay.setVisibility(GONE);

			this.switchBarLocal.setVisibility(VISIBLE);

			// Local mode has no shared memo, so "both" is reduced to personal only.
			if (controller.memoDisplayMode == 3) {
				controller.memoDisplayMode = 1;
			}

			switch (controller.memoDisplayMode) {
				case 0:
					// In local mode writing is tied to display, so each display code sets both
					// personal flags together. Shared flags are always cleared.
					this.personalMemoEnabled = this.personalMemoVisible = false;
					break;

				case 1:
					this.personalMemoEnabled = this.personalMemoVisible = true;
					break;
			}
			this.setUiLocalMemoVisible(this.personalMemoVisible);
			this.sharedMemoEnabled = this.sharedMemoVisible = false;

		}

	}

	/**
	 * 図形をピン操作で変形
	 */
	protected Rect computeResizedRect(PointF movePoint, PointF baseSize,
			float aspectRatio, int hit) {

		// Starts from the selected figure's bounds. The corner comes from the pinHit field that
		// hitTestPin set. baseSize.x is the minimum width and also the minimum height, divided by
		// the ratio when an aspect ratio is given.
		RectF result = new RectF(this.selectedFigure.bounds);
		switch (this.pinHit) {
			case 1:

				if (aspectRatio > 0) {
					// With a positive aspect ratio, the axis that moved more decides. If width
					// over height to the finger exceeds the ratio, the left edge follows x and the
					// top is derived from the new width; otherwise the top follows y and the left
					// is derived.
					if ((result.right - movePoint.x)
							/ (result.bottom - movePoint.y) > aspectRatio) {
						result.left = movePoint.x;
						result.left = result.width() < baseSize.x
								? result.right - baseSize.x
								: result.left;
						result.top = result.bottom
								- (result.right - result.left) / aspectRatio;
					} else {
						result.top = movePoint.y;
						result.top = result.height() < baseSize.x
								/ aspectRatio
										? result.bottom - baseSize.x / aspectRatio
										: result.top;
						result.left = result.right
								- result.height() * aspectRatio;
					}
				} else {
					// hit == 2 の場合は左端のみ移動し、それ以外は左端と上端を移動する
					if (hit == 2) {
						// Without an aspect ratio, a hit argument of 2 moves only the left edge
						// and keeps the top. Any other value moves both edges, each held to the
						// minimum size.
						result.left = movePoint.x;
					} else {
						result.left = movePoint.x;
						result.top = movePoint.y;
						result.top = result.height() < baseSize.x
								? result.bottom - baseSize.x
								: result.top;
					}
					result.left = result.width() < baseSize.x
							? result.right - baseSize.x
							: result.left;
				}

				break;
			case 2:

				if (aspectRatio > 0) {
					if ((movePoint.x - result.left)
							/ (result.bottom - movePoint.y) > aspectRatio) {
						result.right = movePoint.x;
						result.right = result.width() < baseSize.x
								? result.left + baseSize.x
								: result.right;
						result.top = result.bottom
								- (result.right - result.left) / aspectRatio;
					} else {
						result.top = movePoint.y;
						result.top = result.height() < baseSize.x
								/ aspectRatio
										? result.bottom - baseSize.x / aspectRatio
										: result.top;
						result.right = result.left + result.height()
								* aspectRatio;
					}
				} else {
					result.right = movePoint.x;

					result.right = result.width() < baseSize.x
							? result.left + baseSize.x
							: result.right;
					// In the free-form upper-right case, the hit argument of 2 likewise keeps the
					// top in place.
					if (hit != 2) {
						result.top = movePoint.y;
						result.top = result.height() < baseSize.x ?
								result.bottom - baseSize.x : result.top;
					}
				}

				break;
			case 3:

				if (aspectRatio > 0) {
					if ((result.right - movePoint.x)
							/ (movePoint.y - result.top) > aspectRatio) {
						result.left = movePoint.x;
						result.left = result.width() < baseSize.x
								? result.right - baseSize.x
								: result.left;
						result.bottom = result.top
								+ (result.right - result.left) / aspectRatio;
					} else {
						result.bottom = movePoint.y;
						result.bottom = result.height() < baseSize.x
								/ aspectRatio
										? result.top + baseSize.x / aspectRatio
										: result.bottom;
						result.left = result.right
								- result.height() * aspectRatio;
					}
				} else {
					result.left = movePoint.x;
					result.bottom = movePoint.y;

					result.left = result.width() < baseSize.x
							? result.right - baseSize.x
							: result.left;
					result.bottom = result.height() < baseSize.x ?
							result.top + baseSize.x : result.bottom;
				}

				break;
			case 4:

				if (aspectRatio > 0) {
					// Example: bounds (0, 0, 100, 50), ratio 2, finger at (300, 100). Then 300 /
					// 100 = 3 > 2, so right = 300 and bottom = 0 + 300 / 2 = 150.
					if ((movePoint.x - result.left)
							/ (movePoint.y - result.top) > aspectRatio) {
						result.right = movePoint.x;
						result.right = result.width() < baseSize.x
								? result.left + baseSize.x
								: result.right;
						result.bottom = result.top
								+ (result.right - result.left) / aspectRatio;
					} else {
						result.bottom = movePoint.y;
						result.bottom = result.height() < baseSize.x
								/ aspectRatio
										? result.top + baseSize.x / aspectRatio
										: result.bottom;
						result.right = result.left + result.height()
								* aspectRatio;
					}
				} else {
					result.right = movePoint.x;
					result.bottom = movePoint.y;

					result.right = result.width() < baseSize.x
							? result.left + baseSize.x
							: result.right;
					result.bottom = result.height() < baseSize.x ?
							result.top + baseSize.x : result.bottom;
				}

				break;
			case 0:
			default:
				// ピンを掴んでいない場合は変形しない
				break;
		}
		// Rounds the float box to whole pixels for the integer Rect result.
		Rect rectInt = new Rect();
		result.round(rectInt);
		return rectInt;
	}

	protected void setAdvancedFigure(boolean visible) {
		if (visible) {
			this.penTypeRow.setVisibility(View.VISIBLE);
		} else {
			this.penTypeRow.setVisibility(View.GONE);
		}
	}

	protected void setEnablegoPageButton(boolean buttonReset) {
		// While a scroll triggered here is still animating, both page buttons stay disabled to
		// avoid a second jump. Otherwise each button is enabled only if a page exists in its
		// direction.
		if (buttonReset && this.pageController.zoomController.animating) {
			this.pageLeftButton.setEnabled(false);
			this.pageRightButton
					.setEnabled(false);
		} else {
			this.pageLeftButton
					.setEnabled(this.pageController.currentPage > 1);
			this.pageRightButton.setEnabled(
					this.pageController.currentPage < this.pageController.pageCount);
		}

		if (this.pageLeftButton.isEnabled()) {
			DocumentViewUtils.setViewAlpha(this.pageLeftButton, 1.0f);
		} else {
			DocumentViewUtils.setViewAlpha(this.pageLeftButton, 0.3f);
		}

		if (this.pageRightButton.isEnabled()) {
			DocumentViewUtils.setViewAlpha(this.pageRightButton, 1.0f);
		} else {
			DocumentViewUtils.setViewAlpha(this.pageRightButton, 0.3f);
		}
	}

	protected void setPageLabel(int center) {

		// The label shows the clamped page, and the buttons are re-evaluated without the animation
		// lock.
		this.pageLabel.setText(String.valueOf(this.pageController.clampPage(
				center)));
		this.setEnablegoPageButton(false);

	}

	protected void setVisibilityBarMaximizeButton(boolean visible) {
		// The maximize bar is shown only when the toolbar is not visible, so the two never appear
		// together.
		if (visible) {
			// ツールバーが表示されている場合、復元バーは表示しない
            if (this.toolBar.getVisibility() != VISIBLE) {
				this.maximizeBar.setVisibility(
						View.VISIBLE);
			}
		} else {
			this.maximizeBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 作成中の図形をページの図形リストに追加する
	 */
	protected void commitPendingFigure() {
		// The page list is created on first use, then the figure is appended to the end of it, the
		// top of the draw order.
		if (this.pendingFigure != null) {

			// 管理群に追加
			if (!this.pageController.annotationMap
					.containsKey(this.pendingFigure.filePage)) {
				this.pageController.annotationMap.put(
						this.pendingFigure.filePage, new ArrayList<>());
			}
			this.pageController.annotationMap.get(this.pendingFigure.filePage)
					.add(this.pendingFigure);
		}
		// The pending figure is cleared and both views redraw even when nothing was pending.
		this.pendingFigure = null;
		// 即再描画
		this.invalidatePreview();
		this.pageController.zoomController.refresh();
	}

	protected void cleanupFigures(boolean someDeleted) {

		// Collects image file names still used by surviving picture figures, for the cleanup of
		// memo images at the end.
		List<String> imgNames = new ArrayList<>();

		// 各ページの図形リストを履歴に合わせて確定する
		for (Map.Entry<Integer, List<FigureItem>> entry : this.pageController.annotationMap
				.entrySet()) {

			List<FigureItem> figList = entry.getValue();

			List<FigureItem> list = new ArrayList<>();
			List<FigureItem> remainFileList = new ArrayList<>();
			List<FigureItem> forgetFileList = new ArrayList<>();

			List<Integer> remainFileSequeceNoteList = new ArrayList<>();
			// 有効な図形と除外された図形に振り分ける
			for (int i = 0; i < figList.size(); i++) {

				FigureItem fig = figList.get(i);

				// A figure created after historyIndex, or removed at or before it, is moved to the
				// forget list. Survivors have their history fields reset to 0, since history ends
				// here.
				if (this.historyIndex < fig.strokeIndex) {
					// 取り消された図形は除外対象
					forgetFileList.add(fig);
				} else if (fig.pointCount == 0
						|| this.historyIndex < fig.pointCount) {
					// 現在の履歴で有効なものは残す
					fig.strokeIndex = 0;
					// The dirty and selected flags are cleared so no stale selection survives into
					// the rebuilt list.
					fig.pointCount = 0;
					fig.dirty = false;
					fig.selected = false;

					// Only survivors with regOrder 0 go into the rebuilt list, and those with a
					// non-zero sequence are marked as updates (regType 2). Survivors with any
					// other regOrder are left out of the new list.
					if (fig.regOrder == 0) {

						// 登録済みの図形は更新扱いにする
						if (fig.sequence != 0) {
							fig.regType = 2;
							remainFileSequeceNoteList.add(fig.sequence);

						}

						list.add(fig);
					}

					// 画像図形のファイル名を保持する
					if (fig.figureType == 3) {
						// A picture figure's text holds its image file name.
						imgNames.add(fig.text);
					}
				} else {
					// 削除された図形は除外対象
					forgetFileList.add(fig);
					continue;
				}

			}

			// Forgotten figures are marked as deletions (regType 3) unless a kept figure carries
			// the same sequence. When someDeleted is set, an unregistered figure also needs
			// regOrder 0 to qualify.
			for (int i = 0; i < forgetFileList.size(); i++) {
				FigureItem forgetFig = forgetFileList.get(i);

				if (someDeleted) {
					// 登録済みの図形、または未登録で未処理の図形を削除扱いにする
					if (someDeleted && forgetFig.sequence != 0
							|| forgetFig.sequence == 0
									&& forgetFig.regOrder == 0) {
						if (!remainFileSequeceNoteList.contains(forgetFig.sequence)) {
							forgetFig.regType = 3;
							remainFileList.add(forgetFig);

						}
					}
				} else {
					// 更新扱いの図形と同じ登録番号でなければ削除扱いにする
					if (!remainFileSequeceNoteList
							.contains(forgetFig.sequence)) {
						forgetFig.regType = 3;
						remainFileList.add(forgetFig);

					}
				}
			}
			// 削除扱いの図形の後に有効な図形を並べる
			remainFileList.addAll(list);
			// Deletions are placed before the kept figures, and the new list replaces the page's
			// old one.
			this.pageController.annotationMap.put(entry.getKey(), remainFileList);

		}

		// 使われていないメモ画像ファイルを削除する
		if (this.pageController.memoDisplayMode != 0) {
			// 他方のメモで使われている画像ファイル名
			List<String> localFigureFilePageList = new ArrayList<>();

			// Files used by the other memo are protected: in display mode 1 they are the list for
			// memo type 2, and in mode 2 the list for type 1. In mode 3 nothing extra is
			// protected.
			if (this.pageController.memoDisplayMode == 1) {
				localFigureFilePageList = this.pageController.appGlobal
						.getFigurePoints(this.pageController.document.bookId, 2);
			} else if (this.pageController.memoDisplayMode == 2) {
				localFigureFilePageList = this.pageController.appGlobal
						.getFigurePoints(this.pageController.document.bookId, 1);
			} else {
			}

			// The image folder is found relative to the document's tag path. A missing folder
			// yields an empty list and nothing is deleted.
			File imageFolder = new File(
					this.pageController.document.tag + "/../../.memoImages");
			File[] imgFileList = imageFolder.listFiles();
			if (imgFileList == null) {
				imgFileList = new File[0];
			}

			// A file is deleted only if it is a visible .jpg, contains "-bookId-" for this book,
			// and is used neither by a kept figure nor by the other memo.
			for (File file : imgFileList) {
				String fileName = file.getName();
				// "." で始まるのは無視
				if (fileName.startsWith(".")) {
					continue;
				}

				// jpg のみ対象
				if (fileName.endsWith(".jpg")) {
				} else {
					continue;
				}

				// この本の画像以外は無視
				if (fileName
						.indexOf("-" + this.pageController.document.bookId + "-") >= 0) {
				} else {
					continue;
				}

				// 有効な図形で使われているファイルは残す
				if (imgNames.contains(file.getName())) {
					continue;
				}

				// 他方のメモで使われているファイルは残す
				if (localFigureFilePageList.contains(file.getName())) {
					continue;
				}

				// それ以外は削除
				file.delete();
			}

		} else {
		}

		return;
	}

	/**
	 * 各ページの図形リストから取り消された図形を取り除く
	 */
	protected void pruneDeletedFigures() {
		// Runs before each new history step. Creations that were undone are dropped for good, and
		// removals that were undone are reset to 0.
		for (Map.Entry<Integer, List<FigureItem>> entry : this.pageController.annotationMap
				.entrySet()) {
			List<FigureItem> figList = entry.getValue();

			List<FigureItem> list = new ArrayList<>();

			for (int i = 0, len = figList.size(); i < len; i++) {

				FigureItem fig = figList.get(i);

				// 取り消された作成は除外する
				if (this.historyIndex < fig.strokeIndex) {
					// A figure created after historyIndex is on the discarded redo branch, so it
					// is left out of the new list.
					continue;
				}

				// A removal step beyond historyIndex has been undone, so pointCount returns to 0
				// and a new step cannot bring the removal back.
				if (this.historyIndex < fig.pointCount) {
					// 取り消された削除は未削除に戻す
					fig.pointCount = 0;
					list.add(fig);
				} else {
					list.add(fig);
				}

			}

			// Each page's list is replaced by the filtered copy while the entry set is being
			// iterated, which only changes a value for an existing key.
			this.pageController.annotationMap.put(entry.getKey(), list);

		}
		return;
	}

	/**
	 * 画像ファイルを回転・縮小して JPEG で上書きし、縮小版をキャッシュする
	 *
	 * @param imgFile    対象の画像ファイル
	 * @param changeSize 長辺の最大サイズ
	 * @return        変更後のサイズ
	 */
	protected Point resizeImageFile(File imgFile, float changeSize) {
		// Returns the final size, or null if the file is missing, cannot be decoded, or its EXIF
		// or output step fails.
		Point newSize = null;
		// ファイルの存在を確かめる
		if (!imgFile.exists()) {
		} else {

			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				FileInputStream fis = new FileInputStream(imgFile);
				// サイズのみ取得する
				options.inJustDecodeBounds = true;
				// A bounds-only decode fills outWidth and outHeight without loading pixels.
				BitmapFactory.decodeStream(fis, new Rect(0, 0, 0, 0), options);

				int w = options.outWidth;
				int h = options.outHeight;
				int samplingSize = 1;
				int area = w * h;
				// The pixel limit is 3 × 1024 × 1024 = 3,145,728.
				final int AREA_LIMIT = 1024 * 1024 * 3;
				if (area > AREA_LIMIT) {
					// Example: 4000 × 3000 = 12,000,000 pixels, a ratio of about 3.81, √ ≈ 1.95,
					// +1 → sample size 2, so the image loads at about 2000 × 1500.
					samplingSize = (int) (Math.sqrt((double) area / AREA_LIMIT) + 1);
				}
				options.inJustDecodeBounds = false;
				// 面積が上限を超える場合は間引いて読み込む
				options.inSampleSize = samplingSize;
			} catch (FileNotFoundException e) {
			}

			// 画像を読み込む
			try {
				// An OutOfMemoryError while decoding is logged and leaves bitmap null, so the
				// method returns null.
				bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
						options);
			} catch (OutOfMemoryError e) {
				LogUtil.logErrorWithTag("OutOfMemoryError", "resizeImageFile");
			}
			if (bitmap != null &&
					bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {

				int sourceWidth = bitmap.getWidth();
				int sourceHeight = bitmap.getHeight();
				// The EXIF orientation sets the rotation, and unknown or normal orientations keep
				// 0.
				int angle = 0;

				// Exif から回転度を取得
				ExifInterface exifInf;
				try {
					exifInf = new ExifInterface(imgFile.getAbsolutePath());
					int orientation = exifInf.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							angle = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							angle = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							angle = 270;
							break;
					}
				} catch (IOException e1) {
					// A file whose EXIF cannot be read is left untouched and null is returned.
					return null;
				}

				// The matrix rotates first and then scales.
				Matrix matrix = new Matrix();
				// 長辺が最大サイズを超える場合は縮小する
				matrix.postRotate(angle);
				// Only images whose longer side is over changeSize are scaled down. Example: 2000
				// × 1500 with changeSize 1000 gives 0.5, so 1000 × 750; with a 90° rotation the
				// result is 750 × 1000.
				final float maxSize = sourceWidth > sourceHeight ? sourceWidth
						: sourceHeight;
				final float scaleFactor = maxSize < changeSize ? 1.0f
						: changeSize / maxSize;

				matrix.postScale(scaleFactor, scaleFactor);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth,
						sourceHeight, matrix, true);

				if (bitmap != null) {
					newSize = new Point();

					try {

						OutputStream fileOutputStream = new FileOutputStream(
								imgFile);

						// The file is overwritten in place as a JPEG at quality 100, and newSize
						// takes the rotated, scaled dimensions.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								fileOutputStream);

						fileOutputStream.close();
						newSize.x = bitmap.getWidth();
						newSize.y = bitmap.getHeight();

					} catch (Exception e) {
						LogUtil.logError(e.getLocalizedMessage());
						return null;
					}
				} else {
				}

				// 1/4 に縮小した画像をキャッシュする
				matrix.reset();
				// A quarter-scale copy is cached under the file name, replacing any older copy
				// that loadCachedBitmap made.
				matrix.postScale(0.25f, 0.25f);

				Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				if (tmpBitmap != null) {
					this.bitmapCache.put(imgFile.getName(), tmpBitmap);

				} else {
					// If the cached copy could not be made, null is returned even though the file
					// has already been rewritten.
					newSize = null;
				}

			} else {
			}
		}

		return newSize;
	}

	/**
	 * 作成中図形のプレビュー描画用ビュー
	 */
	private class FigurePreviewView extends View {
		public FigurePreviewView(Context context) {
			// Draws only the figure being created, above the page, so strokes show while drawing
			// before commitPendingFigure adds them to annotationMap.
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// 作成中の図形がなければ描画しない
			if (FigureEditView.this.pendingFigure == null) {
				// With no pending figure the preview is blank, so an invalidate after
				// commitPendingFigure clears it.
				return;
			}

			int preViewPage = FigureEditView.this.pageController
					.indexToPage(FigureEditView.this.pendingFigure.filePage);
			// A one-entry map holding only the pending figure lets the controller's page drawing
			// code render it alone.
			ConcurrentHashMap<Integer, List<FigureItem>> previewFigureMap = new ConcurrentHashMap<>();
			List<FigureItem> contList = new ArrayList<FigureItem>();
			contList.add(FigureEditView.this.pendingFigure);
			previewFigureMap.put(FigureEditView.this.pendingFigure.filePage,
					contList);

			RectF pageFrame = FigureEditView.this.pageController.zoomController
					.getPageRect(preViewPage);
			PointF ofsetPoint = new PointF(pageFrame.left, pageFrame.top);

			// Drawn at the page frame's top-left, the same origin the committed figures use.
			FigureEditView.this.pageController.drawPagePair(canvas, preViewPage, ofsetPoint,
					previewFigureMap);

		}
	}
}
