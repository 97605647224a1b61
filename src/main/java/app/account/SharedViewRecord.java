/*
 * Holds one Scenario row in memory and maps it to and from the database. The Cursor constructor
 * reads each column by name from the current row, and toContentValues writes the same set back,
 * leaving only the row id out. isShare is kept as the stored int rather than a boolean, so it is
 * written back unchanged. clone copies field by field, so the copy can be changed without touching
 * the original's primitive fields.
 */
package app.account;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One stored row of the Scenario table: a named bookmark set, shared on the server when isShare
 * is set. A rowId of 0 marks a set that is not saved yet. enabled belongs to the set list screen
 * and is not persisted.
 */
public class SharedViewRecord implements Serializable, Cloneable {
    public long rowId;
    public int sectionId;
    public long serverSid;
    public int sortId;
    /**
     * Text fields default to empty, so a new set can be saved without filling them; a null column
     * read by the Cursor constructor replaces the default with null.
     */
    public String viewName = "";
    public String subject = "";
    public int isShare;
    public String shareUser = "";
    public int shareUserId;
    public String addDate = "";
    public String editDate = "";
    public boolean enabled;

    public SharedViewRecord() {
    }

    /**
     * Expects the cursor on a row, and a projection that includes every column read below.
     */
    public SharedViewRecord(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.sectionId = cursor.getInt(cursor.getColumnIndex("sectionID"));
        this.serverSid = cursor.getLong(cursor.getColumnIndex("serverSID"));
        this.sortId = cursor.getInt(cursor.getColumnIndex("sortID"));
        this.viewName = cursor.getString(cursor.getColumnIndex("viewName"));
        this.subject = cursor.getString(cursor.getColumnIndex("subject"));
        this.isShare = cursor.getInt(cursor.getColumnIndex("isShare"));
        this.shareUser = cursor.getString(cursor.getColumnIndex("shareUser"));
        this.shareUserId = cursor.getInt(cursor.getColumnIndex("shareUserID"));
        this.addDate = cursor.getString(cursor.getColumnIndex("addDate"));
        this.editDate = cursor.getString(cursor.getColumnIndex("editDate"));
    }

    @Override
    public SharedViewRecord clone() {
        try {
            return (SharedViewRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class is Cloneable; AssertionError keeps clone free of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    // Every persisted column except "_id".
    public ContentValues toContentValues() {
        // enabled is screen state, not a column, so it never reaches the database.
        ContentValues contentValues = new ContentValues();
        contentValues.put("sectionID", Integer.valueOf(this.sectionId));
        contentValues.put("serverSID", Long.valueOf(this.serverSid));
        contentValues.put("sortID", Integer.valueOf(this.sortId));
        contentValues.put("viewName", this.viewName);
        contentValues.put("subject", this.subject);
        contentValues.put("isShare", Integer.valueOf(this.isShare));
        contentValues.put("shareUser", this.shareUser);
        contentValues.put("shareUserID", Integer.valueOf(this.shareUserId));
        contentValues.put("addDate", this.addDate);
        contentValues.put("editDate", this.editDate);
        return contentValues;
    }
}
