package jp.TorviVex.SideBooks.DocumentView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.TypedValue;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import jp.co.renvevo.SideBooks.AppGlobal;

public class DocumentController extends FrameLayout implements View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String logTag;
	static int DEFAULT_PAGE_ID;
	// 現在のページ
	public int currentPage;
	public int pageCount;
	private LinearLayoutManager layoutManager;
	private int gestureIndex;
	private int pendingPage;
	public boolean isSpread;
	public float viewWidth;
	public float viewHeight;
	public float pageWidth;
	public float pageHeight;
	public int viewMode;
	public AppGlobal appGlobal;
	protected DocumentInfo document;
	public Bitmap prevPageBitmap;
	public Bitmap currentPageBitmap;
	public PageRenderer pageLayout;
	public Bitmap nextPageBitmap;
	public Bitmap blankBitmap;
	private float edgeWidth;
	// 今のページの前のページ本文取得
	public Bitmap prevBitmap;
	private float downX;
	// 今のページ本文取得
	public Bitmap currentBitmap;
	private DocumentEditor documentEditor;
	private float downY;
	// 今のページの次のページ本文取得
	public Bitmap nextBitmap;
	private float lastLocalX;
	public RectF clipRect;
	private float lastLocalY;
	public RectF currentPageRect;
	private float velocityX;
	public RectF nextPageRect;
	private float velocityY;
	private float prevVelocityX;
	private float prevVelocityY;
	private long dragStartTime;
	private float zoomStartSize;
	private float zoomStartScale;
	private Runnable delayedTask;
	private boolean isPaused;
	protected Handler handler = new Handler();
	private boolean firstLayout = true;
	public boolean hasSelection = false;
	private boolean locked = false;
	private boolean historyLocked = false;
	private int bookmarkIndex = 0;
	private String fromMode = "none";
	private PointF logicalSwipeOffset = new PointF(0.0F, 0.0F);
	private Handler delayHandler = null;
	public int pageIndexOffset = 1;
	public boolean autoZoom = false;
	public int backgroundColor = -7829368;
	protected boolean firstIsCover = true;
	protected boolean curlEnabled = true;
	protected float pageMargin = 40.0F;
	protected int layoutMode = 0;
	protected boolean doublePage = true;
	private float maxZoom = 16.0F;
	protected boolean pageNumberVisible = true;
	private boolean initialized = false;
	public int scrollDirection = 1;
	public ArrayList pageList = null;
	private ArrayList markList = null;
	public Map pageMap = null;
	private ArrayList pageItems = null;
	private ArrayList taskList = new ArrayList<>();
	private boolean layoutDone = false;
	protected int[] leftPageCoords;
	protected int[] curPageState;
	protected int[] nextPageIds;
	private String documentName;
	private DocumentListener listener;
	private Activity hostActivity;
	public float density;
	protected CurlView curlView;
	protected ZoomController zoomController;
	private PageFlipView pageFlipView;
	private ProgressBar progressBar;
	private RelativeLayout overlayLayout;
	public PageOverlayView pageOverlayView;
	private TextView pageLabel;
	private ConstraintLayout constraintRoot;
	private ViewGroup controlPanel;
	private LinearLayout headerLayout;
	private RelativeLayout footerLayout;
	private LinearLayout buttonLayout;
	private Button actionButton;
	private ImageButton menuButton;

	private boolean handleTouchEvent(View view, MotionEvent motionEvent) {
		boolean handled = updateGestureState(motionEvent, density * 12.0F);
		// A long press is armed only on Down and fires after 1000 ms. It is not armed while a
		// selection exists, while one is already pending, inside either edge strip, or for non-PDF
		// files.
		if (fromMode.equals("Down")) {

			isPaused = zoomController.isPaused();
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
					DocumentController.setPaused(DocumentController.this, true);
					DocumentController.getListener(DocumentController.this).onPageSelected(110);
					DocumentController.setDelayHandler(DocumentController.this, null);
				}
			}, 1000);

		} else {
			// Any later event cancels a pending long press unless a selection is active.
			if (!hasSelection) {
				if (delayHandler != null) {
					delayHandler.removeCallbacksAndMessages(null);
					delayHandler = null;
				}
			}
		}
		// While a selection exists, every gesture is consumed here and nothing scrolls or turns
		// pages.
		if (hasSelection == true)
			return true;

		if (fromMode.equals("Click")) {

			// An edge tap at zoom 1 animates through zoomController and is limited to
			// 1..pageCount. When zoomed, goToPreviousPage and goToNextPage are used instead.
			if (motionEvent.getX() < edgeWidth) {
				if (zoomController.zoom == 1.0f) {
					if (currentPage > 1) {
						zoomController.moveToPage(
								currentPage - 1,
								6);
					}
				} else {
					goToPreviousPage();
				}
			} else if (motionEvent.getX() > viewWidth - edgeWidth) {
				if (zoomController.zoom == 1.0f) {
					if (currentPage < pageCount) {
						zoomController.moveToPage(
								currentPage + 1,
								6);
					}
				} else {
					goToNextPage();
				}
			} else {
				// A pending single-tap task means a second tap came within 250 ms, so this is a
				// double tap. Cancelling the task stops the single-tap action from also running.
				if (delayedTask != null) {
					// 2回タップされたとき
					handler.removeCallbacks(delayedTask);
					delayedTask = null;
					LogUtil.logDebugWithTag(logTag, "DoubleTap");
					setControllPannelVisible(false);
					setCurling(false);
					zoomStartScale = zoomController.zoom;
					// When the page is already zoomed, a double tap fits the page under the
					// finger. Otherwise it zooms in at the tap point.
					if (zoomStartScale > 1.0f) {
						zoomController.fitToPage(zoomController
								.findPageAt(motionEvent.getX(),
										motionEvent.getY()));
					} else {
						zoomController.zoomInAt(
								motionEvent.getX(),
								motionEvent.getY(),
								8);
					}
				} else {
					// 1回だけタップされたとき
					final float tapX = motionEvent.getX();
					final float tapY = motionEvent.getY();
					// The single tap is delayed 250 ms so a second tap can still turn it into a
					// double tap. If a drag has started by then, it only restores curling.
					delayedTask = new Runnable() {
						@Override
						public void run() {
							handler.removeCallbacks(this);
							DocumentController.setDelayedTask(DocumentController.this, null);
							if (DocumentController.isDragging(DocumentController.this)) {
								setCurling(true);
								return;
							}
							LogUtil.logDebugWithTag(DocumentController.getLogTag(), "SingleTap");
							DocumentController controller = DocumentController.this;
							if (!DocumentController.notifyPageChosen(controller,
									DocumentController.hitTestPageAt(controller, tapX, tapY))) {
								if (DocumentController.isTouchEnabled(DocumentController.this)) {
									DocumentController.setPaused(DocumentController.this, false);
									return;
								}
								DocumentController.setPaused(DocumentController.this, true);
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
			// These lines replace the time-scaled values above, so velocity ends up as the pixel
			// delta of the last move event.
			velocityX = (motionEvent.getX() - lastLocalX);
			velocityY = (motionEvent.getY() - lastLocalY);

			PointF tAos = zoomController.scrollBy(
					(motionEvent.getX() - lastLocalX),
					(motionEvent.getY() - lastLocalY), true);
			// The offset grows on an axis only while scrollBy returns 0 there, and any nonzero
			// return resets it to 0. DragEnd therefore sees only movement that did not scroll the
			// content.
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
			// A page turn needs a mainly horizontal drag and more than edgeWidth of accumulated
			// offset. A positive offset (finger moved right) goes back one page and a negative one
			// goes forward, each limited to 1..pageCount.
			if (Math.abs(downX - motionEvent.getX()) > Math.abs(downY - motionEvent.getY())
					&& logicalSwipeOffset.x > edgeWidth) {
				if (currentPage > 1)
					zoomController
							.moveToPage(currentPage - 1, 8);
			} else if (Math.abs(downX - motionEvent.getX()) > Math.abs(downY - motionEvent.getY())
					&& logicalSwipeOffset.x < -edgeWidth) {
				if (currentPage < pageCount)
					zoomController
							.moveToPage(currentPage + 1, 8);
			} else {
				// The larger of the last two deltas is used, so a finger that slows just before
				// lifting still flings.
				if (Math.abs(velocityX) < Math.abs(prevVelocityX))
					velocityX = prevVelocityX;
				if (Math.abs(velocityY) < Math.abs(prevVelocityY))
					velocityY = prevVelocityY;

				// A fling needs more than density * 10 pixels of combined movement, which is 30 px
				// at density 3. A slower release re-enables curling.
				if (Math.hypot(velocityX, velocityY) > density * 10) {
					zoomController.fling(velocityX,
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
			// Zoom follows the ratio of finger distances to the start. For example, zoom 2 with
			// fingers moving from 200 px to 300 px apart gives 3. The result is clamped to
			// 1..maxZoom.
			float tNewScale = zoomStartScale * (tNewDistance / zoomStartSize);
			LogUtil.logDebugWithTag("MainView", "zoomAtScale:" + tNewScale);
			if (tNewScale < 1.0f) {
				tNewScale = 1.0f;
			}
			if (tNewScale > maxZoom) {
				tNewScale = maxZoom;
			}
			zoomController.zoomTo(tNewScale, (motionEvent.getX(0) + motionEvent
					.getX(1)) / 2, (motionEvent.getY(0) + motionEvent
					.getY(1)) / 2, 1);
			// Clearing both velocity pairs stops a leftover drag speed from causing a fling after
			// a pinch.
			velocityX = velocityY = 0;
			prevVelocityX = prevVelocityY = 0;
			return handled;
		} else if (fromMode.equals("PinchEnd")) {
			// ピンチ変形終了
			logicalSwipeOffset.set(0, 0);
			onPageFlipAction(2);
		}

		return handled;
	}

	private void jumpToPage(int page) {
		pendingPage = 0;
		// The layout manager position is the page index minus one.
		gestureIndex = pageToIndex(page) - 1;
		layoutManager.scrollToPositionWithOffset(gestureIndex, 0);

	}

	/**
	 * The 1 x 1 white bitmap is created once and shared by every empty slot. Plain bitmaps and
	 * rects become null, and page ids become DEFAULT_PAGE_ID.
	 */
	private void clearPageBitmaps() {
		if (blankBitmap == null) {
			blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			blankBitmap.eraseColor(Color.WHITE);
		}

		prevPageBitmap = blankBitmap;
		prevBitmap = null;
		clipRect = null;
		leftPageCoords[0] = leftPageCoords[1] = DEFAULT_PAGE_ID;
		currentPageBitmap = blankBitmap;
		currentBitmap = null;
		currentPageRect = null;
		curPageState[0] = curPageState[1] = DEFAULT_PAGE_ID;
		nextPageBitmap = blankBitmap;
		nextBitmap = null;
		nextPageRect = null;
		nextPageIds[0] = nextPageIds[1] = DEFAULT_PAGE_ID;
	}

	private void advancePage(int i) {
		// Nothing happens once the renderer is missing or cancelled. With i == 0, the progress bar
		// is hidden and the reading position is saved.
		if (pageLayout == null || pageLayout.cancelled)
			return;
		preloadPageAt(currentPage + i);
		zoomController.refresh();
		if (curlEnabled) {
			curlView.setCurlState(0);
		}
		if (i == 0) {
			progressBar.setVisibility(View.INVISIBLE);
			refreshLayout();
		}

	}

	/**
	 * Realigns the three cached slots (previous, current, next) after currentPage changes, so that
	 * a page already rendered is reused instead of redrawn. Each slot holds up to two page ids
	 * because a spread shows two pages. All reads come from the clones and locals taken first, so
	 * a slot that is overwritten early still supplies its old content to a later slot. A slot
	 * whose wanted page is found nowhere is reset to the shared blank bitmap, and one whose page
	 * is already in place is left untouched.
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
		Bitmap oldPrevBitmap = prevBitmap;
		Bitmap oldCurrentBitmap = currentBitmap;
		Bitmap oldNextBitmap = nextBitmap;
		RectF oldClipRect = clipRect;
		RectF currentRect = currentPageRect;
		RectF nextRect = nextPageRect;

		if (previousPage == pagesRight[0] || previousPage == pagesRight[1]) {
			prevPageBitmap = oldCurrentPageBitmap;
			prevBitmap = oldCurrentBitmap;
			clipRect = currentRect;
			leftPageCoords = pagesRight.clone();
		} else if (previousPage == pagesPrev[0]
				|| previousPage == pagesPrev[1]) {
			prevPageBitmap = bitmap;
			prevBitmap = oldNextBitmap;
			clipRect = nextRect;
			leftPageCoords = pagesPrev.clone();
		} else if (previousPage != pagesLeft[0]
				&& previousPage != pagesLeft[1]) {
			prevPageBitmap = blankBitmap;
			prevBitmap = null;
			clipRect = null;
			leftPageCoords[0] = leftPageCoords[1] = DEFAULT_PAGE_ID;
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
			curPageState[0] = curPageState[1] = DEFAULT_PAGE_ID;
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
			nextPageIds[0] = nextPageIds[1] = DEFAULT_PAGE_ID;
		}

		// A redraw and save are needed only when the current slot changed. Moving the previous or
		// next slot alone leaves the visible page the same.
		if (shouldRefresh) {
			advancePage(0);
		}
	}

	private void toggleSetting(int i) {
		switch (i) {
		case 1:
			layoutMode = layoutMode == 0 ? 1 : 0;
			break;
		case 2:
			// The margin cycles 40 → 4 → 0 → 40. Any other value goes to 4.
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
		historyLocked = true;
		resetLayout();
		applySettings();
	}

	private void notifyListener() {
		listener.onPreviousPage();
	}

	private void applySettings() {
		// The document stores these flags as 1/0 integers.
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

	private void updatePageLabel() {
		RectF PageRect = zoomController.getPageRect(indexToPage(documentEditor.figureCounter));
		PointF pointPageSize = pageLayout.getPageSize(documentEditor.figureCounter);
		float[] pageInfo = computePageLayout(documentEditor.figureCounter);
		float pageTop = pageInfo[1] * zoomController.zoom;
		float pageY = pageInfo[2] * zoomController.zoom;
		float pageZoom = pageInfo[0] * zoomController.zoom;
		// The scale uses the longer page side divided by 10000. For example, pageZoom 0.5 on a
		// 2000 x 1000 page gives 0.1 px per unit of lastTouchPoint.
		float pageZoom2 = pointPageSize.x > pointPageSize.y ? pageZoom
				* pointPageSize.x / 10000.0f : pageZoom
				* pointPageSize.y / 10000.0f;
		float rectLeft = PageRect.left;
		float rectTop = PageRect.top;

		int pageIndex = firstPageOfIndex(indexToPage(documentEditor.figureCounter))
				+ (layoutMode == 1 && pageIndexOffset > 1 ? 0 : 1);

		// On a spread, the editor for the second page is shifted right by one page width at the
		// current zoom.
		if (pageIndexOffset > 1 && documentEditor.figureCounter == pageIndex) {
			rectLeft += (pageWidth / pageIndexOffset) * zoomController.zoom;
		}
		Rect rect = new Rect();
		rect.left = (int) (rectLeft + (pageZoom2 * documentEditor.lastTouchPoint.x) + pageTop);
		rect.top = (int) (rectTop + (pageZoom2 * documentEditor.lastTouchPoint.y) + pageY);
		// The text size in px is (fontSize + 2) * 40 * pageZoom2. For fontSize 10 at pageZoom2
		// 0.1, that is 48 px. The box is raised by 15% of that size and is 8 times that size wide.
		rect.top = rect.top
				- (int) ((documentEditor.penButton.fontSize + 2)
						* 40 * pageZoom2 * 0.15);
		rect.right = rect.left
				+ (int) ((documentEditor.penButton.fontSize + 2) * 40 * pageZoom2) * 8;

		documentEditor.textEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((documentEditor.penButton.fontSize + 2)
				* 40 * pageZoom2));
		documentEditor.textEditor.setTextColor(documentEditor.penButton.color);
		documentEditor.showTextEditor(rect, "");
	}

	private void refreshLayout() {
		int page = pageToIndex(currentPage);
		int previousPage = document.lastReadPage;
		document.lastReadPage = page;
		Calendar cal = Calendar.getInstance(); // カレンダーのインスタンスを生成
		// タイムゾーン設定
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The last-read time is stored as GMT, not local time.
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		document.lastReadDate = df.format(cal.getTime());

		// The listener is told only when the page index changed, though the date is refreshed on
		// every call. figureEdited is 1 when the editor has any history.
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

}
