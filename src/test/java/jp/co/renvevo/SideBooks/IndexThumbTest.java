/*
 * Tests the viewer's contents list and thumbnail grid on a document served by the server from
 * ServerTestBase. Helpers open the viewer through Flows and reach the contents via the thumbnails
 * screen. They read rows by their PageSpec names and grid cells by their label and icons. Tapped
 * choices go back to the viewer through Device.deliverResult, and the test then compares the
 * viewer's clamped current page. Other tests edit files in the document's local folder, index.xml
 * and nombre.txt, or seed memos on the server before the document is opened.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;

@RunWith(RobolectricTestRunner.class)
public class IndexThumbTest extends ServerTestBase {
    private DocumentViewActivity openBudgetReport() throws Exception {
        return (DocumentViewActivity) Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", "D001");
    }

    private static int page(DocumentViewActivity viewer) {
        // currentPage passes through the pager's clampPage before any test compares it.
        return viewer.getBookPager().clampPage(viewer.getBookPager().currentPage);
    }

    /** The viewer in this build has no index button: the index is reached from the thumbnails' Contents button. */
    private static BookIndexActivity openIndex(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_thumb).performClick();
        Activity thumbs = Device.settle();
        thumbs.findViewById(R.id.helpButton).performClick();
        // The thumbnails screen has finished with a result. Delivering it to the viewer makes the
        // viewer open the contents screen, which is then in front.
        Device.deliverResult(thumbs, viewer);
        return (BookIndexActivity) Device.top();
    }

    /** The viewer's thumbnails button; the grid is filled once the window has focus, which the device gives the screen in front. */
    private static Activity openThumbnails(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_thumb).performClick();
        Activity thumbs = Device.settle();
        // Robolectric gives no window focus on its own, so it is dispatched by hand. The next
        // settle runs the filling work that focus triggers.
        thumbs.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Device.settle();
        return thumbs;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only the PageSpec names are compared, so the list reflects whichever rows are currently
        // expanded, in order.
        for (int i = 0; i < list.getCount(); i++) rows.add(((PageRenderer.PageSpec) list.getItemAtPosition(i)).name);
        return rows;
    }

    @Test
    public void indexExpandsCollapsesAndGoesToTheTappedPage() throws Exception {
        DocumentViewActivity viewer = openBudgetReport();
        BookIndexActivity index = openIndex(viewer);
        ListView list = index.findViewById(android.R.id.list);
        // At first only the top entry shows, collapsed.
        assertEquals(List.of("Budget report"), rows(list));

        // Each click on the first row's expand control toggles its children: open, closed, then
        // open again. The list is read without settling, so each toggle takes effect at once.
        list.getChildAt(0).findViewById(R.id.expand).performClick();
        assertEquals(List.of("Budget report", "Income", "Spending"), rows(list));
        list.getChildAt(0).findViewById(R.id.expand).performClick();
        assertEquals(List.of("Budget report"), rows(list));
        list.getChildAt(0).findViewById(R.id.expand).performClick();
        Device.settle();

        // With the entry expanded, row 2 is the last child. Tapping it finishes the contents
        // screen with a result that moves the viewer to page 3.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Device.deliverResult(index, viewer);
        assertEquals(3, page(viewer));
    }

    @Test
    public void panelButtonsSwitchBetweenIndexAndThumbnails() throws Exception {
        DocumentViewActivity viewer = openBudgetReport();
        BookIndexActivity index = openIndex(viewer);

        // The contents screen finishes, and the delivered result makes the viewer open the
        // thumbnails instead.
        index.findViewById(R.id.goButton).performClick();
        Activity thumbs = Device.deliverResult(index, viewer);
        assertEquals(BookThumbActivity.class, thumbs.getClass());

        thumbs.findViewById(R.id.closeButton).performClick();
        // Closing the thumbnails hands a result back, after which the viewer is in front again.
        assertEquals(viewer, Device.deliverResult(thumbs, viewer));
    }

    @Test
    public void aBrokenIndexFileShowsNoIndexAndIsDeleted() throws Exception {
        DocumentViewActivity viewer = openBudgetReport();
        // tag is used as the folder that holds the document's local files.
        File index = new File(viewer.getCurrentDocument().tag, "index.xml");
        String xml = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        try (FileWriter out = new FileWriter(index)) {
            out.write(xml.substring(0, xml.indexOf("<string>Income")));   // cut short inside a nested entry
        }

        ListView list = openIndex(viewer).findViewById(android.R.id.list);
        // A file that cannot be read gives an empty list and is removed from the folder.
        assertEquals(0, list.getCount());
        assertFalse(index.exists());
    }

    @Test
    public void aPageLabelLineWithoutItsLabelIsSkipped() throws Exception {
        DocumentViewActivity viewer = openBudgetReport();
        File labels = new File(viewer.getCurrentDocument().tag, "nombre.txt");
        // Puts an empty line and a lone "2" before the existing labels. Neither line may produce a
        // cell label.
        Files.write(labels.toPath(), ("\n2\n" + Files.readString(labels.toPath())).getBytes(StandardCharsets.UTF_8));
        viewer.getBookPager().refreshNombreList();   // as the viewer does when it opens the document

        GridView grid = openThumbnails(viewer).findViewById(R.id.thumbGrid);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) cells.add(((TextView) grid.getChildAt(i).findViewById(R.id.ThumbLabel)).getText().toString());
        // Same cells as with the untouched file: a blank slot for the cover, then the labels.
        assertEquals(List.of("", "Cover", "Page 1", "Page 2"), cells);
    }

    /** Posts memos of alice's other device to the server: a private one on page 3, a shared one on page 2. */
    private void postMemosFromAnotherDevice() throws Exception {
        // The posted memos belong to the same account as the viewer, so they show as own or shared
        // marks, not as someone else's. The encrypted password is URL-encoded because it travels
        // in the query string.
        post(server.getBaseUrl() + "json/syncFigure.php?cmd=sync&id=D001&usr=alice&psw="
                + URLEncoder.encode(DocumentViewUtils.encryptAes("alice-pass"), "utf-8") + "&gst=0&api=1&did=0&sku=",
                "{\"figures\":[{\"FILPG\":3,\"FIGTYPE\":1,\"FIGPOINT\":\"1,2:3,4:\",\"IS_SHARED\":0,\"FIG_UUID\":\"m1\"},"
                + "{\"FILPG\":2,\"FIGTYPE\":1,\"FIGPOINT\":\"1,2:3,4:\",\"IS_SHARED\":1,\"FIG_UUID\":\"m2\"}]}");
    }

    /** What a grid cell shows: its label, then B (bookmark), M (own memo), S (shared memo), * (current page). */
    private static String cell(View v) {
        // The cell's background must be a ColorDrawable or the cast fails. Light grey marks the
        // current page.
        return ((TextView) v.findViewById(R.id.ThumbLabel)).getText()
                + (v.findViewById(R.id.BookmarkIcon).getVisibility() == View.VISIBLE ? " B" : "")
                + (v.findViewById(R.id.NoteIcon).getVisibility() == View.VISIBLE ? " M" : "")
                + (v.findViewById(R.id.HighlightIcon).getVisibility() == View.VISIBLE ? " S" : "")
                + (((ColorDrawable) v.getBackground()).getColor() == Color.LTGRAY ? " *" : "");
    }

    @Test
    public void thumbnailsShowLabelsMarksAndTheCurrentPageAndGoToTheTappedOne() throws Exception {
        postMemosFromAnotherDevice();
        DocumentViewActivity viewer = openBudgetReport();
        viewer.findViewById(R.id.view_button_bookmark).performClick();
        Activity bookmarks = Device.settle();
        // Adds a bookmark on the page shown, which is page 1 on opening.
        bookmarks.findViewById(R.id.page_jump).performClick();   // a bookmark on page 1
        Device.settle();
        // Closes the bookmark list, and delivering its result brings the viewer back to the front.
        bookmarks.findViewById(R.id.iv_end).performClick();
        Device.deliverResult(bookmarks, viewer);
        // Makes page 2 current, so its cell carries the current-page mark.
        viewer.getBookPager().moveToDocPage(2, 0);
        Device.settle();

        Activity thumbs = openThumbnails(viewer);
        GridView grid = thumbs.findViewById(R.id.thumbGrid);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) cells.add(cell(grid.getChildAt(i)));
        // The cover leaves a blank cell first; nombre.txt labels page 1 and numbers the rest from 1.
        assertEquals(List.of("", "Cover B", "Page 1 S *", "Page 2 M"), cells);

        // Cell 3 is the third page because cell 0 is the blank slot. The viewer lands on page 3.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Device.deliverResult(thumbs, viewer);
        assertEquals(3, page(viewer));
    }
}
