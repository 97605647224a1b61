/*
 * Tests the start-up password set from the shelf's settings. Entering the same code twice turns
 * the lock on, and from then on a fresh launch stops at the unlock screen until the right code is
 * entered. A mismatch stores nothing and asks again, while cancelling the first dialog leaves the
 * lock flag false. Dialog input goes through the SettingsTest helpers. Every launch clears
 * Device's activity list, but the preferences stay within a test, so a second launch meets the
 * stored lock.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /** From the shelf's settings, turns the start-up password on: entered, then entered again. */
    private static Activity setPassword(String first, String second) throws Exception {
        Activity shelf = Device.launch();
        shelf.findViewById(R.id.shelf_settings).performClick();
        Activity settings = Device.settle();
        // Finds the settings row by its label string and taps it, which opens the password dialog.
        SettingsTest.tap(settings, R.string.password_active);
        // Each enter types into the showing dialog and confirms it, so two calls are the entry and
        // the confirmation.
        SettingsTest.enter(first);
        SettingsTest.enter(second);
        return settings;
    }

    @Test
    public void aLaterStartAsksForThePassword() throws Exception {
        Activity settings = setPassword("2580", "2580");
        // Closing settings before the second launch keeps it from staying in front.
        settings.findViewById(R.id.back_button).performClick();
        Device.settle();

        Activity lock = Device.launch();
        assertEquals(AppUnLockActivity.class, lock.getClass());
        assertTrue(SettingsTest.dialogText().contains(lock.getString(R.string.enterPassword)));

        SettingsTest.enter("1111");
        // A wrong code shows a toast and the unlock screen stays in front, so entry can be
        // retried.
        assertEquals(lock.getString(R.string.failedUnlock), ShadowToast.getTextOfLatestToast());
        assertEquals(AppUnLockActivity.class, Device.top().getClass());

        // enter returns the screen in front after confirming, which is the shelf once the code
        // matches.
        Activity shelf = SettingsTest.enter("2580");
        assertEquals(BookShelfViewActivity.class, shelf.getClass());
    }

    @Test
    public void aMismatchedConfirmationStartsOver() throws Exception {
        Activity settings = setPassword("2580", "0000");
        AppGlobal app = (AppGlobal) settings.getApplication();

        assertEquals(settings.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(SettingsTest.dialogText().contains(settings.getString(R.string.message_new_password)));
        // After a mismatch the stored password key is still unset or empty.
        assertEquals("", app.prefs.getString("appPassWord", ""));
    }

    @Test
    public void cancellingLeavesTheLockOff() throws Exception {
        Activity shelf = Device.launch();
        shelf.findViewById(R.id.shelf_settings).performClick();
        Activity settings = Device.settle();
        SettingsTest.tap(settings, R.string.password_active);
        ((android.app.AlertDialog) Device.dialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        settings.findViewById(R.id.back_button).performClick();
        Device.settle();

        // The default is true, so this passes only if false was actually stored, not if the key is
        // missing.
        assertFalse(((AppGlobal) settings.getApplication()).prefs.getBoolean("appStartLock", true));
        assertEquals(BookShelfViewActivity.class, Device.launch().getClass());
    }
}
