package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import server.AccountServer;

/** Issue 7: reading a document opened from the server's shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity open(String id) throws Exception {
        return Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", id);
    }

    private static DocumentController pager(Activity viewer) {
        return ((DocumentViewActivity) viewer).getBookPager();
    }

    private static String label(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.pageLabel_port)).getText().toString();
    }

    private static void click(Activity viewer, int id) throws Exception {
        viewer.findViewById(id).performClick();
        Device.settle();
    }

    @Test
    public void panelTurnsPagesBySlideWhenCurlIsOff() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.view_button_curlMode);   // the document's setting: slide instead of curl
        DocumentController pager = pager(viewer);

        pager.goToNextPage();
        Device.settle();
        assertEquals("2 / 3", label(viewer));
        pager.goToPreviousPage();
        Device.settle();
        assertEquals("1 / 3", label(viewer));
        assertEquals(0, ((DocumentViewActivity) viewer).getCurrentDocument().curlMode);
    }

    @Test
    public void pageJumpDialogMovesAndJumpBackReturns() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.pageLabel_port);
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ((EditText) dialog.findViewById(R.id.pageJumpDialog_pageEntry)).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("3 / 3", label(viewer));

        click(viewer, R.id.view_button_JumpBack);
        assertEquals("1 / 3", label(viewer));
    }

    @Test
    public void pageJumpDialogRefusesAPageBeyondTheEnd() throws Exception {
        Activity viewer = open("D001");
        click(viewer, R.id.pageLabel_port);
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ((EditText) dialog.findViewById(R.id.pageJumpDialog_pageEntry)).setText("4");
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

        for (String name : new String[] {"index.xml", "linkannot.txt", "nombre.txt", "text/000001.txt", "text/000003.txt"}) {
            assertTrue(name, new File(book.tag, name).exists());
        }
    }

    @Test
    public void prefsGateTheLinkBoxesAndTheZoomNavigatorSeparately() throws Exception {
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        AppGlobal app = (AppGlobal) shelf.getApplication();
        app.prefs.putBoolean("visibleLinkButton", false);
        app.prefs.putBoolean("enableIndexMapView", true);
        ((BookShelfViewActivity) shelf).onItemClick(app.findBook("D001", true));
        DocumentController pager = pager(Device.settle());

        assertFalse(pager.controlsEnabled);
        assertTrue(pager.hintEnabled);
    }

    @Test
    public void imageDocumentOpensTheImageViewer() throws Exception {
        assertEquals(ImageViewActivity.class, open("D003").getClass());
    }

    @Test
    public void videoDocumentOpensTheVideoPlayer() throws Exception {
        assertEquals(VideoViewActivity.class, open("D004").getClass());
    }
}
