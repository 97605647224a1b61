/*
 * Launches the app with no prior state and requires three things: it lands on
 * BookShelfViewActivity with shelf 0, StartupManual.pdf exists in the local home folder, and that
 * name appears in the screen's text.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallOpensTheLocalShelfWithTheManual() throws Exception {
        Activity screen = Device.launch();

        assertEquals(BookShelfViewActivity.class, screen.getClass());
        AppGlobal app = (AppGlobal) screen.getApplication();
        assertEquals(0, app.shelfId);
        assertTrue(new File(app.localHomePath, "StartupManual.pdf").exists());
        assertTrue(Device.screenText(screen).contains("StartupManual"));
    }
}
