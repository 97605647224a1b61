/*
 * Drives the meeting screens end to end under Robolectric against the test server. Each test logs
 * in as Alice through the shelf, opens the meeting portal, and goes on from there to the document
 * viewer, vote, care certification or message list screens. A second participant, Bob, is played
 * by posting straight to the server's meeting calls with his own user, password and device number,
 * and reads made as Bob also check what Alice's app posted. The helpers page, get and link fetch a
 * WebView's last page with the app's cookies and pick links out of its HTML, and follow hands such
 * a link to the WebView's client as a navigation. Most tests pause the portal so that only the
 * viewer polls, then wait with Device.settleUntil for the poll's effect.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.DocumentDatabase;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

/** Meetings: the portal page, popups, screen sync, votes, care certification and the message list. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest extends ServerTestBase {
    /**
     * Device number sent as did in every request made as Bob (see bobQuery), so his posts come
     * from a device other than the one Alice's app registered.
     */
    private static final long BOB_DEVICE = 777;
    // ---- steps ----

    /** Alice's shelf → the Meeting button → the meeting portal. */
    private MeetingWebViewActivity portal() throws Exception {
        // Logs in as Alice through the server shelf flow. The Meeting button then starts the
        // portal, and the cast assumes Device.settle returns that newly started activity.
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        shelf.findViewById(R.id.shelf_meeting).performClick();
        return (MeetingWebViewActivity) Device.settle();
    }

    /** The portal's first document link: the viewer on the budget report (D001). */
    private DocumentViewActivity viewer(MeetingWebViewActivity portal) throws Exception {
        // The portal's page is fetched again over HTTP with page(web), and the link holding
        // openDocument?bookID=D001 is followed. follow asserts that the WebView client takes the
        // link over, and then the viewer it starts is returned.
        WebView web = portal.findViewById(R.id.meetingWebVIew);
        return (DocumentViewActivity) follow(web, link(page(web), "openDocument?bookID=D001"));
    }

    /** What the WebView's last page shows, fetched with the cookies the app set for it. */
    private static String page(WebView web) throws Exception {
        // Robolectric's WebView records the URL it was told to load but does not fetch it, so the
        // last URL is fetched here with get instead.
        return get(shadowOf(web).getLastLoadedUrl());
    }

    private static String get(String url) throws Exception {
        // Opens a plain connection to the same URL. A getInputStream on an error status throws an
        // IOException, which fails the calling test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sends the cookies the app stored in CookieManager for this URL, so pages that tell
        // callers apart by cookie see the same session the WebView would. With no stored cookie
        // the header is left out.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // The whole body is read and decoded as UTF-8.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The first link (href or script location) of the page that contains the text. */
    private static String link(String html, String part) {
        // Captures the text after either href=" (an attribute) or location.href=' (a script
        // assignment), up to the next single or double quote. Matches are checked in page order.
        Matcher m = Pattern.compile("(?:href=\"|location.href=')([^\"']*)").matcher(html);
        while (m.find()) {
            // HTML-escaped ampersands are turned back, so a match on href="a?x=1&amp;y=2" gives
            // a?x=1&y=2, which can be compared with plain query text and fetched as written.
            String url = m.group(1).replace("&amp;", "&");
            if (url.contains(part)) return url;
        }
        // When no link matches, the test fails with the whole page in the message, so the failure
        // shows which links the page did hold.
        throw new AssertionError("no link with " + part + " in\n" + html);
    }

    /** The WebView navigates to the URL: its client may take it over. */
    private static Activity follow(WebView web, String url) throws Exception {
        // Calls shouldOverrideUrlLoading directly, as a real WebView would on navigation. The
        // assertion requires true, meaning the app's client handles the URL itself, and the URL
        // doubles as the failure message.
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return Device.settle();
    }

    /** The finished child's result reaches the activity that started it. */
    private static Activity returnTo(Activity parent, Activity child) throws Exception {
        // A result exists only once the child has called finish. Checking this first makes a test
        // fail here, rather than deliver an empty result to the parent.
        assertTrue(child.isFinishing());
        return Device.deliverResult(child, parent);
    }

    private static String bobQuery() throws Exception {
        // Bob's login fields as the app sends them. The password is encrypted with the viewer's
        // AES helper and then URL-encoded, because it goes into the query string. gst=0 logs in as
        // a member rather than a guest, api is fixed at 9, and did carries BOB_DEVICE.
        return "usr=bob&psw=" + URLEncoder.encode(DocumentViewUtils.encryptAes("bob-pass"), "UTF-8") + "&gst=0&api=9&did=" + BOB_DEVICE;
    }

    /** Bob, on his own device, posts to the meeting (type 3: a screen sync). */
    private void bobPosts(String data, boolean screenSync) throws Exception {
        // The data JSON goes unencoded as the request body, prefixed with data=. The server must
        // answer exactly OK, or the test fails. When screenSync is false, no msgtype is sent at
        // all.
        assertEquals("OK", post(server.getBaseUrl() + "json/postMetMessage.php?" + bobQuery()
                + (screenSync ? "&msgtype=3" : ""), "data=" + data));
    }

    /** The meeting's messages as Bob's device reads them, newest first. */
    private JSONArray messages() throws Exception {
        // typ=1 and mseq=0 are sent as fixed values. Only the answer's MSGLIST array is kept, so
        // an answer without it throws here.
        return new JSONObject(get(server.getBaseUrl() + "json/getMeetingInfo.php?" + bobQuery() + "&typ=1&mseq=0")).getJSONArray("MSGLIST");
    }

    /**
     * Serves as a settleUntil condition, where a thrown exception would end the wait early.
     */
    private int messageCount() {
        try {
            return messages().length();
        } catch (Exception e) {
            // Any failure to fetch or parse the list (no answer, an answer that is not JSON, no
            // MSGLIST) gives -1, so a wait for a count above 0 simply goes on.
            return -1;
        }
    }

    /** The viewer of the portal's document, with the portal covered by it (paused: it stops polling). */
    private DocumentViewActivity meetingViewer() throws Exception {
        MeetingWebViewActivity portal = portal();
        DocumentViewActivity viewer = viewer(portal);
        // Without this pause the portal's own poll would also take in meeting messages alongside
        // the viewer's.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(portal);
        return viewer;
    }

    private static int page(DocumentViewActivity viewer) {
        // Only the first entry of the pager's current pages is compared. Tests wait on it with
        // settleUntil, so it must not throw while the page changes.
        return viewer.getBookPager().getCurrentDocPages()[0];
    }

    /** The viewer's meeting manager, which holds the popup it shows. */
    private static MeetingSyncManager meeting(DocumentViewActivity viewer) throws Exception {
        // meetingManager is a private field of DocumentViewActivity and is read by reflection.
        // Renaming the field breaks these tests when they run, not when they compile.
        Field f = DocumentViewActivity.class.getDeclaredField("meetingManager");
        f.setAccessible(true);
        return (MeetingSyncManager) f.get(viewer);
    }

    /** The last meeting message the app has taken in (saved by the poll before it acts on it). */
    private static int lastReceived(Activity activity) {
        AppGlobal app = (AppGlobal) activity.getApplication();
        // Opens the app's account database under the name the application holds, and reads
        // lastMetReceiveMsgId of the current shelf's account. Tests wait for it to reach a
        // message's number (1 for the first post, 2 for the second) to know the poll has taken
        // that message in.
        DocumentDatabase db = new DocumentDatabase(activity, app.databaseName);
        try {
            return db.getAccount(app.shelfId).lastMetReceiveMsgId;
        } finally {
            // Closed in finally, so a failed read does not leave the database open across the many
            // calls a settleUntil loop makes.
            db.close();
        }
    }

    private static String text(Activity activity) {
        // All texts of the window's view tree joined into one string. It is used both for contains
        // checks and as the failure message, so a failure shows what the screen held.
        return Device.texts(activity.getWindow().getDecorView()).toString();
    }

    // ---- the jobs ----

    @Test
    public void portalDocumentLinkOpensTheViewerAtItsPage() throws Exception {
        // The first portal link must open the viewer on D001 at page 1. The meeting bar's Joined
        // label shows that the viewer knows it is in the meeting.
        DocumentViewActivity viewer = viewer(portal());

        assertEquals("D001", viewer.getCurrentDocument().bookId);
        assertEquals(1, viewer.getCurrentDocument().lastReadPage);
        assertTrue(text(viewer), text(viewer).contains("Joined: Regular session"));
    }

    @Test
    public void portalLinksOpenVotesFolderWebMeetingAndCertification() throws Exception {
        MeetingWebViewActivity portal = portal();
        WebView web = portal.findViewById(R.id.meetingWebVIew);
        // The portal page is fetched once, and every link below is taken from this copy.
        String html = page(web);

        // Each pair gives a link marker in the portal page and the end of the class name its click
        // must start. The extras differ per link: vote and free vote carry pageName, the folder
        // link carries BsJumpFromMeeting, and every link but the folder carries metSeq 1.
        String[][] cases = {{"openVote", "VoteWebViewActivity"}, {"openFreeVote", "VoteWebViewActivity"},
                {"openFolder", "BookShelfViewActivity"}, {"openCareCertification", "CareCertificationActivity"}};
        for (String[] c : cases) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(html, c[0])));
            // getNextStartedActivity removes and returns the oldest start not yet read. So each
            // loop pass reads the intent its own link caused, provided no other start is queued.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(c[0], started.getComponent().getClassName().endsWith(c[1]));
            if (c[0].equals("openVote")) assertEquals("vote", started.getStringExtra("pageName"));
            if (c[0].equals("openFreeVote")) assertEquals("freeVote", started.getStringExtra("pageName"));
            if (c[0].equals("openFolder")) assertTrue(started.getBooleanExtra("BsJumpFromMeeting", false));
            if (!c[0].equals("openFolder")) assertEquals(1, started.getIntExtra("metSeq", 0));
        }
        // openLink must hand the web meeting URL to an outside viewer as an ACTION_VIEW intent,
        // rather than load it in the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(html, "openLink")));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://meeting.example/room/1", browser.getDataString());

        // backToShelf is handled by finishing the portal itself, so the shelf below it shows
        // again.
        follow(web, link(html, "backToShelf"));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void votePhaseOpensTheVotePageOnce() throws Exception {
        MeetingWebViewActivity portal = portal();
        WebView web = portal.findViewById(R.id.meetingWebVIew);

        get(link(page(web), "cmd=startVote")); // the chair opens the vote
        // The portal's poll sees that the vote has started and opens the vote screen, which this
        // settle returns.
        Activity vote = Device.settle();
        // A second settle gives the poll more time. The count of started VoteWebViewActivity
        // instances must still be 1, so a phase that stays the same does not open the page again.
        Device.settle();

        assertEquals(VoteWebViewActivity.class, vote.getClass());
        assertEquals("vote", vote.getIntent().getStringExtra("pageName"));
        assertEquals(1, Device.started.stream().filter(a -> a instanceof VoteWebViewActivity).count());
        // The vote WebView loads the vote page of meeting 1.
        assertTrue(shadowOf((WebView) vote.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("/vote/?id=1"));
    }

    @Test
    public void votePageKeepsTheUserUntilTheVoteIsCast() throws Exception {
        MeetingWebViewActivity portal = portal();
        WebView web = portal.findViewById(R.id.meetingWebVIew);
        get(link(page(web), "cmd=startVote"));
        // The vote screen is opened the same way as in the test above, by the chair's startVote
        // call.
        VoteWebViewActivity vote = (VoteWebViewActivity) Device.settle();
        WebView voteWeb = vote.findViewById(R.id.web_view);

        // Fetched once, because both the phase link and the form's action come from this page.
        String html = page(voteWeb);
        // Following the phase link (spelled fase= in the page) tells the app that a vote is in
        // progress. From then on, a navigation to the server's root is taken over rather than
        // loaded, and Back does not leave the screen.
        follow(voteWeb, link(html, "phase?fase="));
        assertTrue(shadowOf(voteWeb).getWebViewClient().shouldOverrideUrlLoading(voteWeb, server.getBaseUrl()));
        vote.onBackPressed();
        assertFalse(vote.isFinishing());

        // Takes the action of the post form from the page. The leading (?s).* is greedy, so if the
        // page held several such forms the last one would be used. Escaped ampersands are restored
        // as in link.
        String action = html.replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        HttpURLConnection c = (HttpURLConnection) new URL(action).openConnection();
        // The vote is cast over HTTP with the WebView's cookies, as the form submit would send it.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(action));
        c.setDoOutput(true);
        c.getOutputStream().write("answer=Yes".getBytes(StandardCharsets.UTF_8));
        // The answer page's phase link, once followed, tells the app the vote is cast, so the next
        // Back finishes the screen.
        follow(voteWeb, link(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), "phase?fase="));
        vote.onBackPressed();
        assertTrue(vote.isFinishing());
    }

    @Test
    public void careCertificationSwitchesPollingWithItsScreens() throws Exception {
        MeetingWebViewActivity portal = portal();
        WebView web = portal.findViewById(R.id.meetingWebVIew);
        // The chair's start links for the vote and the free vote are read before the care screen
        // opens, so they can be fired at chosen moments below.
        String chair = link(page(web), "cmd=startVote");
        String freeVote = link(page(web), "cmd=startFreeVote");
        CareCertificationActivity care = (CareCertificationActivity) follow(web, link(page(web), "openCareCertification"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(portal); // covered by the new screen
        WebView careWeb = care.findViewById(R.id.careCertificationWebView);
        String html = page(careWeb);

        // Both links come from the one fetched care page. pageRenderingCompleted=1 reports the
        // page as ready, and view_targetList switches to the target list screen.
        follow(careWeb, link(html, "pageRenderingCompleted=1"));
        follow(careWeb, link(html, "id=view_targetList"));
        get(chair);
        // On the target list, a vote started by the chair must open the vote screen.
        Activity vote = Device.settle();
        assertEquals(VoteWebViewActivity.class, vote.getClass());

        // After the care page switches to its vote screen, the free vote the chair starts must
        // open nothing new: settle still returns the same vote activity.
        follow(careWeb, link(html, "id=view_vote"));
        get(freeVote);
        assertSame(vote, Device.settle());
    }

    @Test
    public void careCertificationOpensAFileAtItsPage() throws Exception {
        MeetingWebViewActivity portal = portal();
        WebView web = portal.findViewById(R.id.meetingWebVIew);
        CareCertificationActivity care = (CareCertificationActivity) follow(web, link(page(web), "openCareCertification"));
        WebView careWeb = care.findViewById(R.id.careCertificationWebView);

        // The care page's openFile link, with filcd=D002, must open the viewer on D002 at page 1.
        Activity viewer = follow(careWeb, link(page(careWeb), "openFile?filcd=D002"));

        assertEquals("D002", ((DocumentViewActivity) viewer).getCurrentDocument().bookId);
        assertEquals(1, ((DocumentViewActivity) viewer).getCurrentDocument().lastReadPage);
        // The link is read from the care page again after the viewer opened. backToShelf then
        // finishes the care screen.
        follow(careWeb, link(page(careWeb), "backToShelf"));
        assertTrue(care.isFinishing());
    }

    @Test
    public void messageListOpensTheTappedMessagesPage() throws Exception {
        DocumentViewActivity viewer = viewer(portal());
        // A plain message, not a screen sync, naming document D002 by code (FxxCD) and page 2.
        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D002\",\"FILPG\":2}", false);

        viewer.findViewById(R.id.meetingListButton).performClick();
        MeetingMsgActivity list = (MeetingMsgActivity) Device.settle();
        String t = text(list);
        // The row must show the sender's name, the document title in 「」 with the page on the next
        // line, and a relative age in seconds.
        assertTrue(t, t.contains("Bob Baba") && t.contains("「Site photos」\npage 2") && t.contains("sec ago"));
        // The vote button shows on the list, since this meeting has a vote.
        assertEquals(View.VISIBLE, list.findViewById(R.id.voteViewButton).getVisibility());

        // Tapping the first row finishes the list. Once its result reaches the viewer, the viewer
        // finishes with result code -10000 and the nextOpen and nextPage extras of the tapped
        // message.
        list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
        Device.settle();
        returnTo(viewer, list);
        assertEquals(-10000, shadowOf(viewer).getResultCode());
        assertEquals("D002", shadowOf(viewer).getResultIntent().getStringExtra("nextOpen"));
        assertEquals(2, shadowOf(viewer).getResultIntent().getIntExtra("nextPage", 0));
    }

    @Test
    public void messageListVoteButtonOpensTheVotePage() throws Exception {
        DocumentViewActivity viewer = viewer(portal());
        viewer.findViewById(R.id.meetingListButton).performClick();
        MeetingMsgActivity list = (MeetingMsgActivity) Device.settle();

        // The list's vote button must open the vote page, the same screen the portal opens with
        // pageName vote.
        list.findViewById(R.id.voteViewButton).performClick();
        Activity vote = Device.settle();

        assertEquals(VoteWebViewActivity.class, vote.getClass());
        assertEquals("vote", vote.getIntent().getStringExtra("pageName"));
    }

    @Test
    public void popupTappedOpensTheBookAtItsPage() throws Exception {
        MeetingWebViewActivity portal = portal();
        // The shelf is found now, because the viewer's result goes to the portal and the portal's
        // then goes on to the shelf, which opens the next book.
        Activity shelf = Device.last(BookShelfViewActivity.class);
        DocumentViewActivity viewer = viewer(portal);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(portal);

        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D002\",\"FILPG\":2}", false);
        MeetingSyncManager meeting = meeting(viewer);
        // popupView is set once the viewer's poll shows Bob's message. Its header must name the
        // sender, the document title and the page.
        Device.settleUntil(() -> meeting.popupView != null);
        View popup = meeting.popupView;
        String head = ((TextView) popup.findViewById(R.id.popHead)).getText().toString();
        assertTrue(head, head.contains("Bob Baba") && head.contains("Site photos") && head.contains("2"));

        // Tapping the popup finishes the viewer with result code -10000, the same code a tapped
        // message row gives.
        popup.performClick();
        Device.settle();
        assertEquals(-10000, shadowOf(viewer).getResultCode());
        // Each result is delivered by hand, one level at a time: viewer to portal, then portal to
        // shelf.
        returnTo(portal, viewer);
        returnTo(shelf, portal); // the shelf finds the book and opens it
        // Waits for a viewer other than the first one on top. It must show D002 at page 2, the
        // document and page of Bob's message.
        Device.settleUntil(() -> Device.top() instanceof DocumentViewActivity && Device.top() != viewer);
        DocumentViewActivity next = (DocumentViewActivity) Device.top();
        assertEquals("D002", next.getCurrentDocument().bookId);
        assertEquals(2, next.getCurrentDocument().lastReadPage);
    }

    @Test
    public void followerViewerFollowsTheLeadersPage() throws Exception {
        DocumentViewActivity viewer = meetingViewer();

        // A screen sync on the same document the viewer shows, so following it only turns the
        // page.
        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D001\",\"FILPG\":3}", true); // Bob leads, on page 3
        Device.settleUntil(() -> page(viewer) == 3);

        assertEquals(3, page(viewer));
        // Following the leader moves the page in place, and the viewer does not finish as it does
        // for a tapped popup.
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void aViewerPausedAndResumedAtOnceKeepsFollowing() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(viewer);   // stops polling
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(viewer);  // and starts it again
        // Checks that a poll stopped and started again within one poll pause still leaves a poll
        // running to take in Bob's sync.
        Thread.sleep(2000); // longer than the poll's pause, so the stopped poll has ended

        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D001\",\"FILPG\":3}", true);
        Device.settleUntil(() -> page(viewer) == 3);

        assertEquals(3, page(viewer));
    }

    @Test
    public void aPollThatGetsNoAnswerKeepsTheViewerFollowing() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        AppGlobal app = (AppGlobal) viewer.getApplication();
        String serverUrl = app.serverUrl;
        // Binds a free port and closes it at once, so that port refuses connections. Pointing the
        // app's serverUrl there makes the polls made in the meantime fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        app.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/"; // the network drops out
        Thread.sleep(2000); // longer than the poll's pause, so a poll has gone unanswered
        // The URL is restored before Bob posts. The viewer must still follow him, so a failed poll
        // does not end polling.
        app.serverUrl = serverUrl;

        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D001\",\"FILPG\":3}", true);
        Device.settleUntil(() -> page(viewer) == 3);

        assertEquals(3, page(viewer));
    }

    @Test
    public void leaderPostsItsPageMoves() throws Exception {
        DocumentViewActivity viewer = meetingViewer(); // Alice, the presenter, leads

        // Moving Alice's pager to page 3 must make her app post a screen sync.
        viewer.getBookPager().moveToDocPage(3, 0);
        Device.settleUntil(() -> messageCount() > 0);

        // The newest message, read as Bob, must be a type 3 sync with Alice's name, the document
        // and the page.
        JSONObject sync = messages().getJSONObject(0);
        assertEquals(3, sync.getInt("MSGTYPE"));
        assertEquals("Alice Arai", sync.getString("USRNM"));
        assertEquals("D001", sync.getString("FxxCD"));
        assertEquals(3, sync.getInt("FILPG"));
    }

    @Test
    public void refusedSessionSendsTheUserToTheAccountScreen() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        ((AppGlobal) viewer.getApplication()).password = DocumentViewUtils.encryptAes("changed-elsewhere"); // the server refuses it

        // The send button makes a call with the password set above, which the server refuses. That
        // refusal must open AccountActivity with noBack set, and no message may reach the meeting.
        viewer.findViewById(R.id.meetingSendButton).performClick();
        Device.settleUntil(() -> Device.top() instanceof AccountActivity);

        assertEquals(AccountActivity.class, Device.top().getClass());
        assertTrue(Device.top().getIntent().getBooleanExtra("noBack", false));
        assertEquals(0, messages().length());
    }

    // ---- the rules ----

    @Test
    public void ownMessagesDoNotPopUp() throws Exception {
        DocumentViewActivity viewer = meetingViewer();

        // Alice sends a message of her own. Her poll still takes it in, so lastReceived reaches 1.
        viewer.findViewById(R.id.meetingSendButton).performClick();
        Device.settleUntil(() -> lastReceived(viewer) == 1);
        Device.settle();

        assertEquals("Alice Arai", messages().getJSONObject(0).getString("USRNM"));
        // The message is hers, so the viewer shows no popup for it.
        assertNull(meeting(viewer).popupView);
    }

    @Test
    public void followerWithReceivingOffStaysOnItsPage() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D001\",\"FILPG\":2}", true);
        // Bob's first sync moves the viewer to page 2, which makes him the leader.
        Device.settleUntil(() -> page(viewer) == 2);

        viewer.findViewById(R.id.screenSyncToggleButton).performClick(); // Bob leads: the button turns receiving off
        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D001\",\"FILPG\":3}", true);
        // Waiting until the second message is taken in shows the poll saw it. Even so, the page
        // stays at 2, and the button now reads Show.
        Device.settleUntil(() -> lastReceived(viewer) == 2);
        Device.settle();

        assertEquals(2, lastReceived(viewer));
        assertEquals(2, page(viewer));
        assertTrue(text(viewer), text(viewer).contains("Show"));
    }

    @Test
    public void messagesOlderThanTwoMinutesAreDropped() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        server.setClockLag(3 * 60_000); // the message was posted three minutes ago

        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D002\",\"FILPG\":2}", false);
        // The old message is still taken in (lastReceived reaches 1), but it must not pop up.
        Device.settleUntil(() -> lastReceived(viewer) == 1);
        Device.settle();

        assertEquals(1, lastReceived(viewer));
        assertNull(meeting(viewer).popupView);
    }

    @Test
    public void popupHidesAfterItsInterval() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        ((AppGlobal) viewer.getApplication()).currentBook.msgInterval = 1; // the account's popup setting
        // With msgInterval set to 1, the popup must hide on its own. The test waits for popupView
        // to be cleared, then checks that the view left the window and that the viewer stays open.
        MeetingSyncManager meeting = meeting(viewer);

        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D002\",\"FILPG\":2}", false);
        Device.settleUntil(() -> meeting.popupView != null);
        View shown = meeting.popupView;
        assertTrue(shown.isAttachedToWindow());
        Device.settleUntil(() -> meeting.popupView == null);

        assertFalse(shown.isAttachedToWindow());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void popupOpensTheBookByItselfWhenAutoViewIsOn() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        ((AppGlobal) viewer.getApplication()).currentBook.msgInterval = 1;
        ((AppGlobal) viewer.getApplication()).currentBook.msgAutoView = 1;

        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D002\",\"FILPG\":2}", false);
        // With msgAutoView on as well, the popup opens the book without a tap: the viewer finishes
        // with nextOpen naming D002.
        Device.settleUntil(viewer::isFinishing);

        assertTrue(viewer.isFinishing());
        assertEquals("D002", shadowOf(viewer).getResultIntent().getStringExtra("nextOpen"));
    }

    @Test
    public void syncButtonFollowsWhoLeads() throws Exception {
        DocumentViewActivity viewer = meetingViewer();
        // At the start the presenter leads, so Alice's sync button reads Sync on.
        assertTrue(text(viewer).contains("Sync on")); // Alice, the presenter, leads

        // Bob's screen sync makes him the leader, and the button text changes to Hide.
        bobPosts("{\"METSEQ\":1,\"FxxCD\":\"D001\",\"FILPG\":3}", true);
        Device.settleUntil(() -> text(viewer).contains("Hide"));
        assertTrue(text(viewer), text(viewer).contains("Hide")); // Bob leads; Alice receives
    }

    @Test
    public void meetingEndHidesTheMeetingBar() throws Exception {
        DocumentViewActivity viewer = meetingViewer();

        // After the server ends the meeting, the viewer's next poll must remove the meeting bar,
        // whose Joined label disappears.
        server.endMeeting();
        Device.settleUntil(() -> !text(viewer).contains("Joined: Regular session"));

        assertFalse(text(viewer), text(viewer).contains("Joined: Regular session"));
    }
}
