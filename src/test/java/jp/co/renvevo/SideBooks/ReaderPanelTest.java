/*
 * Tests the viewer's two overlay panels under Robolectric: one shows a page's text for selection,
 * the other is a grid of recently read books. Each test opens a server document through
 * Flows.openDocument with a test account and moves the pager to a page. It then clicks buttons,
 * picks rows from the current AlertDialog's list with pick, and calls Device.settle after every
 * action so queued UI work has run before any assertion. The recent-books tests share the shelf
 * field. readTwoBooks fills it so that results finished by the viewer can be handed back to the
 * shelf activity.
 */
package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The viewer's page-text panel and its recent-books panel. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPanelTest extends ServerTestBase {
    /**
     * Walks the tree depth-first and collects every view of the class: the root first, then the
     * children in index order. Tests depend on that order when they pick buttons by index. The
     * walk appends to the caller's list and returns that same list, so pass a fresh list each time
     * to keep results from mixing.
     */
    private static <T extends View> List<T> findAll(View root, Class<T> cls, List<T> found) {
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) findAll(((ViewGroup) root).getChildAt(i), cls, found);
        }
        return found;
    }

    private static void pick(int which) throws Exception {
        ListView items = ((AlertDialog) Device.dialog()).getListView();
        // Gets the row view from the adapter and clicks it through the ListView, so the dialog's
        // item listener fires as it would for a real tap. The index serves as both position and
        // id. The cast assumes the current dialog is a list AlertDialog.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        Device.settle();
    }

    private DocumentViewActivity openAt(String id, int page) throws Exception {
        DocumentViewActivity viewer = (DocumentViewActivity) Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", id);
        // Settling after the move lets page loading and label updates finish before the caller
        // looks at the viewer.
        viewer.getBookPager().moveToDocPage(page, 0);
        Device.settle();
        return viewer;
    }

    /** The action button's menu, "show the page text" (its only item on a server document). */
    private static PageJumpPanel showText(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_action).performClick();
        Device.settle();
        pick(0);
        // The search starts at the window's decor view, so the panel is found wherever it was
        // attached in the window.
        return SettingsTest.find(viewer.getWindow().getDecorView(), PageJumpPanel.class);
    }

    @Test
    public void pageTextPanelShowsThePageTextSelectsAllClearsAndClosesOnATapOutside() throws Exception {
        DocumentViewActivity viewer = openAt("D001", 2);
        PageJumpPanel panel = showText(viewer);
        EditText text = SettingsTest.find(panel, EditText.class);
        // Page 2 of D001 as the test server delivers it. Every line ends with a newline, the last
        // one too.
        assertEquals("Income\nTaxes bring 1200 units\nGrants bring 300 units\nThe budget is balanced\n", text.getText().toString());
        int length = text.length();
        // Start and end may come in either order, so min and max are compared. The range 0 to
        // length means the whole text is selected as soon as the panel opens.
        assertEquals(length, Math.max(text.getSelectionStart(), text.getSelectionEnd()));   // all selected at once
        assertEquals(0, Math.min(text.getSelectionStart(), text.getSelectionEnd()));

        // This relies on findAll's order: the first Button found is select all, the second is
        // clear.
        List<Button> buttons = findAll(panel, Button.class, new ArrayList<>());   // select all, clear
        // Clear leaves a caret at 0 with nothing selected.
        buttons.get(1).performClick();
        assertEquals(0, text.getSelectionStart());
        assertEquals(0, text.getSelectionEnd());
        buttons.get(0).performClick();
        assertEquals(length, Math.max(text.getSelectionStart(), text.getSelectionEnd()));

        // A click on the panel itself, not on its EditText, stands for the outside tap. The panel
        // must detach (its parent becomes null) and clear the pager's selection flag.
        panel.performClick();   // a tap outside the text
        Device.settle();
        assertNull(panel.getParent());
        assertFalse(viewer.getBookPager().hasSelection);
    }

    @Test
    @Config(qualifiers = "land")
    public void aSpreadShowsBothPagesTextButACoverOnlyItsOwn() throws Exception {
        DocumentViewActivity viewer = openAt("D001", 2);
        // This needs the landscape qualifier above. With spreads on, pagesPerScreen becomes 2.
        viewer.findViewById(R.id.view_button_doublePage).performClick();   // the document's setting: spreads on
        Device.settle();
        assertEquals(2, viewer.getBookPager().pagesPerScreen);
        PageJumpPanel panel = showText(viewer);
        String text = SettingsTest.find(panel, EditText.class).getText().toString();
        // With page 2 in a spread, the text joins both pages of the spread: it starts with page
        // 2's first line and ends with the last line of the page beside it. The text is passed as
        // the failure message so a mismatch shows it.
        assertTrue(text, text.startsWith("Income\n") && text.endsWith("See the site photos\n"));
        // The panel is closed before the page moves so the next showText finds a fresh one.
        panel.performClick();
        // Page 1 is the cover. It stands alone even in spread mode, so its text is the only text
        // shown.
        viewer.getBookPager().moveToDocPage(1, 0);
        Device.settle();

        text = SettingsTest.find(showText(viewer), EditText.class).getText().toString();
        assertEquals("Budget report\nDraft budget for the coming year\nPrepared by the finance office\n", text);
    }

    /**
     * Null until readTwoBooks runs. After that it is the shelf that receives each viewer's result.
     */
    private BookShelfViewActivity shelf;

    /** Reads D001 to page 2, goes back to the shelf and opens D002: two books read, D002 last. */
    private DocumentViewActivity readTwoBooks() throws Exception {
        DocumentViewActivity first = openAt("D001", 2);
        shelf = Device.last(BookShelfViewActivity.class);
        // The back press finishes the viewer with a result. Delivering that result to the shelf
        // lets the shelf record the first book before the second one is opened.
        first.onBackPressed();
        Device.deliverResult(first, shelf);
        shelf.onItemClick(shelf.app.findBook("D002", true));
        // settle returns the activity started last, here the viewer for D002.
        return (DocumentViewActivity) Device.settle();
    }

    private static GridView recentBooks(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_quickswitch).performClick();
        Device.settle();
        // The GridView is looked up inside the PageSeekPanel, so no other grid in the window can
        // match.
        return SettingsTest.find(SettingsTest.find(viewer.getWindow().getDecorView(), PageSeekPanel.class), GridView.class);
    }

    @Test
    public void recentBooksPanelSwitchesToTheTappedBookAtItsLastPage() throws Exception {
        DocumentViewActivity viewer = readTwoBooks();
        GridView grid = recentBooks(viewer);
        // Newest first: D002 (Site photos), then D001 (Budget report).
        assertEquals(List.of("Site photos", "Budget report"), Device.texts(grid));

        // Position 1 is D001, the book read earlier.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Device.settle();
        // The viewer finishes with a result that names the chosen book. The shelf acts on it, and
        // deliverResult returns the viewer the shelf starts.
        Activity next = Device.deliverResult(viewer, shelf);
        assertEquals("D001", ((DocumentViewActivity) next).getCurrentDocument().bookId);
        // clampPage turns currentPage into a document page. 2 is where readTwoBooks left D001.
        assertEquals(2, ((DocumentViewActivity) next).getBookPager().clampPage(((DocumentViewActivity) next).getBookPager().currentPage));
    }

    private static void longPress(GridView grid, int position) throws Exception {
        // Calls the long-click listener directly, passing the child view and using its position as
        // both position and id. The settle then lets the menu dialog appear.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        Device.settle();
    }

    @Test
    public void recentBooksMenuRemovesOneBookOrClearsTheHistory() throws Exception {
        GridView grid = recentBooks(readTwoBooks());

        longPress(grid, 1);
        pick(2);   // remove this book (the first item acts on the document, the second clears all)
        assertEquals(List.of("Site photos"), Device.texts(grid));

        longPress(grid, 0);
        // Item 1 clears the whole history. That choice asks for confirmation, which the positive
        // button gives.
        pick(1);
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(0, grid.getCount());
    }
}
