/*
 * Runs whole-app flows against a test server for the information screen reached from the shelf.
 * The screen must show the installed version name, open a tutorial dialog that names the local
 * home path, and send its help link out as a view intent. The other tests cover the terms screen.
 * A server shelf with newer terms blocks back until the page loads and the user agrees, and it
 * stores the agreed version. Accepted terms are later shown read-only, declining returns to the
 * account list, and the anniversary entry loads the page named by the server's opening-info JSON.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest extends ServerTestBase {

    /**
     * Taps the shelf's info button and lets queued work run, then returns the new top Activity.
     */
    private static Activity openInfo(Activity shelf) throws Exception {
        shelf.findViewById(R.id.shelf_info).performClick();
        return Device.settle();
    }

    @Test
    public void infoShowsTheVersionTheTutorialNoteAndTheHelpPage() throws Exception {
        Activity info = openInfo(Device.launch());
        AppGlobal app = (AppGlobal) info.getApplication();

        assertEquals(AppInfoActivity.class, info.getClass());
        // The expected text comes from the package manager, so the test follows whatever version
        // the build declares.
        String version = info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) info.findViewById(R.id.appInfoVersion)).getText().toString());

        info.findViewById(R.id.appInfoTutorial).performClick();
        Device.settle();
        assertTrue(SettingsTest.dialogText().contains(app.localHomePath));

        info.findViewById(R.id.appInfoFaqSite).performClick();
        // The help page is not shown in-app; the test reads the next Intent the application
        // started and expects a view intent on an https address.
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https", help.getData().getScheme());
    }

    @Test
    public void aServerShelfAsksForItsNewerTermsAndAnAcceptedOneIsOnlyShown() throws Exception {
        // A new account on the server's shelf lands on the terms screen, which loads the server's
        // agreement page.
        Activity agreement = Flows.pickNewAccount(server.getBaseUrl(), "alice", "alice-pass");
        AppGlobal app = (AppGlobal) agreement.getApplication();
        assertEquals(AgreementActivity.class, agreement.getClass());
        assertEquals(server.getBaseUrl() + "agreement/", shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());

        // Back is refused while the terms are pending: the screen doesn't finish, and agree stays
        // disabled until the page has loaded.
        agreement.onBackPressed();
        assertFalse(agreement.isFinishing());
        assertFalse(agreement.findViewById(R.id.agreeButton).isEnabled());
        // Once the page reports loaded the button bar appears; agreeing finishes the screen and
        // stores agreementVersion 1.
        Flows.pageLoaded(agreement);
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.buttonBar).getVisibility());
        agreement.findViewById(R.id.agreeButton).performClick();
        assertTrue(agreement.isFinishing());
        assertEquals(1, app.prefs.getInt("agreementVersion", 0));

        // Opened again from the info screen, the accepted terms show without the button bar, and
        // back simply closes them.
        Activity info = openInfo(Device.top());
        info.findViewById(R.id.appInfoAgreement).performClick();
        Activity again = Device.settle();
        Flows.pageLoaded(again);
        assertEquals(View.GONE, again.findViewById(R.id.buttonBar).getVisibility());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void decliningTheTermsLeavesTheShelfForTheAccounts() throws Exception {
        Activity agreement = Flows.pickNewAccount(server.getBaseUrl(), "alice", "alice-pass");
        Activity shelf = Device.last(BookShelfViewActivity.class);
        Flows.pageLoaded(agreement);
        agreement.findViewById(R.id.cancelButton).performClick();

        // Cancel sends a result to the shelf, which finishes and opens the account list; nothing
        // is stored, so agreementVersion stays 0.
        Activity screen = Device.deliverResult(agreement, shelf);
        assertTrue(shelf.isFinishing());
        assertEquals(AccountActivity.class, screen.getClass());
        assertEquals(0, ((AppGlobal) screen.getApplication()).prefs.getInt("agreementVersion", 0));
    }

    @Test
    public void theAnniversaryPageIsTheServersNotice() throws Exception {
        ((AppGlobal) RuntimeEnvironment.getApplication()).prefs.openingInfoUrl = server.getBaseUrl() + "json/opening_info.json";
        Activity info = openInfo(Device.launch());
        info.findViewById(R.id.appInfo10thAniversary).performClick();
        Activity page = Device.settle();

        assertEquals(AgreementActivity.class, page.getClass());
        assertEquals(server.getBaseUrl() + "opening/", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
