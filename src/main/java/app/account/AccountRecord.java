/*
 * Holds one account row as plain public fields that map onto a database table. The Cursor
 * constructor fills the record from the current row, and toContentValues writes back every column
 * that constructor reads except _id. The no-arg constructor sets the starting values, and the
 * Cursor constructor runs it before copying the row. Some fields have no column: the four
 * booleans, formattedRowId, sampleMode, version and bookId are never put into ContentValues, and
 * only formattedRowId is derived from the row. isLoginRequired reads four of the stored fields.
 */
package app.account;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class AccountRecord implements Serializable {
    /**
     * Key from the _id column, or -1 after the no-arg constructor. toContentValues never puts it,
     * so changing it does not change the columns written.
     */
    public int rowId;
    public String serverUrl;
    /**
     * Stored as an int flag, not a boolean. isLoginRequired treats any non-zero value as set, so 1
     * and 2 count alike.
     */
    public int guestFlag;
    public int userSeqId;
    public String userName;
    public String userPass;
    public String sku;
    public String viewName;
    public String subject;
    public String summaryUrl;
    public String agreementUrl;
    public int agreementVersion;
    public String bookDataUrl;
    public String homeSeqId;
    public String homeFolderName;
    public String googleAnalyticsId;
    public int globalSearchEnabled;
    public int tapItemActionDefault;
    public int tapItemActionSelectable;
    public int enableMeeting;
    public int tempFlag;
    public String addDate;
    public String editDate;
    public int lastMetReceiveMsgId;
    public int lastMetReadMsgId;
    public long lastScenarioId;
    public String scnEditDate;
    public int msgAutoView;
    public int msgInterval;
    public int lastStatus;
    public int needOnline;
    public String reserveServer;
    public String reserveUser;
    public String reservePass;
    public int sortId;
    public int documentCpEnable;
    public String associationUser;
    public String associationPassword;
    public String supportUser;
    public String supportPassword;
    public int customAppBackgroundVersion;
    public int canReadPartnerContent;
    public int offlineViewableDays;
    public int withoutServerUpload;
    /**
     * Zero-padded text form of rowId, set only by the Cursor constructor. Records built with the
     * no-arg constructor keep "" here.
     */
    public String formattedRowId;
    /**
     * These four booleans have no column: the cursor never supplies them and toContentValues never
     * puts them. They exist only in memory or in a serialized copy, since they are not transient.
     */
    public boolean forceLogin;
    public boolean requireOnline;
    public boolean fromDialog;
    public boolean codeDownload;
    // Read by the bookmark-set screens; no reply of the server sets them, so they stay 0.
    public int sampleMode;
    /**
     * Neither constructor assigns version or bookId, so they start at the Java default of 0. Like
     * sampleMode, this class never persists them.
     */
    public int version;
    public int bookId;

    /**
     * Sets the values every record starts from. Strings start as "" rather than null, and
     * msgInterval is the only persisted field given a non-zero default (10).
     */
    public AccountRecord() {
        this.rowId = -1;
        this.serverUrl = "";
        this.guestFlag = 0;
        this.userSeqId = 0;
        this.userName = "";
        this.userPass = "";
        this.sku = "";
        this.viewName = "";
        this.subject = "";
        this.summaryUrl = "";
        this.agreementUrl = "";
        this.agreementVersion = 0;
        this.bookDataUrl = "";
        this.homeSeqId = "";
        this.homeFolderName = "";
        this.googleAnalyticsId = "";
        this.globalSearchEnabled = 0;
        this.tapItemActionDefault = 0;
        this.tapItemActionSelectable = 0;
        this.enableMeeting = 0;
        this.tempFlag = 0;
        this.addDate = "";
        this.editDate = "";
        this.lastMetReceiveMsgId = 0;
        this.lastMetReadMsgId = 0;
        this.lastScenarioId = 0L;
        this.scnEditDate = "";
        this.msgAutoView = 0;
        this.msgInterval = 10;
        this.lastStatus = 0;
        this.needOnline = 0;
        this.reserveServer = "";
        this.reserveUser = "";
        this.reservePass = "";
        this.sortId = 0;
        this.documentCpEnable = 0;
        this.associationUser = "";
        this.associationPassword = "";
        this.supportUser = "";
        this.supportPassword = "";
        this.customAppBackgroundVersion = 0;
        this.canReadPartnerContent = 0;
        this.offlineViewableDays = 0;
        this.withoutServerUpload = 0;
        this.formattedRowId = "";
        this.forceLogin = false;
        this.requireOnline = false;
        this.fromDialog = false;
        this.codeDownload = false;
    }

    /**
     * Builds the column map for a write, using the same column names the Cursor constructor reads.
     * Some names differ from the field, such as guestFlag to isGuest and tempFlag to isTemp. Int
     * fields are boxed with Integer.valueOf and lastScenarioId with Long.valueOf. Each call
     * returns a new object, so a caller can add keys such as _id without touching the record.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("serverURL", this.serverUrl);
        contentValues.put("isGuest", Integer.valueOf(this.guestFlag));
        contentValues.put("userSeqID", Integer.valueOf(this.userSeqId));
        contentValues.put("userName", this.userName);
        contentValues.put("userPass", this.userPass);
        contentValues.put("SKU", this.sku);
        contentValues.put("viewName", this.viewName);
        contentValues.put("subject", this.subject);
        contentValues.put("summaryURL", this.summaryUrl);
        contentValues.put("agreementURL", this.agreementUrl);
        contentValues.put("agreementVersion", Integer.valueOf(this.agreementVersion));
        contentValues.put("bookDataURL", this.bookDataUrl);
        contentValues.put("homeSeqID", this.homeSeqId);
        contentValues.put("homeFolderName", this.homeFolderName);
        contentValues.put("googleAnalyticsID", this.googleAnalyticsId);
        contentValues.put("globalSearchEnabled", Integer.valueOf(this.globalSearchEnabled));
        contentValues.put("tapItemActionDefault", Integer.valueOf(this.tapItemActionDefault));
        contentValues.put("tapItemActionSelectable", Integer.valueOf(this.tapItemActionSelectable));
        contentValues.put("enableMeeting", Integer.valueOf(this.enableMeeting));
        contentValues.put("isTemp", Integer.valueOf(this.tempFlag));
        contentValues.put("editDate", this.editDate);
        contentValues.put("addDate", this.addDate);
        contentValues.put("lastMetReceiveMsgID", Integer.valueOf(this.lastMetReceiveMsgId));
        contentValues.put("lastMetReadMsgID", Integer.valueOf(this.lastMetReadMsgId));
        contentValues.put("lastScenarioID", Long.valueOf(this.lastScenarioId));
        contentValues.put("scnEditDate", this.scnEditDate);
        contentValues.put("msgAutoView", Integer.valueOf(this.msgAutoView));
        contentValues.put("msgInterval", Integer.valueOf(this.msgInterval));
        contentValues.put("lastStatus", Integer.valueOf(this.lastStatus));
        contentValues.put("needOnline", Integer.valueOf(this.needOnline));
        contentValues.put("reserveServer", this.reserveServer);
        contentValues.put("reserveUser", this.reserveUser);
        contentValues.put("reservePass", this.reservePass);
        contentValues.put("sortID", Integer.valueOf(this.sortId));
        contentValues.put("documentCPEnable", Integer.valueOf(this.documentCpEnable));
        contentValues.put("zengikaiUser", this.associationUser);
        contentValues.put("zengikaiPassword", this.associationPassword);
        contentValues.put("supportUser", this.supportUser);
        contentValues.put("supportPassword", this.supportPassword);
        contentValues.put("customAppBackgroundVer", Integer.valueOf(this.customAppBackgroundVersion));
        contentValues.put("canReadMainichi", Integer.valueOf(this.canReadPartnerContent));
        contentValues.put("offlineViewableDays", Integer.valueOf(this.offlineViewableDays));
        contentValues.put("withoutServerUpload", Integer.valueOf(this.withoutServerUpload));
        return contentValues;
    }

    // True for guest, SKU-based, password-less or upload-disabled accounts.
    public boolean isLoginRequired() {
        // Evaluates left to right and short-circuits, so sku is only checked when guestFlag is 0.
        // For example, guestFlag 0, sku "", userPass "pw" and withoutServerUpload 0 give false;
        // the same values with userPass "" give true.
        return this.guestFlag != 0 || !this.sku.equals("") || this.userPass.equals("") || this.withoutServerUpload != 0;
    }

    /**
     * Copies the row at the cursor's current position, so the cursor must already be on a row. The
     * cursor must also contain every named column, because getColumnIndex gives -1 for a missing
     * name. Each string field takes whatever the cursor returns for its column in place of the ""
     * default.
     */
    public AccountRecord(Cursor cursor) {
        // Runs the no-arg constructor first, so the booleans the cursor does not supply keep its
        // false defaults.
        this();
        this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        this.serverUrl = cursor.getString(cursor.getColumnIndex("serverURL"));
        this.guestFlag = cursor.getInt(cursor.getColumnIndex("isGuest"));
        this.userSeqId = cursor.getInt(cursor.getColumnIndex("userSeqID"));
        this.userName = cursor.getString(cursor.getColumnIndex("userName"));
        this.userPass = cursor.getString(cursor.getColumnIndex("userPass"));
        this.sku = cursor.getString(cursor.getColumnIndex("SKU"));
        this.viewName = cursor.getString(cursor.getColumnIndex("viewName"));
        this.subject = cursor.getString(cursor.getColumnIndex("subject"));
        this.summaryUrl = cursor.getString(cursor.getColumnIndex("summaryURL"));
        this.bookDataUrl = cursor.getString(cursor.getColumnIndex("bookDataURL"));
        this.agreementUrl = cursor.getString(cursor.getColumnIndex("agreementURL"));
        this.agreementVersion = cursor.getInt(cursor.getColumnIndex("agreementVersion"));
        this.homeSeqId = cursor.getString(cursor.getColumnIndex("homeSeqID"));
        this.homeFolderName = cursor.getString(cursor.getColumnIndex("homeFolderName"));
        this.googleAnalyticsId = cursor.getString(cursor.getColumnIndex("googleAnalyticsID"));
        this.globalSearchEnabled = cursor.getInt(cursor.getColumnIndex("globalSearchEnabled"));
        this.tapItemActionDefault = cursor.getInt(cursor.getColumnIndex("tapItemActionDefault"));
        this.tapItemActionSelectable = cursor.getInt(cursor.getColumnIndex("tapItemActionSelectable"));
        this.enableMeeting = cursor.getInt(cursor.getColumnIndex("enableMeeting"));
        this.tempFlag = cursor.getInt(cursor.getColumnIndex("isTemp"));
        this.addDate = cursor.getString(cursor.getColumnIndex("addDate"));
        this.editDate = cursor.getString(cursor.getColumnIndex("editDate"));
        this.lastMetReceiveMsgId = cursor.getInt(cursor.getColumnIndex("lastMetReceiveMsgID"));
        this.lastMetReadMsgId = cursor.getInt(cursor.getColumnIndex("lastMetReadMsgID"));
        this.lastScenarioId = cursor.getInt(cursor.getColumnIndex("lastScenarioID"));
        this.scnEditDate = cursor.getString(cursor.getColumnIndex("scnEditDate"));
        this.msgAutoView = cursor.getInt(cursor.getColumnIndex("msgAutoView"));
        this.msgInterval = cursor.getInt(cursor.getColumnIndex("msgInterval"));
        this.lastStatus = cursor.getInt(cursor.getColumnIndex("lastStatus"));
        this.needOnline = cursor.getInt(cursor.getColumnIndex("needOnline"));
        this.reserveServer = cursor.getString(cursor.getColumnIndex("reserveServer"));
        this.reserveUser = cursor.getString(cursor.getColumnIndex("reserveUser"));
        this.reservePass = cursor.getString(cursor.getColumnIndex("reservePass"));
        this.sortId = cursor.getInt(cursor.getColumnIndex("sortID"));
        this.associationUser = cursor.getString(cursor.getColumnIndex("zengikaiUser"));
        this.associationPassword = cursor.getString(cursor.getColumnIndex("zengikaiPassword"));
        this.supportUser = cursor.getString(cursor.getColumnIndex("supportUser"));
        this.supportPassword = cursor.getString(cursor.getColumnIndex("supportPassword"));
        this.customAppBackgroundVersion = cursor.getInt(cursor.getColumnIndex("customAppBackgroundVer"));
        this.canReadPartnerContent = cursor.getInt(cursor.getColumnIndex("canReadMainichi"));
        this.documentCpEnable = cursor.getInt(cursor.getColumnIndex("documentCPEnable"));
        this.offlineViewableDays = cursor.getInt(cursor.getColumnIndex("offlineViewableDays"));
        this.withoutServerUpload = cursor.getInt(cursor.getColumnIndex("withoutServerUpload"));
        // Pads rowId to at least six characters. For example, 42 gives "000042", 1234567 stays
        // "1234567", and -1 would give "-00001".
        this.formattedRowId = String.format("%1$06d", Integer.valueOf(this.rowId));
    }
}
