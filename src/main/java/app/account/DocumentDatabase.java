/*
 * Keeps one SQLite database of accounts and, for each account, a document tree (FileInfo),
 * scenarios, bookmarks and drawn figures, and moves rows between it and record objects through
 * Cursors and ContentValues. The per-account tables all carry sectionID, which equals the Account
 * row's _id; section 0 has no Account row and holds local items. Deleting an account or a document
 * is done by hand across these tables, with no transaction. Read methods return a built record,
 * null, or an open Cursor that the caller must close, while write paths typically catch and log
 * exceptions and report failure as -1 or false. onCreate builds the current schema for new files,
 * and onUpgrade replays cumulative column changes from any older version up to dbVersion.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.FigureItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDatabase extends SQLiteOpenHelper {
    // データベースのバージョン
    static final private int dbVersion = 39;
    // 新規しおりシナリオ名
    private String scenarioPrefix;

    // コンストラクタ
    public DocumentDatabase(Context context, String dbFilename) {

        // SQLiteOpenHelper does not open the file here; the first getReadableDatabase or
        // getWritableDatabase call creates or upgrades it. A null CursorFactory means the default
        // cursors are used.
        super(context, dbFilename, null, dbVersion);
        // 新規しおりシナリオ名を取得する
        int id = context.getResources().getIdentifier("name_newScenario", "string", context.getPackageName());
        scenarioPrefix = context.getString(id);
    }

    // アカウント
    public Cursor getAccountCursor(int curSectionID) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // A positive id selects that single Account row, temporary or not; zero or a negative id
        // lists every non-temporary account instead. Either way the returned cursor is open and
        // the caller must close it.
        if (curSectionID > 0) {
            rc = sqlitedb.rawQuery("SELECT * FROM Account WHERE _id =" + curSectionID, null);
        } else {
            // Sorted by sortID first; saveAccount gives new accounts 99999, so they follow any
            // account with a smaller sortID. The CASE yields addDate only for 99999 rows, ordering
            // those oldest first; for other rows it is NULL, so ties fall through to SKU and then
            // to newest addDate.
            rc = sqlitedb.rawQuery("SELECT * FROM Account WHERE isTemp = 0 ORDER BY sortID, CASE WHEN sortID = 99999 THEN addDate END, SKU, addDate DESC", null);
        }

        return rc;
    }

    // 特定のアカウントだけ取得する
    public int findAccountID(String serverURL, String userName) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;
        int rc = -1;
        serverURL = serverURL.replaceFirst("(http://|https://)", "");
        // Both URL variants and the user name are quoted with sqlEscapeString before being spliced
        // in. COLLATE nocase makes the userName comparison ignore ASCII case, so 'ABC' finds a row
        // stored as 'abc'.
        sqlitedbName = "SELECT _id FROM Account WHERE (serverURL="
                + DatabaseUtils.sqlEscapeString("http://" + serverURL) + " OR serverURL="
                + DatabaseUtils.sqlEscapeString("https://" + serverURL) + ") AND userName COLLATE nocase ="
                + DatabaseUtils.sqlEscapeString(userName);
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, null);
        // With several matches only the first row the query returns is used; -1 means no account
        // matched.
        if (cur.getCount() >= 1) {
            cur.moveToFirst();
            rc = cur.getInt(cur.getColumnIndex("_id"));
        }
        cur.close();

        return rc;
    }
    public int findLatestAccountID(String serverURL) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;
        int rc = -1;
        serverURL = serverURL.replaceFirst("(http://|https://)", "");
        // Same scheme-agnostic URL match as findAccountID, but guest accounts are skipped and rows
        // are sorted by editDate descending, so the first row is the one with the greatest
        // editDate text.
        sqlitedbName = "SELECT _id FROM Account WHERE (serverURL="
                + DatabaseUtils.sqlEscapeString("http://" + serverURL) + " OR serverURL="
                + DatabaseUtils.sqlEscapeString("https://" + serverURL) + ") AND isGuest=0 ORDER BY editDate DESC";
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, null);
        if (cur.getCount() >= 1) {
            cur.moveToFirst();
            rc = cur.getInt(cur.getColumnIndex("_id"));
        }
        cur.close();

        return rc;
    }

    public AccountRecord getAccount(int accountID) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        AccountRecord account = null;

        // Bound parameter instead of concatenation; the result is null when no Account row has
        // this _id.
        String sqlitedbName = "SELECT * FROM Account WHERE _id = ?";
        String[] queryArgs = {String.valueOf(accountID)};
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, queryArgs);

        if (cur.getCount() >= 1) {
            cur.moveToFirst();
            account = new AccountRecord(cur);
        }
        cur.close();
        return account;
    }

    public synchronized int saveAccount(AccountRecord account, boolean updateEditDate) {
        long retVal = -1;

        // For an existing row whose in-memory tempFlag is set, the stored isTemp value replaces it
        // before saving, so the database's flag is what gets written back. This read expects the
        // row to exist.
        if (account .rowId > 0) {
            if (account .tempFlag != 0) {
                Cursor cur;

                cur = getAccountCursor(account .rowId);
                cur.moveToFirst();
                int iCol;
                iCol = cur.getColumnIndex("isTemp");
                account .tempFlag = cur.getInt(iCol);
                cur.close();
            }
        }

        SQLiteDatabase sqlitedb = getWritableDatabase();
        // One timestamp serves both editDate and addDate, so a new account saved with
        // updateEditDate true gets equal values in both.
        String now = DocumentViewUtils.formatNow(DocumentViewUtils.utcZone, null);

        if(updateEditDate)
            account .editDate = now;
        // A negative rowId marks a new account: it gets addDate now and sortId 99999, which
        // getAccountCursor orders after accounts with smaller sortIDs.
        if (account .rowId < 0) {
            account .addDate = now;
            account .sortId = 99999;
        }

        ContentValues values = account .toContentValues();
        try {
            if (account .rowId < 0)  {
                // insert returns the new _id, or -1 if the insert fails; the value is copied back
                // into the record so later saves update instead of inserting again.
                retVal = sqlitedb.insert("Account", "", values);
                account.rowId = (int)retVal;
            }
            else {
                String whereClause = "_id = ?";
                String[] whereArgs = { String.valueOf(account .rowId) };
                // update returns the number of rows changed. Exactly one becomes the rowId as the
                // result, while 0 (no such row) is returned as it is; an exception leaves -1.
                retVal = sqlitedb.update("Account", values, whereClause, whereArgs);
                if (retVal == 1)
                    retVal = account .rowId;
            }
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return (int)retVal;
    }

    public void touchAccount(AccountRecord account) {
        // Stores today's local date as yyyy-MM-dd with no time. isAccountUnaccessed compares this
        // text against a cutoff in the same format, which works because that format sorts as text
        // in date order.
        String now = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        ContentValues values = new ContentValues();
        values.put("lastAccessDate", now);
        // updateAccount ignores a rowId of 0 or below, so touching an account that was never saved
        // does nothing.
        updateAccount(account.rowId, values);
    }

    public boolean hasMainichiAccess(String user) {
        // True when at least one account with canReadMainichi = 1 has a lastAccessDate within the
        // last four months; the negation turns the helper's no-match result around.
        return !isAccountUnaccessed("canReadMainichi = 1");
    }

    public boolean hasSupportUser(String user) {
        // Same four-month check, for accounts whose supportUser is neither NULL nor empty.
        return !isAccountUnaccessed("supportUser IS NOT NULL AND supportUser <> ''");
    }

    public boolean hasZengikaiUser(String user) {
        // Same four-month check, for accounts whose zengikaiUser is neither NULL nor empty.
        return !isAccountUnaccessed("zengikaiUser IS NOT NULL AND zengikaiUser <> ''");
    }

    public synchronized boolean deleteAccount(long accountID) {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // Per-account rows in the other four tables carry the account's _id as sectionID, so one
        // argument removes both the account and everything filed under it.
        String whereClause = "_id = ?";
        String[] whereArgs = { accountID + "" };
        String shareClause = "sectionID = ?";

        // The five deletes are separate statements with no transaction around them; if one throws,
        // those before it stay done and the method returns false.
        try {
            sqlitedb.delete("Account", whereClause, whereArgs);
            sqlitedb.delete("FileInfo", shareClause, whereArgs);
            sqlitedb.delete("BookMark", shareClause, whereArgs);
            sqlitedb.delete("Scenario", shareClause, whereArgs);
            sqlitedb.delete("Figure", shareClause, whereArgs);
        }catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());

            retVal = false;
        }

        return retVal;
    }
    // ＦＩＬＥＩＮＦＯ
    // コンストラクタ（ルートフォルダを用意する）
    public DocumentDatabase(Context context, String dbFilename, int curSectionID) {
        // Opens the helper, then makes sure this section has a root FileInfo row, so unlike the
        // two-argument constructor this one touches the database right away.
        this(context, dbFilename);
        ensureRootFolder(curSectionID);
    }

    // FILEINFOが無ければルートを作る
    private void ensureRootFolder(int sectionID) {
        // The unique (sectionID, bookID) index allows one 'root' per section, so an existing row
        // ends the check. Otherwise a folder row with empty folderID and folderPath, canonical
        // link path '/' and itemCount -1 is built and inserted.
        if (getFileInfo(sectionID, "root") != null)
            return;
        DocumentItem Root = new DocumentItem();

        Root.rowId = -1;
        Root.sectionId = sectionID;
        Root.bookId = "root";
        Root.folderId = "";
        Root.fileName = "";
        Root.isFolder = 1;
        Root.itemCount = -1;
        Root.folderPath = "";
        Root.canonicalPathForLink = "/";
        // Section 0 has no Account row and holds local items, so its root is flagged isLocal;
        // onUpgrade block 16 sets the same flag on older databases.
        if (sectionID == 0) {
            Root.isLocal = 1;
        }
        // insertFileInfo inserts regardless of rowId; the -1 only keeps the in-memory item marked
        // as unsaved.
        insertFileInfo(Root);
    }
    // SQLiteOpenHelper
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the latest schema for a new file. onUpgrade runs only for existing files, so
        // every column added there must also appear here, or new and upgraded installs end up with
        // different tables.
        String sqlitedbName;
        // ＦＩＬＥＩＮＦＯ

        sqlitedbName = "CREATE TABLE IF NOT EXISTS FileInfo("
                + "_id integer primary key autoincrement, " + "sectionID INTEGER, "
                + "bookID TEXT not null, "+ "seqID TEXT, " + "isLocal INTEGER, " + "folderID TEXT, "
                + "folderPath TEXT, " + "canonicalPathForLink TEXT, " + "fileName TEXT, " + "fileType TEXT, "
                + "sctDestinationCd TEXT, "
                + "extension TEXT, " + "isFolder INTEGER, " + "isLinkFolder INTEGER, "
                + "isSeparator INTEGER, " + "itemCount INTEGER, "
                + "linkType INTEGER, " + "linkURL TEXT, " + "linkPkgName TEXT, "
                + "linkClsName TEXT, " + "viewName TEXT, " + "detail TEXT, " + "userName TEXT, "
                + "sortIndex INTEGER, " + "recommend INTEGER, " + "editDate TEXT, "
                + "imageIcon TEXT, " + "organization TEXT, " + "version INTEGER, "
                + "isNewItem INTEGER, " + "isNewLimit TEXT, " + "coverVersion INTEGER, "
                + "isNewCover INTEGER, " + "authority INTEGER, " + "fileSize INTEGER, "
                + "enablePW INTEGER, " + "password TEXT, " + "totalPage INTEGER, "
                + "lastReadPage INTEGER, " + "lastReadDate TEXT, " + "lastOnlineReadDate TEXT, " + "doublePage INTEGER, "
                + "firstIsCover INTEGER, " + "direction INTEGER, "
                + "baseSizeFilpg INTEGER, " +  "docMargin REAL, " + "freeScroll INTEGER, "
                + "curlMode INTEGER, " + "figureEdited INTEGER, " + "figureApiVersion INTEGER, "
                + "coverPage INTEGER, " + "cMarginX REAL, " + "cMarginY REAL, "
                + "cMarginW REAL, " + "cMarginH REAL, " + "marginX REAL, " + "marginY REAL, "
                + "marginW REAL, " + "marginH REAL, " + "imageExtension TEXT, "
                + "thumbExtension TEXT, " + "cacheUpdate TEXT, " + "updateTimeStamp INTEGER" + ","
                + "hasFigure INTEGER" + "," + "hasSharedFigure INTEGER" + ","
                + "enableSharedMemo INTEGER" + ")";
        db.execSQL(sqlitedbName);
        // Allows one FileInfo row per (sectionID, bookID); getFileInfo relies on this, and
        // inserting a pair that already exists fails, which SQLiteDatabase.insert reports as -1.
        db.execSQL("create unique index idx_bookID on FileInfo(sectionID, bookID)");

        // ＢＯＯＫＭＡＲＫ
        sqlitedbName = "CREATE TABLE IF NOT EXISTS BookMark("
                + "_id integer primary key autoincrement, " + "sectionID INTEGER, "
                + "scenarioID INTEGER, " + "sortID INTEGER, "
                + "bookID TEXT not null, " + "page INTEGER not null, " + "pageLabel TEXT, "
                + "subject TEXT, " + "viewName TEXT, " + "addDate TEXT, "
                + "editDate TEXT)";
        // Bookmarks point to a page of a book (bookID) and belong to a scenario through
        // scenarioID; deleteScenario and deleteBookMarksByScenario remove them through that
        // column.
        db.execSQL(sqlitedbName);

        // シナリオ
        sqlitedbName = "CREATE TABLE IF NOT EXISTS Scenario("
                + "_id integer primary key autoincrement, " + "sectionID INTEGER, "
                + "serverSID INTEGER, " + "sortID INTEGER, "
                + "viewName TEXT, " + "subject TEXT, " + "isShare INTEGER, "
                + "shareUser TEXT, " + "shareUserID INTEGER, "
                + "addDate TEXT, " + "editDate TEXT)";
        db.execSQL(sqlitedbName);

        // アカウント
        sqlitedbName = "CREATE TABLE IF NOT EXISTS Account("
                + "_id integer primary key autoincrement, " + "serverURL TEXT, "
                + "isGuest INTEGER, " + "userSeqID INTEGER, " + "userName TEXT, "
                + "userPass TEXT, " + "SKU TEXT, " + "viewName TEXT, "
                + "subject TEXT, " + "summaryURL TEXT, " + "agreementURL TEXT, "
                + "agreementVersion INTEGER, "
                + "bookDataURL TEXT, " + "homeSeqID TEXT, " + "homeFolderName TEXT, "
                + "googleAnalyticsID TEXT, " + "globalSearchEnabled INTEGER, "
                + "tapItemActionDefault INTEGER, " + "tapItemActionSelectable INTEGER, "
                + "isTemp INTEGER, " + "addDate TEXT, " + "editDate TEXT,"
                + "lastMetReceiveMsgID INTEGER, " + "lastMetReadMsgID INTEGER, "
                + "lastScenarioID INTEGER, " + "scnEditDate TEXT, "
                + "msgAutoView INTEGER, " + "msgInterval INTEGER, "
                + "lastStatus INTEGER, " + "needOnline INTEGER, "
                + "reserveServer TEXT, " + "reserveUser TEXT, "
                + "reservePass TEXT, " + "sortID INTEGER, "
                + "enableMeeting INTEGER, " + "documentCPEnable INTEGER, "
                + "zengikaiUser TEXT, " + "zengikaiPassword TEXT, "
                + "supportUser TEXT, " + "supportPassword TEXT,"
                + "customAppBackgroundVer INTEGER, " + "canReadMainichi INTEGER, "
                + "lastAccessDate TEXT, "
                + "offlineViewableDays INTEGER, " + "withoutServerUpload INTEGER )";
        // No sectionID column here: this table's _id is the sectionID used by the other tables.
        db.execSQL(sqlitedbName);

        // メモ
        sqlitedbName = "CREATE TABLE IF NOT EXISTS Figure("
                + "_id integer primary key autoincrement, " + "sectionID INTEGER, "
                + "bookID TEXT not null, " + "page INTEGER not null, "
                + "figType INTEGER, " + "figColor INTEGER, "
                + "figWidth INTEGER, " + "aryPoint TEXT, " + "uuid TEXT, "
                + "figSeqServer INTEGER, " + "regOrderServer INTEGER, "
                + "regType INTEGER, " + "isShared INTEGER, "
                + "isEditable INTEGER " + ")";
        db.execSQL(sqlitedbName);
        // Index matching the sectionID, bookID and page filters that the figure queries use.
        db.execSQL("create index idx_FigureID on Figure(sectionID, bookID, page)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int VersionNext;

        // Databases at version 1 or below are rebuilt: the four older tables are dropped with
        // their data and onCreate recreates everything, and no later block runs.
        if (oldVersion <= 1) {
            execLoggedSql(db, "DROP TABLE IF EXISTS FileInfo");
            execLoggedSql(db, "DROP TABLE IF EXISTS BookMark");
            execLoggedSql(db, "DROP TABLE IF EXISTS Scenario");
            execLoggedSql(db, "DROP TABLE IF EXISTS Account");
            onCreate(db);
            return;
        }

        // From here each block runs when oldVersion is at or below its number, so the steps
        // accumulate in order; upgrading from 36, for instance, runs blocks 36, 37 and 38 and ends
        // at dbVersion 39.
        if(oldVersion <= 2) {
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN isNewLimit TEXT");
            // ALTER TABLE ADD COLUMN leaves existing rows NULL, so the UPDATE statements in this
            // and later blocks give old rows an explicit default.
            execLoggedSql(db, "UPDATE FileInfo SET isNewLimit = ''");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN enablePW INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN password TEXT");
            execLoggedSql(db, "UPDATE FileInfo SET password = ''");
        }

        if(oldVersion <= 3){
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN detail TEXT");
            execLoggedSql(db, "UPDATE FileInfo SET detail = ''");
        }

        VersionNext = 4;
        if(oldVersion <= VersionNext) {
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN figureEdited INTEGER");
            // Creates Figure with its first columns for databases that predate it; later blocks
            // add the remaining columns so the final shape matches onCreate.
            execLoggedSql(db, "CREATE TABLE IF NOT EXISTS Figure(" +
                    "_id integer primary key autoincrement, " +
                    "sectionID INTEGER, "+
                    "bookID TEXT not null, "+
                    "page INTEGER not null, "+
                    "figType INTEGER, "+
                    "figColor INTEGER, "+
                    "figWidth INTEGER, "+
                    "aryPoint TEXT)");
            execLoggedSql(db, "create index idx_FigureID on Figure(sectionID, bookID, page)");
        }

        VersionNext = 5;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN imageExtension TEXT");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN thumbExtension TEXT");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN cacheUpdate TEXT");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN isSeparator INTEGER");
            // Only file rows get image and thumbnail extensions; folder rows keep NULL.
            execLoggedSql(db, "UPDATE FileInfo SET imageExtension = 'png', thumbExtension = 'png' WHERE isFolder = 0");
        }

        VersionNext = 6;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN googleAnalyticsID TEXT");
            execLoggedSql(db, "UPDATE Account SET googleAnalyticsID = ''");
        }

        VersionNext = 7;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN globalSearchEnabled INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN updateTimeStamp INTEGER");
        }

        VersionNext = 8;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN seqID TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN homeSeqID TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN homeFolderName TEXT");
            execLoggedSql(db, "UPDATE FileInfo SET seqID = ''");
            execLoggedSql(db, "UPDATE Account SET homeSeqID = '',  homeFolderName = ''");
        }

        VersionNext = 9;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN lastReadDate TEXT");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN doublePage INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN curlMode INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN freeScroll INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN docMargin REAL");
            // Existing rows of remote sections (sectionID above 0) get '/' as folderPath.
            execLoggedSql(db, "UPDATE FileInfo SET folderPath = '/' WHERE sectionID > 0");
        }

        VersionNext = 10;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN isTemp INTEGER");
            execLoggedSql(db, "UPDATE Account SET isTemp = 0");
        }

        VersionNext = 11;
        if(oldVersion <= VersionNext){
            //利用規約URLとバージョン番号
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN summaryURL TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN agreementURL TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN agreementVersion INTEGER");
            execLoggedSql(db, "UPDATE Account SET summaryURL='', agreementURL='', agreementVersion=0");
        }

        VersionNext = 12;
        if(oldVersion <= VersionNext){
            //表紙ページとトリミング用のカラムを追加
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN coverPage INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN cMarginX REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN cMarginY REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN cMarginW REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN cMarginH REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN marginX REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN marginY REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN marginW REAL");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN marginH REAL");
            execLoggedSql(db, "UPDATE FileInfo SET coverPage=1, cMarginX=0, cMarginY=0, cMarginW=1, cMarginH=1, marginX=0, marginY=0, marginW = 1, marginH = 1");
        }

        VersionNext = 13;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN canonicalPathForLink TEXT");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN isLinkFolder INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN userName TEXT");

            execLoggedSql(db, "UPDATE FileInfo SET canonicalPathForLink='', "
                    +"isLinkFolder=0, userName=''");

            //受信メッセージID、既読メッセージIDを管理するカラムを追加
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN lastMetReceiveMsgID INTEGER");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN lastMetReadMsgID INTEGER");

            execLoggedSql(db, "UPDATE Account SET lastMetReceiveMsgID=0, lastMetReadMsgID=0");
        }

        VersionNext = 14;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN SKU TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN bookDataURL TEXT");
            execLoggedSql(db, "UPDATE Account SET SKU='', bookDataURL=''");
        }

        VersionNext = 15;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN userSeqID INTEGER");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN scnEditDate TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN msgAutoView INTEGER");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN msgInterval INTEGER");

            execLoggedSql(db, "UPDATE Account SET userSeqID=0, scnEditDate='', msgAutoView=0, msgInterval=8");

            execLoggedSql(db, "ALTER TABLE Scenario ADD COLUMN isShare INTEGER");
            execLoggedSql(db, "ALTER TABLE Scenario ADD COLUMN shareUser TEXT");
            execLoggedSql(db, "ALTER TABLE Scenario ADD COLUMN shareUserID INTEGER");

            execLoggedSql(db, "UPDATE Scenario SET isShare=0, shareUser='', shareUserID=0");
        }

        VersionNext = 16;
        if(oldVersion <= VersionNext){
            // Flags the local root of section 0 on databases created before ensureRootFolder set
            // isLocal.
            execLoggedSql(db, "UPDATE FileInfo SET isLocal=1 WHERE sectionID=0 AND bookID='root'");
        }

        VersionNext = 17;
        if(oldVersion <= VersionNext){
            //lastStatus
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN lastStatus INTEGER");
            execLoggedSql(db, "UPDATE Account SET lastStatus=0");
        }

        VersionNext = 18;
        if(oldVersion <= VersionNext){
            //lastScenario
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN lastScenarioID INTEGER");
            //scenario&bookMark sort
            execLoggedSql(db, "ALTER TABLE Scenario ADD COLUMN sortID INTEGER");
            execLoggedSql(db, "ALTER TABLE BookMark ADD COLUMN sortID INTEGER");
            //scenario&bookMark sort init
            execLoggedSql(db, "UPDATE Scenario SET sortID=0");
            execLoggedSql(db, "UPDATE BookMark SET sortID=0");
        }

        VersionNext = 19;
        if(oldVersion <= VersionNext){
            //recommend&editDate
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN recommend INTEGER");
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN editDate TEXT");
            //recommend&editDate init
            execLoggedSql(db, "UPDATE FileInfo SET recommend=0, editDate=''");
        }

        // No block is numbered 20, so a database at version 20 starts with this one.
        VersionNext = 21;
        if(oldVersion <= VersionNext){
            //needOnline
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN needOnline INTEGER");
        }

        VersionNext = 22;
        if(oldVersion <= VersionNext){
            //予備サーバー情報
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN reserveServer TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN reserveUser TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN reservePass TEXT");

            execLoggedSql(db, "UPDATE Account SET reserveServer='',reserveUser='', reservePass=''");
        }

        VersionNext = 23;
        if(oldVersion <= VersionNext){
            //sortID 追加
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN sortID INTEGER");
            execLoggedSql(db, "UPDATE Account SET sortID=0");
        }

        VersionNext = 24;
        if(oldVersion <= VersionNext){
            //ADD-COLUMN BookMarkにviewNameを追加
            execLoggedSql(db, "ALTER TABLE BookMark ADD COLUMN viewName TEXT");
            execLoggedSql(db, "UPDATE BookMark SET viewName=''");

            //ADD-COLUMN 線画データフラグ
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN hasFigure INTEGER");
            execLoggedSql(db, "UPDATE FileInfo SET hasFigure=0");
            // Only local items are marked, and only when Figure holds at least one row with the
            // same bookID; every other row keeps 0.
            execLoggedSql(db, "UPDATE FileInfo SET hasFigure=1 WHERE isLocal==1 AND bookID IN(SELECT DISTINCT bookID FROM Figure)");
        }

        VersionNext = 25;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN enableMeeting INTEGER");
            execLoggedSql(db, "UPDATE Account SET enableMeeting=0");
        }

        //描き込み共有
        VersionNext = 26;
        if(oldVersion <= VersionNext){
            //figureApiVersion
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN figureApiVersion INTEGER");
            execLoggedSql(db, "UPDATE FileInfo SET figureApiVersion=1");
            //hasSharedFigureFlag
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN hasSharedFigure INTEGER");
            execLoggedSql(db, "UPDATE FileInfo SET hasSharedFigure=0");
            //figSeqServer
            execLoggedSql(db, "ALTER TABLE Figure ADD COLUMN figSeqServer INTEGER");
            execLoggedSql(db, "UPDATE Figure SET figSeqServer=0");
            //regOrderServer
            execLoggedSql(db, "ALTER TABLE Figure ADD COLUMN regOrderServer INTEGER");
            execLoggedSql(db, "UPDATE Figure SET regOrderServer=0");
            //regType
            execLoggedSql(db, "ALTER TABLE Figure ADD COLUMN regType INTEGER");
            execLoggedSql(db, "UPDATE Figure SET regType=1");
            //isShared
            execLoggedSql(db, "ALTER TABLE Figure ADD COLUMN isShared INTEGER");
            execLoggedSql(db, "UPDATE Figure SET isShared=0");
        }

        //共有メモ
        VersionNext = 27;
        if(oldVersion <= VersionNext){
            //enableSharedMemo
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN enableSharedMemo INTEGER");
            execLoggedSql(db, "UPDATE Account SET enableSharedMemo=0");
            //isEditable
            execLoggedSql(db, "ALTER TABLE Figure ADD COLUMN isEditable INTEGER");
            execLoggedSql(db, "UPDATE Figure SET isEditable=1");
        }

        //サポートユーザ
        VersionNext = 28;
        if(oldVersion <= VersionNext){
            //supportServer
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN supportServer TEXT");
            execLoggedSql(db, "UPDATE Account SET supportServer=''");
            //supportUser
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN supportUser TEXT");
            execLoggedSql(db, "UPDATE Account SET supportUser=''");
            //supportPassword
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN supportPassword TEXT");
            execLoggedSql(db, "UPDATE Account SET supportPassword=''");
        }

        //アプリ背景を追加
        VersionNext = 29;
        if(oldVersion <= VersionNext){
            //customAppBackgroundVer
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN customAppBackgroundVer INTEGER");
            execLoggedSql(db, "UPDATE Account SET customAppBackgroundVer=0");
        }

        VersionNext = 30;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN baseSizeFilpg INTEGER");
            execLoggedSql(db, "UPDATE FileInfo SET baseSizeFilpg=0");
        }
        VersionNext = 31;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN canReadMainichi INTEGER");
            execLoggedSql(db, "UPDATE Account SET canReadMainichi=0");
        }
        VersionNext = 32;
        if(oldVersion <= VersionNext){
            // lastAccessDate付加
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN lastAccessDate TEXT");
        }
        VersionNext = 33;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN zengikaiUser TEXT");
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN zengikaiPassword TEXT");
            // supportServer, added in block 28, is removed again here; onCreate never creates it.
            execLoggedSql(db, "ALTER TABLE Account DROP COLUMN supportServer");
        }
        VersionNext = 34;
        if(oldVersion <= VersionNext){
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN documentCPEnable INTEGER");
            execLoggedSql(db, "UPDATE Account SET documentCPEnable=0");
        }
        VersionNext = 35;
        if(oldVersion <= VersionNext){
            // オンライン閲覧日時
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN lastOnlineReadDate TEXT");
            // Copies lastReadDate into the new column only for remote files; COALESCE turns a NULL
            // date into '', and local items and folders get ''.
            execLoggedSql(db, "UPDATE FileInfo SET lastOnlineReadDate = CASE WHEN isLocal = 0 AND isFolder = 0 THEN COALESCE(lastReadDate, '') ELSE '' END");
            // ファイル種別
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN fileType TEXT");
            execLoggedSql(db, "UPDATE FileInfo SET fileType = ''");
            // fileType is derived from the extension, case-insensitively, for remote files only:
            // 'spdf' gives 'PDF' and 'mp4' gives 'VIDEO'; everything else keeps ''.
            execLoggedSql(db, "UPDATE FileInfo SET fileType = 'PDF' WHERE LOWER(extension) = 'spdf' AND isLocal = 0 AND isFolder = 0");
            execLoggedSql(db, "UPDATE FileInfo SET fileType = 'VIDEO' WHERE LOWER(extension) = 'mp4' AND isLocal = 0 AND isFolder = 0");
            // オフライン閲覧可能期間
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN offlineViewableDays INTEGER");
            execLoggedSql(db, "UPDATE Account SET offlineViewableDays = 0");
        }
        VersionNext = 36;
        if(oldVersion <= VersionNext){
            // 線uuid 追加
            execLoggedSql(db, "ALTER TABLE Figure ADD COLUMN uuid TEXT");
            execLoggedSql(db, "UPDATE Figure SET uuid = ''");
            // 送信先コード 追加
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN sctDestinationCd TEXT");
            execLoggedSql(db, "UPDATE FileInfo SET sctDestinationCd = ''");
        }
        VersionNext = 37;
        if(oldVersion <= VersionNext){
            // サーバアップロード不要フラグ
            execLoggedSql(db, "ALTER TABLE Account ADD COLUMN withoutServerUpload INTEGER");
            execLoggedSql(db, "UPDATE Account SET withoutServerUpload = 0");
        }
        VersionNext = 38;
        if(oldVersion <= VersionNext){
            // 共有メモ有効flag
            execLoggedSql(db, "ALTER TABLE FileInfo ADD COLUMN enableSharedMemo INTEGER");
            execLoggedSql(db, "UPDATE FileInfo SET enableSharedMemo = 0");

            execLoggedSql(db, "ALTER TABLE Account DROP COLUMN enableSharedMemo");

        }
    }
    private void execLoggedSql(SQLiteDatabase db, String sqlitedbName) {
        // Each statement is logged under the DBUpdate tag before it runs. A failing statement is
        // logged and skipped instead of thrown, so one step, such as adding a column that already
        // exists, does not stop the remaining upgrade steps.
        LogUtil.logDebugWithTag("DBUpdate", sqlitedbName);
        try {
            db.execSQL(sqlitedbName);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
    }

    public Cursor getFolderCursor(int sectionID, String folderID) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // A folder's children are the rows whose folderID equals that folder's bookID, sorted by
        // sortIndex and then by lower-cased viewName. folderID is escaped before splicing; the
        // caller must close the cursor.
        rc = sqlitedb.rawQuery("SELECT * FROM FileInfo WHERE sectionID = " + sectionID
                        + " AND folderID = " + DatabaseUtils.sqlEscapeString(folderID)
                        + " ORDER BY sortIndex, lower(viewName)", null);
        return rc;
    }

    // 最近読んだファイル
    public Cursor getRecentReadCursor(int sectionID) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // Rows with an empty or NULL lastReadDate are left out, because NULL != '' is not true in
        // SQL; the rest come newest first by text order.
        rc = sqlitedb.rawQuery("SELECT * FROM FileInfo WHERE sectionID = " + sectionID
                        + " AND lastReadDate != '' ORDER BY lastReadDate DESC", null);
        return rc;
    }

    public void deleteFolderTree(int sectionID, DocumentItem docItem, String libPath) {
        // Depth-first: a folder's children, found through getFolderCursor with its bookId, are
        // deleted before the folder itself, so nested folders are emptied from the deepest level
        // up. Recursion depth equals folder nesting depth.
        if (docItem.isFolder != 0) { //フォルダなら先に中身を消す
            Cursor fldrcur = getFolderCursor(sectionID, docItem.bookId);
            boolean success = fldrcur.moveToFirst();
            while (success) {
                DocumentItem newItm = new DocumentItem(fldrcur);
                deleteFolderTree(sectionID, newItm, libPath);
                success = fldrcur.moveToNext();
            }
            fldrcur.close();
        }
        // Removes the FileInfo row together with its bookmarks, figures and memo images; for a
        // plain file this is the only step.
        deleteFileAndFigures(sectionID, docItem.bookId, libPath);
    }

    public Cursor getScenarioCursor(int sectionID) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;
        // Sorted by shareUserID first, then sortID and name, with _id as the final tie-breaker.
        sqlitedbName = "SELECT * FROM Scenario WHERE sectionID = " + sectionID
                + " ORDER BY shareUserID, sortID, viewName, _id";
        rc = sqlitedb.rawQuery(sqlitedbName, null);

        return rc;
    }

    public DocumentItem getFileInfo(int sectionID, String bookID) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName = "SELECT * FROM FileInfo WHERE sectionID = ? AND bookID = ?";
        // Bind arguments may not be null, so a null bookID is searched as the empty string.
        String[] queryArgs = {
                String.valueOf(sectionID),
                bookID != null ? bookID : "",
        };
        rc = sqlitedb.rawQuery(sqlitedbName, queryArgs);

        DocumentItem docItem = null;
        // The unique (sectionID, bookID) index allows at most one row; null is returned when there
        // is none.
        if (rc.getCount() >= 1) {
            rc.moveToFirst();
            docItem = new DocumentItem(rc);
        }
        rc.close();

        return docItem;
    }
    public DocumentItem findFileInfo(int sectionID, String folderID, String folderPath,
                                        String fileName, String extension) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // All five values must match exactly; a column holding NULL never compares equal, so such
        // rows cannot be found this way. Only the first match is returned.
        String sqlitedbName = "SELECT * FROM FileInfo WHERE sectionID = " + sectionID
                + " AND folderID = " + DatabaseUtils.sqlEscapeString(folderID) + " AND folderPath = "
                + DatabaseUtils.sqlEscapeString(folderPath) + " AND fileName = "
                + DatabaseUtils.sqlEscapeString(fileName) + " AND extension = "
                + DatabaseUtils.sqlEscapeString(extension);
        rc = sqlitedb.rawQuery(sqlitedbName, null);

        DocumentItem docItem = null;
        if (rc.getCount() >= 1) {
            rc.moveToFirst();
            docItem = new DocumentItem(rc);
        }
        rc.close();

        return docItem;
    }

    public ArrayList getBookMarkBookIDs(int sectionID, long scenarioID) {
        Cursor rc;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;

        // DISTINCT gives each bookID once even when a book has several bookmarks in the scenario;
        // the list holds Strings in query order and is empty when there are none.
        sqlitedbName = "SELECT DISTINCT bookID FROM BookMark WHERE sectionID = " + sectionID
                + " AND scenarioID = " + scenarioID;
        rc = sqlitedb.rawQuery(sqlitedbName, null);
        boolean success = rc.moveToFirst();
        ArrayList bmBookIDs = new ArrayList();
        int iCol;
        String bookID;
        while (success) {
            iCol = rc.getColumnIndex("bookID");
            bookID = rc.getString(iCol);
            bmBookIDs.add(bookID);
            success = rc.moveToNext();
        }
        rc.close();

        return bmBookIDs;
    }

    public Cursor getBookMarkPages(int sectionID, long scenarioID, String bookID) {
        Cursor rc;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;

        // Distinct page numbers bookmarked in one book of one scenario; the caller must close the
        // cursor.
        sqlitedbName = "SELECT DISTINCT page FROM BookMark WHERE sectionID = " + sectionID
                + " AND scenarioID = " + scenarioID + " AND bookID = "
                + DatabaseUtils.sqlEscapeString(bookID);
        rc = sqlitedb.rawQuery(sqlitedbName, null);

        return rc;
    }

    public Cursor getPrivateFigurePages(int sectionID, String bookID) {
        Cursor rc;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;

        // Pages that hold non-shared figures; regType 3 rows are left out here and in
        // getSharedFigurePages, which differs only by isShared = 1.
        sqlitedbName = "SELECT DISTINCT page FROM Figure WHERE sectionID = ? AND bookID = ? "
                + "AND regType != 3 AND isShared = 0";
        String[] args = {
                String.valueOf(sectionID), bookID
        };
        rc = sqlitedb.rawQuery(sqlitedbName, args);

        return rc;
    }

    public Cursor getSharedFigurePages(int sectionID, String bookID) {
        Cursor rc;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;

        sqlitedbName = "SELECT DISTINCT page FROM Figure WHERE sectionID = ? AND bookID = ? "
                + "AND regType != 3 AND isShared = 1";
        String[] args = {
                String.valueOf(sectionID), bookID
        };
        rc = sqlitedb.rawQuery(sqlitedbName, args);

        return rc;
    }

    public synchronized long saveFileInfo(DocumentItem docItem) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = docItem.toContentValues();
        try {
            // A negative rowId inserts and returns the new _id, or -1 on failure. Otherwise the
            // row with that _id receives every value from toContentValues, and rowId is returned
            // whatever the update count was.
            if (docItem.rowId < 0)  {
                retVal = sqlitedb.insert("FileInfo", "", values);
            }
            else {
                String whereClause = "_id=?";
                String[] whereArgs = { String.valueOf(docItem.rowId) };
                retVal = sqlitedb.update("FileInfo", values, whereClause, whereArgs);
                retVal = docItem.rowId;
            }
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return retVal;
    }

    /**
     * Inserts without looking at rowId; a (sectionID, bookID) pair that already exists makes
     * insert return -1.
     */
    public synchronized long insertFileInfo(DocumentItem docItem) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = docItem.toContentValues();
        try {
            retVal = sqlitedb.insert("FileInfo", "", values);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
        return retVal;
    }
    // ＢＯＯＫＭＡＲＫ
    public Cursor getBookMarkCursor(int sectionID, long scenarioID) {
        Cursor rc = null;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;
        // Bookmarks of one scenario by sortID, then by _id; saveBookMark gives new rows 99999, so
        // they follow any with a smaller sortID, in insertion order.
        sqlitedbName = "SELECT * FROM BookMark WHERE sectionID = " + sectionID + " AND scenarioID = " + scenarioID
                + "  ORDER BY sortID, _id";
        rc = sqlitedb.rawQuery(sqlitedbName, null);

        return rc;
    }

    public int countBookMarks(int sectionID, long scenarioID) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // Counts by fetching every matching row and reading getCount; 0 when the scenario has no
        // bookmarks.
        String sqlitedbName = "SELECT * FROM BookMark WHERE sectionID = " + sectionID
                + " AND scenarioID = " + scenarioID;
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, null);
        int rowCount = cur.getCount();
        cur.close();

        return  rowCount;
    }

    /**
     * Deleting an _id that does not exist is not an error and still returns true.
     */
    public synchronized boolean deleteBookMark(long bookmarkID) {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String whereClause = "_id = ?";
        String[] whereArgs = { bookmarkID + "" };

        try {
            sqlitedb.delete("BookMark", whereClause, whereArgs);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return retVal;
    }

    public synchronized long saveBookMark(BookmarkRecord bookmark, boolean updateEditDate) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String now = DocumentViewUtils.formatNow(DocumentViewUtils.utcZone, null);
        ContentValues values = bookmark.toContentValues();

        // Here 0 marks a new bookmark, while Account uses a negative rowId. Only new rows get
        // addDate, and editDate changes only when updateEditDate is true.
        if (bookmark.rowId == 0) {
            values .put("addDate", now);
        }
        if (updateEditDate) {
            values .put("editDate", now);
        }

        try {
            if (bookmark.rowId == 0) {
                bookmark.sortId = 99999;
                values .put("sortID", bookmark.sortId);
                // Returns the new _id after an insert but the number of rows changed after an
                // update, so the update result is not an id.
                retVal = sqlitedb.insert("BookMark", "", values);
                bookmark.rowId = retVal;
            } else {
                retVal = sqlitedb.update("BookMark", values, "_id=" + bookmark.rowId, null);
            }

        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
        return retVal;
    }


    /**
     * Writes only sortIndex, leaving every other column as it is, and returns rowId even when no
     * row matched.
     */
    public synchronized long updateSortIndex(DocumentItem docItem) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sortIndex", docItem.sortIndex);
        try {
            sqlitedb.update("FileInfo", values, "_id=" + docItem.rowId, null);
            retVal = docItem.rowId;
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return retVal;
    }

    public synchronized boolean deleteFileAndFigures(int sectionID, String bookID, String libPath) {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // sectionID is an int spliced into the text, while bookID is bound as a parameter.
        String whereClause = "sectionID = " + sectionID + " AND bookID = ?";
        String[] whereArgs = { bookID };

        try {
            // Order: the FileInfo row, then every bookmark of the book across all scenarios of the
            // section, then its figures and memo images. A bookmark failure returns false before
            // figures are touched, and nothing already deleted is restored.
            sqlitedb.delete("FileInfo", whereClause, whereArgs);
            retVal = deleteBookMarks(sectionID, bookID);
            if (!retVal)
                return retVal;
            retVal = deleteBookFigures(sectionID, bookID, libPath);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return retVal;
    }

    private synchronized boolean deleteBookMarks(int sectionID, String bookID) {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String whereClause = "sectionID = " + sectionID + " AND bookID = ?";
        String[] whereArgs = { bookID };

        try {
            sqlitedb.delete("BookMark", whereClause, whereArgs);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return retVal;
    }

    /**
     * Removes bookmarks by scenarioID alone, with no sectionID condition.
     */
    private synchronized boolean deleteBookMarksByScenario(long scenarioID)  {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String whereClause = "scenarioID = ?";
        String[] whereArgs = { scenarioID + "" };

        try {
            sqlitedb.delete("BookMark", whereClause, whereArgs);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return retVal;
    }

    public boolean hasFigure(long figureID) {
        Cursor rc;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;
        boolean rc2;

        // Existence check by Figure _id: true when the query returns at least one row.
        sqlitedbName = "SELECT * FROM Figure WHERE _id = ?";
        String[] args = { String.valueOf(figureID) };
        rc = sqlitedb.rawQuery(sqlitedbName, args);
        rc2 = (rc.getCount() > 0);
        rc.close();

        return rc2;
    }

    // ＦＩＧＵＲＥ
    public Cursor getFigureCursor(int sectionID, String bookID, int regFilter, int sharedFilter) {
        // sharedFilter 0 returns null without querying, so callers must check for null. Otherwise
        // 1 keeps non-shared rows, 2 shared rows and 3 both; any other value falls into the
        // isShared = 0 case.
        Cursor rc = null;
        if (sharedFilter == 0)
            return rc;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        StringBuilder sqliteBuilder = new StringBuilder();

        // Arguments are collected in the same order as the ? markers are appended, so a new
        // condition must add its value at the matching point.
        List<String> bindArgs = new ArrayList<>();
        sqliteBuilder.append("SELECT * FROM Figure WHERE sectionID = ? AND bookID = ?");
        bindArgs.add(String.valueOf(sectionID));
        bindArgs.add(bookID);

        // regFilter 1 drops regType 3 rows, 2 keeps only rows whose regOrderServer is still 0, and
        // any other value adds no condition. For example (2, 3) returns every figure with
        // regOrderServer 0, shared or not.
        if (regFilter == 1) {
            sqliteBuilder.append(" AND regType != 3 ");
        } else if (regFilter == 2) {
            sqliteBuilder.append(" AND regOrderServer = 0 ");
        }

        // 3 は共有・非共有の両方
        if(sharedFilter != 3){
            int isShared = sharedFilter == 2 ? 1:0;
            sqliteBuilder.append(" AND isShared = ? ");
            bindArgs.add(String.valueOf(isShared));
        }
        // Rows come back in _id order, which renumberPrivateFigures relies on when it numbers
        // them.
        sqliteBuilder.append(" ORDER BY _id ASC ");
        String[] bindArgsArray = bindArgs.toArray(new String[0]);
        rc = sqlitedb.rawQuery(sqliteBuilder.toString(), bindArgsArray);

        return rc;
    }

    public boolean hasFigures(DocumentItem docItem) {
        Cursor rc = null;
        boolean rc2 = false;

        // Filters (2, 3): any figure of the book, shared or not, whose regOrderServer is 0. The
        // result is true when at least one exists.
        rc = getFigureCursor(docItem.sectionId, docItem.bookId, 2, 3);

        if (rc != null) {
            try {
                rc2 = rc.moveToFirst();
            } finally {
                // A failure while closing is ignored so it cannot replace the result.
                try {
                    rc.close();
                } catch (Exception ignore) {
                }
            }
        }

        return rc2;
    }

    public synchronized long insertFigure(int sectionID, String bookID, FigureItem Figure) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("sectionID", sectionID);
        values.put("bookID", bookID);
        values.put("page", Figure.filePage);
        values.put("figType", Figure.figureType);
        values.put("figColor", Figure.color);
        // width is cast to int before storage; uuid comes from label, and the server sequence and
        // order from sequence and regOrder. Returns the new _id or -1.
        values.put("figWidth", (int)Figure.width);
        values.put("aryPoint", Figure.serialize());
        values.put("uuid", Figure.label);
        values.put("figSeqServer", Figure.sequence);
        values.put("regOrderServer", Figure.regOrder);
        values.put("regType", Figure.regType);
        values.put("isShared", Figure.shared);
        values.put("isEditable", Figure.editable);

        try {
            retVal = sqlitedb.insert("Figure", "", values);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
        return retVal;
    }

    public void fillFigSeqServer(DocumentItem docItem) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // For each figure of the book whose figSeqServer is still 0, copies regOrderServer into
        // figSeqServer, so a row with regOrderServer 5 ends with figSeqServer 5. Rows are updated
        // one at a time and a failing update is skipped silently.
        String sqlite_str = "SELECT _id, regOrderServer FROM Figure WHERE sectionID = ? AND bookID = ? AND figSeqServer = 0";
        String[] bindArgs = { String.valueOf(docItem.sectionId), docItem.bookId };
        Cursor rc = sqlitedb.rawQuery(sqlite_str, bindArgs);
        if (rc.getCount() > 0) {
            boolean success = rc.moveToFirst();
            while (success) {
                long figID = rc.getLong(rc.getColumnIndex("_id"));
                long regOrderServer = rc.getLong(rc.getColumnIndex("regOrderServer"));
                ContentValues values = new ContentValues();
                values.put("figSeqServer", regOrderServer);
                try {
                    String whereClause = "_id = ?";
                    String[] args = {String.valueOf(figID)};
                    sqlitedb.update("Figure", values, whereClause, args);
                } catch (Exception ignore) {
                }
                success = rc.moveToNext();
            }
        }
        rc.close();
    }

    // folderPath が oldPath で始まる項目のパスを newPath に置き換える
    public synchronized void replaceFolderPath(int sectionID, String oldPath, String newPath) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // GLOB is case-sensitive and oldPath is passed through escapeGlob, so only rows whose
        // folderPath literally starts with oldPath match. Matching is a plain text prefix, so
        // oldPath '/a' also matches '/ab/'.
        String sqlite_str = "SELECT * FROM FileInfo WHERE sectionID = '" + sectionID + "' AND folderPath Glob "
                + DatabaseUtils.sqlEscapeString(escapeGlob(oldPath) + "*");
        LogUtil.logDebug(sqlite_str);
        Cursor rc = sqlitedb.rawQuery(sqlite_str, null);
        boolean success = rc.moveToFirst();
        ArrayList<DocumentItem> docItems = new ArrayList<>();
        while (success) {
            DocumentItem docItem = new DocumentItem(rc);
            // Keeps the part after the prefix: with oldPath '/a/' and newPath '/x/', '/a/b/c/'
            // becomes '/x/b/c/'.
            docItem.folderPath = newPath + docItem.folderPath.substring(oldPath.length());
            docItems.add(docItem);
            success = rc.moveToNext();
        }
        // The cursor is closed before any write, and each item is then saved whole through
        // saveFileInfo, which writes all its columns back.
        rc.close();
        for (DocumentItem docItem : docItems) {
            saveFileInfo(docItem);
        }
    }

    // 非共有の描き込みに 1 から順に figSeqServer / regOrderServer を振り直す
    public void renumberPrivateFigures(DocumentItem docItem) {
        // Filters (0, 1) select every non-shared figure, regType 3 included, in _id order. Each
        // gets the same running number in figSeqServer and regOrderServer, so rows with _id 7, 9
        // and 12 get 1, 2 and 3; shared figures keep their values.
        Cursor rc = getFigureCursor(docItem.sectionId, docItem.bookId, 0, 1);
        if (rc.getCount() > 0) {
            // A writable handle is taken only when there is at least one row to renumber; update
            // failures are skipped silently.
            SQLiteDatabase sqlitedb = getWritableDatabase();
            boolean success = rc.moveToFirst();
            int order = 1;
            while (success) {
                long figID = rc.getLong(rc.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                values.put("figSeqServer", order);
                values.put("regOrderServer", order);
                order++;
                try {
                    String whereClause = "_id = ?";
                    String[] args = {String.valueOf(figID)};
                    sqlitedb.update("Figure", values, whereClause, args);
                } catch (Exception ignore) {
                }
                success = rc.moveToNext();
            }
        }
        rc.close();
    }

    public String buildFiguresJson(DocumentItem docItem) {
        JSONArray aryFigure = new JSONArray();

        // Filters (0, 3) take every figure of the book. Each row becomes an object with the keys
        // below; if a put fails, the partly filled object is still added.
        Cursor frc = getFigureCursor(docItem.sectionId, docItem.bookId, 0, 3);
        boolean success = frc.moveToFirst();
        while (success) {
            JSONObject figObj = new JSONObject();
            try {
                int iCol;

                iCol = frc.getColumnIndex("_id");
                figObj.put("LCL_ID", frc.getInt(iCol));
                iCol = frc.getColumnIndex("page");
                figObj.put("FILPG", frc.getInt(iCol));
                iCol = frc.getColumnIndex("figType");
                figObj.put("FIGTYPE", frc.getInt(iCol));
                iCol = frc.getColumnIndex("figColor");
                figObj.put("FIGCOLOR", frc.getInt(iCol));
                iCol = frc.getColumnIndex("figWidth");
                figObj.put("FIGWIDTH", frc.getInt(iCol));
                iCol = frc.getColumnIndex("aryPoint");
                figObj.put("FIGPOINT", frc.getString(iCol));
                iCol = frc.getColumnIndex("figSeqServer");
                figObj.put("FIGSEQ", frc.getInt(iCol));
                iCol = frc.getColumnIndex("regOrderServer");
                figObj.put("REG_ORDER", frc.getInt(iCol));
                iCol = frc.getColumnIndex("regType");
                figObj.put("REG_TYPE", frc.getInt(iCol));
                iCol = frc.getColumnIndex("isShared");
                figObj.put("IS_SHARED", frc.getInt(iCol));
                iCol = frc.getColumnIndex("isEditable");
                figObj.put("IS_EDITABLE", frc.getInt(iCol));
            } catch (JSONException ignore) {
            }
            aryFigure.put(figObj);

            success = frc.moveToNext();
        }
        frc.close();

        // When the book has no figures the result is '' rather than '[]'.
        return (aryFigure.length() > 0) ? aryFigure.toString() : "";
    }

    public int getMaxRegOrder(int sectionID, String bookID) {
        Cursor rc2;
        int rc = 0;
        SQLiteDatabase sqlitedb = getReadableDatabase();
        String sqlitedbName;

        // MAX covers shared and non-shared figures of the book alike; an aggregate query always
        // yields one row, which holds NULL when the book has no figures.
        sqlitedbName = "SELECT MAX(regOrderServer) AS maxRegOrder FROM Figure WHERE sectionID = ? AND bookID = ?";
        String[] args = {
                String.valueOf(sectionID), bookID
        };
        rc2 = sqlitedb.rawQuery(sqlitedbName, args);
        if (rc2.moveToFirst()) {
            int iCol;
            iCol = rc2.getColumnIndex("maxRegOrder");
            rc = rc2.getInt(iCol);
        }
        rc2.close();

        return rc;
    }
    public String buildFiguresPayload(DocumentItem docItem, boolean mustSend) {
        JSONObject payloadObj = new JSONObject();
        JSONArray aryFigure = new JSONArray();
        String retVal = "";
        // Figures are collected only when figureEdited is 1, with filters (2, 3): rows whose
        // regOrderServer is 0, shared or not. When figureEdited is not 1 and mustSend is false, ''
        // is returned and no JSON is built.
        if(docItem.figureEdited == 1) {
            Cursor frc = getFigureCursor(docItem.sectionId, docItem.bookId, 2, 3);
            boolean success = frc.moveToFirst();
            while (success) {
                JSONObject figObj = new JSONObject();
                try {
                    int iCol;

                    iCol = frc.getColumnIndex("_id");
                    figObj.put("ID", frc.getInt(iCol));
                    iCol = frc.getColumnIndex("figSeqServer");
                    figObj.put("FIGSEQ", frc.getInt(iCol));
                    iCol = frc.getColumnIndex("uuid");
                    figObj.put("FIG_UUID", frc.getString(iCol));
                    iCol = frc.getColumnIndex("regType");
                    figObj.put("REG_TYPE", frc.getInt(iCol));
                    iCol = frc.getColumnIndex("page");
                    figObj.put("FILPG", frc.getInt(iCol));
                    iCol = frc.getColumnIndex("figType");
                    figObj.put("FIGTYPE", frc.getInt(iCol));
                    iCol = frc.getColumnIndex("figColor");
                    // In this payload FIGCOLOR and FIGWIDTH are written as strings, while
                    // buildFiguresJson writes them as numbers.
                    figObj.put("FIGCOLOR", frc.getString(iCol));
                    iCol = frc.getColumnIndex("figWidth");
                    figObj.put("FIGWIDTH", String.valueOf(frc.getInt(iCol)));
                    iCol = frc.getColumnIndex("aryPoint");
                    figObj.put("FIGPOINT", frc.getString(iCol));
                    iCol = frc.getColumnIndex("isShared");
                    figObj.put("IS_SHARED", frc.getInt(iCol));
                } catch (JSONException ignore) {
                }
                aryFigure.put(figObj);

                success = frc.moveToNext();
            }
            frc.close();
        }else{
            if(!mustSend)
                return "";
        }
        try {
            // With mustSend, lastRegOrder carries docItem.viewCount and figures may be empty; for
            // figureEdited 0 and viewCount 4 the result has lastRegOrder 4 and an empty figures
            // array.
            if(mustSend){
                payloadObj.put("lastRegOrder", docItem.viewCount);
            }
            payloadObj.put("figures", aryFigure);
            retVal = payloadObj.toString();
        } catch (JSONException ignore) { }

        return  retVal;
    }

    public synchronized boolean updateFigureBySeq(int sectionID, String bookID, FigureItem figure) {
        boolean retVal = false;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("sectionID", sectionID);
        values.put("bookID", bookID);
        values.put("page", figure.filePage);
        values.put("figType", figure.figureType);
        values.put("figColor", figure.color);
        values.put("figWidth", (int)figure.width);
        values.put("aryPoint", figure.serialize());
        values.put("figSeqServer", figure.sequence);
        values.put("regOrderServer", figure.regOrder);
        values.put("regType", figure.regType);
        values.put("isShared", figure.shared);
        values.put("isEditable", figure.editable);

        try {
            // The WHERE clause uses only figSeqServer, so every Figure row with that sequence in
            // any section or book is overwritten, sectionID and bookID included. uuid is not
            // written. True when at least one row changed.
            String whereClause = "figSeqServer = ?";
            String[] whereArgs = {String.valueOf(figure.sequence)};
            retVal = sqlitedb.update("Figure", values, whereClause, whereArgs) > 0;
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return  retVal;
    }

    public synchronized boolean updateFigureOrder(int figureID, int figSequence, int regOrder) {
        boolean retVal = false;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Sets both server counters of one figure chosen by _id; true when that row exists and was
        // updated.
        values.put("figSeqServer", figSequence);
        values.put("regOrderServer", regOrder);
        try {
            String whereClause = "_id = ?";
            String[] whereArgs = {String.valueOf(figureID)};
            retVal = sqlitedb.update("Figure", values, whereClause, whereArgs) > 0;
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return  retVal;
    }

    public synchronized boolean updateFigureById(int sectionID, String bookID, FigureItem figure) {
        boolean retVal = false;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("sectionID", sectionID);
        values.put("bookID", bookID);
        values.put("page", figure.filePage);
        values.put("figType", figure.figureType);
        values.put("figColor", figure.color);
        values.put("figWidth", (int)figure.width);
        values.put("aryPoint", figure.serialize());
        values.put("figSeqServer", figure.sequence);
        values.put("regOrderServer", figure.regOrder);
        values.put("regType", figure.regType);
        values.put("isShared", figure.shared);
        values.put("isEditable", figure.editable);

        try {
            String whereClause = "_id = ?";
            // The row is chosen by _id, with figure.timestamp bound as that _id value.
            String[] whereArgs = {String.valueOf(figure.timestamp)};
            retVal = sqlitedb.update("Figure", values, whereClause, whereArgs) > 0;
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return  retVal;
    }

    public synchronized boolean deleteBookFigures(int sectionID, String bookID, String libPath) {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // Memo images are removed after the rows, inside the same try, so an exception from the
        // file step makes the result false even though the rows are already gone.
        String whereClause = "sectionID = ? AND bookID = ?";
        String[] whereArgs = { String.valueOf(sectionID), bookID };

        try {
            sqlitedb.delete("Figure", whereClause, whereArgs);
            deleteMemoImages(bookID, libPath);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return retVal;
    }

    public synchronized boolean deleteUserFigures(int sectionID, String bookID) {
        boolean retVal = true;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        // Removes only the book's regType 3 rows, the ones the page queries above leave out.
        String whereClause = "sectionID = ? AND bookID = ? AND regType = 3";
        String[] whereArgs = { String.valueOf(sectionID), bookID };

        try {
            sqlitedb.delete("Figure", whereClause, whereArgs);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return retVal;
    }
    private void deleteMemoImages(String bookID,String libraryPath) {
        // A null library path means there is nothing to remove; a missing folder makes listFiles
        // return null, which also ends the method.
        if (libraryPath == null)
            return;

        String imgDir = libraryPath + "/.memoImages/";
        File directory = new File(imgDir);
        File[] fList = directory.listFiles();
        if (fList == null)
            return;
        for (File file: fList ) {
            String fname = file.getName();
            // Skips hidden names and non-.jpg files, then needs the bookID between hyphens: for
            // bookID B7, 'p-B7-2.jpg' is deleted while 'p-B77-2.jpg' is not. The result of delete
            // is not checked.
            if (fname.startsWith(".")) continue;
            if (!fname.endsWith(".jpg")) continue;
            if (fname.indexOf("-" + bookID + "-") < 0) continue;

            file.delete();
        }
    }

    public int getMaxSortIndex(int sectionid, String parentFolderID) {
        SQLiteDatabase db = getWritableDatabase();
        int swMaxIndex = 99999;
        // String.valueOf turns a null parentFolderID into the text 'null' before escaping, so a
        // null searches for that literal folderID.
        Cursor sample = db.rawQuery("SELECT MAX(sortIndex) AS maxSortIndex FROM FileInfo WHERE sectionID = " + sectionid + " AND folderID = " + DatabaseUtils.sqlEscapeString(String.valueOf(parentFolderID)), null);
        if( sample.moveToFirst())
            swMaxIndex = sample.getInt(0);
        sample.close();
        return swMaxIndex;
    }

    // シナリオ
    public String createUniqueScenarioName(int sectionID) {
        SQLiteDatabase sqlitedb = getReadableDatabase();

        String basename = scenarioPrefix;

        // Loads every existing name in the section that starts with the prefix; escapeGlob keeps
        // any GLOB characters in the prefix literal.
        String sqlite_str = "SELECT DISTINCT viewName FROM Scenario WHERE sectionID = " + sectionID + " AND viewName Glob " + DatabaseUtils.sqlEscapeString(escapeGlob(scenarioPrefix) + "*");
        Cursor cur = sqlitedb.rawQuery(sqlite_str, null);
        boolean success = cur.moveToFirst();
        HashMap namemap = new HashMap();
        while (success) {
            String s = cur.getString(cur.getColumnIndex("viewName"));
            namemap.put(s, "dmy");
            success = cur.moveToNext();
        }
        cur.close();

        int i = 1;
        // Counts up from 001 to the first free three-digit suffix: with 'P 001' and 'P 002' taken,
        // the result is 'P 003'. The loop stops at 999, so the suffix never goes past 999.
        while (namemap.containsKey(basename + " " + String.format("%1$03d", i))) {
            i++;
            if (i >= 999)
                break;
        }
        return basename + " " + String.format("%1$03d", i);
    }

    // GLOB の特殊文字をエスケープする
    private String escapeGlob(String val){
        // Brackets go through a '#' stage first, because replacing '[' straight with '[[]' would
        // leave a ']' that the next step rewrites. 'a[b]' becomes 'a#[b#]', then 'a[[]b#]', then
        // 'a[[]b[]]'; '?' and '*' are wrapped in brackets so GLOB reads them literally.
        String ret  = val.replace("[", "#[").replace("]", "#]")
                .replace("#[", "[[]")
                .replace("#]", "[]]")
                .replace("?", "[?]")
                .replace("*","[*]");
        return ret;
    }

    public Cursor getFiguresBySeq(int figSeq) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        // Matches figSeqServer in every section and book; the caller must close the cursor.
        String sqlitedbName = "SELECT * FROM Figure WHERE figSeqServer = ?";
        String[] queryArgs = { String.valueOf(figSeq) };
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, queryArgs);

        return cur;
    }

    public SharedViewRecord getScenario(long scenarioID) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        SharedViewRecord scenario = null;

        String sqlitedbName = "SELECT * FROM Scenario WHERE _id = " + scenarioID;
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, null);

        // Null when no Scenario row has this _id.
        if (cur.moveToFirst())
            scenario = new SharedViewRecord(cur);
        cur.close();

        return scenario;
    }

    public synchronized boolean deleteScenario(long scenarioID, boolean includeScenario) {
        boolean retVal = true;
        // The scenario's bookmarks go first; with includeScenario false the Scenario row stays and
        // the bookmark delete's result is returned.
        retVal = deleteBookMarksByScenario(scenarioID);
        if (!includeScenario)
            return retVal;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String whereClause = "_id = ?";
        String[] whereArgs = { scenarioID + "" };

        try {
            sqlitedb.delete("Scenario", whereClause, whereArgs);
            retVal = true;
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            retVal = false;
        }

        return  retVal;
    }

    public synchronized long saveScenario(SharedViewRecord scenario, boolean updateEditDate) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String now = DocumentViewUtils.formatNow(DocumentViewUtils.utcZone, null);
        ContentValues values = scenario.toContentValues();

        // As with bookmarks, rowId 0 marks a new scenario that gets addDate and sortId 99999; an
        // insert returns the new _id and an update the number of rows changed.
        if (scenario.rowId == 0)
            values.put("addDate", now);
        if (updateEditDate)
            values.put("editDate", now );

        try {
            if (scenario.rowId == 0) {
                scenario.sortId = 99999;
                values.put("sortID", scenario.sortId);
                retVal = sqlitedb.insert("Scenario", "", values);
                scenario.rowId = retVal;
            }
            else {
                retVal = sqlitedb.update("Scenario", values, "_id=" + scenario.rowId, null);
            }

        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
        return retVal;
    }

    public void markScenarioEdited(int sectionID, long scenarioID) {
        // Section 0 is local and has no Account row, so nothing is recorded.
        if (sectionID == 0)
            return;

        String now = DocumentViewUtils.formatNow(DocumentViewUtils.utcZone, null);

        // The Account's scnEditDate and, for a scenarioID of 0 or more, that scenario's editDate
        // receive the same timestamp. It is set on the record before saving, and false keeps
        // saveScenario from stamping its own time; the scenario must exist.
        setScenarioEditDate(sectionID, now);

        if (scenarioID >= 0) {
            SharedViewRecord scenario = getScenario(scenarioID);
            scenario.editDate = now;
            saveScenario(scenario, false);
        }
    }

    public void setLastScenarioID(int sectionID, long scenarioID) {
        ContentValues values = new ContentValues();
        values.put("lastScenarioID", scenarioID);
        // Like the setters below, writes through updateAccount, which uses sectionID as the
        // Account _id and does nothing for 0 or below.
        updateAccount(sectionID, values);
    }

    public void setScenarioEditDate(int sectionID, String editDate) {
        ContentValues values = new ContentValues();
        values.put("scnEditDate", editDate);
        updateAccount(sectionID, values);
    }

    public void setAccountSortID(int sectionID, int sortID){
        ContentValues values = new ContentValues();
        values.put("sortID", sortID);
        updateAccount(sectionID, values);
    }

    public void setMessageSettings(int sectionID, int autoView, int interval) {
        ContentValues values = new ContentValues();
        values.put("msgAutoView", autoView);
        values.put("msgInterval", interval);
        updateAccount(sectionID, values);
    }

    public synchronized int saveMessageIds(AccountRecord account) {
        long retVal = -1;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lastMetReceiveMsgID", account.lastMetReceiveMsgId);
        values.put("lastMetReadMsgID", account.lastMetReadMsgId);

        try {
            // Writes only the two message ids and returns the number of rows changed, or -1 after
            // an exception.
            retVal = sqlitedb.update("Account", values, "_id=" + account.rowId, null);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        return (int)retVal;
    }

    private synchronized void updateAccount(int sectionID, ContentValues values) {
        // sectionID doubles as the Account _id; 0 or below, such as the local section, has no
        // Account row and is ignored. Errors are only logged, so callers get no failure signal.
        if (sectionID <= 0)
            return;
        SQLiteDatabase sqlitedb = getWritableDatabase();
        String[] whereStr = { String.valueOf(sectionID)};

        try {
            sqlitedb.update("Account", values, "_id = ?", whereStr);
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }
    }

    // 条件に合うアカウントが過去4か月以内にアクセスされていなければ true
    private boolean isAccountUnaccessed(String condition) {
        SQLiteDatabase sqlitedb = getReadableDatabase();
        Locale locale = Locale.getDefault();
        // The cutoff is today minus four calendar months in local time, formatted as yyyy-MM-dd
        // like touchAccount's value, so the text comparison orders dates correctly.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", locale);
        String nDaysBefore;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -4);
        nDaysBefore = dateformat.format(calendar.getTime());

        // condition is inserted as raw SQL, and callers pass fixed fragments. Rows with a NULL
        // lastAccessDate fail the comparison, so accounts never touched count as unaccessed.
        String sqlitedbName = "SELECT * FROM Account WHERE " + condition + " AND lastAccessDate >= ?";
        String[] queryArgs = { nDaysBefore };
        Cursor accountsCur = sqlitedb.rawQuery(sqlitedbName, queryArgs);
        boolean unaccessed = accountsCur.getCount() == 0;
        accountsCur.close();

        return unaccessed;
    }

    public long getOrCreateScenarioID(int sectionID, long defaultID) {
        long selectedID;
        SQLiteDatabase sqlitedb = getReadableDatabase();

        // Returns defaultID if it exists in this section; otherwise the section's scenario with
        // the lowest _id; if the section has none, a new one is created.
        String sqlitedbName = "SELECT * FROM Scenario WHERE sectionID = " + sectionID + " AND _id = " + defaultID;
        Cursor cur = sqlitedb.rawQuery(sqlitedbName, null);

        // 指定のしおりシナリオが登録されていない場合
        if( cur.getCount() == 0 ){
            cur.close();

            sqlitedbName = "SELECT * "
                    + " FROM Scenario WHERE sectionID = " + sectionID
                    + " ORDER BY _id";

            cur = sqlitedb.rawQuery(sqlitedbName, null);

            if( cur.moveToFirst() ) {
                selectedID = cur.getLong(cur.getColumnIndex("_id"));
            } else {
                // The new scenario gets the next free default name, and saveScenario's insert id
                // is returned. markScenarioEdited with -1 updates only the account's scnEditDate.
                SharedViewRecord scenario = new SharedViewRecord();
                scenario.sectionId = sectionID;
                scenario.viewName = createUniqueScenarioName(sectionID);
                selectedID = saveScenario(scenario, true);
                markScenarioEdited(sectionID, -1);
            }
        }
        else {
            selectedID = defaultID;
        }
        // Closes the first cursor when defaultID matched, or the second one otherwise; the first
        // was already closed before being replaced.
        cur.close();
        return selectedID;
    }
}
