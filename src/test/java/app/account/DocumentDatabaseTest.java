/*
 * Drives DocumentDatabase directly against a fresh SQLite file for each test. The tests cover
 * saving, looking up and deleting accounts, file entries and folder-tree deletion, bookmark sets
 * with their bookmarks, figures stored per page, and rebuilding a version-1 file. setUp opens
 * test.db at version 1 before every test. saveItem writes one file entry and reads it back, and
 * column collects one cursor column as strings.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.FigureItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentDatabaseTest {
    private Context context;
    private DocumentDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DocumentDatabase(context, "test.db", 1);
    }

    /**
     * Walks the rows that remain and then closes the cursor, so callers must not reuse it; numeric
     * columns come back as text, e.g. page 5 as "5".
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
        cursor.close();
        return values;
    }

    private DocumentItem saveItem(String bookId, String folderId, int isFolder) {
        DocumentItem item = new DocumentItem();
        item.rowId = -1;
        item.sectionId = 1;
        item.bookId = bookId;
        item.folderId = folderId;
        item.fileName = bookId;
        item.viewName = bookId;
        // Folders get an empty extension and documents get "pdf", which findFileInfo is later
        // given to match the document.
        item.extension = isFolder != 0 ? "" : "pdf";
        item.isFolder = isFolder;
        db.saveFileInfo(item);
        // Returns the entry as read back from section 1, not the object passed in, so the caller
        // sees what was actually stored.
        return db.getFileInfo(1, bookId);
    }

    @Test
    public void accountIsSavedAndReadBack() {
        AccountRecord account = new AccountRecord();
        account.serverUrl = "https://docs.example/";
        account.userName = "alice";
        int id = db.saveAccount(account, true);

        // The account was saved with an https URL and is looked up with http, and the test still
        // expects the same ID back.
        assertEquals(id, db.findAccountID("http://docs.example/", "alice"));
        AccountRecord read = db.getAccount(id);
        assertEquals("alice", read.userName);
        // The test expects an account saved without a sortId to read back 99999.
        assertEquals(99999, read.sortId);
        assertTrue(db.deleteAccount(id));
        assertNull(db.getAccount(id));
    }

    @Test
    public void fileInfoIsFoundAndDeletedWithItsFolderTree() {
        DocumentItem folder = saveItem("f1", "root", 1);
        saveItem("d1", "f1", 0);
        // A "root" entry is expected in section 1 even though the test never saved one.
        assertNotNull(db.getFileInfo(1, "root"));
        assertEquals("d1", db.findFileInfo(1, "f1", "", "d1", "pdf").bookId);
        // The folder cursor for f1 lists only its child d1, not the folder itself.
        assertEquals(List.of("d1"), column(db.getFolderCursor(1, "f1"), "bookID"));

        // Deleting the folder must also remove d1 beneath it; the files directory is passed as the
        // base path for stored files.
        db.deleteFolderTree(1, folder, context.getFilesDir().getPath());
        assertNull(db.getFileInfo(1, "f1"));
        assertNull(db.getFileInfo(1, "d1"));
    }

    @Test
    public void bookmarksAndSetsAreListedInOrderAndDeleted() {
        // With -1 a new set is created, and the test expects the lowest free three-digit name; the
        // next free name is then 002.
        long setId = db.getOrCreateScenarioID(1, -1);
        assertEquals("Bookmark set 001", db.getScenario(setId).viewName);
        assertEquals("Bookmark set 002", db.createUniqueScenarioName(1));

        for (int page : new int[] {5, 2}) {
            BookmarkRecord bookmark = new BookmarkRecord();
            bookmark.sectionId = 1;
            bookmark.scenarioId = setId;
            bookmark.bookId = "d1";
            bookmark.page = page;
            db.saveBookMark(bookmark, true);
        }
        // Bookmarks come back in the order they were saved, 5 then 2, not sorted by page.
        assertEquals(List.of("5", "2"), column(db.getBookMarkCursor(1, setId), "page"));

        assertTrue(db.deleteScenario(setId, true));
        assertNull(db.getScenario(setId));
        // Deleting the set with true must also remove its bookmarks, so the count for setId is 0.
        assertEquals(0, db.countBookMarks(1, setId));
    }

    @Test
    public void figuresAreSavedAndReadPerPage() {
        FigureItem stroke = new FigureItem();
        stroke.filePage = 2;
        stroke.figureType = 1;
        stroke.points = new ArrayList<>(List.of(new Point(1, 2), new Point(3, 4)));
        db.insertFigure(1, "d1", stroke);
        FigureItem shared = new FigureItem();
        shared.filePage = 3;
        shared.points = new ArrayList<>();
        shared.shared = 1;
        db.insertFigure(1, "d1", shared);

        assertEquals(List.of("2"), column(db.getPrivateFigurePages(1, "d1"), "page"));
        assertEquals(List.of("3"), column(db.getSharedFigurePages(1, "d1"), "page"));
        // Points are stored as "x,y:" pairs in one text column, so (1,2),(3,4) reads back as
        // "1,2:3,4:"; with trailing arguments 0,0 no cursor is returned at all.
        assertEquals(List.of("1,2:3,4:"), column(db.getFigureCursor(1, "d1", 0, 1), "aryPoint"));
        assertNull(db.getFigureCursor(1, "d1", 0, 0));
    }

    @Test
    public void versionOneDatabaseIsRebuilt() {
        // Builds a version-1 file by hand, with a FileInfo table lacking the expected columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("old.db"), null);
        old.execSQL("CREATE TABLE FileInfo(_id integer primary key, junk TEXT)");
        old.setVersion(1);
        old.close();

        DocumentDatabase upgraded = new DocumentDatabase(context, "old.db", 1);
        // The root entry can only be read if opening the file rebuilt the schema.
        assertNotNull(upgraded.getFileInfo(1, "root"));
    }
}
