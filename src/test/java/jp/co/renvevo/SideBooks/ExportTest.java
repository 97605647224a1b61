/*
 * Tests saving a downloaded document of type OTHER through the create-document request. A shared
 * helper logs in, opens a folder, taps the document, agrees to the purchase and export dialogs,
 * and returns the request the shelf made. Each test then answers that request as the system picker
 * would, either with a chosen file or with a cancel. The checks cover the written content and the
 * temporary download in the cache, which must be gone either way.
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
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends ServerTestBase {
    /** Taps the document of type OTHER, agrees to the download and asks to create the file; returns the request. */
    private ShadowActivity.IntentForResult exportFromShelf(Activity[] shelfOut) throws Exception {
        Activity shelf = Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        shelf = SettingsTest.openOnShelf(shelf, "Archive");
        SettingsTest.openOnShelf(shelf, "Attendance list");
        // The dialog's text is the failure message, so a failing run shows what was actually on
        // screen.
        assertTrue(SettingsTest.dialogText(), SettingsTest.dialogText().contains(shelf.getString(R.string.confirm_purchase_book)));
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(SettingsTest.dialogText(), SettingsTest.dialogText().contains(shelf.getString(R.string.complete_export_file)));
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // shelfOut is a one-element array so that the shelf can be handed back together with the
        // request.
        shelfOut[0] = shelf;
        // Reading the request removes it from the shadow's queue, so it is taken exactly once per
        // export.
        return shadowOf(shelf).getNextStartedActivityForResult();
    }

    private static File tempFile(Activity activity) {
        // The download waits in the cache under the document's id until the save either completes
        // or is cancelled.
        return new File(activity.getCacheDir(), "download_temp_files/D005.csv");
    }

    @Test
    public void saveAsWritesTheDocumentWhereTheUserChose() throws Exception {
        Activity[] shelf = new Activity[1];
        ShadowActivity.IntentForResult request = exportFromShelf(shelf);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // Pins the request code the shelf uses, which it needs in order to recognise the result
        // when it comes back.
        assertEquals(2600, request.requestCode);
        assertEquals("Attendance list.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        File chosen = new File(shelf[0].getFilesDir(), "picked.csv");
        // Answers as the picker would, with the chosen location as a file URI in the app's own
        // files folder.
        shadowOf(shelf[0]).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        Device.settle();

        assertEquals("name,present\n", new String(Files.readAllBytes(chosen.toPath()), "UTF-8"));
        assertFalse(tempFile(shelf[0]).exists());
    }

    @Test
    public void aCancelledSaveWritesNothingAndDropsTheDownload() throws Exception {
        Activity[] shelf = new Activity[1];
        ShadowActivity.IntentForResult request = exportFromShelf(shelf);
        // The download exists before the answer, so its absence afterwards shows that the cancel
        // removed it.
        assertTrue(tempFile(shelf[0]).exists());

        // The picker gives no data on cancel, hence null.
        shadowOf(shelf[0]).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Device.settle();

        assertFalse(tempFile(shelf[0]).exists());
        assertEquals(BookShelfViewActivity.class, Device.top().getClass());
    }
}
