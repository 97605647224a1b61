/*
 * Covers how the app registers its push token and turns incoming push messages into notifications
 * whose tap opens a document or a folder. It also covers how app links reaching AppStartActivity
 * are handled. Push data is a map of server, type, cd and an optional page, passed to a newly
 * created messaging service. The posted notifications are read from Robolectric's shadow
 * NotificationManager, and the content intent saved in a notification is then started to see where
 * it leads. The rule tests call PushLinkBuilder and AppGlobal.UriParams directly, and most tests
 * first log in through Flows so the device has an account on the test server.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.EditText;

import app.account.DocumentDatabase;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushLinkTest extends ServerTestBase {
    @Before
    public void setUp() throws Exception {
        // The prompt's once-per-process flag is static and outlives each test's application.
        PushTokenManager.resetPromptShown();
    }

    private static NotificationManager notifications() {
        // Shadows of this manager report the posted notifications and can switch notifications
        // off.
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static Map<String, String> push(String server, String type, String cd, String page) {
        Map<String, String> data = new HashMap<>();
        data.put("server", server);
        data.put("type", type);
        data.put("cd", cd);
        // A null page leaves the key out entirely, as a folder push carries no page.
        if (page != null) data.put("page", page);
        return data;
    }

    private static List<Notification> deliver(Map<String, String> data, String body) {
        // Each delivery uses a freshly built and created service, so no state carries over from an
        // earlier delivery.
        SBFirebaseMessagingService service = Robolectric.buildService(SBFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Council", body)));
        // This returns every notification posted so far, not only the one from this call.
        return shadowOf(notifications()).getAllNotifications();
    }

    private static Intent link(String query) {
        // The query is appended as it is, so callers must encode the server value themselves.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.docportal.example/?" + query));
        // The explicit component sends the intent straight to AppStartActivity without intent
        // resolution.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), AppStartActivity.class));
        return intent;
    }

    // ---- the push token ----

    @Test
    public void loginRegistersThePushTokenWithTheServer() throws Exception {
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        // getResult reads the token task's value synchronously; logging in alone has put this
        // token on the server for the account.
        assertTrue(server.hasPushToken("alice", FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test
    public void aNewTokenReplacesTheRegisteredOne() throws Exception {
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        String old = FirebaseMessaging.getInstance().getToken().getResult();

        // A renewed token goes through the service's onNewToken, and settling lets its upload
        // finish.
        Robolectric.buildService(SBFirebaseMessagingService.class).create().get().onNewToken("renewed-token");
        Device.settle();

        assertTrue(server.hasPushToken("alice", "renewed-token"));
        // The old token is no longer registered, so the new one replaced it instead of being
        // added.
        assertFalse(server.hasPushToken("alice", old));
    }

    /** The showing dialog titled as the app titles its notification prompt, or null. */
    private static AlertDialog permissionPrompt() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.push_notification_permission_dialog_title);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The prompt is found by its title text in the dialog's decor view, and only among
            // dialogs that are still showing.
            if (d instanceof AlertDialog && d.isShowing() && Device.texts(d.getWindow().getDecorView()).contains(title)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void thePermissionPromptShowsOnceWhenNotificationsAreOff() throws Exception {
        // With notifications turned off, logging in brings up the permission prompt.
        shadowOf(notifications()).setNotificationsEnabled(false);
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        AlertDialog prompt = permissionPrompt();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        // After the prompt is accepted, a new launch in the same process shows no prompt again.
        Device.launch();
        assertNull(permissionPrompt());
    }

    // ---- push messages ----

    @Test
    public void tappingAFilePushOpensTheDocumentAtItsPage() throws Exception {
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        List<Notification> posted = deliver(push(server.getBaseUrl(), "file", "D001", "2"), "Budget updated");
        assertEquals(1, posted.size());
        String channel = RuntimeEnvironment.getApplication().getString(R.string.push_notification_channel_id);
        // The notification is posted on the app's own channel, and that channel exists in the
        // manager.
        assertEquals(channel, posted.get(0).getChannelId());
        assertNotNull(notifications().getNotificationChannel(channel));
        Activity viewer = Device.start(shadowOf(posted.get(0).contentIntent).getSavedIntent());

        assertEquals(DocumentViewActivity.class, viewer.getClass());
        // The page indicator shows page 2 of 3, from the push's page field.
        assertTrue(Device.screenText(viewer), Device.screenText(viewer).contains("2 / 3"));
    }

    @Test
    public void tappingAFolderPushOpensTheFolder() throws Exception {
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        List<Notification> posted = deliver(push(server.getBaseUrl(), "folder", "F110", null), "New photos");
        Activity shelf = Device.start(shadowOf(posted.get(0).contentIntent).getSavedIntent());

        assertEquals(BookShelfViewActivity.class, shelf.getClass());
        String text = Device.screenText(shelf);
        // The shelf shows only the folder's contents: its photo entry and not the budget document.
        assertTrue(text, text.contains("Site photos") && !text.contains("Budget report"));
    }

    @Test
    public void aMessageMissingAFieldOrABodyIsDropped() throws Exception {
        Device.launch();

        // An empty code is dropped, and so is an empty body on the next line; because deliver
        // returns every notification so far, zero there also shows nothing was posted by the first
        // call.
        assertEquals(0, deliver(push(server.getBaseUrl(), "file", "", "2"), "Budget updated").size());
        assertEquals(0, deliver(push(server.getBaseUrl(), "file", "D001", "2"), "").size());
    }

    // ---- app links ----

    @Test
    public void aFolderLinkOpensTheFolderOfTheAccount() throws Exception {
        Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");

        // A folder link for an account the device already has opens the shelf at that folder.
        Activity shelf = Device.start(link("server=" + Uri.encode(server.getBaseUrl()) + "&user=alice&plainid=true&folder=F110"));

        assertEquals(BookShelfViewActivity.class, shelf.getClass());
        String text = Device.screenText(shelf);
        assertTrue(text, text.contains("Site photos") && !text.contains("Budget report"));
    }

    @Test
    public void aLinkForAnUnknownServerOffersTheAccountDialogAndAddsTheAccount() throws Exception {
        // Launching without logging in leaves no account for the test server, so the link's server
        // is unknown.
        Device.launch();

        Activity start = Device.start(link("server=" + Uri.encode(server.getBaseUrl()) + "&user=alice&plainid=true&add=true&file=D001&page=2"));
        AlertDialog dialog = (AlertDialog) Device.dialog();
        // The account dialog is filled in from the link's server and user; only the password is
        // typed.
        assertEquals(server.getBaseUrl(), ((EditText) dialog.findViewById(R.id.server_url)).getText().toString());
        assertEquals("alice", ((EditText) dialog.findViewById(R.id.user_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.user_pass)).setText("alice-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start screen opens the document and the shelf under it asks for its terms, in either order.
        Device.settleUntil(() -> Device.last(DocumentViewActivity.class) != null);
        Activity viewer = Device.last(DocumentViewActivity.class);

        assertNotNull(viewer);
        assertFalse(viewer.isFinishing());
        assertTrue(Device.screenText(viewer), Device.screenText(viewer).contains("2 / 3"));
        AppGlobal app = (AppGlobal) viewer.getApplication();
        DocumentDatabase db = new DocumentDatabase(app, app.databaseName);
        // tempFlag 0 means the account added through the link was kept as a regular account.
        assertEquals(0, db.getAccount(db.findAccountID(server.getBaseUrl(), "alice")).tempFlag);
        db.close();
    }

    // ---- the capture screen ----

    @Test
    public void theCaptureScreenOpensInAnyOrientationWithoutACamera() throws Exception {
        Device.launch();
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), CaptureAnyOrientationActivity.class), 0);
        // The manifest declares full-sensor orientation for the capture screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, info.screenOrientation);

        Intent scan = new Intent().setComponent(info.getComponentName());
        Activity capture = Device.start(scan);

        assertEquals(CaptureAnyOrientationActivity.class, capture.getClass());
        // The screen opens and stays open without a camera.
        assertFalse(capture.isFinishing());
    }

    // ---- rules ----

    @Test
    public void aPushBecomesALinkForTheDevicesAccountOnThatServer() throws Exception {
        AppGlobal app = (AppGlobal) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass").getApplication();

        Uri uri = PushLinkBuilder.buildPushUri(app, new PushLinkBuilder.PushExtras(push(server.getBaseUrl(), "file", "D001", "2")));
        // The link uses the account the device holds for that server, with add and plainid both
        // true, and carries the file and page.
        assertEquals("https://open.docportal.example/?server=" + Uri.encode(server.getBaseUrl())
                + "&user=alice&plainid=true&add=true&file=D001&page=2", uri.toString());
        Uri badPage = PushLinkBuilder.buildPushUri(app, new PushLinkBuilder.PushExtras(push(server.getBaseUrl(), "folder", "F110", "2x")));
        // A page of "2x" is not a number, so it is left out and the link ends with the folder
        // code.
        assertTrue(badPage.toString().endsWith("&folder=F110"));
    }

    @Test
    public void aPushWithABadTypeOrCodeOrNoAccountForItsServerGivesNoLink() throws Exception {
        AppGlobal app = (AppGlobal) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass").getApplication();

        // The type "page" is not accepted, a code with a hyphen is rejected, and a server address
        // the device has no account for gives null.
        assertNull(PushLinkBuilder.buildPushUri(app, new PushLinkBuilder.PushExtras(push(server.getBaseUrl(), "page", "D001", "2"))));
        assertNull(PushLinkBuilder.buildPushUri(app, new PushLinkBuilder.PushExtras(push(server.getBaseUrl(), "file", "D-001", "2"))));
        assertNull(PushLinkBuilder.buildPushUri(app, new PushLinkBuilder.PushExtras(push("http://127.0.0.1:9/", "file", "D001", "2"))));
    }

    @Test
    public void aLinkIsParsedFieldByField() {
        AppGlobal.UriParams member = new AppGlobal.UriParams(Uri.parse(
                "https://open.appservice.example/?server=http%3A%2F%2Fhost%2Fsb&user=bob%2540x&pass=P&add=true&plainid=true&file=D001&page=7"));
        // The server value is decoded and given a trailing slash.
        assertEquals("http://host/sb/", member.server);
        assertEquals("bob@x", member.user);
        assertEquals("P", member.pass);
        assertEquals(0, member.guestFlag);
        assertFalse(member.addDisabled);
        assertTrue(member.plainIdEnabled);
        assertEquals("D001", member.fileName);
        assertFalse(member.isRoot);
        assertEquals(7, member.pageNumber);

        AppGlobal.UriParams guest = new AppGlobal.UriParams(Uri.parse("https://open.docportal.example/?server=http://host/&folder=folder"));
        // Without a user the link is read as a guest: user GUEST, guestFlag 1, adding disabled.
        assertEquals("GUEST", guest.user);
        assertEquals(1, guest.guestFlag);
        assertTrue(guest.addDisabled);
        assertFalse(guest.plainIdEnabled);
        // A folder value of "folder" gives an empty folder name with noIndex and isRoot set.
        assertEquals("", guest.folder);
        assertTrue(guest.noIndex);
        assertTrue(guest.isRoot);
    }

    @Test
    public void aLinkWithAnUnknownHostIsIgnored() throws Exception {
        Activity shelf = Device.launch();
        String url = "https://docs.other.example/?server=" + Uri.encode(server.getBaseUrl()) + "&user=alice&file=D001";

        // A host the app does not accept leaves the parsed server empty.
        assertEquals("", new AppGlobal.UriParams(Uri.parse(url)).server);
        // handleUri returns false and starts nothing, so the shelf stays on top.
        assertFalse(((AppGlobal) shelf.getApplication()).handleUri(shelf, url, new android.os.Handler()));
        assertEquals(BookShelfViewActivity.class, Device.settle().getClass());
    }
}
