package jp.TorviVex.SideBooks.DocumentView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import jp.co.renvevo.SideBooks.AppGlobal;

/**
 * Hosts the page view: lays out one or two pages per screen, draws figure items and highlights
 * over them, and keeps the page slider and history buttons in step.
 */
public class DocumentController extends FrameLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG;
	public static int viewMode;

	protected PageSurfaceView surfaceView;
	public PageRenderer pageRenderer;
	private FigureEditView figureEditView;
	private PageShadowView shadowView;
	protected CurlView curlView;

	public AppGlobal appGlobal;

	private RelativeLayout logoLayout;
	private ConstraintLayout bottomNavigation;

	private SeekBar seekBar;

	private ImageButton prevButton;		// 前頁ボタン
	private ImageButton nextButton;		// 次頁ボタン

	private RecyclerView recyclerView;

	public float viewWidth, viewHeight;
	public float frameWidth, frameHeight;		// View全体のサイズ現在値
	public float pageWidth, pageHeight;		// ページのサイズ現在値
	public float density;
	public int displayIndex;
	public int displayPageCount;
	protected int pageOffset;			// スタート位置
	private float leftMargin;
	private float scrollOffset;
	public float bindingMargin;
	private boolean firstPageOnly;
	public int pagesPerScreen = 1;				// 表示ページ数
	protected int[] markIndexes;

	public int pageBackgroundColor = Color.GRAY;	// 背景色
	protected boolean firstIsCover = true;			// 表紙分を空ける
	protected boolean curlEnabled = true;			// めくり機能オン・オフ
	protected float extraSpace = 40.0F;
	protected int lastPageMode = 0;			// 最終ページを空白より優先するか
	protected boolean doublePageEnabled = true;		// 2ページ表示するか
	public boolean animationDisabled = false;	// ページめくりアニメしないか

	private String packageName;								// パッケージ名
	protected Handler handler = new Handler();
	private boolean touchEnabled = true;
	private float dragOffset = 0.0F;
	private int scrollPosition;

	private Runnable pendingTask, delayedTask, repeatTask;

	protected DocumentItem document;

	private boolean hasLinkAnnot = false;
	private ArrayList historyList = new ArrayList<>();
	private int historyIndex = 0;
	private boolean historyNavigating = false;

	public Bitmap displayBitmap;
	public Bitmap leftPageBitmap;
	public Bitmap rightPageBitmap;
	public Bitmap backPageBitmap;
	public Bitmap frontPageBitmap;
	public Bitmap spareBitmap;
	private Bitmap cachedBitmap;
	public RectF visibleRect;
	Paint paint;

	/**
	 * Draws the figure items of one page, 1-based. A non-null page_size is used as the on-screen
	 * origin and also turns on surfaceView.scale; with null, unscaled page coordinates are used.
	 */
	private void drawPageItems(Canvas canvas, int page, PointF page_size, float offset_x, float offset_y, List<FigureItem> list) {
		 boolean on = (this.pageRenderer != null && !this.pageRenderer.released);
		 if(on && page >= 1 && page <= this.document.pageCount) {
			  FigureItem page_item;
			  PointF pt_size_item = this.pageRenderer.getPageSize(page);
			  if(pt_size_item != null) {
				   float opt = 1.0F;
				   if(page_size != null) {
					    opt = this.surfaceView.scale;
				   }

				   // layout[0] is the page scale, layout[1] and layout[2] the left and top inset
				   // of the page inside its slot.
				   float layout[] = computePageLayout(page);
				   float left = layout[1] * opt;
				   float top = layout[2] * opt;
				   float resize_rate = ((float)layout[0]) * opt;
				   float resize_rate_plus = 0.0F;
				   // Item coordinates run 0 to 10000 along the page's longer side. For a 600x800
				   // page at scale 1.5: 800 * 1.5 / 10000 = 0.12, so coordinate 5000 lands 600 px
				   // from the page edge.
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
					    // The clip is one page wide (pageWidth is the whole spread), so items
					    // can't bleed onto the facing page.
					    RectF rect_page = new RectF(draw_offset_x, draw_offset_y, draw_offset_x + ((float)this.pageWidth) / ((float)this.pagesPerScreen) * opt, draw_offset_y + (((float)this.pageHeight)) * opt);
					    canvas.clipRect(rect_page);
					    int list_size = list.size();
					    int idx_item = 0;
					    while(idx_item < list_size) {
						     // Items change style, typeface and alpha, so the paint is reset per
						     // item to stop one item's settings leaking into the next.
						     this.paint.reset();
						     this.paint.setAntiAlias(true);
						     this.paint.setStyle(Paint.Style.STROKE);
						     this.paint.setStrokeCap(Paint.Cap.ROUND);
						     this.paint.setStrokeJoin(Paint.Join.ROUND);
						     page_item = ((FigureItem)list.get(idx_item));
						     // items outside the current revision range or deleted are skipped
						     boolean visible = true;
						     // endRevision 0 means the item never expires. Without an edit view,
						     // every item is drawn, deleted ones included.
						     if(this.figureEditView != null) {
							      int revision = this.figureEditView.currentRevision;
							      visible = revision >= page_item.startRevision
									      && (page_item.endRevision == 0 || revision < page_item.endRevision)
									      && !page_item.deleted;
						     }
						     if (visible) {
									      int type_item = page_item.type;
									      if (type_item == 2) {
										      Rect rect_item = new Rect(page_item.rect);
										      rect_item.left = ((int) ((((float) rect_item.left) * resize_rate_plus) + draw_offset_x + left));
										      rect_item.top = ((int) ((((float) rect_item.top) * resize_rate_plus) + draw_offset_y + top));
										      rect_item.right = ((int) ((((float) rect_item.right) * resize_rate_plus) + draw_offset_x + left));
										      rect_item.bottom = ((int) ((((float) rect_item.bottom) * resize_rate_plus) + draw_offset_y + top));
										      int size_item = (int) (((float) page_item.size) * resize_rate_plus);
										      this.paint.setColor(page_item.color);
										      this.paint.setStyle(Paint.Style.FILL);
										      this.paint.setTypeface(Typeface.MONOSPACE);
										      this.paint.setTextSize((float) size_item);
										      Paint.FontMetrics fm = this.paint.getFontMetrics();
										      // Half a character of slack lets a line that only
										      // just overflows stay on one line.
										      int lineBreakWidth = rect_item.width() + ((int) (size_item * 0.5));
										      int nIndex = Integer.MAX_VALUE;
										      int offset = 0;
										      // First baseline: one text size below the rect top,
										      // raised by the font's bottom descent.
										      int y = (rect_item.top + size_item) - ((int) fm.bottom);
										      int countLine = 0;
										      // The loop ends when breakText returns 0, which
										      // happens once the rest of the text is empty.
										      while (nIndex != 0) {
											      nIndex = this.paint.breakText(page_item.text.substring(offset), true, lineBreakWidth, null);
											      int nlIndex = page_item.text.substring(offset).indexOf("\n");
											      // A line is cut just after its first newline so
											      // explicit breaks are kept; the newline stays in the
											      // drawn chunk.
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
										      // Empty text still counts as one line.
										      page_item.lineCount = countLine == 0 ? 1 : countLine;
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
											      Rect rect_item = new Rect(page_item.rect);
											      rect_item.left = ((int) ((((float) rect_item.left) * resize_rate_plus) + draw_offset_x + left));
											      rect_item.top = ((int) ((((float) rect_item.top) * resize_rate_plus) + draw_offset_y + top));
											      rect_item.right = ((int) ((((float) rect_item.right) * resize_rate_plus) + draw_offset_x + left));
											      rect_item.bottom = ((int) ((((float) rect_item.bottom) * resize_rate_plus) + draw_offset_y + top));
											      Bitmap bitmap_image = null;
											      // Image files are looked up by name in a folder two
											      // levels above the document data path.
											      File file_image = new File(this.document.dataPath + "/../../.memoImages" + "/" + page_item.text);
											      // The edit view's loader is used when editing;
											      // otherwise the file is decoded directly.
											      if (this.figureEditView != null)
												      bitmap_image = this.figureEditView.loadImage(file_image);
											      else
												      bitmap_image = decodeBitmapFile(file_image);

											      if (bitmap_image != null) {
												      this.paint.setFilterBitmap(true);
												      this.paint.setDither(true);
												      // The shift is signed, so alpha 128 or more comes
												      // out negative. For example 0x80 gives -128, and
												      // adding 256 gives 128.
												      int alpha = page_item.color >> 24;
												      if (alpha < 0) alpha += 256;
												      this.paint.setAlpha(alpha);
												      canvas.drawBitmap(bitmap_image, new Rect(0, 0, bitmap_image.getWidth(), bitmap_image.getHeight()), rect_item, this.paint);
												      // Alpha is restored so the selection fill and frame
												      // below are drawn opaque-based.
												      this.paint.setAlpha(255);
											      } else {
												      // When the image can't be loaded, a placeholder
												      // string is drawn in its rect instead.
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
											      // For images the item size sets the frame width, not
											      // a text size.
											      this.paint.setStrokeWidth(((float) page_item.size) * resize_rate_plus);
											      canvas.drawRect(rect_item, this.paint);
										      } else if (type_item == 0 || type_item == 1) {
											      Path path_item = new Path();
											      List<Point> pt_list = page_item.points;

											      // A selected stroke is first drawn at double width
											      // in the highlight colour. The normal-width pass on
											      // top then leaves a halo around it.
											      if (page_item.selected) {
												      this.paint.setColor(0x800080FF);
												      this.paint.setStrokeWidth(((float) page_item.size) * resize_rate_plus * 2.0F);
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
											      this.paint.setStrokeWidth(((float) page_item.size) * resize_rate_plus);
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
					    // The selection frame is drawn last, after the clip has been set, so it
					    // sits above all items. It applies only to text and image items on this
					    // page.
					    if(this.figureEditView != null && this.figureEditView.selectedItem != null) {
						     if(this.figureEditView.selectedItem.page == page && !this.figureEditView.selectedItem.deleted) {
							      int type_item = this.figureEditView.selectedItem.type;
							      if(type_item == 2 || type_item == 3) {
								       Rect rect_item = new Rect(this.figureEditView.selectedItem.rect);
								       rect_item.left = (int) (((float) rect_item.left) * resize_rate_plus + draw_offset_x + left);
								       rect_item.top = (int) (((float) rect_item.top) * resize_rate_plus + draw_offset_y + top);
								       rect_item.right = (int) (((float) rect_item.right) * resize_rate_plus + draw_offset_x + left);
								       rect_item.bottom = (int) (((float) rect_item.bottom) * resize_rate_plus + draw_offset_y + top);
								       this.figureEditView.drawSelectionFrame(canvas, rect_item);
							      }
						     }
					    }
					    canvas.restore();
				   }
			  }
		 }
	}

	static boolean isTouchEnabled(DocumentController controller) {
		return controller.touchEnabled;
	}

	/**
	 * Uses the same coordinate mapping as drawPageItems and fills each highlight rect in a fixed
	 * translucent colour, with anti-aliasing off.
	 */
	private void drawHighlights(Canvas canvas, int page, PointF origin, float offset_x, float offset_y, List<HighlightItem> list) {
		boolean on = (this.pageRenderer != null && !this.pageRenderer.released);
		if(on && page >= 1 && page <= this.document.pageCount) {
			PointF pt_size_item = this.pageRenderer.getPageSize(page);
			if(pt_size_item != null) {
				float opt = 1.0F;
				if(origin != null) {
					opt = this.surfaceView.scale;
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
						HighlightItem item = (HighlightItem)list.get(idx_item);
						Rect rect_item = new Rect();
						rect_item.left = (int) (item.rect.left * resize_rate_plus + draw_offset_x + left);
						rect_item.top = (int) (item.rect.top * resize_rate_plus + draw_offset_y + top);
						rect_item.right = (int) (item.rect.right * resize_rate_plus + draw_offset_x + left);
						rect_item.bottom = (int) (item.rect.bottom * resize_rate_plus + draw_offset_y + top);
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
		return controller.scrollPosition;
	}

	/**
	 * Recomputes pages per screen, page size, slot offset and slider range from the current view
	 * size and settings. The order matters: the offset depends on pagesPerScreen, and
	 * displayPageCount depends on the offset.
	 */
	private void layoutPages() {
		LogUtil.logDebugWithTag(TAG, "setFrameSize");
		DocumentViewUtils.clearLayoutTransition(this.logoLayout);

		this.setBackgroundColor(this.pageBackgroundColor);
		this.curlView.setBackgroundColor(this.pageBackgroundColor);

		if(viewMode == 1) {
			((TextView)this.findViewById(this.getResources().getIdentifier("mainViewTitleLabel", "id", this.packageName))).setText(this.document.title);
		}
		Button doublePageButton = (Button)this.findViewById(this.getResources().getIdentifier(
				"view_button_doublePage", "id", this.packageName));
		Button coverButton = (Button)this.findViewById(this.getResources().getIdentifier(
				"view_button_firstIsCover", "id", this.packageName));
		if(this.doublePageEnabled) {
			doublePageButton.setText(this.getResources().getIdentifier("btn_setting_DoublePage_on", "string", this.packageName));
		}
		else {
			doublePageButton.setText(this.getResources().getIdentifier("btn_setting_DoublePage_off", "string", this.packageName));
		}

		this.updateSettingButtons();

		PointF pageSize = null;
		if(this.document.fixedPageSize) {
			pageSize = new PointF(this.document.fixedPageWidth, this.document.fixedPageHeight);
		}
		else {
			pageSize = this.pageRenderer.getPageSize(this.pageRenderer.getCurrentPage());
			if(pageSize == null) {
				// Used only when the renderer can't report a size.
				pageSize = new PointF(300, 400);
			}
			else {
				// A new PointF, so the crop scaling below doesn't change the object the renderer
				// returned.
				pageSize = new PointF(pageSize.x, pageSize.y);
			}
		}

		// The crop values are fractions of the page. A 0.1 to 0.9 crop keeps 0.8 of the width.
		pageSize.x *= (this.document.cropRight - this.document.cropLeft);
		pageSize.y *= (this.document.cropBottom - this.document.cropTop);
		// Two pages fit only in a landscape view showing portrait pages.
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
		// When double pages are turned off, a spread that would fit is shown as one page. It is
		// then scaled up below to fill the width.
		if(!this.doublePageEnabled && this.pagesPerScreen > 1) {
			this.pagesPerScreen = 1;
			forcedSinglePage = true;
		}

		this.pageOffset = 0;
		// With a cover, the first slot of a spread is left empty so page 1 stands alone.
		if(this.firstIsCover) {
			this.pageOffset = this.pagesPerScreen - 1;
		}

		float spreadWidth = pageSize.x * this.pagesPerScreen;
		float spreadHeight = pageSize.y;
		// Fits the spread by its tighter dimension. A 1200x800 view with two 600x800 pages gives
		// ratio 1.5 on both sides, so the spread gets full height: 800 tall and 1200 wide.
		if(spreadWidth / spreadHeight > this.viewWidth / this.viewHeight) {
			this.pageWidth = this.viewWidth;
			this.pageHeight = spreadHeight * (this.viewWidth / spreadWidth);
		}
		else {
			this.pageHeight = this.viewHeight;
			this.pageWidth = spreadWidth * (this.viewHeight / spreadHeight);
		}

		int totalSlots = this.document.pageCount + this.pageOffset;
		// For example, 11 pages plus a 1-slot cover offset make 12 slots, which is 6 screens of
		// two.
		this.displayPageCount = (int)Math.ceil(((float)totalSlots) / this.pagesPerScreen);
		if(this.lastPageMode == 1) {
			// Replaces the cover offset with the number of blank slots the last screen would have.
			// Those blanks move to the front so the last screen is full: 11 pages, no cover, 2 per
			// screen gives 6 screens and an offset of 1.
			this.pageOffset = this.displayPageCount * this.pagesPerScreen - totalSlots;
		}
		this.curlView.setViewSize(((int)this.viewWidth), ((int)this.viewHeight));

		if(forcedSinglePage) {
			this.surfaceView.scale = (this.viewWidth / (this.pageWidth + 1.0f));
		}
		else {
			this.surfaceView.scale = 1.0f;
		}

		this.leftMargin = (50.0f * this.density);
		this.frameWidth = (this.pageWidth + (this.extraSpace * this.density));
		this.frameHeight = this.pageHeight;
		// Slider positions run 0 to displayPageCount - 1, one per screen.
		this.seekBar.setMax(this.displayPageCount - 1);
		this.updateSeekBarDrawables();
		this.clearPageBitmaps();
		boolean curlMode = false;
		// Curl is used only at scale 1 with animation on, so a forced single page never curls.
		if(this.curlEnabled && this.surfaceView.scale == 1.0f && !this.animationDisabled) {
			curlMode = this.curlEnabled;
		}

		this.setCurlMode(curlMode);

		if(this.recyclerView != null) {
			this.hideMenus();
		}

		this.shadowView.setAnimationEnabled(!this.animationDisabled);
	}

	static Bitmap getCachedBitmap(DocumentController controller) {
		return controller.cachedBitmap;
	}

	/**
	 * Next is disabled at the newest history entry and prev at the oldest. Disabled buttons are
	 * dimmed to 0.3 alpha.
	 */
	private void updateNavButtons() {
		if(this.historyIndex == (this.historyList.size() - 1)) {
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
	 * Returns one list per page, indexed by page - 1. Each line of linkannot.txt is: page TAB
	 * left,top,right,bottom TAB link value, with an optional TAB text.
	 */
	private ArrayList<ArrayList<PageMetadata>> getAryLinkAnnot() {
		ArrayList<ArrayList<PageMetadata>> list = new ArrayList<ArrayList<PageMetadata>>();
		for(int index = 0; index < this.document.pageCount; ++index) {
			list.add(index, new ArrayList<PageMetadata>());
		}

		this.hasLinkAnnot = false;
		File file = new File(this.document.dataPath + "/linkannot.txt");
		// Only IOException is caught here. A line that fails to parse throws out of the method.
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
					item.page = Integer.parseInt(tokenizer.nextToken());
					StringTokenizer rectTokenizer = new StringTokenizer(tokenizer.nextToken(), ",");
					Rect rect = new Rect();
					rect.left = Integer.parseInt(rectTokenizer.nextToken());
					rect.top = Integer.parseInt(rectTokenizer.nextToken());
					rect.right = Integer.parseInt(rectTokenizer.nextToken());
					rect.bottom = Integer.parseInt(rectTokenizer.nextToken());
					item.rect = rect;
					item.linkValue = Integer.parseInt(tokenizer.nextToken());
					if(tokenizer.hasMoreTokens()) {
						item.linkText = "" + tokenizer.nextToken();
					}

					// hasLinkAnnot becomes true once any link line has been read.
					list.get(item.page - 1).add(item);
					this.hasLinkAnnot = true;
				}
			} finally {
				// reader stays null if opening the file failed, so only a stream that was opened
				// is closed.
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
	 * With nombre.txt present, labels come from the file and the bottom navigation is shown.
	 * Without it, labels are plain numbers and the navigation is hidden.
	 */
	private ArrayList<String> getAryNombre() {
		this.bottomNavigation.setVisibility(View.VISIBLE);
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(this.document.dataPath + "/nombre.txt");
		if(file.exists()) {
			int index = 0;
			while(index < this.document.pageCount) {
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
						String key = tokenizer.nextToken();
						String value = tokenizer.nextToken();
						// A line "S TAB n" sets the first number given to unlabeled pages; a later
						// S line replaces an earlier one. Any other line is "page TAB label", with
						// page 1-based.
						if(key.equals("S")) {
							pageNumber = Integer.parseInt(value);
						}
						else {
							list.set(Integer.parseInt(key) - 1, value);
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

			// Only unlabeled pages consume numbers. With S = 3 and pages 1 and 2 labeled, page 3
			// gets 3 and page 4 gets 4.
			int pageIndex = 0;
			while(pageIndex < this.document.pageCount) {
				if(list.get(pageIndex) == null) {
					Locale locale = Locale.getDefault();
					// Locale.JAPAN is ja_JP and Locale.JAPANESE is ja. Any other locale, ja
					// variants included, gets the English form.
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
			this.bottomNavigation.setVisibility(View.GONE);
			int pageNumber = 1;
			while(pageNumber <= this.document.pageCount) {
				list.add(pageNumber - 1, String.format("%d", pageNumber));
				++pageNumber;
			}
		}

		return list;
	}

}
