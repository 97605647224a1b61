/*
 * Shows the scenario records of the current shelf in a RecyclerView. From the list the user can
 * pick one and return it to the caller, open one in MemoActivity, add a new one, drag rows into a
 * new order, or delete selected ones. reloadList fills the shared items list from
 * DocumentDatabase, and ScenarioAdapter binds that same list. The adapter sends every tap through
 * one click listener after storing the tapped index in its position field. A toggle switches mode
 * between 0 and 1; mode 1 enables drag reordering and selection of the user's own records
 * (shareUserId 0), and deletion runs on a worker thread before the list reloads on the main
 * thread.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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

import app.account.DocumentDatabase;
import app.account.SharedViewRecord;

import app.document.BaseActivity;
import app.document.DrawableIds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class ScenarioActivity extends BaseActivity {

    private ScenarioAdapter adapter;
    /**
     * Same list instance the adapter receives in onCreate, so reloadList and drag moves change
     * what the adapter shows without copying.
     */
    private List items;
    /**
     * Needs activity and density assigned before the first bind, since bindItem reads
     * activity.getText and activity.appGlobal and scales margins by density.
     */
    static class ScenarioAdapter extends RecyclerView.Adapter {

        /**
         * Caches the child views of one info_list_item row so binding does not search the view
         * tree each time.
         */
        static class ItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout container;
            TextView titleText;
            TextView bodyText;
            TextView statusText;
            ImageButton menuButton;
            ImageView bookmarkImage;
            ItemHolder(View view) {
                super(view);
                container = (RelativeLayout) view.findViewById(R.id.info_list_panel);
                titleText = (TextView) view.findViewById(R.id.title_text);
                bodyText = (TextView) view.findViewById(R.id.body_text);
                statusText = (TextView) view.findViewById(R.id.status_text);
                menuButton = (ImageButton) view.findViewById(R.id.memo_menu_button);
                bookmarkImage = (ImageView) view.findViewById(R.id.bookmark_image);
            }
        }
        /**
         * Set by onCreate right after construction; also used by the long-press listener to reach
         * onItemInfo.
         */
        public ScenarioActivity activity;
        /**
         * Factor from dp to pixels for the margins in bindItem; at 2.0, the -32 dp margin becomes
         * -64 px.
         */
        public float density;
        private List items;
        /**
         * When it stays null, bindItem leaves bookmarkImage with whatever drawable the layout or
         * an earlier bind gave it.
         */
        public Bitmap accessoryImage = null;
        /**
         * One listener serves both the menu button and the row body; it must be set through
         * setClickListener before any tap, or the tap handlers dereference null.
         */
        private View.OnClickListener clickListener;
        /**
         * Index of the last tapped or long-pressed row, written by the listeners in bindItem just
         * before the callback runs and read back through getPosition.
         */
        private int position;
        private AppGlobal appGlobal;
        /**
         * Copy of the activity's mode, refreshed by refreshModeUi; 1 shows the selection
         * indicators.
         */
        public int mode;

        /**
         * Keeps a reference to the caller's list, not a copy; the context must be the AppGlobal
         * application object because it is cast directly.
         */
        ScenarioAdapter(Context context, List items) {
            this.items = items;
            appGlobal = (AppGlobal) context;
        }

        public SharedViewRecord getItem(int position) {
            return (SharedViewRecord) items.get(position);
        }
        public int getPosition() {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindItem((ScenarioAdapter.ItemHolder) holder, position);
        }
        public void bindItem(ItemHolder holder, final int position) {
            SharedViewRecord item = (SharedViewRecord) items.get(position);
            View view = holder.itemView;
            // Rows are recycled and a drag marks them selected, so the flag is cleared on every
            // bind.
            view.setSelected(false);
            if (item != null) {
                holder.titleText.setText(item.viewName);
                // The subject is flattened to one line; CRLF is replaced first so "a\r\nb" becomes
                // "a b" with a single space, not two.
                holder.bodyText.setText(item.subject.replace("\r\n", " ").replace("\n", " "));
                holder.statusText.setVisibility(View.VISIBLE);
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuButton.setFocusable(false);

                holder.menuButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shared listener has no index argument, so the row's position is
                        // stored first and read back through getPosition.
                        ScenarioAdapter.this.position = position;
                        ScenarioAdapter.this.clickListener.onClick(v);
                    }
                });
                holder.container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScenarioAdapter.this.position = position;
                        ScenarioAdapter.this.clickListener.onClick(v);
                    }
                });
                holder.container.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ScenarioAdapter.this.position = position;
                        // A long press skips the shared listener and goes straight to the
                        // activity's item menu logic.
                        ScenarioAdapter.this.activity.onItemInfo();
                        return true;
                    }
                });
                // A shareUserId of 0 marks the user's own record; any other value is a record
                // shared by another user.
                if (item.shareUserId == 0) {
                    view.setBackgroundResource(R.drawable.templist_my);
                    // Own records show the shared label only when isShare is nonzero; otherwise
                    // the status is blank.
                    holder.statusText.setText(item.isShare != 0 ? activity.getText(R.string.shared) : "");
                } else {
                    view.setBackgroundResource(R.drawable.templist_shared);
                    // In sample mode a shared record shows the end-of-sample message in place of
                    // the sharing user's name.
                    if (activity.appGlobal.currentBook.sampleMode != 0) {
                        holder.statusText.setText(R.string.end_of_sample_message);
                    } else {
                        holder.statusText.setText(item.shareUser);
                    }
                }
                if (accessoryImage != null) {
                    holder.bookmarkImage.setImageBitmap(accessoryImage);
                }
                // The marker is adjusted only for shelfId above 0; at 0 its visibility keeps the
                // layout default or a recycled value.
                if (appGlobal.shelfId > 0) {
                    // Only the row matching the current book's last scenario keeps the marker
                    // visible.
                    if (item.rowId != appGlobal.currentBook.lastScenarioId) {
                        holder.bookmarkImage.setVisibility(View.GONE);
                    } else {
                        holder.bookmarkImage.setVisibility(View.VISIBLE);
                    }
                }
                ImageView selectedImage = (ImageView) view.findViewById(R.id.select_image);
                ImageView selectableImage = (ImageView) view.findViewById(R.id.selectable_image);
                // enabled is the selection flag that mode 1 toggles.
                if (item.enabled) {
                    selectedImage.setImageResource(R.drawable.selected_item_on);
                } else {
                    selectedImage.setImageResource(R.drawable.selected_item_off);
                }
                ViewGroup.MarginLayoutParams selectedLayoutParams = (ViewGroup.MarginLayoutParams)selectedImage.getLayoutParams();
                ViewGroup.MarginLayoutParams selectableLayoutParams = (ViewGroup.MarginLayoutParams)selectableImage.getLayoutParams();
                // Only own records in mode 1 show the indicators, with margins of 0 and 2 dp.
                // Otherwise negative margins push them outside the row; at density 3 that is -96
                // px and -144 px.
                if (mode == 1 && item.shareUserId == 0) {
                    selectedLayoutParams.leftMargin = 0;
                    selectableLayoutParams.rightMargin = (int) (2 * density);
                    holder.menuButton.setVisibility(View.INVISIBLE);
                    selectableImage.setVisibility(View.VISIBLE);
                } else {
                    selectedLayoutParams.leftMargin = (int)(-32 * density);
                    selectableLayoutParams.rightMargin = (int)(-48 * density);
                    holder.menuButton.setVisibility(View.VISIBLE);
                    selectableImage.setVisibility(View.INVISIBLE);
                }
                // Assigning the edited params back is what makes the view lay out again with the
                // new margins.
                selectedImage.setLayoutParams(selectedLayoutParams);
                selectableImage.setLayoutParams(selectableLayoutParams);
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attach false gives the row correct layout params while
            // RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.info_list_item, parent, false);
            return new ItemHolder(view);
        }
        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private RecyclerView recyclerView;

    private float scaledDensity;
    private AppGlobal appGlobal;
    private Button toggleButton;
    private Button sortButton;
    private Button jumpButton;
    private Button actionButton;
    private DocumentDatabase database;
    private int mode = 0;
    private DocumentItem bookItem;
    private View normalPanel;
    private View selectingPanel;
    private int selectedCount = 0;
    private int unreadCount = 0;

    /**
     * Sends the book and the chosen record as serialized extras. When this activity comes back to
     * the front, onResume reloads the list so any edits show.
     */
    public void openMemoActivity(SharedViewRecord item) {
        LogUtil.logDebug("onClickInfoButton:"+item.viewName);
        Intent memoIntent = new Intent(getApplicationContext(), MemoActivity.class);
        memoIntent.putExtra("bookItemBean", bookItem);
        memoIntent.putExtra("scenarioItemBean", item);
        startActivityForResult(memoIntent, 3200);
        overridePendingTransition(R.anim.forward_in, R.anim.forward_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the back animation replaces the default transition of finishing.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the window is built with it, and the
        // no-title feature must be requested before setContentView.
        appGlobal = (AppGlobal)getApplication();
        setTheme(appGlobal.prefs.themeId);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // scaledDensity becomes the adapter's dp-to-pixel factor.
        scaledDensity = metrics.scaledDensity;

        Intent intent = getIntent();
        bookItem = (DocumentItem) intent.getSerializableExtra("bookItemBean");

        // Reapplies the app's own locale when the system default differs, before inflating, so the
        // layout's strings use it.
        if (!appGlobal.locale.equals(Locale.getDefault())) {
            appGlobal.setLocale(appGlobal.locale);
        }
        setContentView(R.layout.info_list_view);

        Button closeButton = (Button) this.findViewById(R.id.memo_view_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing returns RESULT_CANCELED; picking a row in mode 0 returns RESULT_OK
                // instead.
                ScenarioActivity.this.setResult(Activity.RESULT_CANCELED);
                ScenarioActivity.this.finish();
                ScenarioActivity.this.overridePendingTransition(R.anim.back_in, R.anim.back_out);
            }
        });

        Button createMemoButton = (Button) this.findViewById(R.id.memo_add_button);
        createMemoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a new empty scenario record; see resumeReading.
                resumeReading();
            }
        });

        normalPanel = this.findViewById(R.id.scenario_menu_normal_panel);
        selectingPanel = this.findViewById(R.id.scenario_menu_selecting_panel);

        toggleButton = (Button) this.findViewById(R.id.info_toggle_button);
        sortButton = (Button) this.findViewById(R.id.info_sort_button);
        jumpButton = (Button) this.findViewById(R.id.info_jump_button);
        actionButton = (Button) this.findViewById(R.id.info_action_button);
        toggleButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between 0 and 1; refreshModeUi also clears any selection.
                mode = (mode == 0) ? 1 : 0;
                refreshModeUi();
            }
        });
        sortButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // unreadCount is the number of own records and selectedCount the number selected.
                // With 3 own records all selected this calls selectAll(false); otherwise it
                // selects all of them.
                selectAll(selectedCount != unreadCount);
            }
        });

        jumpButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                resumeReading();
            }
        });
        actionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog appears only when at least one record is selected.
                showConfirmDialog();
            }
        });

        // Opened for the lifetime of the activity and closed in onDestroy.
        database = new DocumentDatabase(ScenarioActivity.this, appGlobal.databaseName);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList();
        // The application context is passed because the adapter casts it to AppGlobal.
        adapter = new ScenarioAdapter(getApplicationContext(), items);
        adapter.density = scaledDensity;
        adapter.activity = this;
        // The preference picks a drawable by name: the default 1 gives "accessory01", which
        // reflection looks up as a static int field of DrawableIds.
        int accessoryID = appGlobal.prefs.getInt("accessoryID", 1);
        String accessoryName = String.format("accessory%02d", accessoryID);
        try {
            Field field = DrawableIds.class.getField(accessoryName);
            int imageID = field.getInt(null /* static field */);
            adapter.accessoryImage = BitmapFactory.decodeResource(getResources(), imageID);
        } catch (Exception e) {
        }
        recyclerView.setAdapter(adapter);
        // First fill; onResume reloads again each time the activity returns to the front.
        reloadList();

        // The directions given here are overridden by getMovementFlags; swiping stays disabled
        // with 0.
        ItemTouchHelper mIth = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Dragging is allowed only in mode 1; in mode 0 no movement flags are returned, so
                // rows cannot be picked up.
                return ItemTouchHelper.Callback.makeMovementFlags(mode == 1 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // ItemTouchHelper calls onMove once per step as the row passes neighbours. For a
                // move from 2 to 0, the record is removed at 2 and inserted at 0, shifting the
                // others down.
                final int fromPos = source.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                if (fromPos != toPos) {
                    // 移動したアイテムを入れ替え
                    adapter.notifyItemMoved(fromPos, toPos);
                    SharedViewRecord item = adapter.getItem(fromPos);
                    items.remove(fromPos);
                    items.add(toPos, item);
                    LogUtil.logDebug("SortChanged! from:"+ fromPos + " to:" + toPos);
                }
                // Returning true tells ItemTouchHelper the move was applied so it keeps tracking
                // the drag.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // do nothing.
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (viewHolder == null) {
                    // Dragging finished: store the new order
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        SharedViewRecord item = adapter.getItem(i);
                        item.sortId = i+1;
                        database.saveScenario(item, true);
                    }
                    database.markScenarioEdited(appGlobal.shelfId, -1);
                    // Rebinding refreshes the positions captured by the row listeners, which are
                    // stale after the moves.
                    adapter.notifyDataSetChanged();
                } else {
                    // Highlights the row while it is being dragged; bindItem clears this again.
                    viewHolder.itemView.setSelected(actionState == ItemTouchHelper.ACTION_STATE_DRAG);
                }
            }
        });
        mIth.attachToRecyclerView(recyclerView);
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's listener stored this index just before calling here.
                int position = adapter.getPosition();
                final SharedViewRecord item = (SharedViewRecord)adapter.getItem(position);

                switch (v.getId()) {
                case R.id.info_list_panel: {
                    // In mode 1 a tap toggles selection of own records only; taps on shared
                    // records are ignored.
                    if (mode == 1) {
                        if (item.shareUserId != 0) return;
                        item.enabled = !item.enabled;
                        recountSelected();
                    } else {
                        // In mode 0 the choice is recorded before returning. Shelf 0 keeps it only
                        // in preferences; otherwise the current book and the database are updated,
                        // and lastReadBookmarkId is reset to 0.
                        if (appGlobal.shelfId == 0) {
                            appGlobal.prefs.putLong("localLastScenarioID", item.rowId);
                        } else {
                            appGlobal.prefs.putLong("lastReadBookmarkId", 0L);
                            appGlobal.currentBook.lastScenarioId = item.rowId;
                            database.setLastScenarioID(appGlobal.currentBook.rowId, item.rowId);
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.back_in, R.anim.back_out);
                    }
                } break;
                case R.id.memo_menu_button: {
                    // The menu button opens the record in MemoActivity in either mode.
                    openMemoActivity(item);
                } break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with the call in onResume so the screen lock setting applies only while this
        // activity is in front.
        appGlobal.updateScreenLock(this, false);
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();

        appGlobal.updateScreenLock(this, true);
        // Restores the stored orientation, leaving it unspecified when none is saved.
        setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        // The status bar stays visible when the preference asks for it or when no book was passed
        // in; otherwise the window goes fullscreen.
        if ((appGlobal.prefs.getBoolean("StatusbarVisible", false) || bookItem == null)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        reloadList();
    }

    private void reloadList() {
        // Refills the same list instance and counts own records into unreadCount; the cursor is
        // closed before the adapter is told to redraw.
        items.clear();
        Cursor c = database.getScenarioCursor(appGlobal.shelfId);
        boolean b = c.moveToFirst();
        unreadCount = 0;
        while (b) {
            SharedViewRecord item = new SharedViewRecord(c);
            if (item.shareUserId == 0) {
                unreadCount++;
            }
            items.add(item);
            b = c.moveToNext();
        }
        c.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shared records are never touched, so their selection flag keeps its value.
     */
    private void selectAll(boolean value) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).shareUserId == 0) {
                adapter.getItem(i).enabled = value;
            }
        }
        recountSelected();
    }

    private void refreshModeUi() {
        // Every mode switch clears the selection, so a record selected in mode 1 is never carried
        // into mode 0.
        adapter.mode = mode;
        selectAll(false);
        if (mode == 0) {
            normalPanel.setVisibility(View.VISIBLE);
            selectingPanel.setVisibility(View.GONE);

            toggleButton.setBackgroundResource(R.drawable.important_orange_button_selector);
            toggleButton.setText(R.string.edit);
        } else {
            normalPanel.setVisibility(View.GONE);
            selectingPanel.setVisibility(View.VISIBLE);

            toggleButton.setBackgroundResource(R.drawable.important_green_button_selector);
            toggleButton.setText(R.string.toggle_off);
        }
        adapter.notifyDataSetChanged();
    }

    private void markSelectedRead() {
        // The spinner cannot be cancelled, so the user waits until the worker thread posts back.
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.deleting));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Created on the calling main thread, so the posted runnable at the end runs on the UI
        // thread where views may be changed.
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                boolean needReload = false;

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    SharedViewRecord item = adapter.getItem(i);

                    // Only selected own records are deleted; each deletion lowers selectedCount by
                    // one.
                    if (!item.enabled) continue;
                    if (item.shareUserId != 0) continue;
                    if (appGlobal.shelfId > 0) {
                        if (item.rowId == appGlobal.currentBook.lastScenarioId) {
                            needReload = true;
                        }
                    }
                    database.deleteScenario(item.rowId, true);
                    selectedCount--;
                }
                // If the deleted record was the book's last scenario, the first remaining record
                // becomes the new one. When none remain, lastScenarioId keeps its old value, but
                // the bookmark id is still reset to 0.
                if (needReload) {
                    Cursor c = database.getScenarioCursor(appGlobal.shelfId);
                    SharedViewRecord firstItem = null;
                    if (c.moveToFirst()) {
                        firstItem = new SharedViewRecord(c);
                    }
                    c.close();

                    if (firstItem != null) {
                        appGlobal.currentBook.lastScenarioId = firstItem.rowId;
                        database.setLastScenarioID(appGlobal.currentBook.rowId, firstItem.rowId);
                    }
                    appGlobal.prefs.putLong("lastReadBookmarkId", 0L);
                }
                database.markScenarioEdited(appGlobal.shelfId, -1);
                handler.post(new Runnable() {
                    public void run() {
                        // The list reload and button update run only if the dialog is still
                        // showing.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            reloadList();
                            updateActionButton();
                        }
                    }
                });
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
    private void showConfirmDialog() {
        if (selectedCount > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioActivity.this);
            alertDialogBuilder.setTitle(getString(R.string.revert_memo));
            // The count is inserted by plain text replacement of "%d", not by String.format.
            alertDialogBuilder.setMessage(getString(R.string.revert_memo_message).replace("%d" ,"" + selectedCount));
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
            alertDialogBuilder.setIcon(R.drawable.dialogwarning_icon);
            alertDialogBuilder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    markSelectedRead();
                }
            });
            alertDialogBuilder.show();
        }
    }
    private void recountSelected() {
        // Counts every enabled item, then redraws the rows and refreshes the delete button label.
        selectedCount = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).enabled) {
                selectedCount++;
            }
        }
        adapter.notifyDataSetChanged();
        updateActionButton();
    }

    private void updateActionButton() {
        // The label is the delete string followed by the count in parentheses, for example "(2)"
        // for two; the button is disabled at 0.
        actionButton.setText(getString(R.string.delete) + "(" + selectedCount + ")" );
        actionButton.setEnabled(selectedCount != 0);
    }

    private void onItemInfo() {
        // Long presses do nothing in mode 1. In mode 0, own records get the edit/delete menu and
        // shared records open directly in MemoActivity.
        if (mode == 0) {
            int position = adapter.getPosition();
            final SharedViewRecord item = adapter.getItem(position);
            if (item.shareUserId == 0) {
                showItemMenu(item);
            } else {
                openMemoActivity(item);
            }
        }
    }

    private void resumeReading() {
        // Creates an empty record in the current shelf with a name unique within it; a
        // non-negative result from saveScenario counts as success.
        SharedViewRecord item = new SharedViewRecord();
        item.sectionId = appGlobal.shelfId;
        item.viewName = database.createUniqueScenarioName(item.sectionId);
        long n = database.saveScenario(item, true);
        database.markScenarioEdited(item.sectionId, -1);
        if (n >= 0) {
            reloadList();
            Handler handler = new Handler();
            // The scroll to the last row is delayed 300 ms after reloadList rather than run at
            // once.
            handler.postDelayed(new Runnable() {
                public void run() {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }, 300);
        }
    }

    private void showItemMenu(final SharedViewRecord item) {
        // This local array hides the items field inside this method.
        final String[] items = {getString(R.string.edit), getString(R.string.delete)};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioActivity.this);
        alertDialogBuilder.setTitle(item.viewName);
        alertDialogBuilder.setPositiveButton(getString(R.string.cancel), null);
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // Index 0 is edit and index 1 is delete; delete runs immediately, with no
                // confirmation dialog.
                if (index == 0) {
                    openMemoActivity(item);
                } else if (index == 1) {
                    database.deleteScenario(item.rowId, true);
                    database.markScenarioEdited(item.sectionId, -1);
                    reloadList();
                }
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Redraws the list however the dialog closes, so the long-pressed row is rebound.
                adapter.notifyDataSetChanged();
            }
        });
        alert.show();
    }
}
