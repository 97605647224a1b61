/*
 * Drives the app end to end against a fresh account server for each test: adding accounts and
 * failed logins, browsing the server shelf, downloading covers and keeping a reordered shelf,
 * deleting an account, downloading and reading documents online, refusing offline reading after
 * the allowed period, and opening local files. Each test first reaches a screen through Flows. It
 * then acts on the returned activity, either by calling its callbacks directly or by clicking its
 * views. After every step it calls Device.settle(), and the activity that call returns is treated
 * as the screen now in front. The server field inherited from ServerTestBase is the only shared
 * state, and it is replaced before every test.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.FirebaseMessaging;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerShelfTest extends ServerTestBase {
    @Test
    public void addedAccountIsListed() throws Exception {
        // The class check shows that the login flow ended on the account list, not on an error
        // dialog or a shelf.
        Activity accounts = Flows.addAccount(server.getBaseUrl(), "alice", "alice-pass");

        assertEquals(AccountActivity.class, accounts.getClass());
        assertEquals(2, ((ListView) accounts.findViewById(R.id.account_list)).getCount()); // and Local files
        // The full display name differs from the login name that was typed, so finding it on
        // screen shows that account details came back from the server.
        assertTrue(Device.screenText(accounts).contains("Alice Arai"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity accounts = Flows.addAccount(server.getBaseUrl(), "alice", "wrong");

        // A refused login must leave only the built-in row. The dialog's whole view tree is
        // searched for a phrase, so other wording around the server's message may change.
        assertEquals(1, ((ListView) accounts.findViewById(R.id.account_list)).getCount()); // Local files
        assertTrue(Device.texts(Device.dialog().getWindow().getDecorView()).toString().contains("password is wrong"));
    }

    @Test
    public void loginOpensTheServersShelf() throws Exception {
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        assertEquals(BookShelfViewActivity.class, shelf.getClass());
        String text = Device.screenText(shelf);
        // The screen text is passed as the failure message, so a failing run shows what the shelf
        // actually listed.
        assertTrue(text, text.contains("Committee") && text.contains("Budget report"));
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // The address is read before stopping the server, so the account is added against a port
        // where nothing answers any more.
        String url = server.getBaseUrl();
        server.stop();
        Flows.addAccount(url, "alice", "alice-pass");

        assertTrue(Device.texts(Device.dialog().getWindow().getDecorView()).toString().contains("Could not connect"));
    }

    @Test
    public void folderOpensAndBackReturns() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        // F110 is a folder on the server shelf: "Site photos" should only appear inside it, and
        // "Budget report" only at the root after going back.
        shelf.onItemClick(shelf.app.findBook("F110", true));
        Device.settle();
        assertTrue(Device.screenText(shelf).contains("Site photos"));
        shelf.onBackPressed();
        Device.settle();
        assertTrue(Device.screenText(shelf).contains("Budget report"));
    }

    @Test
    public void coversAreFetchedAndAReorderOutlivesAReturn() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        // Logging in alone must have fetched this cover, before any document is opened.
        assertTrue(new File(shelf.app.dataPath + "/.data/D001/thumbs/cover.png").exists());
        List<DocumentItem> items = new ArrayList<>();
        app.account.DocumentDatabase db = new app.account.DocumentDatabase(shelf, shelf.app.databaseName);
        // Reads the root folder's current order straight from the database, then reverses it below
        // to get an order that differs from the stored one.
        Cursor cursor = db.getFolderCursor(shelf.app.shelfId, "root");
        while (cursor.moveToNext()) items.add(new DocumentItem(cursor));
        cursor.close();
        Collections.reverse(items);

        // A copy is passed, so whatever the shelf does with its list leaves items intact as the
        // expected order.
        shelf.onItemsReordered(new ArrayList<>(items), items.get(0), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shelf); // back on the shelf
        Device.settle();

        // Rows are compared position by position. If fewer rows come back than items, moveToNext
        // is false and getString fails, so the test fails.
        cursor = db.getFolderCursor(shelf.app.shelfId, "root");
        for (DocumentItem item : items) {
            cursor.moveToNext();
            assertEquals(item.bookId, cursor.getString(cursor.getColumnIndex("bookID")));
        }
        cursor.close();
    }

    @Test
    public void anAccountIsDeletedWithItsFilesAndPushRegistration() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        // The push token must be registered with the server before deletion; otherwise the later
        // false check would prove nothing.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        File data = new File(shelf.app.dataPath);
        assertTrue(server.hasPushToken("alice", token) && data.exists());
        ListView list = Flows.accounts(shelf).findViewById(R.id.account_list);

        // The long press is sent straight to the listener for row 0, the server account. The
        // built-in local entry sits at row 1.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Device.settle();
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Device.settle();
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the deletion the app must fall back to a shelf with id 0, with the account's data
        // folder, its push token and its account rows all gone.
        BookShelfViewActivity local = (BookShelfViewActivity) Device.settle();

        assertEquals(0, local.app.shelfId);
        assertFalse(data.exists());
        assertFalse(server.hasPushToken("alice", token));
        Cursor rows = new app.account.DocumentDatabase(local, local.app.databaseName).getAccountCursor(0);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void theLocalShelfIsReachedAgainFromTheAccounts() throws Exception {
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        ListView list = Flows.accounts(shelf).findViewById(R.id.account_list);

        // Row 1 is the built-in local entry, which is picked here after signing in to the server.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Device.settle();
        BookShelfViewActivity local = (BookShelfViewActivity) Device.launch(); // a start keeps it

        // Id 0 and the bundled StartupManual show that the freshly started app reopened the local
        // shelf and not the server one.
        assertEquals(0, local.app.shelfId);
        assertTrue(Device.screenText(local).contains("StartupManual"));
    }

    /**
     * Taps the item as a user would and returns the activity in front once settled. This is still
     * the shelf if opening was refused.
     */
    private Activity open(BookShelfViewActivity shelf, String id) throws Exception {
        shelf.onItemClick(shelf.app.findBook(id, true));
        return Device.settle();
    }

    @Test
    public void pdfIsDownloadedAndOpensWithItsPages() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        Activity viewer = open(shelf, "D001");

        // A downloaded PDF is stored under .files as the book id with the .spdf extension.
        assertTrue(new File(shelf.app.dataPath + "/.files/D001.spdf").exists());
        assertEquals(DocumentViewActivity.class, viewer.getClass());
        assertEquals(3, ((DocumentViewActivity) viewer).getBookPager().pageCount);
    }

    @Test
    public void aDownloadReadOnlineTooLongAgoIsRefusedOffline() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        open(shelf, "D001").onBackPressed();
        app.account.DocumentDatabase db = new app.account.DocumentDatabase(shelf, shelf.app.databaseName);
        DocumentItem item = db.getFileInfo(shelf.app.shelfId, "D001");
        item.lastOnlineReadDate = "2020-01-01 00:00:00"; // alice may read offline for 7 days
        db.saveFileInfo(item);
        // With the default network inactive the app counts as offline, so only the stored read
        // date decides whether the book may open.
        shadowOf(shelf.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);

        shelf.onItemClick(item);

        // A refusal means no viewer starts: the shelf stays in front and shows the expired notice.
        assertEquals(BookShelfViewActivity.class, Device.settle().getClass());
        assertTrue(SettingsTest.dialogText().contains(shelf.getString(R.string.book_expired_notice)));
    }

    @Test
    public void deletingADownloadKeepsItsCover() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        open(shelf, "D001").onBackPressed();
        shelf.onItemLongClick(shelf.app.findBook("D001", true));
        Activity settings = Device.settle();

        SettingsTest.tap(settings, R.string.menu_delete);
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        assertFalse(new File(shelf.app.dataPath + "/.files/D001.spdf").exists());
        assertTrue(new File(shelf.app.dataPath + "/.data/D001/thumbs/cover.png").exists());
    }

    @Test
    public void aGuestReadsTheDocumentOnlineAndTurnsItsPages() throws Exception {
        // Null user name and password sign in as a guest.
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), null, null);

        DocumentViewActivity viewer = (DocumentViewActivity) open(shelf, "D001");
        assertTrue(viewer.getCurrentDocument().selected); // read online: nothing downloaded
        assertFalse(new File(shelf.app.dataPath + "/.files/D001.spdf").exists());
        turnsAPage(viewer);
    }

    /**
     * Switches the viewer to slide mode, advances one page, and expects the first of the current
     * pages to be 2.
     */
    private static void turnsAPage(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_curlMode).performClick(); // slide instead of curl
        Device.settle();
        viewer.getBookPager().goToNextPage();
        Device.settle();
        assertEquals(2, viewer.getBookPager().getCurrentDocPages()[0]);
    }

    @Test
    public void aDocumentLinkThatTheStartScreenOpensForAGuestIsReadOnlineAndTurnsItsPages() throws Exception {
        // A guest account for this server is added first, so the link's server is already known
        // when the start screen handles it.
        Flows.addAccount(server.getBaseUrl(), null, null);
        // The server address is URL-encoded as a query value, so its own ':' and '/' characters do
        // not break the outer link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.docportal.example/?server="
                + Uri.encode(server.getBaseUrl()) + "&plainid=true&file=D001"))
                .setClassName(RuntimeEnvironment.getApplication(), AppStartActivity.class.getName())
                .putExtra("fromAnotherTask", true);

        Device.start(link); // the shelf under the document may ask for its terms after it
        // The viewer is looked up by class, because another activity may already be in front of
        // it.
        DocumentViewActivity viewer = Device.last(DocumentViewActivity.class);
        assertTrue(viewer.getCurrentDocument().selected);
        turnsAPage(viewer);
    }

    @Test
    public void zipAndImageOpen() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        // D002 is a zip that opens in the document viewer with three pages. D003 is an image that
        // must open the image viewer with a drawable loaded.
        Activity viewer = open(shelf, "D002");
        assertEquals(3, ((DocumentViewActivity) viewer).getBookPager().pageCount);
        viewer.onBackPressed();
        Device.settle();

        Activity image = open(shelf, "D003");
        assertEquals(ImageViewActivity.class, image.getClass());
        assertNotNull(((ImageView) image.findViewById(R.id.image_view)).getDrawable());
    }

    @Test
    public void downloadFromAStoppedServerFails() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        // The item is looked up while the server is still running, because the shelf's entries
        // come from it.
        DocumentItem item = shelf.app.findBook("D002", true);
        server.stop();

        shelf.onItemClick(item);

        assertEquals(BookShelfViewActivity.class, Device.settle().getClass());
        // A failed download must leave no partial zip behind, and must report the failure in a
        // toast with exactly this text.
        assertFalse(new File(shelf.app.dataPath + "/.files/D002.zip").exists());
        assertEquals("Could not connect to the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localFileHandedInOpens() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming.pdf");
        // Builds a PDF in the cache from the first entry of the bundled StartupManual.zip.
        // getNextEntry positions the stream at that entry, and copy reads until the entry ends.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("StartupManual.zip");
             ZipInputStream zip = new ZipInputStream(in); FileOutputStream out = new FileOutputStream(pdf)) {
            zip.getNextEntry();
            util.StreamUtil.copy(zip, out);
        }
        // A view intent with a file URI and the PDF MIME type is sent to the start screen, the way
        // another app hands over a file.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
                .setClassName(RuntimeEnvironment.getApplication(), AppStartActivity.class.getName());

        Activity viewer = Device.start(intent);

        assertEquals(DocumentViewActivity.class, viewer.getClass());
        // The file built above has one page.
        assertEquals(1, ((DocumentViewActivity) viewer).getBookPager().pageCount);
    }
}
