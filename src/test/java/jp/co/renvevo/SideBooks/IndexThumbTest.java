package jp.co.renvevo.SideBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.PageRenderer;
import server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class IndexThumbTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DocumentViewActivity openBudgetReport() throws Exception {
        return (DocumentViewActivity) Flows.openDocument(server.getBaseUrl(), "alice", "alice-pass", "D001");
    }

    private static int page(DocumentViewActivity viewer) {
        return viewer.getBookPager().clampPage(viewer.getBookPager().currentPage);
    }

    /** The viewer in this build has no index button: the index is reached from the thumbnails' Contents button. */
    private static BookIndexActivity openIndex(DocumentViewActivity viewer) throws Exception {
        viewer.findViewById(R.id.view_button_thumb).performClick();
        Activity thumbs = Device.settle();
        thumbs.findViewById(R.id.helpButton).performClick();
        Device.deliverResult(thumbs, viewer);
        return (BookIndexActivity) Device.top();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(((PageRenderer.PageSpec) list.getItemAtPosition(i)).name);
        return rows;
    }

    @Test
    public void indexExpandsCollapsesAndGoesToTheTappedPage() throws Exception {
        DocumentViewActivity viewer = openBudgetReport();
        BookIndexActivity index = openIndex(viewer);
        ListView list = index.findViewById(android.R.id.list);
        assertEquals(List.of("Budget report"), rows(list));

        list.getChildAt(0).findViewById(R.id.expand).performClick();
        assertEquals(List.of("Budget report", "Income", "Spending"), rows(list));
        list.getChildAt(0).findViewById(R.id.expand).performClick();
        assertEquals(List.of("Budget report"), rows(list));
        list.getChildAt(0).findViewById(R.id.expand).performClick();
        Device.settle();

        list.performItemClick(list.getChildAt(2), 2, 2);
        Device.deliverResult(index, viewer);
        assertEquals(3, page(viewer));
    }

    @Test
    public void panelButtonsSwitchBetweenIndexAndThumbnails() throws Exception {
        DocumentViewActivity viewer = openBudgetReport();
        BookIndexActivity index = openIndex(viewer);

        index.findViewById(R.id.goButton).performClick();
        Activity thumbs = Device.deliverResult(index, viewer);
        assertEquals(BookThumbActivity.class, thumbs.getClass());

        thumbs.findViewById(R.id.closeButton).performClick();
        assertEquals(viewer, Device.deliverResult(thumbs, viewer));
    }
}
