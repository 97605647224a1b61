/*
 * Runs end-to-end tests of bookmarks and bookmark sets against a test server. A user logs in,
 * opens a document in the viewer, and adds bookmarks from the bookmark screen. The tests then jump
 * to, edit, delete and reorder those bookmarks, and manage named sets that can be shared and
 * synced. The step helpers drive real views: list forces a layout so view holders exist, pickItem
 * and confirm work the open dialog, and drag calls the screen's own ItemTouchHelper callback in
 * the order a real drag does. database and postSync let tests check the stored and server-side
 * state directly.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.DocumentDatabase;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends ServerTestBase {
    // ---- steps ----

    /** Logs in as alice, taps the document on her shelf and returns the viewer. */
    private DocumentViewActivity openViewer(String bookId) throws Exception {
        Activity viewer = Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", bookId);
        assertEquals(DocumentViewActivity.class, viewer.getClass());
        return (DocumentViewActivity) viewer;
    }

    /** The viewer's bookmark button (onPageSelected(1)). */
    private static BookMarkActivity openBookmarks(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_bookmark).performClick();
        return (BookMarkActivity) Device.settle();
    }

    private static BookMarkActivity addBookmarkAt(DocumentViewActivity viewer, int page) throws Exception {
        // Moving the pager first makes this page the one that page_jump bookmarks.
        viewer.getBookPager().moveToDocPage(page, 0);
        Device.settle();
        BookMarkActivity bookmarks = openBookmarks(viewer);
        bookmarks.findViewById(R.id.page_jump).performClick();
        Device.settle();
        // The bookmark screen is left open; callers close it with iv_end before adding another.
        return bookmarks;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // Views aren't laid out on their own under the test runner, so the list is measured and
        // laid out at 480x2000. Without this, findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv;
    }

    private static View row(Activity a, int i) {
        // Only rows inside the 2000-pixel layout have holders, so the tests keep their lists
        // short.
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String rowText(Activity a, int i) {
        return Device.texts(row(a, i)).toString();
    }

    private static String screen(Activity a) {
        return Device.texts(a.getWindow().getDecorView()).toString();
    }

    private static void pickItem(int which) {
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ListView items = dialog.getListView();
        // Builds the row's view through the adapter and clicks it as a tap would; which is the
        // zero-based choice in whatever menu is open.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    private static void confirm() {
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Drags the row at from onto to and drops it, through the screen's own ItemTouchHelper callback. */
    private static void drag(Activity a, int from, int to) throws Exception {
        RecyclerView rv = list(a);
        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches itself as an item decoration, so it is found there; if there
        // are several, the last match wins.
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
        }
        // The callback is not exposed, so reflection reads the library's private mCallback field;
        // a rename of that field breaks this helper.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) f.get(helper);
        RecyclerView.ViewHolder source = rv.findViewHolderForAdapterPosition(from);
        // Non-zero movement flags show that dragging is allowed in the screen's current mode.
        assertTrue(callback.getMovementFlags(rv, source) != 0);
        // Select, move, then back to idle follows a real drag, so the code that runs when the row
        // is dropped is reached.
        callback.onSelectedChanged(source, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(rv, source, rv.findViewHolderForAdapterPosition(to));
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        Device.settle();
    }

    private static DocumentDatabase database() {
        AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
        // Opens a separate connection on the app's database file; callers must close it.
        return new DocumentDatabase(app, app.databaseName);
    }

    /** POSTs bookmark sets to the server's syncBookmark as another device of the user; returns the answer. */
    private String postSync(String user, String pass, String edate, String data) throws Exception {
        // The password is AES-encrypted and then URL-encoded, and the data is sent URL-encoded as
        // a form field.
        return post(server.getBaseUrl() + "json/syncBookmark.php?usr=" + user + "&psw="
                + URLEncoder.encode(DocumentViewUtils.encryptAes(pass), "utf-8") + "&gst=0&api=1&did=0&sku=",
                "edate=" + edate + "&data=" + URLEncoder.encode(data, "utf-8"));
    }

    // ---- jobs ----

    @Test
    public void addBookmarkListsItWithPageTextAndThumbnail() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 1);

        assertEquals(1, list(bookmarks).getAdapter().getItemCount());
        String text = rowText(bookmarks, 0);
        assertTrue(text, text.contains("Budget report") && text.contains("page:1") && text.contains("Draft budget"));
        AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
        // Adding a bookmark also writes a thumbnail named by book ID and a six-digit page, e.g.
        // page 1 of D001 gives D001_000001.jpg.
        assertTrue(new File(app.bookCacheDir + "/thumbs/D001_000001.jpg").exists());
    }

    /** The intent the viewer builds in openBookScreen; started directly where the viewer itself cannot get there yet. */
    private BookMarkActivity startBookmarks(String bookId, int page1, int page2) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookMarkActivity.class);
        intent.putExtra("bookItemBean", ((AppGlobal) RuntimeEnvironment.getApplication()).findBook(bookId, true));
        // Two pages stand for a spread, such as pages 2 and 3 shown side by side.
        intent.putExtra("currentDocPages", new int[]{page1, page2});
        intent.putExtra("split2ndViewMode", 0);
        return (BookMarkActivity) Device.start(intent);
    }

    @Test
    public void onASpreadTheUserPicksThePage() throws Exception {
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        BookMarkActivity bookmarks = startBookmarks("D001", 2, 3);
        bookmarks.findViewById(R.id.page_jump).performClick();
        // On a spread, page_jump asks which page to mark; item 1 picks the second page, 3.
        pickItem(1);
        Device.settle();

        String text = rowText(bookmarks, 0);
        assertTrue(text, text.contains("page:3"));
    }

    @Test
    public void tappingABookmarkJumpsToItsPage() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        // Closes the bookmark screen, then moves to page 1 so the jump has somewhere to go.
        addBookmarkAt(viewer, 3).findViewById(R.id.iv_end).performClick();
        viewer.getBookPager().moveToDocPage(1, 0);
        BookMarkActivity bookmarks = openBookmarks(viewer);

        row(bookmarks, 0).findViewById(R.id.rowLayout).performClick();
        // The tap finishes the bookmark screen with a result that the viewer applies to its pager.
        Device.deliverResult(bookmarks, viewer);

        assertEquals(3, viewer.getBookPager().getCurrentDocPages()[0]);
    }

    @Test
    public void tappingABookmarkOfAnotherBookAsksTheViewerToOpenIt() throws Exception {
        addBookmarkAt(openViewer("D001"), 2).findViewById(R.id.iv_end).performClick();
        // The bookmark for D001 also lists when the screen is opened for D002.
        BookMarkActivity bookmarks = startBookmarks("D002", 1, 1);

        row(bookmarks, 0).findViewById(R.id.rowLayout).performClick();

        assertTrue(bookmarks.isFinishing());
        // A bookmark in another book finishes the screen with result code -10000, and the book and
        // page go in the extras for the viewer to open.
        assertEquals(-10000, shadowOf(bookmarks).getResultCode());
        assertEquals("D001", shadowOf(bookmarks).getResultIntent().getStringExtra("nextOpen"));
        assertEquals(2, shadowOf(bookmarks).getResultIntent().getIntExtra("nextPage", 0));
    }

    @Test
    public void editModeSelectsAllAndDeletesAfterConfirm() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        addBookmarkAt(viewer, 1).findViewById(R.id.iv_end).performClick();
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 2);
        assertEquals(2, list(bookmarks).getAdapter().getItemCount());

        // Select-all needs edit mode; the delete label then shows the count, "(2)".
        bookmarks.findViewById(R.id.mode_button).performClick();
        bookmarks.findViewById(R.id.select_all_button).performClick();
        TextView delete = bookmarks.findViewById(R.id.delete_button);
        assertTrue(delete.isEnabled() && delete.getText().toString().contains("(2)"));
        delete.performClick();
        // Nothing is deleted until the confirmation dialog's positive button is pressed.
        confirm();
        Device.settle();

        assertEquals(0, list(bookmarks).getAdapter().getItemCount());
    }

    @Test
    public void longPressDeletesOneBookmark() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        addBookmarkAt(viewer, 1).findViewById(R.id.iv_end).performClick();
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 2);

        // A long press opens the row menu, where item 1 deletes that row, leaving page 2's
        // bookmark as row 0.
        row(bookmarks, 0).findViewById(R.id.rowLayout).performLongClick();
        pickItem(1);
        Device.settle();

        assertEquals(1, list(bookmarks).getAdapter().getItemCount());
        assertTrue(rowText(bookmarks, 0).contains("page:2"));
    }

    @Test
    public void bookmarkMemoSavesTitleAndMemo() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 1);

        row(bookmarks, 0).findViewById(R.id.rowLayout).performLongClick();
        // Item 0 of the same menu opens the memo editor, and its result must reach the bookmark
        // screen to refresh the row.
        pickItem(0);
        Activity memo = Device.settle();
        assertEquals(BookmarkMemoActivity.class, memo.getClass());
        ((EditText) memo.findViewById(R.id.title_edit)).setText("Budget, first page");
        ((EditText) memo.findViewById(R.id.ubmemo_edit)).setText("Ask about line 3");
        memo.findViewById(R.id.buttonOK).performClick();
        Device.deliverResult(memo, bookmarks);

        String text = rowText(bookmarks, 0);
        assertTrue(text, text.contains("Budget, first page") && text.contains("Ask about line 3"));
    }

    @Test
    public void bookmarkSetsCreatePickAndDelete() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 1);
        bookmarks.findViewById(R.id.iv_scenario).performClick();
        Activity sets = Device.settle();
        assertEquals(ScenarioActivity.class, sets.getClass());

        sets.findViewById(R.id.memo_add_button).performClick();
        Device.settle();
        // The list starts with the default set, and adding a set names it Bookmark set 002.
        assertEquals(2, list(sets).getAdapter().getItemCount());
        assertTrue(rowText(sets, 1).contains("Bookmark set 002"));
        // Picking the new set makes it current, so the bookmark screen shows its name and, since
        // it is empty, no rows.
        row(sets, 1).findViewById(R.id.info_list_panel).performClick();
        Device.deliverResult(sets, bookmarks);
        assertTrue(screen(bookmarks).contains("Bookmark set 002"));
        assertEquals(0, list(bookmarks).getAdapter().getItemCount());

        bookmarks.findViewById(R.id.iv_scenario).performClick();
        sets = Device.settle();
        // The toggle enters selection mode; the action button deletes the selected default set
        // after confirmation, leaving only set 002.
        sets.findViewById(R.id.info_toggle_button).performClick();
        row(sets, 0).findViewById(R.id.info_list_panel).performClick();
        sets.findViewById(R.id.info_action_button).performClick();
        confirm();
        Device.settle();
        assertEquals(1, list(sets).getAdapter().getItemCount());
        assertTrue(rowText(sets, 0).contains("Bookmark set 002"));
    }

    @Test
    public void setMemoEditsNameNoteAndSharesOnTheServer() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 1);
        bookmarks.findViewById(R.id.iv_scenario).performClick();
        Activity sets = Device.settle();
        row(sets, 0).findViewById(R.id.memo_menu_button).performClick();
        Activity memo = Device.settle();
        assertEquals(MemoActivity.class, memo.getClass());

        ((EditText) memo.findViewById(R.id.memo_input_text)).setText("Council prep");
        ((EditText) memo.findViewById(R.id.note_input_text)).setText("For Monday");
        Switch share = memo.findViewById(R.id.status_switch);
        // The share switch is shown for this set; saving with it on sends the set to the server
        // and shows the save status.
        assertEquals(View.VISIBLE, memo.findViewById(R.id.switch_layout).getVisibility());
        share.setChecked(true);
        memo.findViewById(R.id.save_button).performClick();
        Device.settle();
        assertEquals(View.VISIBLE, memo.findViewById(R.id.save_status_text).getVisibility());

        // Posting an empty list brings back what the server holds, so the test can look for the
        // saved name, note, share flag and book.
        String onServer = postSync("alice", "alice-pass", "", "[]");
        assertTrue(onServer, onServer.contains("Council prep") && onServer.contains("For Monday") && onServer.contains("\"isShare\":1")
                && onServer.contains("D001"));
    }

    // ---- rules ----

    @Test
    public void dragReorderIsKeptAndNewBookmarksGoLast() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        addBookmarkAt(viewer, 1).findViewById(R.id.iv_end).performClick();
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 2);
        bookmarks.findViewById(R.id.mode_button).performClick();
        // Drags row 1 onto row 0 in edit mode; the order must survive closing the screen, and a
        // new bookmark for page 3 must go last.
        drag(bookmarks, 1, 0);
        bookmarks.findViewById(R.id.iv_end).performClick();

        bookmarks = addBookmarkAt(viewer, 3);
        assertTrue(rowText(bookmarks, 0).contains("page:2"));
        assertTrue(rowText(bookmarks, 1).contains("page:1"));
        assertTrue(rowText(bookmarks, 2).contains("page:3"));
    }

    @Test
    public void newSetsTakeTheLowestFreeName() throws Exception {
        BookMarkActivity bookmarks = openBookmarks(openViewer("D001"));
        bookmarks.findViewById(R.id.iv_scenario).performClick();
        Activity sets = Device.settle();
        sets.findViewById(R.id.memo_add_button).performClick();
        sets.findViewById(R.id.memo_add_button).performClick();
        // Sets 002 and 003 exist here; deleting 002 through the row menu must let the next add
        // reuse the name 002.
        row(sets, 1).findViewById(R.id.info_list_panel).performLongClick();
        pickItem(1);
        sets.findViewById(R.id.memo_add_button).performClick();
        Device.settle();

        assertEquals(3, list(sets).getAdapter().getItemCount());
        assertTrue(rowText(sets, 1).contains("Bookmark set 002") && rowText(sets, 2).contains("Bookmark set 003"));
    }

    @Test
    public void deletingASetDeletesItsBookmarks() throws Exception {
        DocumentViewActivity viewer = openViewer("D001");
        BookMarkActivity bookmarks = addBookmarkAt(viewer, 1);
        bookmarks.findViewById(R.id.iv_scenario).performClick();
        Activity sets = Device.settle();
        sets.findViewById(R.id.memo_add_button).performClick();
        // Row 0 is the default set that holds the page-1 bookmark; deleting it must also delete
        // its bookmarks.
        row(sets, 0).findViewById(R.id.info_list_panel).performLongClick();
        pickItem(1);
        Device.settle();

        DocumentDatabase db = database();
        int shelfId = ((AppGlobal) RuntimeEnvironment.getApplication()).shelfId;
        // Counts the bookmarks in set ID 1 of this shelf, where the deleted default set is
        // expected.
        assertEquals(0, db.countBookMarks(shelfId, 1));
        db.close();
    }

    @Test
    public void syncMergesTheServersSetsIntoTheDevice() throws Exception {
        // Posts one set with a page-2 bookmark as another device, before the viewer opens, so the
        // app's own sync must bring it down.
        postSync("alice", "alice-pass", "", "[{\"serverScnID\":0,\"scnID\":7,\"editDate\":\"\",\"sortID\":1,\"viewName\":\"From the tablet\","
                + "\"summary\":\"\",\"isShare\":0,\"bmList\":[{\"bsBookID\":\"D001\",\"pageNumber\":2,\"sortID\":1,\"summary\":\"tablet note\",\"viewName\":\"\"}]}]");
        BookMarkActivity bookmarks = openBookmarks(openViewer("D001"));
        bookmarks.findViewById(R.id.iv_scenario).performClick();
        Activity sets = Device.settle();
        // The test does not fix the order of sets, so the synced set is looked for in either of
        // the first two rows.
        int at = rowText(sets, 0).contains("From the tablet") ? 0 : 1;
        row(sets, at).findViewById(R.id.info_list_panel).performClick();
        Device.deliverResult(sets, bookmarks);

        String text = rowText(bookmarks, 0);
        assertTrue(text, text.contains("page:2") && text.contains("tablet note"));
    }
}
