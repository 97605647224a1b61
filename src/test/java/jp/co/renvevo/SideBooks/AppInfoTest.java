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

import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    private static Activity openInfo(Activity shelf) throws Exception {
        shelf.findViewById(R.id.shelf_info).performClick();
        return Device.settle();
    }

    @Test
    public void infoShowsTheVersionTheTutorialNoteAndTheHelpPage() throws Exception {
        Activity info = openInfo(Device.launch());
        AppGlobal app = (AppGlobal) info.getApplication();

        assertEquals(AppInfoActivity.class, info.getClass());
        String version = info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName;
        assertEquals(version, ((TextView) info.findViewById(R.id.appInfoVersion)).getText().toString());

        info.findViewById(R.id.appInfoTutorial).performClick();
        Device.settle();
        assertTrue(SettingsTest.dialogText().contains(app.localHomePath));

        info.findViewById(R.id.appInfoFaqSite).performClick();
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https", help.getData().getScheme());
    }

    /** The WebView reports the page loaded, as the device's would. */
    private static void pageLoaded(Activity agreement) throws Exception {
        WebView web = agreement.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Device.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    @Test
    public void aNewerAgreementMustBeAcceptedAndAnAcceptedOneIsOnlyShown() throws Exception {
        AccountServer server = new AccountServer(0);
        server.start();
        try {
            Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
            AppGlobal app = (AppGlobal) shelf.getApplication();
            Activity info = openInfo(shelf);
            info.findViewById(R.id.appInfoAgreement).performClick();
            Activity agreement = Device.settle();
            assertEquals(AgreementActivity.class, agreement.getClass());
            assertEquals(server.getBaseUrl() + "agreement/", shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());

            agreement.onBackPressed();
            assertFalse(agreement.isFinishing());
            assertFalse(agreement.findViewById(R.id.agreeButton).isEnabled());
            pageLoaded(agreement);
            assertEquals(View.VISIBLE, agreement.findViewById(R.id.buttonBar).getVisibility());
            agreement.findViewById(R.id.agreeButton).performClick();
            assertTrue(agreement.isFinishing());
            assertEquals(1, app.prefs.getInt("agreementVersion", 0));

            info.findViewById(R.id.appInfoAgreement).performClick();
            Activity again = Device.settle();
            pageLoaded(again);
            assertEquals(View.GONE, again.findViewById(R.id.buttonBar).getVisibility());
            again.onBackPressed();
            assertTrue(again.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancellingTheAgreementLeavesItUnaccepted() throws Exception {
        AccountServer server = new AccountServer(0);
        server.start();
        try {
            Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
            Activity info = openInfo(shelf);
            info.findViewById(R.id.appInfoAgreement).performClick();
            Activity agreement = Device.settle();
            pageLoaded(agreement);
            agreement.findViewById(R.id.cancelButton).performClick();

            assertTrue(agreement.isFinishing());
            assertEquals(9999, shadowOf(agreement).getResultCode());
            assertEquals(0, ((AppGlobal) shelf.getApplication()).prefs.getInt("agreementVersion", 0));
        } finally {
            server.stop();
        }
    }
}
