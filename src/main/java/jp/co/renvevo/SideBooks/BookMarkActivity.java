/*
 * Shows the bookmarks of one scenario as a reorderable list and returns a chosen bookmark's book
 * id and page to the calling activity. onCreate wires the buttons and opens the database, then
 * populateList resolves the scenario id and builds a fresh adapter over the shared bookmarks list.
 * It then calls loadBookmarks, which reads rows from the database and refills that list on the
 * main thread. The checked flag on each record, selectedCount, editMode and the adapter's
 * clickedPosition carry selection and click state between the activity and the nested adapter. The
 * adapter draws each thumbnail with a blurred shadow and downloads missing cached thumbnails one
 * at a time on a single background thread.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.BookmarkRecord;
import app.account.DocumentDatabase;
import app.account.SharedViewRecord;
import app.document.BaseActivity;
import app.document.DrawableIds;
import app.document.PageTextReader;
import app.download.BookNavigator;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookMarkActivity extends BaseActivity
{
    private AppGlobal appGlobal;
    private Activity activity;
    private DocumentDatabase database;
    /**
     * Set in populateList through getOrCreateScenarioID and used for every read, save and edited
     * mark, so it holds its starting 0 only until the first populateList.
     */
    private long scenarioId = 0;
    /**
     * Page numbers passed in by the caller; showJumpDialog reads only the first two entries and
     * falls back to {0, 0} when the extra is absent.
     */
    private int[] currentPages = null;
    /**
     * Any value above 0 makes finishWithBookmark report -10020 instead of -10000.
     */
    private int splitMode = 0;
    /**
     * Row id of the bookmark last opened with saveLastRead; it decides which row shows the marker
     * image and which row the list first scrolls to.
     */
    private long lastReadBookmarkId = 0;
    private float scaledDensity;
    /**
     * 0 is normal mode and 1 is edit mode; the mode button toggles it and refreshMode copies it
     * into adapter.viewMode.
     */
    private int editMode = 0;
    /**
     * Number of checked records, recomputed from scratch by recountSelection; the select-all
     * button compares it with the item count.
     */
    private int selectedCount = 0;
    private Button pageJumpButton;
    private DocumentItem bookItem;
    private View normalPanel;
    private View editPanel;
    private Button modeButton;
    private Button selectAllButton;
    private Button jumpButton;
    private Button deleteButton;
    private RecyclerView recyclerView;
    /**
     * Holds BookmarkRecord objects; the adapter, the drag callback and loadBookmarks all work on
     * this one list object until populateList replaces it.
     */
    private List bookmarks;
    private BookmarkAdapter adapter;

    /**
     * The theme must be set before super.onCreate so the window is built with it, and
     * requestWindowFeature must run before setContentView. With a book the layout depends on
     * layoutMode; without one the jump controls are hidden. The database is opened just before
     * populateList because that call and every later list operation read from it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        activity = this;

        appGlobal = (AppGlobal)getApplication();
        setTheme(appGlobal.prefs.themeId);
        super.onCreate(savedInstanceState);

        // タイトルをつけない
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        scaledDensity = metrics.scaledDensity;

        bookItem = (DocumentItem)getIntent().getSerializableExtra("bookItemBean");
        currentPages = getIntent().getIntArrayExtra("currentDocPages");
        splitMode = getIntent().getIntExtra("split2ndViewMode", 0);
        // Only a shelf other than 0 restores the stored last-read bookmark; with shelf 0 the field
        // keeps its starting 0.
        if(appGlobal.shelfId != 0)
        {
            lastReadBookmarkId = appGlobal.prefs.getLong("lastReadBookmarkId", 0L);
        }

        // Re-applies the app's chosen locale when the system default differs, so strings loaded
        // afterwards use that locale.
        if (!appGlobal.locale.equals(Locale.getDefault()))
        {
            appGlobal.setLocale(appGlobal.locale);
        }

        // 前回閲覧ページをしおりに追加する処理（このRunnableは実行されない）
        new Runnable()
        {
            @Override
            public void run()
            {
                if(bookItem != null)
                {
                    int p = bookItem.lastReadPage;
                    PageTextReader textReader = new PageTextReader();
                    String spoken = textReader.readPageText(bookItem, p);
                    String m = "  " + bookItem.viewName;
                    BookmarkRecord item= new BookmarkRecord();
                    item.sectionId = appGlobal.shelfId;
                    item.scenarioId = scenarioId;
                    item.bookId = bookItem.bookId;
                    item.page = p;
                    item.pageLabel = m;
                    item.subject = spoken;
                    if(database.saveBookMark(item, true) > 0L)
                    {
                        database.markScenarioEdited(item.sectionId, item.scenarioId);
                        loadBookmarks(true);
                    }
                }
            }
        };

        // With a book, layoutMode picks one of two layouts, and only layoutMode 0 gets the extra
        // record, cover, export, audio and text buttons wired below.
        if(bookItem != null)
        {
            if(appGlobal.prefs.layoutMode == 0)
            {
                this.setContentView(2131427366);
            }
            else
            {
                this.setContentView(2131427414);
            }
            Button btn;
            btn = (Button) findViewById(R.id.iv_end);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    // The exit animation follows layoutMode; the return keeps the second override
                    // from replacing the first.
                    if (appGlobal.prefs.layoutMode == 0) {
                        overridePendingTransition(2130771985, 2130771985);
                        return;
                    }
                    overridePendingTransition(2130771990, 2130771983);
                }
            });
            // Each of these buttons only finishes with its own result code (-5, canceled, -2, -3
            // or -4), leaving the caller to act on it.
            if (appGlobal.prefs.layoutMode == 0) {
                btn = (Button) findViewById(R.id.iv_record);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(-5);
                        finish();
                        overridePendingTransition(2130771985, 2130771985);
                    }
                });
                btn = (Button) findViewById(R.id.iv_set_cover);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        overridePendingTransition(2130771985, 2130771985);
                    }
                });
                btn = (Button) findViewById(R.id.iv_export_page);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(-2);
                        finish();
                        overridePendingTransition(2130771985, 2130771985);
                    }
                });
                btn = (Button) findViewById(R.id.iv_set_audio);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(-3);
                        finish();
                        overridePendingTransition(2130771985, 2130771985);
                    }
                });
                btn = (Button) findViewById(R.id.iv_set_text);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(-4);
                        finish();
                        overridePendingTransition(2130771985, 2130771985);
                    }
                });
            }
            pageJumpButton = (Button)findViewById(R.id.page_jump);
            // 現在ページをしおりに追加する
            pageJumpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showJumpDialog();
                }
            });
        }
        else
        {
            // Without a book the second layout is used whatever layoutMode is, and closing always
            // uses the same animation pair.
            this.setContentView(2131427414);
            Button btn = (Button) findViewById(R.id.iv_end);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    overridePendingTransition(2130771990, 2130771983);
                }
            });

            // ジャンプボタンは非表示にする
            pageJumpButton = (Button)findViewById(R.id.page_jump);
            pageJumpButton.setVisibility(View.GONE);
        }
        {
            // シナリオリスト
            Button btn = (Button) findViewById(R.id.iv_scenario);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Started for a result; onActivityResult rebuilds the list for any result,
                    // re-reading the scenario id.
                    Intent intent = new Intent(getApplicationContext(), ScenarioActivity.class);
                    intent.putExtra("bookItemBean", bookItem);
                    startActivityForResult(intent, 3100);
                    overridePendingTransition(2130771986, 2130771988);
                }
            });
        }

        normalPanel = findViewById(R.id.normal_panel);
        editPanel = findViewById(R.id.edit_panel);
        modeButton = findViewById(R.id.mode_button);
        selectAllButton = findViewById(R.id.select_all_button);
        jumpButton = findViewById(R.id.jump_button);
        deleteButton = findViewById(R.id.delete_button);

        modeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles between 0 and 1; refreshMode also clears every checkbox, so checks never
                // survive a mode change.
                editMode = editMode == 0 ? 1 : 0;
                refreshMode();
            }
        });

        // The back button is looked up only for layoutMode 0 with a book; it always returns to
        // normal mode rather than toggling.
        if (appGlobal.prefs.layoutMode == 0 && (bookItem != null))
        {
            Button backButton = findViewById(R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    editMode = 0;
                    refreshMode();
                }
            });
        }

        selectAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If every row is already checked the button clears them, otherwise it checks all:
                // with 5 rows and 3 checked it selects all, with 5 of 5 it clears, and with an
                // empty list 0 equals 0, so it clears nothing.
                boolean checked = selectedCount != adapter.getItemCount();
                setAllSelected(checked);
            }
        });

        if (bookItem != null)
        {
            jumpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showJumpDialog();
                }
            });
        }
        else
        {
            // INVISIBLE rather than GONE keeps the space the button takes in the edit panel.
            jumpButton.setVisibility(View.INVISIBLE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDeleteConfirm();
            }
        });

        database = new DocumentDatabase(this, appGlobal.databaseName);

        // initial is true only here, so the drag helper and the scroll-to-last-read observer are
        // attached once.
        populateList(true);
    }

    @Override
    protected void onPause()
    {
        // Turns the screen lock setting off while paused; onResume turns it back on.
        appGlobal.updateScreenLock(this, false);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The orientation stored in prefs is applied on each resume, unspecified when none is
        // stored.
        this.setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        appGlobal.updateScreenLock(this, true);

        // The status bar shows when the preference asks for it or when no book is open; otherwise
        // the window goes fullscreen.
        if(appGlobal.prefs.getBoolean("StatusbarVisible", false) || (bookItem == null))
        {
            // ステータスバーを表示
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            // ステータスバーを非表示
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy()
    {
        database.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes the activity first; the override then picks the same
        // animation pair as the matching close button.
        super.onBackPressed();

        if(bookItem == null)
        {
            overridePendingTransition(2130771990, 2130771983);
        }
        else
        {
            if(appGlobal.prefs.layoutMode == 0)
            {
                overridePendingTransition(2130771985, 2130771985);
            }
            else
            {
                overridePendingTransition(2130771990, 2130771983);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity, whatever its request or result code, triggers a full rebuild:
        // populateList(false) re-resolves the scenario and makes a new adapter without attaching a
        // second drag helper.
        populateList(false);
    }

    /**
     * Only taps that open a book on a shelf pass saveLastRead, which stores the row id both in
     * prefs and in the field so that row gets the marker next time. The caller receives nextOpen
     * and nextPage with result -10020 when splitMode is above 0 and -10000 otherwise.
     */
    private void finishWithBookmark(BookmarkRecord bookmark, boolean saveLastRead)
    {
        if (saveLastRead)
        {
            appGlobal.prefs.putLong("lastReadBookmarkId", bookmark.rowId);
            lastReadBookmarkId = bookmark.rowId;
        }

        Intent intent = new Intent();
        intent.putExtra("nextOpen", bookmark.bookId);
        intent.putExtra("nextPage", bookmark.page);
        int resultCode = splitMode > 0 ? -10020 : -10000;
        setResult(resultCode, intent);
        finish();
        overridePendingTransition(2130771985, 2130771985);
    }

    /**
     * ジャンプボタンを押したときにページを選択
     */
    private void showJumpDialog()
    {
        // Without currentDocPages the pages fall back to {0, 0}, which are equal, so a bookmark
        // for page 0 is added at once; likewise {12, 12} adds page 12 with no dialog.
        int[] pages = currentPages != null ? currentPages : new int[]{0, 0};
        final int page1 = pages[0];
        final int page2 = pages[1];
        if (page1 == page2)
        {
            addBookmarkAtPage(page1);
            return;
        }

        // The choices line up with the three items: item 0 or 1 adds page1 or page2, and item 2
        // maps to -1, which the listener skips.
        final int[] choices = new int[]{page1, page2, -1};
        String[] items = new String[]{
                getString(2131558455),
                getString(2131558456),
                getString(2131558468)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(2131558454);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                int page = choices[which];
                if(page >= 0)
                {
                    addBookmarkAtPage(page);
                }
            }
        });
        builder.show();
    }

    /**
     * しおりを追加
     */
    private void addBookmarkAtPage(final int p)
    {
        // Does nothing without a book. The label is "page:", the page, two spaces and the book's
        // view name, so page 5 of "Novel" gives "page:5  Novel"; loadBookmarks later replaces
        // pageLabel with just "page:5" for display.
        if(bookItem != null)
        {
            // ページのテキストを「しおり」に登録する
            PageTextReader textReader = new PageTextReader();
            // The page's text becomes the bookmark's subject, which the row shows as its memo.
            String spoken = textReader.readPageText(bookItem, p);
            String m = "page:" + p;
            m += "  " + bookItem.viewName;
            BookmarkRecord item= new BookmarkRecord();
            item.sectionId = appGlobal.shelfId;
            item.scenarioId = scenarioId;
            item.bookId = bookItem.bookId;
            item.page = p;
            item.pageLabel = m;
            item.subject = spoken;
            item.viewName = "";
            // A row id above 0 means the row was written; only then is the scenario marked edited
            // and the list reloaded.
            long rowId = database.saveBookMark(item, true);
            if(rowId > 0)
            {
                database.markScenarioEdited(item.sectionId, item.scenarioId);
                loadBookmarks(true);
                // The reload is queued on the main thread and itself posts the refill, so the
                // scroll to the last row is delayed 300 ms to give the refill time to land.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }, 300);
            }
        }
    }

    /**
     * adapter.viewMode drives the checkbox and handle layout in bindBookmark, and the closing
     * notifyDataSetChanged rebinds every row in the new mode. The button's background and text
     * change only in layoutMode 1 or without a book.
     */
    private void refreshMode()
    {
        adapter.viewMode = editMode;
        // Clearing also recounts, which resets the delete button to "(0)" and disables it.
        setAllSelected(false);

        if(editMode == 0)
        {
            normalPanel.setVisibility(View.VISIBLE);
            editPanel.setVisibility(View.GONE);
            if(appGlobal.prefs.layoutMode == 1 || bookItem == null)
            {
                modeButton.setBackgroundResource(2131165493);
                modeButton.setText(2131558480);
            }
        }
        else
        {
            normalPanel.setVisibility(View.GONE);
            editPanel.setVisibility(View.VISIBLE);
            if(appGlobal.prefs.layoutMode == 1 || bookItem == null)
            {
                modeButton.setBackgroundResource(2131165490);
                modeButton.setText(2131558481);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 全選択または全解除
     */
    private void setAllSelected(boolean checked)
    {
        // Sets the same flag on each loaded record, then recountSelection rebinds the rows and
        // updates the delete button.
        for(int i = 0; i < adapter.getItemCount(); i++)
        {
            BookmarkRecord item = adapter.getBookmark(i);
            item.checked = checked;
        }
        recountSelection();
    }

    /**
     * Counts checked records from scratch rather than adjusting the count, so it stays right after
     * any mix of single toggles and select-all.
     */
    private void recountSelection()
    {
        selectedCount = 0;

        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            BookmarkRecord item = adapter.getBookmark(i);
            if(item.checked)
            {
                selectedCount++;
            }
        }

        // 選択が変化したのでリストを再描画
        adapter.notifyDataSetChanged();

        // 削除ボタンを更新
        updateSelectionCount();
    }

    /**
     * 選択数を更新
     */
    private void updateSelectionCount()
    {
        // ボタンのテキストを更新
        deleteButton.setText(getString(2131558475) + "(" + selectedCount + ")");

        // 削除ボタンに有効・無効を設定
        deleteButton.setEnabled(selectedCount != 0);
    }

    /**
     * 削除確認を表示
     */
    private void showDeleteConfirm()
    {
        // With nothing checked the delete button does nothing.
        if(selectedCount > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(2131558726));
            // The count goes into the message by plain text replacement of "%d", not through
            // string formatting.
            builder.setMessage(getString(2131558644).replace("%d", "" + selectedCount));
            builder.setNegativeButton(getString(2131558468), null);
            builder.setIcon(2131165418);
            builder.setPositiveButton(getString(2131558475), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // 選択中のしおりをバックグラウンドで削除
                    deleteSelectedInBackground();
                }
            });
            builder.show();
        }
    }

    /**
     * 選択中のしおりをバックグラウンドで削除
     */
    private void deleteSelectedInBackground()
    {
        // The progress dialog cannot be cancelled, so the list is not touched while rows are being
        // deleted on the worker thread.
        final ProgressDialog progressDialog = new ProgressDialog(BookMarkActivity.this);
        progressDialog.setMessage(getString(2131558677));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Mainの動作
        final Handler handler = new Handler();

        // Threadの動作
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // The worker walks the adapter's list and deletes the row of each checked record,
                // lowering selectedCount once per deletion; the list itself is left as it is until
                // the reload.
                for (int i = 0; i < adapter.getItemCount(); i++)
                {
                    BookmarkRecord item = adapter.getBookmark(i);
                    if(item.checked)
                    {
                        database.deleteBookMark(item.rowId);
                        selectedCount--;
                    }
                }
                // The scenario is marked edited once after all deletions, not once per row.
                database.markScenarioEdited(appGlobal.shelfId, scenarioId);

                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // The reload and the button update run only while the dialog is still
                        // showing; the reload is queued, so the list refills after the dialog has
                        // closed.
                        if (progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                            loadBookmarks(true);
                            updateSelectionCount();
                        }
                    }
                });
            }
        };

        // Threadの開始
        new Thread(runnable).start();
    }

    /*----------------------------------------------------------*/
    /**
     * リストを作成
     *
     * @param initial 初回の作成かどうか
     */
    private void populateList(Boolean initial)
    {
        // With shelf 0 the scenario id comes from prefs, otherwise from the current book's
        // lastScenarioId; getOrCreateScenarioID then settles on the id that every later read and
        // save uses.
        if(appGlobal.shelfId == 0)
        {
            scenarioId = appGlobal.prefs.getLong("localLastScenarioID", 0L);
        }
        else
            scenarioId = appGlobal.currentBook.lastScenarioId;

        scenarioId = database.getOrCreateScenarioID(appGlobal.shelfId, scenarioId);
        // The scenario record decides the title, the row background, the list colors and whether
        // the mode button shows.
        SharedViewRecord scenarioItem = database.getScenario(scenarioId);

        // シナリオ名を表示
        if(appGlobal.prefs.layoutMode == 1)
        {
            TextView shelfTitle = (TextView) findViewById(R.id.shelf_title);
            shelfTitle.setText(scenarioItem.viewName);
        }

        // Each call builds a new list and adapter on the same RecyclerView; the drag callback and
        // click listener read the bookmarks and adapter fields when they run, so they follow the
        // newest ones.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        bookmarks = new ArrayList<BookmarkRecord>();
        adapter = new BookmarkAdapter(getApplicationContext(), bookmarks);
        adapter.density = scaledDensity;
        adapter.defaultThumb = BitmapFactory.decodeResource(getResources(), 2131165391);
        // The accessory preference picks a drawable by name: accessoryID 3 gives "accessory03" and
        // the default 1 gives "accessory01". The name is looked up by reflection as a static int
        // field of DrawableIds; if anything throws, accessoryImage stays null and bindBookmark
        // leaves the marker's image untouched.
        String accessoryIdName = String.format("accessory%02d", appGlobal.prefs.getInt("accessoryID", 1));
        try
        {
            int accessoryId = DrawableIds.class.getField(accessoryIdName).getInt(null);
            adapter.accessoryImage = BitmapFactory.decodeResource(getResources(), accessoryId);
        }
        catch (Exception e)
        {
        }
        // Equals shareUserId == 0 and isShare != 0: shareUserId 0 with isShare 1 turns the other
        // row background on, while any nonzero shareUserId or isShare 0 leaves it off.
        adapter.useAltBackground = !(scenarioItem.shareUserId != 0 || scenarioItem.isShare == 0);
        adapter.activity = this;
        recyclerView.setAdapter(adapter);

        // The first load runs on a new thread, and its posted notifyDataSetChanged is what fires
        // the observer registered below.
        loadBookmarks(false);

        // Attaching only on the first call keeps rebuilds from stacking several touch helpers on
        // the same RecyclerView.
        if(initial)
        {
            // ドラッグ&ドロップで並べ替え
            ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
            {
                // Dragging is allowed only while editMode is 1; swipe flags are always 0, so
                // onSwiped is not reached.
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
                {
                    // 編集モードのときだけ上下ドラッグを許可
                    int drag = editMode == 1 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
                    return ItemTouchHelper.Callback.makeMovementFlags(drag, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
                {
                    int sourcePosition = source.getAdapterPosition();
                    int targetPosition = target.getAdapterPosition();

                    if (sourcePosition != targetPosition)
                    {
                        // The view is told of the move first and the list is then changed by
                        // remove and reinsert, so a drag from 3 to 1 puts the record at index 1
                        // and shifts the former rows 1 and 2 down by one.
                        adapter.notifyItemMoved(sourcePosition, targetPosition);
                        BookmarkRecord item = adapter.getBookmark(sourcePosition);
                        bookmarks.remove(sourcePosition);
                        bookmarks.add(targetPosition, item);

                        LogUtil.logDebug("SortChanged! from:" + sourcePosition + " to:" + targetPosition);
                    }

                    // Returning true in every case lets the drag go on even when source and target
                    // are the same.
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) { }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
                {
                    super.onSelectedChanged(viewHolder, actionState);

                    // A non-null holder means a row is picked up or changes state and only that
                    // row's highlight changes; null means the drag has ended.
                    if(viewHolder != null)
                    {
                        viewHolder.itemView.setSelected(actionState == ItemTouchHelper.ACTION_STATE_DRAG);
                    }
                    else
                    {
                        // At drag end each record's sortId is rewritten to its list index plus one
                        // and saved with false (new bookmarks use true), so moving the third row
                        // to the top stores sortIds 1, 2, 3 in the new order.
                        for(int i=0; i<adapter.getItemCount(); i++)
                        {
                            BookmarkRecord item = adapter.getBookmark(i);
                            item.sortId = i+1;
                            database.saveBookMark(item, false);
                        }
                        database.markScenarioEdited(appGlobal.shelfId, scenarioId);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            helper.attachToRecyclerView(recyclerView);
        }

        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickedPosition was set by the row's or info button's listener just before this
                // call.
                int clickedPosition = adapter.getClickedPosition();
                BookmarkRecord item = adapter.getBookmark(clickedPosition);

                int id = v.getId();
                // In edit mode a row tap only toggles its check. Otherwise shelf 0 opens without
                // remembering, a bookmark in the open book opens and is remembered, and one in
                // another book opens only if BookNavigator.checkAccessAllowed accepts its file
                // info.
                if(id == R.id.rowLayout)
                {
                    if(editMode == 1)
                    {
                        item.checked = !item.checked;
                        recountSelection();
                    }
                    else if(appGlobal.shelfId == 0)
                    {
                        finishWithBookmark(item, false);
                    }
                    else if(bookItem != null && bookItem.bookId.equals(item.bookId))
                    {
                        finishWithBookmark(item, true);
                    }
                    else
                    {
                        DocumentItem book = database.getFileInfo(appGlobal.shelfId, item.bookId);
                        if (BookNavigator.checkAccessAllowed(activity, appGlobal, book))
                        {
                            finishWithBookmark(item, true);
                        }
                    }
                }
                else if(id == R.id.button_bookinfo)
                {
                    showBookmarkInfo(item);
                }
            }
        });

        View rootView = findViewById(R.id.components);
        // A nonzero shareUserId hides the add button and tints the root view and list light green
        // (230, 255, 230); otherwise both are white and the add button shows only when a book is
        // open.
        if(scenarioItem.shareUserId != 0)
        {
            pageJumpButton.setVisibility(View.GONE);
            rootView.setBackgroundColor(Color.argb(255, 230, 255, 230));
            recyclerView.setBackgroundColor(Color.argb(255, 230, 255, 230));
        }
        else
        {
            if(bookItem != null)
            {
                pageJumpButton.setVisibility(View.VISIBLE);
            }
            rootView.setBackgroundColor(Color.argb(255, 255, 255, 255));
            recyclerView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }
        // Hiding the mode button on a shelf with a shared-in scenario removes the only way into
        // edit mode, so such lists cannot be reordered or bulk-deleted here.
        if(appGlobal.shelfId != 0 && scenarioItem.shareUserId != 0)
        {
            modeButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            modeButton.setVisibility(View.VISIBLE);
        }

        if (initial)
        {
            // The observer unregisters itself in its first onChanged, so the scroll to the
            // last-read bookmark happens once, on the first refill.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onChanged()
                {
                    super.onChanged();
                    adapter.unregisterAdapterDataObserver(this);

                    // index stays -1 when no loaded row has lastReadBookmarkId, and then no scroll
                    // happens; otherwise that row is placed at the top with offset 0.
                    int index = -1;
                    // 最終読了しおりまでスクロールする
                    for (int i = 0; i < bookmarks.size(); i++)
                    {
                        BookmarkRecord item = (BookmarkRecord) bookmarks.get(i);
                        if (item.rowId == lastReadBookmarkId)
                        {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1)
                    {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager != null)
                        {
                            layoutManager.scrollToPositionWithOffset(index, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * 長押しされたしおりの処理
     */
    private void handleCurrentItemClick()
    {
        // Runs on long press. On a shelf with a nonzero shareUserId it opens the bookmark info;
        // otherwise it shows the action menu, and only in normal mode, so in edit mode a long
        // press does nothing here.
        int clickedPosition = adapter.getClickedPosition();
        // The scenario is read again from the database on each long press rather than reused from
        // populateList.
        SharedViewRecord scenarioItem = database.getScenario(scenarioId);
        BookmarkRecord item = adapter.getBookmark(clickedPosition);

        if(appGlobal.shelfId != 0 && scenarioItem.shareUserId != 0)
        {
            showBookmarkInfo(item);
        }
        else
        {
            if (editMode == 0)
            {
                showItemActions(item);
            }
        }
    }

    /**
     * Binds BookmarkRecord rows from the list it was given, sending taps to one listener set by
     * the activity and long presses to activity.handleCurrentItemClick. viewMode,
     * useAltBackground, density, defaultThumb, accessoryImage and activity are assigned directly
     * by populateList after construction.
     */
    static class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>
    {
        public int viewMode;
        public BookMarkActivity activity;
        public Bitmap accessoryImage = null;
        public boolean useAltBackground = false;
        public float density;
        public Bitmap defaultThumb;

        /**
         * Non-null while a loader thread runs; queueThumbnailLoad starts a thread only when it is
         * null, and the loader sets it back to null under the pendingThumbs lock once the queue is
         * empty.
         */
        private Runnable thumbLoader = null;
        /**
         * Image views waiting for a download, most recently queued first; each view's tag holds
         * the key it waits for.
         */
        private List pendingThumbs = new ArrayList<ImageView>();
        /**
         * Built once by getPlaceholderThumb and reused for every row without an image.
         */
        public Bitmap placeholderThumb;
        private List bookmarks;
        private AppGlobal appGlobal;
        private Paint paint;
        /**
         * Position of the last tapped or long-pressed row, written just before the listener runs
         * and read back by the activity.
         */
        private int clickedPosition;
        private View.OnClickListener itemClickListener;

        static class BookmarkViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout rowLayout;
            TextView titleText;
            TextView orderText;
            TextView memoText;
            TextView pageLabelText;
            ImageView thumbView;
            ImageButton infoButton;
            ImageView currentMarker;

            BookmarkViewHolder(View v)
            {
                super(v);

                this.rowLayout = v.findViewById(R.id.rowLayout);

                this.titleText = v.findViewById(R.id.text_title);
                this.orderText = v.findViewById(R.id.text_order);
                this.memoText = v.findViewById(R.id.text_memo);
                this.pageLabelText = v.findViewById(R.id.docmark_title);
                this.thumbView = v.findViewById(R.id.docmark_image);
                this.infoButton = v.findViewById(R.id.button_bookinfo);
                this.currentMarker = v.findViewById(R.id.markerview);
            }
        }

        /**
         * The context is cast to AppGlobal, so it has to be the application context, as
         * populateList passes.
         */
        BookmarkAdapter(Context c, List list)
        {
            bookmarks = list;
            appGlobal = (AppGlobal)c;
            paint = new Paint();
        }

        public void setItemClickListener(View.OnClickListener listener)
        {
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount()
        {
            return bookmarks.size();
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int i)
        {
            bindBookmark(holder, i);
        }

        public BookmarkRecord getBookmark(int clickedPosition)
        {
            return (BookmarkRecord) bookmarks.get(clickedPosition);
        }

        private void setClickedPosition(int position)
        {
            this.clickedPosition = position;
        }

        public int getClickedPosition()
        {
            return clickedPosition;
        }

        /**
         * Resets the row first because holders are reused. The thumbnail is looked for in the
         * book's own thumbs folder, then, for a section above 0, in the cache; if neither file
         * exists the view is tagged with its key and queued for download while the placeholder
         * shows.
         */
        public void bindBookmark(BookmarkViewHolder holder, final int position)
        {
            BookmarkRecord item= (BookmarkRecord) bookmarks.get(position);

            View view = holder.itemView;
            view.setSelected(false);

            // An empty tag tells the loader thread and its handler that this view no longer waits
            // for a download, so a reused row does not receive another row's image.
            holder.thumbView.setTag("");
            // Book id, "_" and the page padded to six digits: book "B12", page 7 gives
            // "B12_000007"; the loader splits it at "_" to rebuild the download address.
            String cacheKey = item.bookId + "_" + String.format("%1$06d", item.page);
            String filePath;
            File file;
            Bitmap bitmap = null;
            Bitmap blankImage = null;
            // The drawing size is the layout size minus padding, so 100 by 140 pixels with 2
            // pixels of padding on each side gives 96 by 136.
            int w = holder.thumbView.getLayoutParams().width  - holder.thumbView.getPaddingLeft() - holder.thumbView.getPaddingRight();
            int h = holder.thumbView.getLayoutParams().height - holder.thumbView.getPaddingTop() - holder.thumbView.getPaddingBottom();
            // Shadow width is 3 scaled density units, e.g. 6 pixels at density 2.
            int border = (int)(density * 3);
            holder.titleText.setText("");
            holder.orderText.setText("");

            // Line breaks are flattened so the memo reads as one line; CRLF is replaced first so
            // it becomes one space, not two.
            holder.memoText.setText(item.subject.replace("\r\n", " ").replace("\n", " "));
            holder.pageLabelText.setText(item.pageLabel);

            // Rows whose book was not found get no title, number, thumbnail file or marker change
            // and end up with the placeholder.
            if(item.item != null)
            {
                // The bookmark's own view name wins when it is not empty; addBookmarkAtPage stores
                // an empty one, so new bookmarks show the book's name.
                String bookTitle = item.viewName.isEmpty() ? item.item.viewName : item.viewName;

                holder.titleText.setText("　　" + bookTitle);
                // Numbers come from the list position plus one, so they follow the current order,
                // including a drag not yet saved.
                holder.orderText.setText((position+1) + ".");

                {
                    // Page 7 with thumbExtension "png" in folder T gives "T/thumbs/000007.png".
                    filePath = item.item.tag + "/thumbs/" + String.format("%1$06d", item.page) + "." + item.item.thumbExtension;
                    file = new File(filePath);
                    if(!file.exists())
                    {
                        if(item.sectionId > 0)
                        {
                            filePath = appGlobal.bookCacheDir + "/thumbs/" + cacheKey + ".jpg";
                            file = new File(filePath);
                        }
                    }

                    if(file.exists())
                    {
                        try
                        {
                            // decodeStream returns null for a file it cannot decode;
                            // createShadowBitmap then returns null and the placeholder is used.
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
                            bitmap = createShadowBitmap(bitmap, w, h, border);
                        } catch (IOException e)
                        {
                            LogUtil.logError(e.getLocalizedMessage());
                        }
                    }
                    else
                    {
                        if(item.sectionId > 0)
                        {
                            holder.thumbView.setTag(cacheKey);
                            queueThumbnailLoad(holder.thumbView);
                        }
                    }
                }

                if(accessoryImage != null)
                {
                    holder.currentMarker.setImageBitmap(accessoryImage);
                }

                // Only on a shelf is the marker toggled: it shows on the row whose id equals the
                // activity's lastReadBookmarkId and is hidden on the others.
                if(appGlobal.shelfId > 0)
                {
                    if (item.rowId != activity.lastReadBookmarkId)
                    {
                        holder.currentMarker.setVisibility(View.GONE);
                    } else {
                        holder.currentMarker.setVisibility(View.VISIBLE);
                    }
                }
            }

            if(bitmap == null)
            {
                blankImage = getPlaceholderThumb(w, h, border);
            }

            holder.thumbView.setImageBitmap(blankImage != null ? blankImage : bitmap);

            // 重要：ボタンにフォーカスを渡さない
            holder.infoButton.setFocusable(false);

            holder.infoButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // position is captured at bind time, so clickedPosition becomes this row's
                    // position as of its last bind.
                    setClickedPosition(position);
                    itemClickListener.onClick(v);
                }
            });

            // 全体にクリックを追加
            holder.rowLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setClickedPosition(position);
                    itemClickListener.onClick(v);
                }
            });

            // 長押し時の処理 インナークラス内なのでメインを activity から取得
            holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    setClickedPosition(position);
                    activity.handleCurrentItemClick();
                    return true;
                }
            });

            if(useAltBackground)
            {
                view.setBackgroundResource(2131165433);
            }
            else
            {
                view.setBackgroundResource(2131165431);
            }

            // 表示モードに応じてチェックボックスと並べ替えアイコンの位置を変更
            ImageView checkbox = view.findViewById(R.id.checkbox);
            ImageView sortitem = view.findViewById(R.id.sortitem);

            if (item.checked)
            {
                checkbox.setImageResource(2131165469);
            }
            else
            {
                checkbox.setImageResource(2131165468);
            }

            ViewGroup.MarginLayoutParams cbParams = (ViewGroup.MarginLayoutParams) checkbox.getLayoutParams();
            ViewGroup.MarginLayoutParams siParams = (ViewGroup.MarginLayoutParams) sortitem.getLayoutParams();

            // In edit mode the checkbox and drag handle sit at their normal margins and the info
            // button is hidden; in normal mode margins of -32 and -48 density units move the
            // checkbox left and the handle right, -64 and -96 pixels at density 2.
            if(viewMode != 0)
            {
                cbParams.leftMargin = 0;
                siParams.rightMargin = (int) (density * 2);

                holder.infoButton.setVisibility(View.INVISIBLE);
                sortitem.setVisibility(View.VISIBLE);
            }
            else
            {
                cbParams.leftMargin = (int) (-32 * density);
                siParams.rightMargin = (int) (-48 * density);

                holder.infoButton.setVisibility(View.VISIBLE);
                sortitem.setVisibility(View.INVISIBLE);
            }
            checkbox.setLayoutParams(cbParams);
            sortitem.setLayoutParams(siParams);
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(2131427410, parent, false);
            return new BookmarkViewHolder(view);
        }

        /**
         * A view already waiting is moved to the front, so the rows bound last load first. If a
         * loader is running it will pick the view up and the method returns; otherwise it makes a
         * handler on the calling thread and starts one thread that works through the queue until
         * it is empty.
         */
        private void queueThumbnailLoad(ImageView imageView)
        {
            synchronized (pendingThumbs)
            {
                if(pendingThumbs.contains(imageView))
                {
                    pendingThumbs.remove(imageView);
                }
                pendingThumbs.add(0, imageView);

                if(thumbLoader != null) { return; }
            }

            // Mainの動作
            final Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    ImageView thumbView = (ImageView) msg.obj;
                    // The tag is read again when the message arrives, and the image is taken from
                    // the cache path of that key; an empty tag means the row was rebound without a
                    // pending download.
                    String key = (String) thumbView.getTag();
                    if(!key.equals(""))
                    {
                        String filePath = appGlobal.bookCacheDir + "/thumbs/" + key + ".jpg";
                        File file = new File(filePath);
                        Bitmap bitmap = null;
                        try
                        {
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
                        }
                        catch (Exception e)
                        {
                            LogUtil.logError(e.getLocalizedMessage());
                        }

                        // A failed decode leaves bitmap null, and the view keeps the placeholder.
                        if(bitmap != null)
                        {
                            int w = thumbView.getLayoutParams().width - thumbView.getPaddingLeft() - thumbView.getPaddingRight();
                            int h = thumbView.getLayoutParams().height- thumbView.getPaddingTop() - thumbView.getPaddingBottom();
                            int border = (int) (density * 3);
                            bitmap = createShadowBitmap(bitmap, w, h, border);
                            thumbView.setImageBitmap(bitmap);
                        }
                    }
                }
            };

            // Threadの動作
            thumbLoader = new Runnable()
            {
                public void run()
                {
                    while(true)
                    {
                        // The queue is read and changed both here and on the main thread through
                        // queueThumbnailLoad, always while holding its lock.
                        ImageView thumbView;
                        synchronized (pendingThumbs)
                        {
                            if(pendingThumbs.size() == 0)
                            {
                                thumbLoader = null;
                                break;
                            }
                            // The head is read but left in the queue during the download, so a new
                            // request for the same view only moves it; it is removed after the
                            // attempt.
                            thumbView = (ImageView)pendingThumbs.get(0);
                        }
                        String key = (String)thumbView.getTag();
                        if(!key.equals(""))
                        {
                            // Key "B12_000007" gives book "B12" and page "000007", so the address
                            // ends in "B12/thumb/000007.jpg".
                            String bookId = key.split("_")[0];
                            String page = key.split("_")[1];

                            String url = appGlobal.currentBook.bookDataUrl + bookId + "/thumb" + "/" + page + ".jpg";
                            File dir = new File(appGlobal.bookCacheDir + "/thumbs/");
                            // Creates the cache thumbs folder on first use; when it already exists
                            // this does nothing.
                            dir.mkdirs();

                            String filePath = appGlobal.bookCacheDir + "/thumbs/" + key + ".jpg";
                            appGlobal.downloadFile(url, filePath, null);
                            File file = new File(filePath);
                            if(file.exists())
                            {
                                String tag = (String) thumbView.getTag();
                                // The message is sent only if the view still carries the same key
                                // after the download, so a row rebound meanwhile is skipped.
                                if(key.equals(tag))
                                {
                                    Message msg = new Message();
                                    msg.obj = thumbView;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                        synchronized (pendingThumbs)
                        {
                            // The view is dropped whether or not the download worked, so a failed
                            // page is tried again only when the row is bound again.
                            pendingThumbs.remove(thumbView);
                        }
                    }
                }
            };

            // Threadの開始
            new Thread(thumbLoader).start();
        }

        /**
         * The placeholder takes the size of the first call and is returned as is afterwards,
         * whatever sizes later calls pass.
         */
        private Bitmap getPlaceholderThumb(int width, int height, int border)
        {
            // create if not cached
            if(placeholderThumb == null)
            {
                // cache placeholder image
                placeholderThumb = createShadowBitmap(defaultThumb, width, height, border);
            }

            return placeholderThumb;
        }

        /**
         * Returns null for null input. The image is fitted, keeping its ratio, into the area less
         * the border on each side: with w 96, h 136 and border 6 the area is 84 by 124, so a 200
         * by 300 page becomes 82 by 124 and a 300 by 200 page becomes 84 by 56; square images take
         * the height branch.
         */
        private Bitmap createShadowBitmap(Bitmap bitmap, int w, int h, int border)
        {
            if(bitmap == null) { return null; }

            int bookW, bookH;
            w -= border*2;
            h -= border*2;
            bookW = bitmap.getWidth();
            bookH = bitmap.getHeight();

            Rect rect = null;
            if(bookW > bookH)
            {
                // Multiplying before dividing keeps the integer result close; the remainder is
                // truncated.
                bookH = bookH * w / bookW;
                bookW = w;
            }
            else
            {
                bookW = bookW * h / bookH;
                bookH = h;
            }
            rect = new Rect(0, 0, bookW, bookH);
            bitmap = Bitmap.createScaledBitmap(bitmap, bookW, bookH, true);
            Bitmap alpha = bitmap.extractAlpha();

            paint.reset();
            paint.setMaskFilter(new BlurMaskFilter(border, BlurMaskFilter.Blur.OUTER));
            int[] offset = new int[2];
            // The blurred alpha covers the image plus the blur and offset receives where the image
            // sits inside it, so drawing the plain alpha at -offset lays a half-transparent copy
            // over the image area of a canvas sized to the shadow.
            Bitmap shadow = bitmap.extractAlpha(paint, offset);

            // ARGB_4444 uses half the memory of ARGB_8888 at the cost of color depth.
            Bitmap canvasbmp = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Bitmap.Config.ARGB_4444);

            Canvas shadowCanvas = new Canvas(canvasbmp);
            paint.reset();
            shadowCanvas.drawBitmap(shadow, 0, 0, paint);

            paint.setAlpha(0x7F);
            shadowCanvas.drawBitmap(alpha, -offset[0], -offset[1], paint);

            // 輪郭線を描く
            paint.reset();
            // An alpha-only bitmap drawn with a paint color gives a grey silhouette; stretched to
            // bookW + 2 by bookH + 2 and covered by the image at (1, 1), it leaves a one-pixel
            // grey frame around the image.
            paint.setColor(0xFF666666);
            Rect dst = new Rect(0, 0, bookW + 2, bookH + 2);
            shadowCanvas.drawBitmap(alpha, rect, dst, paint);

            // finally thumbnail image
            paint.reset();
            paint.setDither(true);
            shadowCanvas.drawBitmap(bitmap, 1.0F, 1.0F, paint);

            return canvasbmp;
        }
    }

    /**
     * Opens the memo screen with the current book and the record; like any other returning screen,
     * it leads to the full rebuild in onActivityResult.
     */
    public void showBookmarkInfo(BookmarkRecord item)
    {
        LogUtil.logDebug("onClickInfoButton:" + (item.item != null ? item.item.viewName : "") + " " + item.pageLabel);
        Intent intent = new Intent(getApplicationContext(), BookmarkMemoActivity.class);
        intent.putExtra("bookItemBean", bookItem);
        intent.putExtra("BookmarkItemBean", item);
        startActivityForResult(intent, 3050);
        overridePendingTransition(2130771986, 2130771990);
    }

    /**
     * When queue is true, the reload runs later on the main thread. When queue is false, it reads
     * on a new thread and then posts the refill of the list the adapter reads, together with
     * notifyDataSetChanged.
     */
    private void loadBookmarks(boolean queue)
    {
        // Mainの動作
        final Handler handler = new Handler();

        // Threadの動作
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // getDocumentInfo for the shelf runs before the cursor is read, on whichever
                // thread runs this runnable.
                appGlobal.getDocumentInfo(appGlobal.shelfId);
                // The rows are read into a separate list; the shared list is cleared and refilled
                // in place on the main thread, because the adapter and the drag callback both
                // hold this same list object.
                final List<BookmarkRecord> loaded = new ArrayList<BookmarkRecord>();
                Cursor cursor = database.getBookMarkCursor(appGlobal.shelfId, scenarioId);
                boolean value = cursor.moveToFirst();
                while (value)
                {
                    BookmarkRecord item = new BookmarkRecord(cursor);
                    // The book is looked up in the database first and then through
                    // appGlobal.findBook; when found, its tag is set to that book's data folder,
                    // the folder bindBookmark looks in for thumbnails.
                    item.item = database.getFileInfo(appGlobal.shelfId, item.bookId);
                    if (item.item == null)
                    {
                        item.item = appGlobal.findBook(item.bookId, true);
                    }
                    if (item.item != null)
                    {
                        item.item.tag = appGlobal.dataPath + "/.data/" + item.bookId;
                    }
                    // The label is replaced for display with the page alone, e.g. "page:5".
                    item.pageLabel = "page:" + item.page;
                    loaded.add(item);

                    value = cursor.moveToNext();
                }
                cursor.close();

                handler.post(new Runnable()
                {
                    public void run()
                    {
                        bookmarks.clear();
                        bookmarks.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        // Threadの開始
        if (queue)
        {
            handler.post(runnable);
        }
        else
        {
            new Thread(runnable).start();
        }

    }

    /**
     * 長押ししたしおりのメニューを表示
     */
    private void showItemActions(final BookmarkRecord item)
    {
        // Long-press menu with two items: item 0 opens the bookmark info, and item 1 deletes that
        // bookmark at once, without the confirm dialog the edit-mode delete uses, marks the
        // scenario edited and queues a reload.
        String[] items = new String[]{
                getString(2131558480),
                getString(2131558475)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle((item.item != null ? item.item.viewName : "") + " " + item.pageLabel);
        builder.setPositiveButton(getString(2131558468), null);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    showBookmarkInfo(item);
                }
                else if (which == 1)
                {
                    database.deleteBookMark(item.rowId);
                    // Uses the record's own section and scenario ids, while the bulk delete uses
                    // the shelf and the current scenario id.
                    database.markScenarioEdited(item.sectionId, item.scenarioId);
                    loadBookmarks(true);
                }
            }
        });

        Dialog dialog = builder.create();

        // ダイアログが閉じるときにリストを再描画
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Each dismissal, including the one that follows a choice, rebinds all rows.
                adapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }
}
