/*
 * Drives the document viewer under Robolectric as a user would, then checks what the test server
 * holds and what the viewer shows. Each test opens document D001 through Flows and enters memo
 * mode with button clicks. It draws with synthetic touch strokes or taps given as fractions of the
 * page view, then leaves memo mode. Server state is read back through server.figures, and the
 * viewer's own memos through the pager's annotationMap, often after closing the document and
 * reopening it from the shelf. Every UI step ends with Device.settle, so queued work finishes
 * before the next step or assertion runs.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.DocumentDatabase;
import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.FigureItem;
import server.AccountServer;

/** Memos drawn on a page, their layers and their sync with the server. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest extends ServerTestBase {
    private Activity open() throws Exception {
        // Logs in with the base class's server and a fixed account and opens D001, returning the
        // document viewer activity.
        return Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", "D001");
    }

    private static DocumentController pager(Activity viewer) {
        // The cast throws ClassCastException for any activity that is not the document viewer; the
        // controller is used both as the View that receives touches and as the holder of
        // annotationMap.
        return ((DocumentViewActivity) viewer).getBookPager();
    }

    private static void click(Activity viewer, int id) throws Exception {
        viewer.findViewById(id).performClick();
        // Settling after each click lets the click's queued work finish, so the next step sees its
        // result.
        Device.settle();
    }

    /** A finger drawn across the page from (x0,y0) to (x1,y1), in fractions of the view. */
    private static void stroke(Activity viewer, float x0, float y0, float x1, float y1) throws Exception {
        View page = pager(viewer);
        float w = page.getWidth(), h = page.getHeight();
        // All events of one stroke share this down time, which ties the moves and the up to the
        // same gesture.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        // Five moves at equal steps give the viewer points between the ends; with x0 = 0.4 and x1
        // = 0.6, step 1 is at 0.44 and step 5 at 0.6 of the width. (x1 - x0) * i is already a
        // float, so dividing by 5 does not truncate.
        for (int i = 1; i <= 5; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * i / 5) * w, (y0 + (y1 - y0) * i / 5) * h, 0));
        }
        // The up comes 120 ms after the down, 20 ms after the last move at 100 ms, so event times
        // keep rising.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
        Device.settle();
    }

    private static void tap(Activity viewer, float x, float y) throws Exception {
        View page = pager(viewer);
        float px = x * page.getWidth(), py = y * page.getHeight();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with no move between, make a tap rather
        // than a stroke.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        Device.settle();
    }

    /** Leaves the memo mode by its close button; the viewer saves and syncs the memos. */
    private static void closeMemo(Activity viewer) throws Exception {
        click(viewer, R.id.view_button_figure_close);
        Device.settle();
    }

    /** Closes the document and opens it again from the shelf. */
    private static Activity reopen(Activity viewer) throws Exception {
        viewer.onBackPressed();
        // The back press leaves the shelf on top, which is why the settled activity can be cast to
        // BookShelfViewActivity.
        BookShelfViewActivity shelf = (BookShelfViewActivity) Device.settle();
        shelf.onItemClick(shelf.app.findBook("D001", true));
        Device.settle();
        // A second settle runs the work queued by the first, so the activity returned is the
        // reopened viewer.
        return Device.settle();
    }

    private static List<FigureItem> shown(Activity viewer) {
        // Memos from every key of annotationMap are flattened into one list, in the map's
        // iteration order; the tests that index into it depend on that order.
        List<FigureItem> all = new ArrayList<>();
        Map<Integer, List<FigureItem>> map = pager(viewer).annotationMap;
        for (List<FigureItem> list : map.values()) all.addAll(list);
        return all;
    }

    @Test
    public void penMemoIsSyncedAndFoundAgainAfterReopening() throws Exception {
        Activity viewer = open();
        click(viewer, R.id.view_button_figure);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        closeMemo(viewer);

        // server.figures reads the memos held for one user and document directly on the test
        // server, without the app.
        List<Object> held = server.figures("alice", "D001");
        assertEquals(1, held.size());
        Map<?, ?> fig = (Map<?, ?>) held.get(0);
        // A plain stroke is stored as figure type 1, and IS_SHARED 0 shows that memos are private
        // unless the shared layer is chosen.
        assertEquals(1, fig.get("FIGTYPE"));
        assertEquals(0, fig.get("IS_SHARED"));

        Activity again = reopen(viewer);
        List<FigureItem> memos = shown(again);
        assertEquals(1, memos.size());
        // filePage 1 is the page the viewer opens on.
        assertEquals(1, memos.get(0).filePage);
        assertTrue(memos.get(0).points.size() > 2);
    }

    /** Bob draws a memo on the first page through the server's own API, shared or not. */
    private void bobPosts(int shared) throws Exception {
        // Posts as the second account straight to the sync endpoint, with its password encrypted
        // by encryptAes and URL-encoded. The JSON carries one figure on page 1 whose sharing comes
        // from the argument.
        post(server.getBaseUrl() + "json/syncFigure.php?cmd=sync&usr=bob&gst=0&id=D001&psw="
                + URLEncoder.encode(DocumentViewUtils.encryptAes("bob-pass"), "utf-8"),
                "{\"figures\":[{\"FILPG\":1,\"FIGTYPE\":1,\"FIGCOLOR\":-16776961,\"FIGWIDTH\":8,"
                + "\"FIGPOINT\":\"1000,1000:2000,2000:\",\"IS_SHARED\":" + shared + ",\"REG_TYPE\":1}]}");
    }

    private static void pickPen(Activity viewer, int type) throws Exception {
        // The pen panel has to be opened, the type chosen and the panel closed in this order
        // before the next touch draws with the new type.
        click(viewer, R.id.view_button_figure_pen);
        click(viewer, type);
        click(viewer, R.id.btnCloseFigurePanel);
    }

    private Map<?, ?> held(String user, int index) {
        // index follows the order in which the server holds the figures, which these tests take to
        // be drawing order.
        return (Map<?, ?>) server.figures(user, "D001").get(index);
    }

    @Test
    public void undoneStrokeIsNotSavedAndARedoneOneIs() throws Exception {
        Activity viewer = open();
        click(viewer, R.id.view_button_figure);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        // Undoing before leaving memo mode means nothing is sent, so the server holds zero
        // figures.
        click(viewer, R.id.view_button_figure_undo);
        closeMemo(viewer);
        assertEquals(0, server.figures("alice", "D001").size());

        click(viewer, R.id.view_button_figure);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        click(viewer, R.id.view_button_figure_undo);
        // Redo restores the undone stroke, so after closing the server holds exactly one.
        click(viewer, R.id.view_button_figure_redo);
        closeMemo(viewer);
        assertEquals(1, server.figures("alice", "D001").size());
    }

    @Test
    public void eraserDeletesASyncedMemoOnTheServer() throws Exception {
        Activity viewer = open();
        click(viewer, R.id.view_button_figure);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        closeMemo(viewer);
        assertEquals(1, server.figures("alice", "D001").size());

        click(viewer, R.id.view_button_figure);
        click(viewer, R.id.view_button_figure_eraser);
        // The stroke runs from (0.4, 0.4) to (0.6, 0.5), so at x = 0.5 it is at y = 0.45, which
        // puts this tap on it.
        tap(viewer, 0.5f, 0.45f);      // on the stroke
        closeMemo(viewer);
        assertEquals(0, server.figures("alice", "D001").size());
        // The deletion holds on the device too: the reopened viewer shows no memos.
        assertEquals(0, shown(reopen(viewer)).size());
    }

    @Test
    public void markerAndTextMemosKeepTheirKind() throws Exception {
        Activity viewer = open();
        click(viewer, R.id.view_button_figure);
        pickPen(viewer, R.id.figure_type_marker_free);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        pickPen(viewer, R.id.figure_type_text);
        // With the text type chosen, a tap opens an input box at that point, and the text is
        // filled in through R.id.editText.
        tap(viewer, 0.5f, 0.6f);
        ((EditText) viewer.findViewById(R.id.editText)).setText("Check this");
        tap(viewer, 0.5f, 0.8f);     // a touch outside the box ends the text
        closeMemo(viewer);

        assertEquals(2, server.figures("alice", "D001").size());
        assertEquals(1, held("alice", 0).get("FIGTYPE"));
        // The unsigned shift by 24 takes the top (alpha) byte of the colour without sign
        // extension; a marker stroke carries alpha 0x4D.
        assertEquals(0x4D, ((Integer) held("alice", 0).get("FIGCOLOR")) >>> 24);   // a marker is see-through
        assertEquals(2, held("alice", 1).get("FIGTYPE"));
        List<FigureItem> memos = shown(reopen(viewer));
        // Index 1 assumes the marker comes first in the flattened list and the text memo second.
        assertEquals("Check this", memos.get(1).text);
    }

    @Test
    public void sharedMemoReachesOtherUsersAndAPrivateOneDoesNot() throws Exception {
        Activity viewer = open();
        click(viewer, R.id.view_button_figure);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        // The first stroke was drawn on the private layer; switching the writing layer to shared
        // here affects only the second stroke.
        click(viewer, R.id.button_switchWriting);
        click(viewer, R.id.button_switchWritingShared);
        stroke(viewer, 0.4f, 0.6f, 0.6f, 0.7f);
        closeMemo(viewer);

        assertEquals(2, server.figures("alice", "D001").size());
        List<Object> bobSees = server.figures("bob", "D001");
        // The other account receives only the shared memo, marked as not editable by it.
        assertEquals(1, bobSees.size());
        assertEquals(1, ((Map<?, ?>) bobSees.get(0)).get("IS_SHARED"));
        assertEquals(0, ((Map<?, ?>) bobSees.get(0)).get("IS_EDITABLE"));
    }

    @Test
    public void sharedMemoOfAnotherUserShowsOnItsOwnLayer() throws Exception {
        // One shared and one private memo from the second account; only the shared one reaches
        // this user's viewer.
        bobPosts(1);
        bobPosts(0);
        Activity viewer = open();
        List<FigureItem> memos = shown(viewer);
        assertEquals(1, memos.size());
        assertEquals(1, memos.get(0).shared);
        assertEquals(0, memos.get(0).editable);

        click(viewer, R.id.view_button_figure);
        // Turning off the display of the shared layer hides that memo, leaving none shown.
        click(viewer, R.id.button_switchDisplay);
        click(viewer, R.id.button_switchDisplayShared);
        assertEquals(0, shown(viewer).size());
    }

    /** Stops the server and draws a pen memo, which stays on the device; returns the server's port. */
    private int drawWhileTheServerIsDown(Activity viewer) throws Exception {
        // The port is kept so a new server can be started later on the same address the stored
        // account uses.
        int port = server.getPort();
        server.stop();
        click(viewer, R.id.view_button_figure);
        stroke(viewer, 0.4f, 0.4f, 0.6f, 0.5f);
        closeMemo(viewer);
        return port;
    }

    @Test
    public void memoDrawnWhileTheServerIsDownIsSentOnTheNextOpen() throws Exception {
        Activity viewer = open();
        int port = drawWhileTheServerIsDown(viewer);
        // With the server still down, the reopened viewer still shows the memo, so it was kept on
        // the device.
        Activity again = reopen(viewer);
        assertEquals(1, shown(again).size());

        server = new AccountServer(port).start();
        // Reopening once the server is back sends the memo that was held on the device.
        reopen(again);
        assertEquals(1, server.figures("alice", "D001").size());
    }

    @Test
    public void memosOfTheFirstFigureApiArePostedWholeAndFetchedBack() throws Exception {
        Activity viewer = open();
        int port = drawWhileTheServerIsDown(viewer);
        viewer.onBackPressed();
        BookShelfViewActivity shelf = (BookShelfViewActivity) Device.settle();
        // A database upgraded from a version before the sync API marks its books this way.
        DocumentDatabase db = new DocumentDatabase(shelf, shelf.app.databaseName);
        // Setting figureApiVersion to 1 makes the next open use the older figure API for this
        // book.
        db.getWritableDatabase().execSQL("UPDATE FileInfo SET figureApiVersion = 1 WHERE bookId = ?", new Object[] {"D001"});
        db.close();

        server = new AccountServer(port).start();
        shelf.onItemClick(shelf.app.findBook("D001", true));
        Device.settle();
        Activity again = Device.settle();
        // The held memo was posted as a whole; the comment on the right names the endpoint it went
        // through.
        assertEquals(1, server.figures("alice", "D001").size());     // postFigureData
        assertEquals(1, shown(again).get(0).sequence);                // as getFigureData answered it
        // After the older API has run, the book's stored figureApiVersion has moved to 3.
        assertEquals(3, ((DocumentViewActivity) again).getCurrentDocument().figureApiVersion);
    }

    @Test
    public void pictureMemoSendsItsImage() throws Exception {
        Activity viewer = open();
        click(viewer, R.id.view_button_figure);
        pickPen(viewer, R.id.figure_type_pict);
        // With the picture type chosen, a tap starts an ACTION_GET_CONTENT request for an image
        // instead of drawing.
        tap(viewer, 0.5f, 0.45f);
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File jpg = new File(viewer.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A blank 40×30 JPEG in the cache dir stands in for the chosen photo; it is returned
            // as the picker's result through its file Uri.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        Device.settle();
        closeMemo(viewer);

        assertEquals(3, held("alice", 0).get("FIGTYPE"));
        // Besides the figure record of type 3, the server holds one image file for the document.
        assertEquals(1, server.figureFileCount("alice", "D001"));
    }
}
