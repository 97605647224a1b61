/*
 * Tests search in two places against the test server. In-book search is opened from the document
 * viewer, and its list rows are PageRenderer.TextLabel items. Server-wide search is opened from
 * the shelf, and its rows come from the RecyclerView adapter. The helpers open each search screen,
 * type the query and press search, and choose taps an item in the AlertDialog that the sort and
 * folder buttons show. Results are read from the adapters, and from the views only where a row's
 * display is checked.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.PageRenderer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServerTestBase {
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads each item's title from the adapter (as page:N), so the list need not be laid out.
        for (int i = 0; i < list.getCount(); i++) titles.add(((PageRenderer.TextLabel) list.getItemAtPosition(i)).title);
        return titles;
    }

    @Test
    public void searchInTheBookListsPagesWithAllWordsAndGoesToTheTappedOne() throws Exception {
        DocumentViewActivity viewer = (DocumentViewActivity) Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", "D001");
        viewer.findViewById(R.id.view_button_search).performClick();
        Activity search = Device.settle();
        assertEquals(BookSearchActivity.class, search.getClass());

        ((EditText) search.findViewById(R.id.search_text)).setText("budget");
        search.findViewById(R.id.search_button).performClick();
        Device.settle();
        ListView list = search.findViewById(android.R.id.list);
        // Of D001's pages, only pages 1 and 2 are expected to hold the word.
        assertEquals(List.of("page:1", "page:2"), titles(list));

        // Tapping the second hit finishes the search. Delivering its result moves the viewer's
        // pager to page 2, read through clampPage.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Device.deliverResult(search, viewer);
        assertEquals(2, viewer.getBookPager().clampPage(viewer.getBookPager().currentPage));
    }

    /**
     * Does not settle after the click, so a caller can act while the search runs or settle first.
     */
    private static BookSearchActivity searchInBook(Activity viewer, String query) throws Exception {
        viewer.findViewById(R.id.view_button_search).performClick();
        BookSearchActivity search = (BookSearchActivity) Device.settle();
        ((EditText) search.findViewById(R.id.search_text)).setText(query);
        search.findViewById(R.id.search_button).performClick();
        return search;
    }

    @Test
    public void aPageMustHoldEveryWordAndEachWordIsMarked() throws Exception {
        // Two spaces sit between the words. A page must hold both budget and DRAFT, matched
        // without regard to case, and only page 1 does.
        BookSearchActivity search = searchInBook(Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", "D001"), "budget  DRAFT");
        Device.settle();

        ListView list = search.findViewById(android.R.id.list);
        assertEquals(List.of("page:1"), titles(list));
        Spanned snippet = (Spanned) ((PageRenderer.TextLabel) list.getItemAtPosition(0)).text;
        List<String> marked = new ArrayList<>();
        // Each BackgroundColorSpan in the snippet marks one hit. The expected list keeps the
        // page's own spelling and order, so every occurrence of every word is marked.
        for (BackgroundColorSpan span : snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class)) {
            marked.add(snippet.subSequence(snippet.getSpanStart(span), snippet.getSpanEnd(span)).toString());
        }
        assertEquals(List.of("Budget", "budget", "Draft"), marked);
    }

    @Test
    public void anEmptyQuerySearchesNothing() throws Exception {
        // The query holds only an ASCII space and an ideographic space (U+3000). Both count as
        // blank, so no dialog opens and the list stays empty.
        BookSearchActivity search = searchInBook(Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", "D001"), " \u3000 ");
        Device.settle();

        assertEquals(null, Device.dialog());
        assertEquals(0, ((ListView) search.findViewById(android.R.id.list)).getCount());
    }

    private static List<String> resultIds(BookGlobalSearchActivity search) {
        List<String> ids = new ArrayList<>();
        // Ids in adapter order, which is the order the rows are shown.
        for (int i = 0; i < search.getAdapter().getItemCount(); i++) ids.add(search.getAdapter().getItem(i).id);
        return ids;
    }

    private static BookGlobalSearchActivity serverSearch(Activity shelf, String query) throws Exception {
        shelf.findViewById(R.id.shelf_search).performClick();
        BookGlobalSearchActivity search = (BookGlobalSearchActivity) Device.settle();
        ((EditText) search.findViewById(R.id.searchInput)).setText(query);
        search.findViewById(R.id.btSearch).performClick();
        Device.settle();
        return search;
    }

    private static void choose(int which) throws Exception {
        ((AlertDialog) Device.dialog()).getListView().performItemClick(null, which, which);
        Device.settle();
    }

    /**
     * getChildAt indexes the laid-out children, so a position matches an adapter position only
     * while the list is not scrolled.
     */
    private static View row(BookGlobalSearchActivity search, int position) {
        return ((RecyclerView) search.findViewById(R.id.recyclerSearchResult)).getChildAt(position);
    }

    @Test
    public void serverSearchSortsByScoreTitleOrDate() throws Exception {
        BookGlobalSearchActivity search = serverSearch(Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass"), "library");
        // The default order of the three hits for library, followed by the orders after picking
        // items 1 and 2 of the sort dialog.
        assertEquals(List.of("D002", "D001", "D003"), resultIds(search));

        search.findViewById(R.id.btnSortBy).performClick();
        choose(1);
        assertEquals(List.of("D001", "D003", "D002"), resultIds(search));

        search.findViewById(R.id.btnSortBy).performClick();
        choose(2);
        assertEquals(List.of("D001", "D002", "D003"), resultIds(search));
    }

    @Test
    public void aNewServerSearchCancelledAtOnceLeavesNoRowsOfTheLastOne() throws Exception {
        BookGlobalSearchActivity search = serverSearch(Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass"), "library");

        ((EditText) search.findViewById(R.id.searchInput)).setText("nowhere");
        search.findViewById(R.id.btSearch).performClick();
        // The progress dialog of the second search is cancelled before it answers. No row of the
        // first search may stay on screen.
        Device.dialog().cancel(); // Back while it searches
        Device.settle();

        assertEquals(0, ((RecyclerView) search.findViewById(R.id.recyclerSearchResult)).getChildCount());
    }

    @Test
    public void serverSearchInTheHomeFolderOnly() throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass");
        // Opening folder F110 on the shelf makes it the current folder. Item 1 of the folder
        // dialog then limits the search to it, leaving D002 and D003.
        shelf.onItemClick(shelf.app.findBook("F110", true));
        Device.settle();
        BookGlobalSearchActivity search = serverSearch(shelf, "library");

        search.findViewById(R.id.btnSearchFolder).performClick();
        choose(1);
        assertEquals(List.of("D002", "D003"), resultIds(search));
    }

    @Test
    public void serverSearchRowsLoadTheirThumbnails() throws Exception {
        BookGlobalSearchActivity search = serverSearch(Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass"), "library");

        // Thumbnails are cached under bookCacheDir/thumbs as the id, an underscore and the
        // six-digit page. D001's hit is on page 3.
        assertTrue(new File(search.getAppGlobal().bookCacheDir + "/thumbs/D001_000003.jpg").exists());
        for (int i = 0; i < 3; i++) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) row(search, i).findViewById(R.id.resultThumbnail)).getDrawable()).getBitmap();
            // Each of the three rows must show a loaded bitmap, not the adapter's default
            // thumbnail.
            assertNotSame(search.getAdapter().defaultThumb, shown);
        }
    }

    @Test
    public void serverSearchHitOpensTheDocumentAtItsPage() throws Exception {
        BookGlobalSearchActivity search = serverSearch(Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass"), "library");

        // In default order, row 1 is D001. Its tap opens the viewer at the hit page 3, with the
        // search word passed along.
        row(search, 1).findViewById(R.id.bsRowContainer).performClick();
        DocumentViewActivity viewer = (DocumentViewActivity) Device.settle();
        assertEquals("D001", viewer.getCurrentDocument().bookId);
        assertEquals("library", viewer.getIntent().getStringExtra("searchWord"));
        assertTrue(viewer.getCurrentDocument().selected);   // read online, not downloaded
        assertEquals(3, viewer.getBookPager().clampPage(viewer.getBookPager().currentPage));
    }

    @Test
    public void serverSearchFolderButtonOpensTheShelfAtThatFolder() throws Exception {
        BookGlobalSearchActivity search = serverSearch(Flows.openServerShelf(server.getBaseUrl(), "alice", "alice-pass"), "library");

        // Row 0's folder button opens the shelf at that hit's folder, F110.
        row(search, 0).findViewById(R.id.resultFolder).performClick();
        Activity shelf = Device.settle();
        assertEquals(BookShelfViewActivity.class, shelf.getClass());
        assertEquals("F110", shelf.getIntent().getStringExtra("currentFolderID"));
    }
}
