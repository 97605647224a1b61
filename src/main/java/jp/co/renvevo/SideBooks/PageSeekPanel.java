/*
 * Shows a grid of recently read books, each with a thumbnail of its last-read page; tapping one
 * slides the panel away and asks the activity to open that book at that page. show() wires the
 * listeners, sizes and animates the panel, and calls setupGrid(), which reads the recent-read rows
 * from the database and builds the adapter. Every grid scroll calls loadThumbnails(), which runs
 * at most one background pass at a time; the pass decodes files, adds a drop shadow and posts each
 * image back through the handler. The pass re-runs while scrolling continued or while placeholders
 * are still showing. A long press opens a menu that clears one or all reading-history entries and
 * then rebuilds the grid.
 */
package jp.co.renvevo.SideBooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.DocumentDatabase;
import app.download.BookNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class PageSeekPanel extends LinearLayout {
    /**
     * Must be assigned before show(), which adds the panel to it and reads its size, density and
     * currentPage2.
     */
    public DocumentController documentView;
    private float panelHeight;
    /**
     * Last dialog shown, either the item menu or the confirmation; close() cancels it if it is
     * still visible.
     */
    private AlertDialog dialog;
    private DocumentViewActivity activity;
    /**
     * Shared by every createShadowBitmap() call, which runs on the loader thread; it is reset
     * before each drawing stage.
     */
    private Paint paint = new Paint();
    /**
     * Bound to the thread that builds the panel; the loader thread posts image updates and its
     * finishing step through it.
     */
    private Handler handler = new Handler();
    /**
     * Non-null while a thumbnail pass is running and acts as the busy flag; it is cleared on the
     * handler thread once the pass's updates have been posted.
     */
    private Runnable thumbnailLoader = null;
    /**
     * Set when a scroll arrives during a running pass, so one more pass runs afterwards instead of
     * a second thread.
     */
    private boolean reloadRequested = false;
    /**
     * Set when any cell received the placeholder in the current pass; this keeps the retry loop
     * going.
     */
    private boolean placeholderShown = false;
    private AppGlobal appGlobal;
    private View rootView;
    private GridView gridView;
    private float density;
    private int orientation;
    private View panel;
    private ThumbnailAdapter adapter;
    /**
     * Built once, on first use, at the size of that first request and reused for every cell after
     * that.
     */
    private Bitmap placeholderBitmap;
    private int thumbSize;

    protected PageSeekPanel(Context context) {
        super(context);
        this.activity = (DocumentViewActivity) context;
        AppGlobal appGlobal = (AppGlobal) this.activity.getApplication();
        this.appGlobal = appGlobal;
        View inflate = LayoutInflater.from(context).inflate(2131427412, this);
        this.rootView = inflate;
        this.panel = inflate.findViewById(2131230835);
        this.gridView = (GridView) this.rootView.findViewById(2131230944);
    }

    /**
     * Picks the column count and cell size. With density 2 a cell aims for 360 px; on a 1080 px
     * width that fits 3 columns, or 4 when currentPage2 is at most 1, because 1080 / 252 = 4.28.
     * There are never fewer than 3 columns, and the final cell size is width divided by columns:
     * 1080 / 4 = 270.
     */
    private void setupGrid() {
        // Items are reloaded from the database on every call, so running this again after history
        // changes shows the updated list.
        ArrayList<ThumbnailItem> items = loadItems();
        int columns;
        this.adapter = new ThumbnailAdapter(this.activity, items);
        int width = this.documentView.getWidth();
        this.density = this.documentView.density;
        this.thumbSize = (int) (180.0f * this.density);
        int fitted = width / this.thumbSize;
        if (this.documentView.currentPage2 <= 1) {
            fitted = (int) (((float) width) / (((float) this.thumbSize) * 0.7f));
        }
        if (fitted >= 3) {
            columns = fitted;
        } else {
            columns = 3;
        }
        this.thumbSize = width / columns;
        this.gridView.setNumColumns(columns);
        this.gridView.setColumnWidth(this.thumbSize);
        // Must be set before the adapter is attached, because cells are sized from it when they
        // are first inflated.
        this.adapter.columnWidth = this.thumbSize;
        this.gridView.setFastScrollEnabled(true);
        this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll callback; loadThumbnails() merges overlapping calls into
                // one running pass plus a rerun.
                PageSeekPanel.this.loadThumbnails();
            }
        });
        this.gridView.setAdapter(this.adapter);
    }

    /**
     * The record is fetched before the menu is shown and is used by the handlers. With shelfId 0
     * the menu has two entries: index 0 clears all history and index 1 clears this book. Otherwise
     * an open-online entry comes first and the clear entries move to indices 1 and 2.
     */
    private void showItemMenu(ThumbnailItem item) {
        Context applicationContext = this.activity.getApplicationContext();
        DocumentDatabase documentDatabase = new DocumentDatabase(applicationContext, this.appGlobal.databaseName);
        final DocumentItem fileInfo = documentDatabase.getFileInfo(this.appGlobal.shelfId, item.bookId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(item.title);
        if (this.appGlobal.shelfId == 0) {
            builder.setItems(new String[]{applicationContext.getString(2131558476), applicationContext.getString(2131558477).replace("%s", item.title)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which != 0) {
                        if (which == 1) {
                            PageSeekPanel.this.clearHistory(fileInfo);
                        }
                    } else {
                        PageSeekPanel.this.confirmClearAll();
                    }
                }
            });
        } else {
            builder.setItems(new String[]{applicationContext.getString(2131558508), applicationContext.getString(2131558476), applicationContext.getString(2131558477).replace("%s", item.title)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which != 0) {
                        if (which == 1) {
                            PageSeekPanel.this.confirmClearAll();
                        } else if (which == 2) {
                            PageSeekPanel.this.clearHistory(fileInfo);
                        }
                    } else {
                        PageSeekPanel.this.appGlobal.openBookOnline(PageSeekPanel.this.activity, fileInfo);
                    }
                }
            });
        }
        builder.setNegativeButton(2131558468, (DialogInterface.OnClickListener) null);
        this.dialog = builder.show();
        // The database is closed as soon as the menu is up; the handlers work on the
        // already-loaded fileInfo and each opens its own connection when saving.
        documentDatabase.close();
    }

    private void loadThumbnails() {
        // Only one pass runs at a time; a call made during a pass just records that a rerun is
        // wanted.
        if (this.thumbnailLoader != null) {
            this.reloadRequested = true;
            return;
        }
        // Cleared here so the flag reflects only the cells handled in this pass.
        this.placeholderShown = false;
        final GridView gridView = this.gridView;
        // Items, views and box sizes are read here on the UI thread; the worker only decodes files.
        final ArrayList<ThumbnailItem> items = new ArrayList<>();
        final ArrayList<int[]> boxes = new ArrayList<>();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            ThumbnailItem item = this.adapter.getItem(i);
            // Same tag format the adapter puts on each cell: book id, underscore, page padded to
            // six digits, so bookId b1 on page 12 gives b1_000012. Only items whose cell is
            // currently found in the grid, and whose page is not 0, are loaded.
            String tag = item.bookId + "_" + String.format("%1$06d", Integer.valueOf(item.pageNumber));
            ImageView imageView = null;
            try {
                imageView = (ImageView) gridView.findViewWithTag(tag);
            } catch (NullPointerException ignored) {
            }
            if (imageView != null && item.pageNumber != 0) {
                items.add(item);
                // Box available for the image: the cell's layout width and height minus padding on
                // each side.
                boxes.add(new int[]{(imageView.getLayoutParams().width - imageView.getPaddingLeft()) - imageView.getPaddingRight(), (imageView.getLayoutParams().height - imageView.getPaddingTop()) - imageView.getPaddingBottom()});
            }
        }
        this.thumbnailLoader = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < items.size(); i++) {
                    final ThumbnailItem item = items.get(i);
                    final String tag = item.bookId + "_" + String.format("%1$06d", Integer.valueOf(item.pageNumber));
                    {
                        try {
                            // Shadow radius scales with density; at density 2 it is 6 px.
                            final int shadowRadius = (int) (PageSeekPanel.this.density * 3.0f);
                            final int width = boxes.get(i)[0];
                            final int height = boxes.get(i)[1];
                            File file = new File(item.thumbPath);
                            Bitmap bitmap = null;
                            if (file.exists()) {
                                // A missing file leaves bitmap null, and the UI step then shows
                                // the placeholder instead.
                                bitmap = PageSeekPanel.this.createShadowBitmap(BitmapFactory.decodeStream(new FileInputStream(file)), width, height, shadowRadius);
                            }
                            final Bitmap loaded = bitmap;
                            PageSeekPanel.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = loaded;
                                    // The cell is looked up again on the UI thread because it may
                                    // have been recycled for another item or had its tag cleared;
                                    // if it is not found, the result is dropped.
                                    ImageView imageView = (ImageView) gridView.findViewWithTag(tag);
                                    if (imageView != null) {
                                        if (bitmap == null) {
                                            bitmap = PageSeekPanel.this.getPlaceholderBitmap(width, height, shadowRadius);
                                            PageSeekPanel.this.placeholderShown = true;
                                        } else {
                                            // Clearing the tag after a real image lands stops
                                            // later passes from finding and reloading this cell.
                                            // Placeholder cells keep their tag so they are
                                            // retried.
                                            imageView.setTag(null);
                                        }
                                        if (bitmap != null) {
                                            imageView.setImageBitmap(bitmap);
                                            // Wider-than-tall images are aligned to the end of the
                                            // cell; others are centered.
                                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                                imageView.setScaleType(ImageView.ScaleType.FIT_END);
                                            } else {
                                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A failure to open one file is logged and the loop moves on to the
                            // next item.
                            LogUtil.logError(e.getLocalizedMessage());
                        }
                    }
                }
                // Posted after every image update of this pass, so the flags are read on the UI
                // thread once those updates have run.
                PageSeekPanel.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PageSeekPanel.this.thumbnailLoader = null;
                        // Retry while scrolling continued or placeholders are still shown
                        if (PageSeekPanel.this.reloadRequested || PageSeekPanel.this.placeholderShown) {
                            // Retries after 500 ms; reloadRequested is cleared just before the new
                            // pass, so scrolls during the wait still count toward that pass.
                            PageSeekPanel.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PageSeekPanel.this.reloadRequested = false;
                                    PageSeekPanel.this.loadThumbnails();
                                }
                            }, 500);
                        }
                    }
                });
            }
        };
        new Thread(this.thumbnailLoader).start();
    }

    /**
     * One item per row of the recent-read cursor, in cursor order; an empty cursor gives an empty
     * list. For page 7 with thumbExtension jpg, the path is the item's tag followed by
     * /thumbs/000007.jpg.
     */
    private ArrayList<ThumbnailItem> loadItems() {
        ArrayList<ThumbnailItem> arrayList = new ArrayList<>();
        DocumentDatabase documentDatabase = new DocumentDatabase(this.activity.getApplicationContext(), this.appGlobal.databaseName);
        Cursor recentlyReadCursor = documentDatabase.getRecentReadCursor(this.appGlobal.shelfId);
        boolean moveToFirst = recentlyReadCursor.moveToFirst();
        while (moveToFirst) {
            DocumentItem documentItem = new DocumentItem(recentlyReadCursor);
            // Paths are resolved before documentItem.tag is read to build the thumbnail path.
            this.appGlobal.resolveDocumentPaths(documentItem);
            ThumbnailItem item = new ThumbnailItem();
            item.bookId = documentItem.bookId;
            item.pageNumber = documentItem.lastReadPage;
            item.title = documentItem.viewName;
            item.thumbPath = documentItem.tag + "/thumbs/" + String.format("%1$06d", Integer.valueOf(item.pageNumber)) + "." + documentItem.thumbExtension;
            arrayList.add(item);
            moveToFirst = recentlyReadCursor.moveToNext();
        }
        documentDatabase.close();
        return arrayList;
    }

    /**
     * Each book currently in the adapter is reloaded from the database, its date set to empty and
     * its page to 0, and then saved. The grid is rebuilt afterwards so it matches the database.
     */
    private void clearAllHistory() {
        DocumentDatabase documentDatabase = new DocumentDatabase(this.activity.getApplicationContext(), this.appGlobal.databaseName);
        for (int i = 0; i < this.adapter.getCount(); i++) {
            DocumentItem fileInfo = documentDatabase.getFileInfo(this.appGlobal.shelfId, this.adapter.getItem(i).bookId);
            fileInfo.lastReadDate = "";
            fileInfo.lastReadPage = 0;
            documentDatabase.saveFileInfo(fileInfo);
        }
        documentDatabase.close();
        setupGrid();
        this.gridView.invalidateViews();
    }

    /**
     * Changes the record that is passed in, saves it, and rebuilds the grid from the database.
     */
    private void clearHistory(DocumentItem documentItem) {
        documentItem.lastReadDate = "";
        documentItem.lastReadPage = 0;
        DocumentDatabase documentDatabase = new DocumentDatabase(this.activity.getApplicationContext(), this.appGlobal.databaseName);
        documentDatabase.saveFileInfo(documentItem);
        documentDatabase.close();
        setupGrid();
        this.gridView.invalidateViews();
    }

    private void confirmClearAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setIcon(2131165418);
        builder.setTitle(2131558729);
        builder.setMessage(2131558645);
        builder.setPositiveButton(2131558478, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                PageSeekPanel.this.clearAllHistory();
            }
        });
        builder.setNegativeButton(2131558468, (DialogInterface.OnClickListener) null);
        this.dialog = builder.show();
    }

    // Scales the bitmap into the box and draws it over a blurred outer shadow
    private Bitmap createShadowBitmap(Bitmap bitmap, int boxWidth, int boxHeight, int shadowRadius) {
        if (bitmap == null) {
            return null;
        }
        int margin = shadowRadius * 2;
        int scaledWidth = boxWidth - margin;
        int scaledHeight = boxHeight - margin;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            scaledHeight = (height * scaledWidth) / width;
        } else {
            scaledWidth = (width * scaledHeight) / height;
        }
        Rect rect = new Rect(0, 0, scaledWidth, scaledHeight);
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        Bitmap extractAlpha = createScaledBitmap.extractAlpha();
        this.paint.reset();
        this.paint.setMaskFilter(new BlurMaskFilter((float) shadowRadius, BlurMaskFilter.Blur.OUTER));
        int[] offset = new int[2];
        // offset receives how far the blurred mask reaches past the image, so drawing the plain
        // mask at minus offset lines it up inside the blur.
        Bitmap blurredAlpha = createScaledBitmap.extractAlpha(this.paint, offset);
        Bitmap createBitmap = Bitmap.createBitmap(blurredAlpha.getWidth(), blurredAlpha.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(createBitmap);
        this.paint.reset();
        canvas.drawBitmap(blurredAlpha, 0.0f, 0.0f, this.paint);
        this.paint.setAlpha(127);
        canvas.drawBitmap(extractAlpha, (float) (-offset[0]), (float) (-offset[1]), this.paint);
        this.paint.reset();
        this.paint.setColor(-10066330);
        // A one-color copy of the mask is stretched 2 px larger than the image, and the image is
        // then drawn at (1, 1) on top of it, which leaves a one-pixel edge around it.
        canvas.drawBitmap(extractAlpha, rect, new Rect(0, 0, scaledWidth + 2, scaledHeight + 2), this.paint);
        this.paint.reset();
        this.paint.setDither(true);
        canvas.drawBitmap(createScaledBitmap, 1.0f, 1.0f, this.paint);
        return createBitmap;
    }

    /**
     * A null result from createShadowBitmap leaves the cache empty, so the next call tries again.
     */
    private Bitmap getPlaceholderBitmap(int width, int height, int shadowRadius) {
        if (this.placeholderBitmap == null) {
            this.placeholderBitmap = createShadowBitmap(BitmapFactory.decodeResource(getResources(), 2131165391), width, height, shadowRadius);
        }
        return this.placeholderBitmap;
    }

    public void show() {
        this.documentView.addView(this);
        this.rootView.setClickable(true);
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageSeekPanel.this.close((ThumbnailItem) null, true);
            }
        });
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ThumbnailItem item = (ThumbnailItem) PageSeekPanel.this.gridView.getItemAtPosition(position);
                // A tap opens the book unless the activity reports the book as restricted; in that
                // case a notice dialog is shown and the panel stays open.
                if (item == null || !PageSeekPanel.this.activity.isBookRestricted(item.bookId)) {
                    PageSeekPanel.this.close(item, true);
                } else {
                    BookNavigator.showNoticeDialog(PageSeekPanel.this.activity, PageSeekPanel.this.appGlobal);
                }
            }
        });
        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                PageSeekPanel.this.showItemMenu((ThumbnailItem) PageSeekPanel.this.gridView.getItemAtPosition(position));
                return true;
            }
        });
        // Same sizing rule as the text panel: half the controller height, or 60% when currentPage2
        // is at most 1 and orientation equals 2.
        this.panelHeight = this.documentView.viewHeight / 2.0f;
        this.orientation = getResources().getConfiguration().orientation;
        DocumentController bookPager = this.documentView;
        if (bookPager.currentPage2 <= 1 && this.orientation == 2) {
            this.panelHeight = bookPager.viewHeight * 0.6f;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.panel.getLayoutParams();
        layoutParams.height = (int) this.panelHeight;
        this.panel.setLayoutParams(layoutParams);
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, this.panelHeight, 0.0f);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
        this.panel.startAnimation(translateAnimation);
        // The grid is filled only here, after the slide-in has started, so it reflects the
        // database at the time the panel opens.
        setupGrid();
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.logDebugWithTag("QuickSwitch", "onDetachedFromWindow");
        // Clears the retry flags so a scheduled retry does not ask for another pass;
        // thumbnailLoader itself is left to the pass that set it.
        this.reloadRequested = false;
        this.placeholderShown = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    static class ThumbnailItem {
        public String bookId = null;
        public int pageNumber = 0;
        public String title = null;
        public String thumbPath = null;

        private ThumbnailItem() {
        }
    }

    /**
     * After the slide-out, the activity is always asked to open a book, with null and page 0 when
     * the panel was dismissed by tapping outside the grid.
     */
    protected void close(final ThumbnailItem item, boolean animate) {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null && alertDialog.isShowing()) {
            this.dialog.cancel();
        }
        // As in show(), a close starts only once the previous animation has ended, so taps during
        // a slide are ignored.
        if (this.panel.getAnimation().hasEnded()) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.panelHeight);
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(animate ? 200 : 30);
            translateAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PageSeekPanel.this.documentView.removeView(PageSeekPanel.this);
                        }
                    }, 30);
                    if (item != null) {
                        PageSeekPanel.this.activity.openOtherBook(item.bookId, item.pageNumber);
                        return;
                    }
                    PageSeekPanel.this.activity.openOtherBook(null, 0);
                }
            });
            this.panel.startAnimation(translateAnimation);
        }
    }

    private static class ViewHolder {
        TextView titleView;
        ImageView thumbView;

        ViewHolder() {
        }
    }

    /**
     * Reuses cell views through a holder stored as the view's tag; the thumbnail view gets its own
     * tag, which the loader uses.
     */
    private static class ThumbnailAdapter extends ArrayAdapter<ThumbnailItem> {
        public int columnWidth;
        private LayoutInflater inflater;

        public ThumbnailAdapter(Context context, List<ThumbnailItem> list) {
            super(context, 0, list);
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = this.inflater.inflate(2131427433, (ViewGroup) null);
                holder.titleView = (TextView) view.findViewById(2131231382);
                holder.thumbView = (ImageView) view.findViewById(2131230734);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbView.getLayoutParams();
                // The square size is applied only when a cell is first inflated, so recycled cells
                // keep the size they were built with.
                layoutParams.height = this.columnWidth;
                layoutParams.width = this.columnWidth;
                holder.thumbView.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Cleared on every bind so a recycled cell does not show the previous item's image
            // until the loader fills it.
            holder.thumbView.setImageBitmap(null);
            ThumbnailItem item = getItem(position);
            if (item != null) {
                holder.titleView.setText(item.title);
                holder.thumbView.setTag(item.bookId + "_" + String.format("%1$06d", Integer.valueOf(item.pageNumber)));
                // The first item, which is the first row of the recent-read cursor, gets a
                // different background from the rest.
                if (position == 0) {
                    view.setBackgroundColor(-12303292);
                } else {
                    view.setBackgroundColor(0);
                }
            }
            return view;
        }
    }
}
