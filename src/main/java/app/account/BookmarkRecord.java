/*
 * Holds one bookmark row in memory and converts it both ways. The Cursor constructor reads each
 * column by name from the cursor's current row. toContentValues writes the same columns back under
 * the same names, so a record read, changed and written keeps every persisted field. clone is
 * Object's field-by-field copy: strings and item are shared, not duplicated.
 */
package app.account;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

/**
 * One stored bookmark row of the BookMark table. A rowId of 0 marks a bookmark that is not saved
 * yet. checked and item belong to the bookmark list screen and are not persisted.
 */
public class BookmarkRecord implements Serializable, Cloneable {
    public long rowId;
    public int sectionId;
    public long scenarioId;
    public int sortId;
    /**
     * Strings start empty so a record built with the no-argument constructor can be written at
     * once; the Cursor constructor replaces them with whatever the column holds, including null.
     */
    public String bookId = "";
    public int page;
    public String pageLabel = "";
    public String subject = "";
    public String viewName = "";
    public String addDate = "";
    public String editDate = "";
    public boolean checked;
    public DocumentItem item;

    public BookmarkRecord() {
    }

    /**
     * Reads the row the cursor stands on, so the caller must have moved it onto a row, and every
     * column named here must be in the query's projection.
     */
    public BookmarkRecord(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.sectionId = cursor.getInt(cursor.getColumnIndex("sectionID"));
        this.scenarioId = cursor.getLong(cursor.getColumnIndex("scenarioID"));
        this.sortId = cursor.getInt(cursor.getColumnIndex("sortID"));
        this.bookId = cursor.getString(cursor.getColumnIndex("bookID"));
        this.page = cursor.getInt(cursor.getColumnIndex("page"));
        this.pageLabel = cursor.getString(cursor.getColumnIndex("pageLabel"));
        this.subject = cursor.getString(cursor.getColumnIndex("subject"));
        this.viewName = cursor.getString(cursor.getColumnIndex("viewName"));
        this.addDate = cursor.getString(cursor.getColumnIndex("addDate"));
        this.editDate = cursor.getString(cursor.getColumnIndex("editDate"));
    }

    @Override
    public BookmarkRecord clone() {
        try {
            return (BookmarkRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable, since the class implements Cloneable; wrapping it lets clone declare
            // no checked exception.
            throw new AssertionError(e);
        }
    }

    // Every persisted column except "_id".
    public ContentValues toContentValues() {
        // checked and item are not columns and are left out.
        ContentValues contentValues = new ContentValues();
        contentValues.put("sectionID", Integer.valueOf(this.sectionId));
        contentValues.put("scenarioID", Long.valueOf(this.scenarioId));
        contentValues.put("sortID", Integer.valueOf(this.sortId));
        contentValues.put("bookID", this.bookId);
        contentValues.put("page", Integer.valueOf(this.page));
        contentValues.put("pageLabel", this.pageLabel);
        contentValues.put("subject", this.subject);
        contentValues.put("viewName", this.viewName);
        contentValues.put("addDate", this.addDate);
        contentValues.put("editDate", this.editDate);
        return contentValues;
    }
}
