/*
 * Tests the app-wide settings, a book's own settings and the storage folder choice through the
 * screens themselves, plus the rename and delete actions for shelf items. The static helpers are
 * also used from other tests; ServerShelfTest calls tap and dialogText. A preference row is
 * located by its visible title string, clicked through the list adapter, and followed by
 * Device.settle(). Open dialogs are reached through Device.dialog(). Results from activities
 * started for a result are handed back explicitly with receiveResult or Device.deliverResult.
 * Every test starts from Device.launch() or openSettings, so it begins on the local shelf.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The row of the settings list whose title is the string. */
    static int row(Activity settings, int title) {
        // The root adapter lists every row, including ones that are not Preference items. Only
        // Preference rows whose title text equals the string count, and -1 means none matched.
        ListAdapter adapter = ((PreferenceActivity) settings).getPreferenceScreen().getRootAdapter();
        String text = settings.getString(title);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // String.valueOf turns a missing title into the text "null", so a row without a title
            // does not match an ordinary string.
            if (item instanceof Preference && text.equals(String.valueOf(((Preference) item).getTitle()))) return i;
        }
        return -1;
    }

    static Preference pref(Activity settings, int title) {
        int i = row(settings, title);
        // Fails with the preference's display name, so a missing row is easy to identify in the
        // report.
        if (i < 0) throw new AssertionError("no preference " + settings.getString(title));
        return (Preference) ((PreferenceActivity) settings).getPreferenceScreen().getRootAdapter().getItem(i);
    }

    /** Taps the preference's row in the settings list. */
    static Activity tap(Activity settings, int title) throws Exception {
        int i = row(settings, title);
        if (i < 0) throw new AssertionError("no preference " + settings.getString(title));
        ListView list = settings.findViewById(android.R.id.list);
        // getView with a null convert view builds a fresh row, which also works for rows not
        // currently attached to the list. The position is passed as the id too.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The result is whatever activity is in front after settling: a new screen if the row
        // starts one, otherwise the settings screen itself.
        return Device.settle();
    }

    /** Picks an entry in the open list dialog. */
    static void choose(int entry) throws Exception {
        // Compares each dialog entry's string form with the resource text, clicks the first match
        // and settles. Having no match is a test failure.
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ListView list = dialog.getListView();
        String text = list.getContext().getString(entry);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /**
     * Depth-first search, the view itself included, that returns the first view of the class in
     * child order, or null.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the open dialog's field and presses OK. */
    static Activity enter(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) Device.dialog();
        // The first EditText found in the dialog receives the text before OK is pressed.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Device.settle();
    }

    static String dialogText() {
        Dialog dialog = Device.dialog();
        // Returns an empty string when no dialog is open, so contains checks on the result simply
        // fail.
        return dialog == null ? "" : Device.texts(dialog.getWindow().getDecorView()).toString();
    }

    /** Taps the shelf item whose label shows the text (once the shelf shows it). */
    static Activity openOnShelf(Activity shelf, String title) throws Exception {
        onShelf(shelf, title).performClick();
        return Device.settle();
    }

    static View onShelf(Activity shelf, String title) throws Exception {
        // Retries up to 20 settle rounds, because the shelf activity may still be starting and its
        // grid may fill later.
        for (int tries = 0; tries < 20; tries++) {
            if (!(shelf instanceof BookShelfViewActivity)) shelf = Device.settle(); // a slow start is still on its way
            RecyclerView grid = find(shelf.getWindow().getDecorView(), RecyclerView.class);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                // Zero-width spaces are removed from the item's text before matching, so a label
                // containing them still matches the plain title.
                if (Device.texts(item).toString().replace("\u200b", "").contains(title)) return clickable(item);
            }
            Device.settle();
        }
        throw new AssertionError("no shelf item " + title + " in " + Device.describe(shelf));
    }

    /**
     * Returns the first view in depth-first order that has a click listener, since the grid item
     * itself may not be the one that takes the click.
     */
    static View clickable(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Activity openSettings() throws Exception {
        Activity shelf = Device.launch();
        shelf.findViewById(R.id.shelf_settings).performClick();
        return Device.settle();
    }

    @Test
    public void appSettingsAreKeptAndTakeEffect() throws Exception {
        Activity settings = openSettings();
        AppGlobal app = (AppGlobal) settings.getApplication();

        // Builds the brightness row from the adapter and works on that view's checkbox and slider.
        View brightness = ((ListView) settings.findViewById(android.R.id.list)).getAdapter()
                .getView(row(settings, R.string.settings_brightness), null, settings.findViewById(android.R.id.list));
        find(brightness, CheckBox.class).setChecked(false);
        SeekBar bar = find(brightness, SeekBar.class);
        // The listener is called with fromUser true to mimic a drag. Progress 40 shows up later as
        // a window brightness of 0.4.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true); // the user drags the slider
        tap(settings, R.string.settings_background);
        choose(R.string.settings_background_black);
        // Checkbox rows toggle on tap, while list rows open a dialog that the following choose
        // call answers.
        tap(settings, R.string.settings_rotetion_lock);
        tap(settings, R.string.settings_statusbar_visible);
        tap(settings, R.string.settings_navigationbar_visible);
        tap(settings, R.string.settings_index_map_visible);
        tap(settings, R.string.settings_linkbutton_visible);
        tap(settings, R.string.settings_readDirection);
        choose(R.string.settings_readDirection_right_left);
        tap(settings, R.string.settings_canvas_margin);
        choose(R.string.settings_canvas_margin_wide);
        tap(settings, R.string.settings_display_mode);
        choose(R.string.settings_display_mode_page);
        tap(settings, R.string.settings_display_cover);
        choose(R.string.settings_display_cover_no);
        tap(settings, R.string.settings_curl_mode);
        choose(R.string.settings_curl_mode_curl);
        tap(settings, R.string.settings_by_finger_scroll);
        choose(R.string.settings_by_finger_scroll_on);
        settings.findViewById(R.id.back_button).performClick();
        Activity shelf = Device.settle();

        assertEquals(BookShelfViewActivity.class, shelf.getClass());
        // 0xff000000 is opaque black in ARGB.
        assertEquals(0xff000000, app.prefs.getInt("backGroundColor", 0));
        assertTrue(app.prefs.getBoolean("RotationLock", false));
        // Turning on the rotation lock must also record a specific orientation, not the
        // unspecified one.
        assertTrue(app.prefs.getInt("CurrentOrientation", -1) != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        assertTrue(app.prefs.getBoolean("StatusbarVisible", false));
        assertFalse(app.prefs.getBoolean("navigationbarVisible", true));
        assertFalse(app.prefs.getBoolean("enableIndexMapView", true));
        // The link button setting starts from autoSync, so a single tap must leave it at the
        // opposite value.
        assertEquals(!app.prefs.autoSync, app.prefs.getBoolean("visibleLinkButton", app.prefs.autoSync));
        assertEquals(1, app.prefs.getInt("readDirection", 0));
        // The wide margin is stored as 4.0. The default of 40 is chosen so that a missing key
        // cannot pass the check.
        assertEquals(4.0f, app.prefs.getFloat("docMargin", 40), 0f);
        assertFalse(app.prefs.getBoolean("doublePage", true));
        assertFalse(app.prefs.getBoolean("firstIsCover", true));
        assertFalse(app.prefs.getBoolean("curlMode", true));
        assertTrue(app.prefs.getBoolean("freeScroll", false));

        // the settings screen shows the kept choices when opened again
        shelf.findViewById(R.id.shelf_settings).performClick();
        settings = Device.settle();
        // Reopening applies the stored brightness: progress 40 becomes 0.4 on the window.
        assertEquals(0.4f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(settings.getString(R.string.settings_background_black), pref(settings, R.string.settings_background).getSummary());
        assertEquals(settings.getString(R.string.settings_display_mode_page), pref(settings, R.string.settings_display_mode).getSummary());
    }

    @Test
    public void accessoryPickedIsShownAndKept() throws Exception {
        Activity settings = openSettings();
        AppGlobal app = (AppGlobal) settings.getApplication();

        Activity picker = tap(settings, R.string.menu_accessory);
        assertEquals(AccessoryActivity.class, picker.getClass());
        ListView list = picker.findViewById(R.id.accessoryList);
        // The row at position 2 of the picker is clicked. The result reaching settings is then
        // delivered explicitly with code 3.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, 3, null);
        Device.settle();

        // The result code is stored as accessoryID, so 3 in gives 3 in the prefs, and the summary
        // shows that code's message.
        assertEquals(3, app.prefs.getInt("accessoryID", 1));
        assertEquals(app.getResultMessage(3), pref(settings, R.string.menu_accessory).getSummary());
    }

    /** Opens the local manual in the viewer and its settings there (menu code 9). */
    private static Activity openBookSettings() throws Exception {
        Activity viewer = openOnShelf(Device.launch(), "StartupManual");
        assertEquals(DocumentViewActivity.class, viewer.getClass());
        ((DocumentViewActivity) viewer).onPageSelected(9);
        return Device.settle();
    }

    @Test
    public void aBooksSettingsRenameItAndSetItsMargins() throws Exception {
        Activity settings = openBookSettings();
        assertEquals(SettingActivity.class, settings.getClass());
        // The settings screen shows the book's info card, whose text must include its file type
        // and page count.
        String card = Device.texts(settings.getWindow().getDecorView()).toString();
        assertTrue(card, card.contains("FileType : pdf") && card.contains("PageCount"));

        tap(settings, R.string.menu_title_change);
        enter("Manual for members");
        assertEquals("Manual for members", pref(settings, R.string.menu_title_change).getSummary());

        Activity margins = tap(settings, R.string.menu_index_edit);
        assertEquals(MarginSettingActivity.class, margins.getClass());
        ((SeekBar) margins.findViewById(R.id.marginLeftBar)).setProgress(10);
        margins.findViewById(R.id.marginOkButton).performClick();
        // The margin screen's own result code and intent are passed to settings explicitly, just
        // as the system would deliver them.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                shadowOf(margins).getResultCode(), shadowOf(margins).getResultIntent());
        settings.findViewById(R.id.back_button).performClick();
        Device.settle();

        // Settings returns the edited item in its result under bookItemBean. The rename must also
        // be saved in the database for shelf 0.
        DocumentItem saved = (DocumentItem) shadowOf(settings).getResultIntent().getSerializableExtra("bookItemBean");
        assertEquals("Manual for members", saved.viewName);
        assertEquals(0.1f, saved.marginX, 0.001f);
        AppGlobal app = (AppGlobal) settings.getApplication();
        assertEquals("Manual for members", new app.account.DocumentDatabase(app, app.databaseName).getFileInfo(0, saved.bookId).viewName);
    }

    @Test
    public void aBooksViewerSettingsGiveThePageTurnTheirLabelNames() throws Exception {
        Activity settings = openBookSettings();
        // The viewer is taken before the settings stack covers it, because it must later receive
        // the settings result.
        DocumentViewActivity viewer = Device.last(DocumentViewActivity.class);
        Activity screen = tap(settings, R.string.settings_pdfviewer);
        Spinner turn = screen.findViewById(R.id.curlModeSpinner);
        assertEquals(settings.getString(R.string.settings_curl_mode_curl), String.valueOf(turn.getSelectedItem())); // the viewer curls
        // Position 0 holds the slide label, and saving it must reach the viewer as curlMode 0.
        turn.setSelection(0);
        assertEquals(settings.getString(R.string.settings_curl_mode_slide), String.valueOf(turn.getSelectedItem()));
        screen.findViewById(R.id.marginOkButton).performClick();
        // Results are handed on step by step, from the viewer settings to the book settings and
        // then to the viewer.
        Device.deliverResult(screen, settings);
        settings.findViewById(R.id.back_button).performClick();
        Device.deliverResult(settings, viewer);

        assertEquals(0, viewer.getCurrentDocument().curlMode);
    }

    @Test
    public void aLocalBooksMarginActionIsLabelledForTheMarginsItOpens() throws Exception {
        Activity viewer = openOnShelf(Device.launch(), "StartupManual");
        viewer.findViewById(R.id.view_button_action).performClick();
        ListView actions = ((AlertDialog) Device.dialog()).getListView();
        // The first entry of a local book's action list must be the margin crop action, and
        // picking it must open the margin screen with its panel visible.
        assertEquals("Crop margins", String.valueOf(actions.getItemAtPosition(0)));
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);

        Activity margins = Device.settle();
        assertEquals(MarginSettingActivity.class, margins.getClass());
        assertEquals(View.VISIBLE, margins.findViewById(R.id.marginPanel).getVisibility());
    }

    @Test
    public void aBlankTitleIsRefused() throws Exception {
        Activity settings = openBookSettings();
        String before = String.valueOf(pref(settings, R.string.menu_title_change).getSummary());
        tap(settings, R.string.menu_title_change);
        // A title of only spaces is refused with the error toast and leaves the old summary in
        // place.
        enter("   ");

        assertEquals(settings.getString(R.string.error_document_name), ShadowToast.getTextOfLatestToast());
        assertEquals(before, pref(settings, R.string.menu_title_change).getSummary());
    }

    @Test
    public void aLongPressedShelfItemsFileIsRenamed() throws Exception {
        Activity shelf = Device.launch();
        onShelf(shelf, "StartupManual").performLongClick();
        Activity settings = Device.settle();
        assertEquals(SettingActivity.class, settings.getClass());

        tap(settings, R.string.menu_filename_change);
        enter("Guide");
        // Only the base name is typed; the .pdf extension is kept automatically.
        assertEquals("Guide.pdf", pref(settings, R.string.menu_filename_change).getSummary());
        settings.findViewById(R.id.back_button).performClick();
        Device.settle();

        // directoryPath is joined directly to the file name, so it must already end with a
        // separator.
        String folder = ((DocumentItem) settings.getIntent().getSerializableExtra("bookItemBean")).directoryPath;
        assertTrue(new File(folder + "Guide.pdf").exists());
        assertFalse(new File(folder + "StartupManual.pdf").exists());
    }

    @Test
    public void aDeletedBookLeavesTheShelf() throws Exception {
        onShelf(Device.launch(), "StartupManual").performLongClick();
        Activity settings = Device.settle();
        tap(settings, R.string.menu_delete);
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(settings.getString(R.string.message_deleted), ShadowToast.getTextOfLatestToast());

        String folder = ((DocumentItem) settings.getIntent().getSerializableExtra("bookItemBean")).directoryPath;
        assertFalse(new File(folder + "StartupManual.pdf").exists());
        // The app is launched again so the shelf is rebuilt from storage, without the deleted
        // book.
        Activity shelf = Device.launch();
        assertFalse(Device.screenText(shelf).contains("StartupManual"));
    }

    /** The device's document provider: every document it is asked about is a writable folder. */
    public static class FolderProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? DocumentsContract.Document.MIME_TYPE_DIR
                        : columns[i].equals(DocumentsContract.Document.COLUMN_FLAGS) ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theStorageFolderPickedIsKept() throws Exception {
        // A mounted primary volume at sdcard lets the tree document id "primary:Books" resolve to
        // the path sdcard/Books.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", sdcard, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // The provider is registered under the external storage authority, so tree URIs built for
        // that authority are answered by FolderProvider.
        Robolectric.setupContentProvider(FolderProvider.class, "com.android.externalstorage.documents");
        Uri folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Books");
        Activity settings = openSettings();
        AppGlobal app = (AppGlobal) settings.getApplication();

        tap(settings, R.string.menu_storage_path);
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        Intent picker = Device.startedForResult(settings, Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The picker intent is found by its action, and the chosen tree URI is delivered to
        // settings as a successful result.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
        assertEquals(sdcard.getAbsolutePath() + "/Books", pref(settings, R.string.menu_storage_path).getSummary());
        settings.findViewById(R.id.back_button).performClick();
        Device.settle();

        // The preference keeps the tree URI string while the summary shows the file path. Picking
        // a folder also switches the app to offline mode.
        assertEquals(folder.toString(), app.prefs.getString("localHomePath", ""));
        assertTrue(app.isOfflineMode);
    }
}
