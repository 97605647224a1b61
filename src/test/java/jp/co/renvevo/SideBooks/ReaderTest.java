/*
 * Tests reading a server document end to end under Robolectric. The covered features are page
 * turning, the seek bar and its thumbnail strip, the page-jump dialog with jump-back history,
 * caching of fetched page data, the preferences that gate link boxes and hints, the routing of
 * image and video documents to their own activities, and touch gestures. The gesture helpers build
 * real MotionEvents, dispatch them to the DocumentController, and advance the clock between events
 * so gesture recognisers see a believable timeline. Assertions read the portrait label "page /
 * total", or getCurrentDocPages in landscape, and every action is followed by Device.settle. D001
 * has three pages.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.TorviVex.SideBooks.DocumentView.CurlView;
import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.PageSurfaceView;

/** Reading a document opened from the server's shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ServerTestBase {
    /**
     * Signs in to the server shelf with the test account and opens the document by id. It returns
     * whatever activity the document opens in, which is why image and video documents come back as
     * other types.
     */
    private Activity open(String id) throws Exception {
        return Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", id);
    }

    private static DocumentController pager(Activity viewer) {
        return ((DocumentViewActivity) viewer).getBookPager();
    }

    private static String label(Activity viewer) {
        // Reads the portrait page label, for example "2 / 3". The landscape tests use docPages
        // instead.
        return ((TextView) viewer.findViewById(R.id.pageLabel_port)).getText().toString();
    }

    private static void click(Activity viewer, int id) throws Exception {
        viewer.findViewById(id).performClick();
        Device.settle();
    }

    @Test
    public void panelTurnsPagesBySlideWhenCurlIsOff() throws Exception {
        Activity viewer = open("D001");
        // The button is a toggle. One click from the default turns curl off, which is why curlMode
        // is 0 at the end.
        click(viewer, R.id.view_button_curlMode);   // the document's setting: slide instead of curl
        DocumentController pager = pager(viewer);

        // Calls the pager directly, with no gesture, to check that turning in slide mode updates
        // the label.
        pager.goToNextPage();
        Device.settle();
        assertEquals("2 / 3", label(viewer));
        pager.goToPreviousPage();
        Device.settle();
        assertEquals("1 / 3", label(viewer));
        assertEquals(0, ((DocumentViewActivity) viewer).getCurrentDocument().curlMode);
    }

    @Test
    public void seekBarDragShowsTheThumbnailStripAndJumpsToThePage() throws Exception {
        Activity viewer = open("D001");
        SeekBar bar = viewer.findViewById(R.id.seekBar);
        // The Robolectric shadow exposes the bar's listener, so the test can replay a user drag:
        // start tracking, a progress change marked as from the user, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // The thumbnail strip opens as soon as tracking starts, before any progress change.
        assertTrue(pager(viewer).getIsVisibleThumbSeekView());
        // Progress and adapter positions count from 0, so 2 is the third page. After the tap the
        // label shows it as 3 / 3.
        bar.setProgress(2);
        drag.onProgressChanged(bar, 2, true);
        drag.onStopTrackingTouch(bar);
        Device.settle();
        RecyclerView strip = SettingsTest.find(viewer.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(3, strip.getAdapter().getItemCount());
        // Clicks the clickable view inside the item for position 2. After the jump, the strip must
        // hide again.
        SettingsTest.clickable(strip.findViewHolderForAdapterPosition(2).itemView).performClick(); // the page the drag scrolled to
        Device.settle();

        assertEquals("3 / 3", label(viewer));
        assertFalse(pager(viewer).getIsVisibleThumbSeekView());
    }

    @Test
    public void pageJumpDialogMovesAndJumpBackReturns() throws Exception {
        Activity viewer = open("D001");
        // A tap on the page label opens the page-jump dialog.
        click(viewer, R.id.pageLabel_port);
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ((EditText) dialog.findViewById(R.id.pageJumpDialog_pageEntry)).setText("3");
        // Entering 3 and confirming jumps from page 1 to page 3.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("3 / 3", label(viewer));

        // Jump back returns to the page shown before the last jump, here page 1.
        click(viewer, R.id.view_button_JumpBack);
        assertEquals("1 / 3", label(viewer));
    }

    @Test
    public void jumpsAfterASettingButtonAreStillRecorded() throws Exception {
        Activity viewer = open("D001");
        DocumentController pager = pager(viewer);
        pager.moveToDocPage(3, 0);
        Device.settle();
        // A setting button pressed between two jumps must not clear the jump history. Jump back
        // still returns to page 3, the page left by the second jump.
        click(viewer, R.id.view_button_firstIsCover);
        pager.moveToDocPage(2, 0);
        Device.settle();

        click(viewer, R.id.view_button_JumpBack);
        assertEquals("3 / 3", label(viewer));
    }

    @Test
    public void pageJumpDialogRefusesAPageBeyondTheEnd() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.pageLabel_port);
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ((EditText) dialog.findViewById(R.id.pageJumpDialog_pageEntry)).setText("4");
        // 4 is past the three-page end. The dialog stays open, its error label shows, and the page
        // does not change.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        assertTrue(dialog.isShowing());
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.pageJumpDialog_errorLabel).getVisibility());
        assertEquals("1 / 3", label(viewer));
    }

    @Test
    public void pageDataIsFetchedAndCachedForOfflineUse() throws Exception {
        Activity viewer = open("D001");
        DocumentItem book = ((DocumentViewActivity) viewer).getCurrentDocument();

        // book.tag serves as the document's cache folder. After opening, it must hold the index,
        // link and page-number data, plus text for the first and last pages.
        for (String name : new String[] {"index.xml", "linkannot.txt", "nombre.txt", "text/000001.txt", "text/000003.txt"}) {
            assertTrue(name, new File(book.tag, name).exists());
        }
    }

    @Test
    public void prefsGateTheLinkBoxesAndTheZoomNavigatorSeparately() throws Exception {
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        AppGlobal app = (AppGlobal) shelf.getApplication();
        // Both preferences are set before the book is opened so the viewer reads them at start.
        // controlsEnabled follows the first one and hintEnabled the second, which shows that each
        // works on its own.
        app.prefs.putBoolean("visibleLinkButton", false);
        app.prefs.putBoolean("enableIndexMapView", true);
        ((BookShelfViewActivity) shelf).onItemClick(app.findBook("D001", true));
        DocumentController pager = pager(Device.settle());

        assertFalse(pager.controlsEnabled);
        assertTrue(pager.hintEnabled);
    }

    @Test
    public void imageDocumentOpensTheImageViewer() throws Exception {
        // D003 is an image document, so open returns the image viewer.
        assertEquals(ImageViewActivity.class, open("D003").getClass());
    }

    @Test
    public void videoPlaysOnlineFromTheServersFilesOrTheDownloadedFile() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        shelf.app.prefs.columnCount = 1; // the one-column setting: documents are read online
        shelf.onItemClick(shelf.app.findBook("D004", true));
        Activity player = Device.settle();
        assertEquals(VideoViewActivity.class, player.getClass());
        String url = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
        // The check uses startsWith, so anything appended after the file path in the URL still
        // passes.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "files/D004/D004.mp4"));

        player.finish();
        Device.settle();
        shelf.app.prefs.columnCount = 2; // downloaded first, then played from the device
        shelf.onItemClick(shelf.app.findBook("D004", true));
        player = Device.settle();
        String path = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath();
        // A device path this time. The file must already exist, having been downloaded before
        // playback.
        assertTrue(path, path.endsWith("D004.mp4") && new File(path).exists());
    }

    // ---- touches on the viewer, as the device delivers them: one event every 16 ms ----

    private static long downTime;

    /**
     * Builds one MotionEvent with a pointer for each x,y pair. Pointer ids run from 0, and each
     * pointer is a finger with pressure and size 1. downTime is static: it is set only on
     * ACTION_DOWN and reused by every later event of the gesture. After dispatch the event goes
     * back to the pool, and Device.step advances time before the next event.
     */
    private static void touch(DocumentController pager, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        pager.dispatchTouchEvent(event);
        event.recycle();
        Device.step(16, 200);
    }

    /** A height where the viewer's control panel leaves the page free to touch (the page-label band). */
    private static float freeY(DocumentController pager) {
        View band = pager.findViewById(R.id.nombreLayout);
        int[] at = new int[2], origin = new int[2];
        band.getLocationInWindow(at);
        pager.getLocationInWindow(origin);
        // Converts the band's window position into pager coordinates by subtracting the pager's
        // origin, then takes the band's vertical middle. For example, a band at window y 900 with
        // height 40 in a pager at window y 100 gives 800 + 20 = 820.
        return at[1] - origin[1] + band.getHeight() / 2f;
    }

    private static void drag(DocumentController pager, float fromX, float toX, float y) throws Exception {
        touch(pager, MotionEvent.ACTION_DOWN, fromX, y);
        // Five evenly spaced moves. For a width of 1000 going from 800 to 200, x runs 680, 560,
        // 440, 320, 200, and the final UP lands at 200.
        for (int i = 1; i <= 5; i++) touch(pager, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
        touch(pager, MotionEvent.ACTION_UP, toX, y);
        Device.settle();
        // The curl is animated by the GL thread's frames, which Robolectric does not run: play the
        // frame that follows the curl's 300 ms.
        CurlView curl = SettingsTest.find(pager, CurlView.class);
        // No CurlView is found in slide mode, and the curl step is skipped.
        if (curl != null) curl.updateAnimation();
        Device.settle();
    }

    /** A horizontal swipe over 60% of the view; forward = the finger moves to the left. */
    private static void swipe(DocumentController pager, boolean toTheLeft) throws Exception {
        float w = pager.viewWidth;
        // Forward runs from 80% to 20% of the width and backward the other way, both at the label
        // band's height. For a width of 1000 that is 800 to 200.
        drag(pager, toTheLeft ? w * 0.8f : w * 0.2f, toTheLeft ? w * 0.2f : w * 0.8f, freeY(pager));
    }

    private static void tap(DocumentController pager, float x, float y) throws Exception {
        touch(pager, MotionEvent.ACTION_DOWN, x, y);
        // No settle after the UP, so two calls in a row come 16 ms apart and can count as a double
        // tap. The caller settles afterwards.
        touch(pager, MotionEvent.ACTION_UP, x, y);
    }

    /** Two fingers around the view's centre, spreading (or closing) from one distance to another. */
    private static void pinch(DocumentController pager, float from, float to) throws Exception {
        float cx = pager.viewWidth / 2, y = pager.viewHeight / 2;
        // The pointer index sits in the action's index bits. Shifting 1 there makes POINTER_DOWN
        // and POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(pager, MotionEvent.ACTION_DOWN, cx - from / 2, y);
        touch(pager, MotionEvent.ACTION_POINTER_DOWN | second, cx - from / 2, y, cx + from / 2, y);
        // Five steps from the start distance to the end distance. Pinching from 60 to 180 gives
        // 60, 90, 120, 150, 180, a threefold spread that matches the zoom of 3 asserted below.
        for (int i = 0; i <= 4; i++) {
            float d = from + (to - from) * i / 4;
            touch(pager, MotionEvent.ACTION_MOVE, cx - d / 2, y, cx + d / 2, y);
        }
        touch(pager, MotionEvent.ACTION_POINTER_UP | second, cx - to / 2, y, cx + to / 2, y);
        // The second finger lifts first, then the remaining finger lifts at its own position.
        touch(pager, MotionEvent.ACTION_UP, cx - to / 2, y);
        Device.settle();
    }

    private static String docPages(DocumentController pager) {
        int[] pages = pager.getCurrentDocPages();
        // Joins the two document pages on screen. A single page shows as the same number twice,
        // for example "2,2". In spread mode the cover alone shows as "1,1".
        return pages[0] + "," + pages[1];
    }

    /** Taps a point given in the stand-in PDF's points (420 x 595 pages), on a single page at zoom 1. */
    private static void tapPagePoint(DocumentController pager, float x, float y) throws Exception {
        // The page is centred vertically, so top is the gap above it. x scales by the full view
        // width and y by the page height. For a view width of 1080, x 170 becomes 1080 × 170 / 420
        // ≈ 437.
        float top = (pager.viewHeight - pager.pageHeight) / 2;
        tap(pager, pager.viewWidth * x / 420, top + pager.pageHeight * y / 595);
        Device.settle();
    }

    // ---- turning pages by swipe ----

    @Test
    public void swipeCurlsToTheNextPageAndBack() throws Exception {
        Activity viewer = open("D001");
        DocumentController pager = pager(viewer);

        // Curl is on by default here, so the drag goes through the CurlView step in drag.
        swipe(pager, true);
        assertEquals("2 / 3", label(viewer));
        swipe(pager, false);
        assertEquals("1 / 3", label(viewer));
    }

    @Test
    public void swipeSlidesPagesWhenCurlIsOffAndStopsAtTheFirstPage() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.view_button_curlMode);
        DocumentController pager = pager(viewer);

        swipe(pager, true);
        assertEquals("2 / 3", label(viewer));
        swipe(pager, false);
        // The second backward swipe comes at page 1 and must leave it at 1.
        swipe(pager, false);
        assertEquals(1, pager.currentPage);
        assertEquals("1 / 3", label(viewer));
    }

    @Test
    public void aDragShorterThanTheEdgeStripDoesNotTurnThePage() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.view_button_curlMode);
        DocumentController pager = pager(viewer);

        // A 30-pixel drag at the free height must leave the page unchanged.
        drag(pager, pager.viewWidth * 0.6f, pager.viewWidth * 0.6f - 30, freeY(pager));
        assertEquals(1, pager.currentPage);
    }

    @Test
    public void landscapeSpreadShowsTheCoverAloneThenPairsAndStopsAtTheEnd() throws Exception {
        // Adds the landscape qualifier before the activity is created, so the viewer starts in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Activity viewer = open("D001");
        click(viewer, R.id.view_button_doublePage);   // the document's spread setting
        DocumentController pager = pager(viewer);
        assertEquals(2, pager.pagesPerScreen);
        assertEquals("1,1", docPages(pager));

        swipe(pager, true);
        // The cover stands alone, so the first forward swipe shows pages 2 and 3 together.
        assertEquals("2,3", docPages(pager));
        swipe(pager, true);
        // 2,3 is the last spread, so another forward swipe leaves it in place.
        assertEquals("2,3", docPages(pager));
        swipe(pager, false);
        assertEquals("1,1", docPages(pager));
    }

    @Test
    public void rightToLeftDocumentTurnsForwardBySwipingRight() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.view_button_direction);   // the document's direction setting
        DocumentController pager = pager(viewer);
        // One click switches direction to 1, right to left.
        assertEquals(1, ((DocumentViewActivity) viewer).getCurrentDocument().direction);

        // In right-to-left order, a finger moving right turns forward, from page 1 to 2.
        swipe(pager, false);
        assertEquals("2 / 3", label(viewer));
        assertEquals("2,2", docPages(pager));
    }

    @Test
    public void rightToLeftSpreadShowsTheCoverAloneThenPairs() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        Activity viewer = open("D001");
        click(viewer, R.id.view_button_doublePage);
        click(viewer, R.id.view_button_direction);
        DocumentController pager = pager(viewer);
        assertEquals("1,1", docPages(pager));

        swipe(pager, false);
        // The same spread reads 3,2 here, the reverse of 2,3 in the left-to-right test.
        assertEquals("3,2", docPages(pager));
    }

    // ---- zoom and pan ----

    @Test
    public void pinchZoomsInPanMovesTheZoomedPageAndPinchZoomsBackOut() throws Exception {
        DocumentController pager = pager(open("D001"));
        PageSurfaceView page = SettingsTest.find(pager, PageSurfaceView.class);

        pinch(pager, 60, 180);
        // Pinching from 60 to 180 zooms to 3.
        assertEquals(3f, page.zoom, 0.01f);
        float left = page.getVisibleRect(1).left;
        // While zoomed, a drag through the middle of the page pans it: the finger moves left, so
        // the visible rectangle's left edge moves right, and the page does not turn.
        drag(pager, pager.viewWidth * 0.6f, pager.viewWidth * 0.4f, pager.viewHeight / 2);
        assertTrue(page.getVisibleRect(1).left > left);
        assertEquals(1, pager.currentPage);

        pinch(pager, 180, 40);
        // 3 × 40 / 180 would be about 0.67, but the zoom ends at exactly 1, so zooming out stops
        // at 1 here.
        assertEquals(1f, page.zoom, 0f);
    }

    @Test
    public void doubleTapZoomsInAndADoubleTapOnTheZoomedPageZoomsOut() throws Exception {
        DocumentController pager = pager(open("D001"));
        PageSurfaceView page = SettingsTest.find(pager, PageSurfaceView.class);

        tap(pager, pager.viewWidth / 2, pager.viewHeight / 2);
        // Two quick taps at the centre, settled only after the second, form the double tap that
        // zooms to 2.
        tap(pager, pager.viewWidth / 2, pager.viewHeight / 2);
        Device.settle();
        assertEquals(2f, page.zoom, 0.01f);

        tap(pager, pager.viewWidth / 2, pager.viewHeight / 2);
        tap(pager, pager.viewWidth / 2, pager.viewHeight / 2);
        Device.settle();
        assertEquals(1f, page.zoom, 0f);
    }

    // ---- links on a page (the server's link data) ----

    @Test
    public void linksLeadToTheirPageAndToTheWebAddressInTheBrowser() throws Exception {
        Activity viewer = open("D001");
        DocumentController pager = pager(viewer);
        tap(pager, pager.viewWidth / 2, pager.viewHeight * 0.6f);   // no link there: hides the panel
        Device.settle();

        tapPagePoint(pager, 170, 89);    // page 1's link to page 2
        assertEquals("2 / 3", label(viewer));

        tapPagePoint(pager, 100, 111);   // page 2's link to a web address
        AlertDialog dialog = (AlertDialog) Device.dialog();
        // The web link first opens a dialog that previews the address in a WebView.
        assertEquals("https://www.example.org/grants", shadowOf(SettingsTest.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work, so the browser intent is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/grants", browser.getDataString());
    }
}
