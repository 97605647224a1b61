/*
 * Shows a grid of page thumbnails for one book and finishes with the chosen page number as the
 * activity result. onCreate reads the book from the intent, builds page labels, wraps them in
 * ThumbItem objects and gives them to a ThumbAdapter. onWindowFocusChanged sizes the columns and
 * attaches the adapter. Scrolling calls requestLoad, which decodes thumbnail files on a background
 * thread and posts the drawing to the main thread through handler. Each image view carries a
 * six-digit page tag so that it can be found again. The toolbar buttons finish with fixed codes of
 * 0 or below.
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.document.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class BookThumbActivity extends BaseActivity {

	private AppGlobal appGlobal;

	/**
	 * Views of one grid cell, kept as the cell's tag so that a recycled cell skips findViewById.
	 */
	private static class ThumbViewHolder {
		TextView label;
		ImageView thumbnail;
		ImageView bookmarkIcon, noteIcon, highlightIcon;
	}

	/**
	 * A pageNumber of 0 with a null label and imagePath is the cover cell that buildItems adds
	 * when firstIsCover is nonzero.
	 */
	private static class ThumbItem {
		public int pageNumber = 0;
		public String label = null, imagePath = null;
	}

	private static class ThumbAdapter extends ArrayAdapter {

		private LayoutInflater inflater;

		/**
		 * getView calls contains on all three lists with a boxed Integer page number. They must be
		 * set before the adapter is attached, and they only match if they hold Integer values.
		 */
		public ArrayList bookmarkedPages = null, notedPages = null, highlightedPages = null;
		/**
		 * currentPage gets the light-gray background; thumbSize is the image height in pixels and
		 * also sets the icon size.
		 */
		public int currentPage, thumbSize;

		public ThumbAdapter(Context context, List objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ThumbViewHolder holder;

			if (convertView == null) {

				// Sizes are applied only when a cell is inflated, so recycled cells keep their old
				// sizes. Example: thumbSize 300 gives 300 / 4.5 = 66.67, so iconSize is 66 and the
				// note and highlight bottom margins are floor(66 / 4.0) = 16.
				int iconSize = (int) Math.floor((double) thumbSize / 4.5);

				convertView = inflater.inflate(R.layout.activity_thumb_item, null);

				holder = new ThumbViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.ThumbLabel);

				holder.thumbnail = (ImageView) convertView.findViewById(R.id.ThumbImage);
				RelativeLayout.LayoutParams thumbLayoutParams = (RelativeLayout.LayoutParams) holder.thumbnail
						.getLayoutParams();
				thumbLayoutParams.height = thumbSize;
				holder.thumbnail.setLayoutParams(thumbLayoutParams);

				holder.noteIcon = (ImageView) convertView.findViewById(R.id.NoteIcon);
				RelativeLayout.LayoutParams noteLayoutParams = (RelativeLayout.LayoutParams) holder.noteIcon
						.getLayoutParams();
				noteLayoutParams.width = iconSize;
				noteLayoutParams.height = iconSize;
				noteLayoutParams.bottomMargin = (int) Math.floor((float) iconSize / 4.0);
				holder.noteIcon.setLayoutParams(noteLayoutParams);

				holder.highlightIcon = (ImageView) convertView.findViewById(R.id.HighlightIcon);
				RelativeLayout.LayoutParams highlightLayoutParams = (RelativeLayout.LayoutParams) holder.highlightIcon
						.getLayoutParams();
				highlightLayoutParams.width = iconSize;
				highlightLayoutParams.height = iconSize;
				highlightLayoutParams.bottomMargin = (int) Math.floor((float) iconSize / 4.0);
				holder.highlightIcon.setLayoutParams(highlightLayoutParams);

				holder.bookmarkIcon = (ImageView) convertView.findViewById(R.id.BookmarkIcon);
				RelativeLayout.LayoutParams bookmarkLayoutParams = (RelativeLayout.LayoutParams) holder.bookmarkIcon
						.getLayoutParams();
				bookmarkLayoutParams.width = iconSize;
				bookmarkLayoutParams.height = iconSize;
				holder.bookmarkIcon.setLayoutParams(bookmarkLayoutParams);

				convertView.setTag(holder);

			} else {
				holder = (ThumbViewHolder) convertView.getTag();
			}

			// Clears the recycled image so that a cell reused for another page doesn't show the
			// old page until requestLoad draws the new one.
			holder.thumbnail.setImageBitmap(null);

			ThumbItem item = (ThumbItem) getItem(position);

			if (item != null) {

				holder.label.setText(item.label);
				// Page 12 gets the tag "000012", the same string requestLoad builds to find this
				// view; the cover's tag is "000000".
				holder.thumbnail.setTag(String.format("%1$06d", item.pageNumber));

				if (item.pageNumber == currentPage) {
					convertView.setBackgroundColor(Color.LTGRAY);
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}

				if (notedPages.contains(item.pageNumber)) {
					holder.noteIcon.setVisibility(View.VISIBLE);
				} else {
					holder.noteIcon.setVisibility(View.INVISIBLE);
				}

				if (highlightedPages.contains(item.pageNumber)) {
					holder.highlightIcon.setVisibility(View.VISIBLE);
				} else {
					holder.highlightIcon.setVisibility(View.INVISIBLE);
				}

				if (bookmarkedPages.contains(item.pageNumber)) {
					holder.bookmarkIcon.setVisibility(View.VISIBLE);
				} else {
					holder.bookmarkIcon.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

	}

	/**
	 * thumbSize is in pixels and can shrink in onWindowFocusChanged; density is the display's
	 * scaledDensity; pageLabels holds the label of page n at index n - 1.
	 */
	private ThumbAdapter thumbAdapter;
	private int thumbSize;
	private DocumentItem bookItem;
	private GridView gridView;
	private float density;
	private ArrayList pageLabels;

	/**
	 * Built on first use with the sizes of that first call and reused afterwards.
	 */
	private Bitmap placeholderBitmap = null;
	/**
	 * Shared by createShadowedBitmap and reset before each drawing step; its callers run in
	 * runnables posted through handler.
	 */
	private Paint paint = new Paint();
	private Handler handler = new Handler();

	/**
	 * loadTask is non-null while a load pass runs. pendingRefresh records a requestLoad call made
	 * during a pass. needsRefresh records that a visible cell got the placeholder.
	 */
	private Runnable loadTask = null;
	private boolean pendingRefresh = false, needsRefresh = false;

	/**
	 * Returns totalPage labels, indexed by page minus one. In nombre.txt, a tab-separated line
	 * "N<tab>label" sets page N's label, and "S<tab>n" sets the first number for generated labels.
	 * Without the file, the labels are "1" to "N".
	 */
	private ArrayList loadPageNames() {
		ArrayList pageNames = new ArrayList();
		File nameFile = new File(bookItem.tag + "/nombre.txt");

		if (nameFile.exists()) {

			// 一旦ページラベルがないことを示す null を挿入する
			for (int i = 0; i < bookItem.totalPage; i++)
				pageNames.add(i, null);

			BufferedReader reader = null;
			// Generated labels count from here; because S lines are read in order, the last valid
			// S line wins.
			int page = 1;

			try {
				try {
					FileInputStream inputStream = new FileInputStream(nameFile);
					reader = new BufferedReader(new InputStreamReader(inputStream));

					String line;
					while ((line = reader.readLine()) != null) {
						StringTokenizer items = new StringTokenizer(line, "\t");
						// A line without two tokens, a key that is not a number or is out of range
						// is skipped, and its page gets a generated label below.
						try {
							String key = items.nextToken();
							String value = items.nextToken();

							// Example: "5<tab>iv" stores "iv" at index 4. A key of 0 or above
							// totalPage makes set throw IndexOutOfBoundsException. A bad S value
							// leaves page unchanged.
							if (key.equals("S"))
								page = Integer.parseInt(value);
							else
								pageNames.set(Integer.parseInt(key) - 1, value);
						} catch (RuntimeException ex) {
						}
					}

				} finally {
					// reader stays null if opening the file failed; closing it also closes the
					// underlying stream.
					if (reader != null)
						reader.close();
				}
			} catch (IOException ex) {
				// 読み込めなかったページには下で連番のラベルを付ける
			}

			// ページラベルの存在しない（または不足している）ページには連番のラベルを生成する
			for (int i = 0; i < bookItem.totalPage; i++) {
				if (pageNames.get(i) == null) {
					Locale locale = Locale.getDefault();
					// Only the exact ja_JP and ja locales get the Japanese suffix; any other
					// locale gets the "Page" prefix.
					if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
						pageNames.set(i, String.valueOf(page) + "ページ");
					else
						pageNames.set(i, "Page " + String.valueOf(page));

					// The counter advances only for generated labels. Example: three pages with
					// only page 2 labeled "A" give "Page 1", "A", "Page 2".
					page++;
				}
			}

			return pageNames;

		} else {
			// Plain numbers without a locale prefix or suffix.
			for (int i = 0; i < bookItem.totalPage; i++)
				pageNames.add(i, String.format("%d", i + 1));

			return pageNames;
		}
	}

	/**
	 * Needs pageLabels loaded first with at least totalPage entries. Item positions are page - 1,
	 * plus one when a cover item comes first. Example: tag "/b", page 7 and extension "jpg" give
	 * imagePath "/b/thumbs/000007.jpg".
	 */
	private ArrayList buildItems(DocumentItem item) {

		final ArrayList items = new ArrayList();

		if (item.firstIsCover != 0) {
			ThumbItem thumbItem = new ThumbItem();
			items.add(thumbItem);
		}

		for (int i = 1; i <= item.totalPage; i++) {
			final String pageName = (String) pageLabels.get(i - 1);
			final ThumbItem thumbItem = new ThumbItem();
			thumbItem.pageNumber = i;
			thumbItem.label = pageName;
			thumbItem.imagePath = item.tag + "/thumbs/" + String.format("%1$06d", i) + "." + item.thumbExtension;

			items.add(thumbItem);
		}

		return items;
	}

	/**
	 * @brief	サムネイル用画像に影付き版を生成する
	 */
	private Bitmap createShadowedBitmap(Bitmap srcBitmap, int maxWidth, int maxHeight, int offset) {

		// Fits the source inside maxWidth by maxHeight, less offset on every side, while keeping
		// its aspect ratio. It then draws, in order, an outer blur shadow, a half-alpha mask, a
		// gray mask 2 px larger and the image at (1, 1) onto an ARGB_4444 bitmap sized to the
		// blurred mask.
		if (srcBitmap == null)
			return null;

		int adjustedWidth = maxWidth;
		int adjustedHeight = maxHeight;

		adjustedWidth -= offset * 2;
		adjustedHeight -= offset * 2;

		int realWidth = srcBitmap.getWidth();
		int realHeight = srcBitmap.getHeight();

		// Example: max 200x300 and offset 6 give a 188x288 box. A 600x300 source takes the width,
		// giving a height of 188 * 300 / 600 = 94. A 300x600 source takes the height, giving a
		// width of 288 * 300 / 600 = 144.
		if (realWidth > realHeight)
			adjustedHeight = adjustedWidth * realHeight / realWidth;
		else
			adjustedWidth = adjustedHeight * realWidth / realHeight;

		final Rect rect = new Rect(0, 0, adjustedWidth, adjustedHeight);

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, adjustedWidth, adjustedHeight, true);
		Bitmap alphaBitmap = scaledBitmap.extractAlpha();

		paint.reset();
		paint.setMaskFilter(new BlurMaskFilter(offset, Blur.OUTER));

		int offsets[] = new int[2];

		// The blurred mask is larger than the image, and offsets receives its shift from the
		// image's origin; drawing at -offsets puts the plain mask back in line.
		Bitmap shadowBitmap = scaledBitmap.extractAlpha(paint, offsets);
		Bitmap bitmap = Bitmap.createBitmap(shadowBitmap.getWidth(), shadowBitmap.getHeight(), Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);

		paint.reset();
		canvas.drawBitmap(shadowBitmap, 0.0f, 0.0f, paint);

		paint.setAlpha(0x7f);
		canvas.drawBitmap(alphaBitmap, (float) -offsets[0], (float) -offsets[1], paint);

		paint.reset();
		paint.setColor(0xff666666);
		// A mask drawn with a colored paint takes that color, so this stretched copy forms a gray
		// edge one pixel past the image drawn at (1, 1).
		canvas.drawBitmap(alphaBitmap, rect, new Rect(0, 0, adjustedWidth + 2, adjustedHeight + 2), paint);

		paint.reset();
		paint.setDither(true);
		canvas.drawBitmap(scaledBitmap, 1.0f, 1.0f, paint);

		return bitmap;
	}

	/**
	 * @brief プレースホルダー用のビットマップを取得する（初回はデータロード）
	 */
	private Bitmap getPlaceholderBitmap(int maxWidth, int maxHeight, int offset) {

		// Later calls with other sizes still get the first result; requestLoad then passes this
		// bitmap through createShadowedBitmap again.
		if (placeholderBitmap == null) {
			placeholderBitmap = createShadowedBitmap(
					BitmapFactory.decodeResource(getResources(), R.drawable.default_image), maxWidth, maxHeight, offset);
		}

		return placeholderBitmap;
	}

	/**
	 * @brief	データ再構築要求
	 */
	private void requestLoad() {

		// Scroll events call this often, so only one pass runs at a time. A call during a pass
		// only sets pendingRefresh, and the pass's last step schedules another pass.
		if (loadTask != null) {
			pendingRefresh = true;
			return;
		}

		// Cleared here so that only placeholders drawn in this pass cause a retry.
		needsRefresh = false;

		final GridView grid = gridView;

		loadTask = new Runnable() {
			@Override
			public void run() {

				// Walks every item on the background thread. It loads an item only when some view
				// in the grid still carries that page's tag, meaning the cell is bound and not yet
				// loaded.
				for (int i = 0; i < thumbAdapter.getCount(); i++) {

					final ThumbItem thumbItem = (ThumbItem) thumbAdapter.getItem(i);
					final String tag = String.format("%1$06d", thumbItem.pageNumber);
					ImageView thumbView = null;

					try {
						thumbView = (ImageView) grid.findViewWithTag(tag);
					} catch (NullPointerException ex) {
					}

					if ((thumbView != null) && (thumbItem.pageNumber != 0)) {
						try {

							Bitmap bitmap = null;

							File imageFile = new File(thumbItem.imagePath);

							// A missing file, or data that decodeStream can't read, leaves bitmap
							// null, so the main-thread step shows the placeholder.
							if (imageFile.exists()) {
								FileInputStream inputStream = new FileInputStream(imageFile);
								try {
									bitmap = BitmapFactory.decodeStream(inputStream);
								} finally {
									inputStream.close();
								}
							}

							final Bitmap captured = bitmap;

							handler.post(new Runnable() {
								@Override
								public void run() {

									Bitmap bitmap = captured;
									// Looked up again on the main thread because the cell may have
									// been recycled for another page since the decode; then the
									// tag no longer matches and the result is dropped.
									ImageView thumbView = (ImageView) grid.findViewWithTag(tag);

									if (thumbView != null) {

										RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) thumbView
												.getLayoutParams();

										// Landscape thumbnails widen the view to thumbSize;
										// portrait ones keep the width from the layout.
										if ((bitmap != null) && (bitmap.getWidth() > bitmap.getHeight()))
											layoutParams.width = thumbSize;

										// Example: density 2 gives a 6 px shadow and doubles the
										// padded view size passed as the fit box.
										int offset = (int) (3.0f * density);

										int maxWidth = layoutParams.width - thumbView.getPaddingLeft()
												- thumbView.getPaddingRight();
										int maxHeight = layoutParams.height - thumbView.getPaddingTop()
												- thumbView.getPaddingBottom();

										int maxWidthWithOffset = (int) Math.floor(maxWidth * density);
										int maxHeightWithOffset = (int) Math.floor(maxHeight * density);

										if (bitmap == null) {
											bitmap = getPlaceholderBitmap(maxWidthWithOffset, maxHeightWithOffset,
													offset);
											needsRefresh = true;
										} else {
											// 読み込み済みのビューは次回の検索対象から外す
											thumbView.setTag(null);
										}

										Bitmap shadowedBitmap = createShadowedBitmap(bitmap, maxWidthWithOffset,
												maxHeightWithOffset, offset);

										thumbView.setImageBitmap(shadowedBitmap);

										// Wide results are aligned to the end of the view.
										if (shadowedBitmap.getWidth() > shadowedBitmap.getHeight())
											thumbView.setScaleType(ScaleType.FIT_END);
									}
								}
							});

						} catch (IOException ex) {
							LogUtil.logError(ex.getLocalizedMessage());
						}

					}
				}

				// Posted after every image update of this pass, so the flags are read on the main
				// thread once those updates have run.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cleared on the main thread so the next requestLoad can start a pass.
						// While any visible cell still gets the placeholder, a new pass runs every
						// 500 ms.
						loadTask = null;

						if (pendingRefresh || needsRefresh) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pendingRefresh = false;
									requestLoad();
								}
							}, 500);
						}
					}
				});
			}
		};

		new Thread(loadTask).start();
	}

	/**
	 * The result code is the page number; button codes are 0 or below.
	 */
	private void finishWithCode(int code) {
		setResult(code);
		finish();
		overridePendingTransition(R.anim.none, R.anim.none);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		appGlobal = (AppGlobal) getApplication();
		// Set before super.onCreate so that the theme applies to the views created afterwards.
		setTheme(appGlobal.prefs.themeId);

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		density = metrics.scaledDensity;
		// Example: a scaledDensity of 2 gives 375 px and 1.5 gives 500 px, so denser screens get a
		// smaller pixel size.
		thumbSize = (int) Math.floor(750.0f / (float) density);

		if (!appGlobal.locale.equals(Locale.getDefault()))
			appGlobal.setLocale(appGlobal.locale);

		// Layout mode 0 is also the only mode in which the option, libraries, highlight and note
		// buttons are wired below.
		if (appGlobal.prefs.layoutMode == 0)
			setContentView(R.layout.activity_thumb);
		else
			setContentView(R.layout.activity_thumb_right);

		bookItem = (DocumentItem) getIntent().getSerializableExtra("bookItemBean");

		// ページラベルの読み込みを行う
		pageLabels = loadPageNames();
		// Must follow loadPageNames, which buildItems reads.
		final ArrayList items = buildItems(bookItem);

		thumbAdapter = new ThumbAdapter(getApplicationContext(), items);
		thumbAdapter.thumbSize = thumbSize;
		// Bookmark icons come from getNewPageList, note icons from getPageList and highlight icons
		// from getDownloadedPageList.
		thumbAdapter.bookmarkedPages = appGlobal.getNewPageList(bookItem);
		thumbAdapter.notedPages = appGlobal.getPageList(bookItem);
		thumbAdapter.highlightedPages = appGlobal.getDownloadedPageList(bookItem);

		gridView = (GridView) findViewById(R.id.thumbGrid);
		gridView.setFastScrollEnabled(true);

		// onScroll also fires after layout, so the first thumbnails load without user scrolling.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				requestLoad();
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close returns 0 and help returns -2; only the transition differs by layout mode.
				setResult(0);
				finish();
				if (appGlobal.prefs.layoutMode == 0)
					overridePendingTransition(R.anim.none, R.anim.none);
				else
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		Button helpButton = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(-2);
				finish();
				overridePendingTransition(R.anim.none, R.anim.none);
			}
		});

		Button optionButton = null;
		Button librariesButton, highlightButton, noteButton;

		// Options return -5, libraries -1, highlight 0 (the same as close) and note -4.
		if (appGlobal.prefs.layoutMode == 0) {

			optionButton = (Button) findViewById(R.id.optionButton);

			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(-5);
					finish();
					overridePendingTransition(R.anim.none, R.anim.none);
				}
			});

			librariesButton = (Button) findViewById(R.id.librariesButton);

			librariesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(-1);
					finish();
					overridePendingTransition(R.anim.none, R.anim.none);
				}
			});

			highlightButton = (Button) findViewById(R.id.highlightButton);

			highlightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(0);
					finish();
					overridePendingTransition(R.anim.none, R.anim.none);
				}
			});

			noteButton = (Button) findViewById(R.id.noteButton);

			noteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(-4);
					finish();
					overridePendingTransition(R.anim.none, R.anim.none);
				}
			});
		}

		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				final ThumbItem thumbItem = (ThumbItem) gridView.getItemAtPosition(position);
				// The cover cell has pageNumber 0, so tapping it does nothing.
				if (thumbItem.pageNumber > 0) // カバーページは 0
					finishWithCode(thumbItem.pageNumber);
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same transitions as the close button.
		if (appGlobal.prefs.layoutMode == 0)
			overridePendingTransition(R.anim.none, R.anim.none);
		else
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onDestroy() {

		// A pass that ends after this sees both flags false and schedules no retry, unless one of
		// its image updates sets needsRefresh again.
		pendingRefresh = false;
		needsRefresh = false;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		appGlobal.updateScreenLock(this, false);
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		appGlobal.updateScreenLock(this, true);
		// -1 is the value Android uses for an unspecified orientation.
		this.setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", -1));

		// The status bar is hidden unless the StatusbarVisible preference is true.
		if (appGlobal.prefs.getBoolean("StatusbarVisible", false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// The grid's width is only known after layout, so columns are sized here. This reruns on
		// each focus gain and attaches the adapter again.
		if (!hasFocus)
			return;

		LogUtil.logDebugWithTag("TEST", "onWindowFocusChanged");

		final int viewWidth = gridView.getWidth();

		// Column counts are always even and at least 4. Example: width 1080 and thumbSize 375 give
		// 1080 / 750 = 1, so 2 columns, raised to 4 with thumbSize 270. Width 1600 and thumbSize
		// 250 give 3 * 2 = 6 columns.
		int numColumns = (viewWidth / (thumbSize * 2)) * 2;

		if (numColumns < 4) {
			numColumns = 4;
			thumbSize = viewWidth / numColumns;
		}

		gridView.setNumColumns(numColumns);
		gridView.setColumnWidth(thumbSize);

		thumbAdapter.thumbSize = thumbSize;
		thumbAdapter.currentPage = bookItem.lastReadPage;

		// Attached after thumbSize is updated so that newly inflated cells use the new size.
		gridView.setAdapter(thumbAdapter);

		// Example: lastReadPage 10 with a cover gives position 10, or 9 without one; a
		// lastReadPage of 0 without a cover gives -1, which is raised to 0.
		int position = bookItem.lastReadPage + bookItem.firstIsCover - 1;
		if (position < 0)
			position = 0;

		gridView.setSelection(position);
	}

}
