/*
 * Holds the reader's process-wide state: the selected shelf account (server, credentials, shelf
 * id) and its storage folders. selectBook and fetchAccountInfo set that state, and nearly every
 * other method reads it. Around it sit blocking HTTP helpers with retry, temp-file downloads, JSON
 * syncs of book lists, figures and bookmarks into DocumentDatabase, and scans that reconcile
 * device folders with their records. Network work runs on worker threads and reports back through
 * Handlers on the main looper. onCreate must run first because it creates prefs, chooses storage
 * and selects the last shelf; the GET helpers leave their outcome in historyOnlyMode for
 * fetchAccountInfo.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import app.account.AccountRecord;
import app.account.BookmarkRecord;
import app.account.DocumentDatabase;
import app.account.SharedViewRecord;

import app.document.AppPreferences;
import app.document.MediaStoreHelper;
import app.document.StorageFile;

import auth.AuthStateManager;
import auth.CredentialStore;
import purchase.PurchaseDialog;
import scheduler.AlarmScheduler;
import androidx.multidex.MultiDex;
import analytics.EventLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.FigureItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageMetadata;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ｱﾌﾟﾘｹｰｼｮﾝｸﾗｽ
 */
public class AppGlobal  extends Application {
    public String mainichiServerUrl = "https://news.portal.example/";

    public String frontPageUrl = "https://frontpage.portal.example/news/";
    public String helpUrl = "https://support.portal.example/";
    public String supportUrl = "https://council.portal.example/";

    /**
     * Created in onCreate. Nearly every method reads it, so none of them may run before the
     * Application has been created.
     */
    public AppPreferences prefs;

    /**
     * fetchAccountInfo rejects an account whose non-empty SKU is neither in this list nor equal to
     * prefs.prefsName. It returns STATUS "4" before any network request is made.
     */
    public List allowedSkuList = new ArrayList<>();

    /**
     * Builds the folder skeleton for the current account: dataPath with its .files, .data and
     * .memoImages subfolders, plus bookCacheDir, each with an empty .nomedia file so media
     * scanners skip them. The results of mkdirs and createNewFile are ignored, so calling it again
     * on existing folders changes nothing. dataPath and bookCacheDir must already point at the
     * account, which updateStoragePaths does. The return value only tells whether dataPath exists
     * afterwards.
     */
    private boolean createDirectories() throws IOException {
        File file = new File(dataPath);
        file.mkdirs();
        file = new File(dataPath + "/.files");
        file.mkdirs();
        file = new File(dataPath + "/.data");
        file.mkdirs();
        file = new File(dataPath + "/.memoImages");
        file.mkdirs();
        file = new File(dataPath + "/.nomedia");
        file.createNewFile();
        file = new File(dataPath + "/.files/.nomedia");
        file.createNewFile();
        file = new File(dataPath + "/.data/.nomedia");
        file.createNewFile();
        file = new File(dataPath + "/.memoImages/.nomedia");
        file.createNewFile();
        file = new File(bookCacheDir);
        file.mkdirs();
        file = new File(bookCacheDir + "/.nomedia");
        file.createNewFile();
        // Existence is checked again at the end because every earlier step may fail without an
        // error.
        file = new File(dataPath);
        return file.exists();
    }

    public String localHomePath;

    public String tempPrefix;
    public int shelfId;

    // Non-web links, and web links to store, map or social sites, are opened in an external app.
    // Returns whether the link was handed to an external app.
    private boolean openUrlInBrowser(Activity activity, String url) {
        // The lower-case copy is used only for matching; the original string goes to Uri.parse, so
        // case-sensitive paths and queries keep their case.
        String _url = url.toLowerCase();
        boolean isExternal = true;
        if ((_url.startsWith("http://") || _url.startsWith("https://"))
                && _url.indexOf("//market.android.com") <= 0 && _url.indexOf("//play.google.com") <= 0
                && _url.indexOf("//twitter.com") <= 0 && _url.indexOf("//www.facebook.com") <= 0
                && _url.indexOf("//maps.google.com") <= 0) {
            isExternal = false;
        }
        if (isExternal) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
                // The slide animation is applied only after startActivity returned without
                // throwing.
                activity.overridePendingTransition(R.anim.animation_show_activity_left, R.anim.animation_hide_activity_left);
            } catch (ActivityNotFoundException e) {
                // When no app can handle the link, a toast is shown but true is still returned.
                // Callers such as openLink therefore do not fall back to loading the link
                // themselves.
                showToast(getString(R.string.MessageNoWebBrowser));
            }
        }
        return isExternal;
    }


    private void deleteFilesNotMatching(File file, String pattern) {
        // Only files whose whole name fails to match the regular expression are deleted, because
        // String.matches needs a full match. The pattern "cover.png|cover_w.png" keeps files with
        // those two names, and an empty pattern keeps nothing.
        if (file.isFile()) {
            String fileName = file.getName();
            if (!fileName.matches(pattern)) {
                file.delete();
            }
        }
        // Directories are walked depth first and then deleted. File.delete only removes an empty
        // directory, so a folder still holding a kept file stays in place without an error.
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (int i = 0; i < list.length; i++) {
                deleteFilesNotMatching(list[i], pattern);
            }
            file.delete();
        }
    }

    /**
     * Deletes the plain files directly in bookCacheDir whose names match the regular expression
     * prefix + "_.*", the same expression countMemoFiles counts with. Because prefix becomes part
     * of a regular expression, characters such as "." in it act as pattern operators. Subfolders
     * are left alone, and a missing cache folder means nothing is done.
     */
    private void deleteCacheFilesWithPrefix(String prefix) {
        File targetFile = new File(bookCacheDir);
        if (targetFile.exists()) {
            File[] fileList = targetFile.listFiles(DocumentViewUtils.regexFilenameFilter(prefix+"_.*"));
            for(int j=0; j<fileList.length; j++) {
                if (fileList[j].isFile()) {
                    fileList[j].delete();
                }
            }
        }
    }

    /**
     * The activity's onRequestPermissionsResult receives this code for the POST_NOTIFICATIONS
     * request.
     */
    public static final int REQUEST_POST_NOTIFICATIONS = 6100;
    /**
     * The runtime notification permission exists only from API 33 (TIRAMISU); on older versions
     * this method does nothing. The preference flag is written before asking, so
     * showPushPermissionDialog treats the permission as already requested and later offers the
     * settings screen instead of a second request.
     */
    private void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.prefs.putBoolean("pushNotificationPermissionRequested", true);

            try {
                androidx.core.app.ActivityCompat.requestPermissions(
                        activity,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_POST_NOTIFICATIONS
                );
            } catch (Exception e) {
                LogUtil.logDebugWithTag("Push", "通知の許可を要求できませんでした：" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sent as the "api" query parameter in every server request built in this class.
     */
    public int apiVersion = 9;
    public String currentHomeSeqId;
    public String currentHomeFolderName;
    public int currentSection;

    /**
     * Created without a Looper argument while the Application is being constructed on the main
     * thread. Every Runnable posted to it (toasts, keep-screen-on flags, the delayed unlock
     * screen) therefore runs on the UI thread, even when posted from a download thread.
     */
    private Handler handler = new Handler();

    private void prepareApplication() {
    }

    /**
     * Per-account cache folder, set by updateStoragePaths. It holds the "<bookId>_..." cache files
     * and the thumbs folder that the cleanup methods trim.
     */
    public String bookCacheDir;
    public String bookId;
    /**
     * Per-account data folder, set by updateStoragePaths. createDirectories gives it .files
     * (downloaded server books), .data (per-book folders named by bookId) and .memoImages
     * subfolders.
     */
    public String dataPath;
    /**
     * Ranges from 0 to 3 and comes from the short screen side in whole inches (see onCreate).
     * isScopedStorage also needs it to be at least 1.
     */
    public int fontSizeLevel;

    public String accountKey;
    public int cacheVersion;
    private Runnable pendingRunnable;
    public boolean currentLoggedIn;
    public AccountRecord currentBook;
    public ArrayList items = new ArrayList<>();
    public PageRenderer currentDocument = null;
    public boolean isRunning = false;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast;
    public String databaseName;
    /**
     * Password of the selected account as stored in the database. selectBook and fetchAccountInfo
     * copy it here, and the request builders URL-encode it into the "psw" parameter.
     */
    public String password;
    public String userName;
    public String versionInfo = "SB 2.91.0 / Android " + Build.VERSION.RELEASE;
    /**
     * Base URL of the selected account. Request URLs are built by appending paths such as
     * "json/..." directly to it, so it has to end with "/".
     */
    public String serverUrl;
    public Locale locale;
    /**
     * Set from the external storage state in onCreate. Together with externalStorageReady it makes
     * updateStoragePaths and onCreate use the app's external files and cache folders instead of
     * the internal ones.
     */
    public boolean cacheEnabled = false;
    public boolean externalStorageReady = false;
    private boolean processing = false;
    public boolean reloadRequested = false;
    /**
     * Used by showPushPermissionDialog as a pending flag. It is true while the notification
     * permission dialog is up, which blocks a second dialog, and is reset when the user confirms
     * or the dialog fails to show.
     */
    private boolean customBackgroundChanged = false;
    /**
     * Stays true until the first updateScreenLock(activity, true) call. Only during that first
     * call can the unlock screen open immediately.
     */
    public boolean autoSync = true;
    /**
     * Holds the shelf id when the last account fetch returned status 0, otherwise -1. selectBook
     * resets it to -1 when a different shelf is chosen.
     */
    public int currentPageIndex = -1;
    /**
     * True when localHomePath is a content: tree URI rather than a file path. File access then
     * goes through DocumentFile and StorageFile with URIs, and MediaStore updates and write tests
     * are skipped.
     */
    public boolean isOfflineMode = false;

    /**
     * Set by openFigures or fetchFigureData once the server's full figure list has been stored.
     * syncFigures contacts the server only while it is true, and openFigures clears it at its
     * start.
     */
    public boolean figuresFetched = false;
    long lastPollTime = 0L;
    /**
     * Set to true by syncFigures when the server reported reordered or changed figures; no method
     * in this class sets it back to false.
     */
    public boolean figuresUpdated = false;

    public boolean figuresCleanUp = false;

    public boolean isLoggedIn = false;
    public long lastSyncTime = 0L;

    public CareCertificationActivity careActivity = null;

    /**
     * closeViewers finishes this activity and clears the reference.
     */
    public DocumentViewActivity documentViewActivity = null;

	public String directoryId;
	public boolean isTrialMode = false;
	public String textValue;
	/** 履歴からのみアクセス */
	public int historyOnlyMode = 0;
    /**
     * Server-supplied nextMemoDownloadTimestamp, compared with DocumentViewUtils.currentUnixTime
     * in syncFigures. Until that time passes, and while there are no local edits, the sync is
     * skipped. A missing value stores 0, which never delays.
     */
    long nextMemoDownloadTime = 0;
    /**
     * Held weakly so that the Application, which outlives activities, does not keep a finished
     * activity in memory. showPushPermissionDialog reads it.
     */
    private WeakReference<Activity> activityRef = null;
    
    /**
     * Set by updateScreenLock(activity, true) with a non-null activity and cleared by
     * updateScreenLock(..., false). showPushPermissionDialog does nothing while it is false.
     */
    private boolean hasActivityRef = false;
    
    /**
     * showPushPermissionDialog runs only while this is true. It clears the flag once it has
     * decided what to do, and restores it only when the dialog could not be shown.
     */
    public boolean isFirstRun = false;
	public int bookPages;
    public String secondaryServerUrl = "https://shelf-b.example/";
    /**
     * Pending unlock-screen Runnable posted by updateScreenLock(..., false). A following lock call
     * removes it from the handler.
     */
    private Runnable delayedLockRunnable;
    public String storagePath;
    public boolean startupDone = false;
    /** 0 shows the tutorial button on the app info screen. */
    public int tutorialMode = 0;
    public EventLogger eventLogger = new EventLogger();

    /**
     * Keeps dataPath/customAppBackgroundImage.png in step with the account. customBackgroundId is
     * the version known before this update, and book.customAppBackgroundVersion is the version
     * just received. Version 0 deletes the image. Otherwise the image is downloaded when the URL
     * is non-empty and the file is missing or the versions differ, for example 3 known and 4
     * received. Download failures are ignored; downloadFile replaces the file only after a
     * complete transfer, so the old image then stays.
     */
    private void updateCustomBackground(AccountRecord book, int customBackgroundId, String customBackgroundUrl) {
        // This also repoints the global dataPath and bookCacheDir at book's folders, and the
        // change lasts after this method returns.
        this.updateStoragePaths(book);
        File dir = new File(dataPath);
        if (!dir.exists())
            dir.mkdirs();
        String fileName = "customAppBackgroundImage.png";
        String filePath = dataPath + '/' + fileName;
        File file = new File(filePath);


        if (book.customAppBackgroundVersion == 0) {
            if (file.exists()) {
                file.delete();
            }
        } else if (!customBackgroundUrl.equals("") && (!file.exists() || book.customAppBackgroundVersion != customBackgroundId)) {
            try {
                downloadFile(customBackgroundUrl, file.getPath(), null);
            } catch (Exception e) {

            }
        }
    }

    /** ファイルパス設定 */
    private void updateStoragePaths(AccountRecord book) {
        // Chooses the folder name formattedRowId, then joins it to the app's files and cache
        // folders. prefs.maxItems 2010 and 2020 use fixed names, with 2020 picking one of two by
        // the server URL. Other values keep the record's own name and fall back to tempPrefix when
        // it is empty. For formattedRowId "000012" on internal storage, dataPath becomes
        // getFilesDir() + "/000012" and bookCacheDir becomes getCacheDir() + "/000012".
        int appType = prefs.maxItems;
        if (appType == 2010) {
            book.formattedRowId = "example.library.titles";
        } else if (appType == 2020) {
            if (book.serverUrl.indexOf("/library.example/investor-jp/") >= 0) {
                book.formattedRowId = "example.library.investor-jp";
            } else {
                book.formattedRowId = "example.library.investor-en";
            }
        } else {
            // An empty name would make dataPath the files folder itself with a trailing "/", so
            // tempPrefix is used instead.
            if (book.formattedRowId.isEmpty()) {
                book.formattedRowId = tempPrefix;
            }
        }

        // External folders are used only when storage was mounted writable at start-up, which is
        // when onCreate sets both flags.
        if (cacheEnabled && externalStorageReady) {
            // 外部ストレージを利用するモード
            File extDir = this.getExternalFilesDir(null);
            dataPath = extDir.getPath()+'/'+book.formattedRowId;

            extDir = this.getExternalCacheDir();
            bookCacheDir = extDir.getPath()+'/'+book.formattedRowId;
        } else {
            // 内部ストレージのみを利用するモード
            File intDir = this.getFilesDir();
            dataPath = intDir.getPath()+'/'+book.formattedRowId;

            intDir = this.getCacheDir();
            bookCacheDir = intDir.getPath()+'/'+book.formattedRowId;
        }
    }

    /**
     * ブックマーク/共有メモの同期を行う
     */
    private void syncBookmarks(DocumentDatabase database, AccountRecord book, Calendar endDate) {
        // Two-way sync of shared views ("scenarios") and their bookmarks for one account. It runs
        // only when the account's last sync date differs from endDate, the server's bookmark edit
        // date. It uploads every local scenario, with its bookmarks unless book.isLoginRequired()
        // is true, and applies the per-scenario commands in the reply. Dates are stored locally in
        // UTC and sent in Tokyo time, converted in each direction. On success, book.scnEditDate
        // takes the server's syncDate and the account is saved, so a later call with the same date
        // does nothing.
        Calendar syncDate;
        Calendar bookEditDate;
        bookEditDate = DocumentViewUtils.parseCalendar(book.scnEditDate, DocumentViewUtils.utcZone, null);
        // A missing or unparsable local date counts as different, so an account that has never
        // synced always uploads.
        if (bookEditDate == null || bookEditDate.compareTo(endDate) != 0) {
            boolean guest = book.isLoginRequired();

            Cursor sharedScenarios = database.getScenarioCursor(book.rowId);
            boolean mnext = sharedScenarios.moveToFirst();

            JSONArray shareList = new JSONArray();

            // The for loop walks the cursor: moveToFirst tells whether any row exists, and
            // moveToNext whether another follows.
            for (; mnext; mnext = sharedScenarios.moveToNext()) {
                SharedViewRecord shareData = new SharedViewRecord(sharedScenarios);
                syncDate = DocumentViewUtils.parseCalendar(shareData.editDate, DocumentViewUtils.utcZone, null);

                JSONArray bmList = new JSONArray();

                if (!guest) {
                    Cursor bookmarks = database.getBookMarkCursor(book.rowId, shareData.rowId);
                    boolean fnext = bookmarks.moveToFirst();
                    for (; fnext; fnext = bookmarks.moveToNext()) {
                        BookmarkRecord bm = new BookmarkRecord(bookmarks);

                        JSONObject jbm = new JSONObject();
                        try {
                            jbm.put("scnID", bm.scenarioId);
                            jbm.put("bsBookID", bm.bookId);
                            jbm.put("pageNumber", bm.page);
                            jbm.put("addDate", DocumentViewUtils.convertTime(bm.editDate, DocumentViewUtils.utcZone, DocumentViewUtils.tokyoZone, null));
                            jbm.put("sortID", bm.sortId);
                            jbm.put("summary", bm.subject);
                            jbm.put("viewName", bm.viewName);

                            // Only bookmarks whose fields were put without an exception are added;
                            // a failure skips just that bookmark.
                            bmList.put(jbm);
                        } catch (Exception e) {
                        }
                    }
                    // Closed inside the guest check because only that branch opens this cursor.
                    bookmarks.close();
                }

                JSONObject jscn = new JSONObject();
                try {
                    jscn.put("serverScnID", shareData.serverSid);
                    jscn.put("scnID", shareData.rowId);
                    jscn.put("editDate", DocumentViewUtils.convertTime(shareData.editDate, DocumentViewUtils.utcZone, DocumentViewUtils.tokyoZone, null));
                    jscn.put("sortID", shareData.sortId);
                    jscn.put("viewName", shareData.viewName);
                    jscn.put("summary", shareData.subject);
                    jscn.put("shareUserID", shareData.shareUserId);
                    jscn.put("isShare", shareData.isShare);
                    jscn.put("bmList", bmList);

                    shareList.put(jscn);
                } catch (Exception e) {
                }
            }
            sharedScenarios.close();

            String response;
            try {
                LogUtil.logDebug(shareList.toString(4));
                // Credentials, device id and encrypted SKU go in the query string; the scenario
                // list goes in the form-encoded POST body built next.
                String url = book.serverUrl+"json/syncBookmark.php?usr="
                        + URLEncoder.encode(book.userName, "utf-8")
                        + "&psw=" + URLEncoder.encode(book.userPass, "utf-8")
                        + "&gst=" + book.guestFlag
                        + "&api=" + apiVersion
                        + "&did=" + getDeviceIdForUrl(book.serverUrl)
                        + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(book.sku), "utf-8")
                        + "&sig=" + prefs.lastSearch;
                // edate tells the server which sync point the client is at, in Tokyo time like
                // every other date sent.
                String data = "edate=" + DocumentViewUtils.convertTime(book.scnEditDate, DocumentViewUtils.utcZone, DocumentViewUtils.tokyoZone, null)
                        + "&data=" + URLEncoder.encode(shareList.toString(), "utf-8");
                // postText makes one attempt with 5 second timeouts and returns null on failure.
                // In that case nothing is applied and scnEditDate stays old, so the next call
                // uploads again.
                response = postText(url, data);
            } catch (Exception e) {
                response = null;
            }

            if (response != null && !response.equals("")) {
                try {
                    JSONObject obj = new JSONObject(response);
                    LogUtil.logDebug(obj.toString(4));
                    int command;
                    long rowId;
                    JSONArray jarr = obj.getJSONArray("data");
                    int len = jarr.length();
                    // Each entry carries scnID, the local row id, and a command. Command 1 gives
                    // an uploaded scenario its server id, 5 deletes the scenario, 4 creates a new
                    // local scenario from server data, and 6 replaces an existing one. Other
                    // values are ignored.
                    for (int i = 0; i < len; i++) {
                        JSONObject jobj = jarr.getJSONObject(i);

                        rowId = jobj.getLong("scnID");
                        command = jobj.getInt("command");
                        if (command == 1) {
                            SharedViewRecord shareData = database.getScenario(rowId);
                            shareData.serverSid = jobj.getInt("serverScnID");
                            database.saveScenario(shareData, false);
                        } else if (command == 5) {
                            database.deleteScenario(rowId, true);
                        } else if (command == 4 || command == 6) {
                            SharedViewRecord scenario = null;
                            // For command 4 a new record is created in this account. For command 6
                            // the stored record is loaded and its row deleted, and the record is
                            // then saved again with the server's fields.
                            if (command == 4) {
                                scenario = new SharedViewRecord();
                                scenario.sectionId = book.rowId;
                            } else {
                                scenario = database.getScenario(rowId);
                                database.deleteScenario(rowId, false);
                            }

                            // getScenario can find nothing for an unknown id; the entry and its
                            // bookmarks are then skipped.
                            if (scenario != null) {
                                // scenario 取得 ===
                                scenario.serverSid = jobj.getInt("serverScnID");
                                scenario.editDate = DocumentViewUtils.convertTime(jobj.getString("editDate"), DocumentViewUtils.tokyoZone, DocumentViewUtils.utcZone, null);
                                scenario.sortId = jobj.getInt("sortID");
                                scenario.viewName = jobj.getString("viewName");
                                scenario.subject = jobj.getString("summary");
                                scenario.shareUserId = jobj.getInt("shareUserID");
                                scenario.shareUser = jobj.getString("shareUser");
                                scenario.isShare = jobj.getInt("isShare");
                                database.saveScenario(scenario, false);

                                // Bookmarks 取得 ===
                                JSONArray bmlist = jobj.getJSONArray("bmList");
                                int jlen = bmlist.length();
                                for (int j = 0; j < jlen; j++) {
                                    JSONObject bmobj = bmlist.getJSONObject(j);

                                    BookmarkRecord bookmark = new BookmarkRecord();
                                    bookmark.sectionId = book.rowId;
                                    bookmark.scenarioId = scenario.rowId;
                                    bookmark.bookId = bmobj.getString("bsBookID");
                                    bookmark.page = bmobj.getInt("pageNumber");
                                    bookmark.editDate = DocumentViewUtils.convertTime(bmobj.getString("addDate"), DocumentViewUtils.tokyoZone, DocumentViewUtils.utcZone, null);
                                    bookmark.sortId = bmobj.getInt("sortID");
                                    bookmark.subject = bmobj.getString("summary");
                                    bookmark.viewName = bmobj.getString("viewName");
                                    database.saveBookMark(bookmark, false);
                                }
                            }
                        }
                    }
                    // update account
                    book.scnEditDate = DocumentViewUtils.convertTime(obj.getString("syncDate"), DocumentViewUtils.tokyoZone, DocumentViewUtils.utcZone, null);
                    database.saveAccount(book, false);
                } catch (Exception e) {
                    LogUtil.logError(e.getMessage());
                    LogUtil.logError(e.getLocalizedMessage());
                }
            }
        }
    }

    /** 書籍の閲覧を開始 */
    private void startDocumentActivity(Activity activity, DocumentItem item, int split2ndViewMode) {
        // Only items whose fileType is exactly "PDF" open the viewer; for any other type no
        // activity starts and nothing is shown. The item travels as the "bookItemBean" extra, and
        // the result comes back to the caller with request code 1000.
        Intent intent;
        intent = null;

        if (item.fileType.equals("PDF")) {
            // PDF
            intent = new Intent(getApplicationContext(), DocumentViewActivity.class);
        }

        if (intent != null) {
            int requestCode = 1000;

            intent.putExtra("bookItemBean", item);
            intent.putExtra("split2ndViewMode", split2ndViewMode);

            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(R.anim.animation_show_activity_left, R.anim.animation_hide_activity_left);
        }
    }

    // GET request; returns status code, media type and body, or null on timeout or error.
    private Map getHTTPStringWithStatus(String urlString, int readTimeout) {
        // Unlike fetchHttpText, an HTTP error status still produces a map, because for codes of
        // 400 or more the error stream is read as the body. Lines are joined with "\n". Only
        // connection failures and timeouts return null; they set historyOnlyMode to -1 or 1, and
        // success sets 0. Because a server answer is non-null, findMapWithRetry stops retrying on
        // it.
        LogUtil.logDebugWithTag("AppGlobal", "getHTTPStringWithStatus " + urlString);
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
            // The 5 second connect timeout is fixed; only the read timeout comes from the caller.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(readTimeout);
            connection.connect();
            int statusCode = connection.getResponseCode();
            String mediaType = connection.getContentType();
            if (statusCode >= 400) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (lineCount > 0) {
                    builder.append("\n");
                }
                builder.append(line);
                lineCount++;
            }
            String response = builder.toString();
            if (response == null) {
                response = "";
            }
            HashMap result = new HashMap<>();
            result.put("statusCode", statusCode);
            result.put("mediaType", mediaType);
            result.put("response", response);
            historyOnlyMode = 0;
            LogUtil.logDebugWithTag("AppGlobal", "getHTTPStringWithStatus success - statusCode: " + statusCode
                    + ", mediaType: " + mediaType + ", responseLength: " + response.length());
            return result;
        } catch (SocketTimeoutException e) {
            historyOnlyMode = 1;
            LogUtil.logErrorWithTag("AppGlobal", "getHTTPStringWithStatus timeout: " + e.getLocalizedMessage());
            return null;
        } catch (Exception e) {
            LogUtil.logErrorWithTag("AppGlobal", "getHTTPStringWithStatus error: " + e.getLocalizedMessage());
            historyOnlyMode = -1;
            return null;
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                LogUtil.logErrorWithTag("AppGlobal", "getHTTPStringWithStatus disconnect error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Uploads all figures of one book with figureApiVersion=1 and returns true only when the
     * reply's result is "OK". The local user figures of the book are deleted before the upload
     * payload is built. When the reply lists requestFiles, those memo images are uploaded too.
     * fetchFigureData treats true as the signal to replace the local figures with the server's
     * copy.
     */
    private boolean uploadFigureData(DocumentItem item) {
        DocumentDatabase db = new DocumentDatabase(this, databaseName);
        db.deleteUserFigures(item.sectionId, item.bookId);
        String response;
        try {
            String url = serverUrl + "json/postFigureData.php?usr=" + URLEncoder.encode(userName, "utf-8") + "&psw=" + URLEncoder.encode(password, "utf-8") + "&gst=" + currentSection + "&api=" + apiVersion
                    + "&id=" + item.bookId
                    + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(currentBook.sku), "utf-8")
                    + "&sig=" + prefs.lastSearch
                    + "&figureApiVersion=1";
            String data = db.buildFiguresJson(item);
            data = "data=" + data;
            // Two attempts without delay; a null reply means both failed, and false is returned.
            response = postWithRetry(url, data, 2);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure returns before any request is sent; the finally block still
            // closes the database.
            return false;
        } finally {
            db.close();
        }
        if (response == null) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(response);
            if ("OK".equals(obj.getString("result"))) {
                JSONArray requestFiles = obj.optJSONArray("requestFiles");
                if (requestFiles != null) {
                    uploadFigureImages(item, requestFiles);
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Reports whether an active network exists that can carry traffic. From API 23 the active
     * network must have Wi-Fi, cellular or Ethernet transport; older versions use
     * NetworkInfo.isConnected. A missing ConnectivityManager counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } else {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    /**
     * Run on every start from onCreate; it removes data kept in older storage layouts, chosen by
     * prefs.maxItems. For 2010 and 2020 it deletes .pdf files directly in the internal files
     * folder. For 2030, 2035, 2040 and 2045 it deletes the internal "epub" folder and, when
     * cacheEnabled is set, a folder on external storage mirroring the files folder's parent. Other
     * values do nothing.
     */
    private void cleanOldVersionFiles() {
        File path;
        File[] files;
        if (prefs.maxItems == 2010 || prefs.maxItems == 2020) {
            // pdfファイルを全削除
            path = new File(getFilesDir().getPath());
            files = path.listFiles();
            for(int j=0; j<files.length; j++) {
                if (files[j].isFile()) {
                    String name = files[j].getName();
                    if (name.matches(".*\\.pdf")) {
                        files[j].delete();
                    }
                }
            }
            LogUtil.logDebugWithTag("cleanOldVersionDust inter:", path.getPath());
        } else if (prefs.maxItems == 2040
                || prefs.maxItems == 2045
                || prefs.maxItems == 2030
                || prefs.maxItems == 2035) {
            // epub フォルダをすべて削除
            path = new File(getFilesDir().getAbsoluteFile().toString() + "/epub");
            deleteFilesNotMatching(path, "");
            LogUtil.logDebugWithTag("cleanOldVersionDust inter:", path.getPath());

            if (cacheEnabled) {
                // 外部ストレージに転送していた場合のデータも削除
                File extstorage = new File(Environment.getExternalStorageDirectory() + getFilesDir().getAbsoluteFile().toString());
                File newextstorage = new File(extstorage.getParent());
                deleteFilesNotMatching(newextstorage, "");
                LogUtil.logDebugWithTag("cleanOldVersionDust outer:", newextstorage.getPath());
            }
        }
    }

//-- Functions ---------------------------------------------------------------------------------------------------------------------------------------------------------

	private void openNotificationSettings(Activity activity) {
		// Opens this app's notification settings. API 26 and later have a dedicated screen
		// addressed by package name; older versions fall back to the app details screen. A missing
		// settings activity is only logged.
		Intent intent;
		if(Build.VERSION.SDK_INT >= 26) {
			intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
		} else {
			intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", getPackageName(), null));
		}
		try {
			activity.startActivity(intent);
		} catch(Exception e) {
			LogUtil.logDebugWithTag("Push",
					"\u901a\u77e5\u306e\u8a2d\u5b9a\u753b\u9762\u3092\u958b\u3051\u307e\u305b\u3093\u3067\u3057\u305f\uff1a"
					+ e.getLocalizedMessage());
		}
	}

	/** Copies a file; overwriteMode 1 replaces an existing target, 2 copies under a free name */
	public String copyFile(String sourcePath, String destPath, int overwriteMode) {
		// Returns the path actually written, which differs from destPath when mode 2 picks another
		// name. It returns null when the source is missing, the copy throws, or the target exists
		// and either mode 1 cannot delete it or any other mode is given.
		File source = new File(sourcePath);
		File dest = new File(destPath);
		String resultPath = destPath;
		if(!source.exists()) return null;
		if(dest.exists()) {
			if(overwriteMode == 1) {
				if(!dest.delete()) return null;
			} else if(overwriteMode == 2) {
				// StorageFile.uniqueName supplies a name not yet used in the target folder, and
				// the copy goes there instead.
				StorageFile folder = new StorageFile(dest.getParentFile(), getApplicationContext());
				String name = folder.uniqueName(dest.getName());
				resultPath = dest.getParent() + "/" + name;
				dest = new File(resultPath);
			} else {
				return null;
			}
		}

		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(dest);
			FileChannel inChannel = input.getChannel();
			FileChannel outChannel = output.getChannel();
			long size = inChannel.size();
			long transferred;
			// transferTo may move fewer bytes than asked, so the loop repeats from the new
			// position until size bytes are copied. A transfer of 0 bytes is turned into an
			// IOException so a stalled channel cannot loop forever.
			for(long position = 0L; position < size; position += transferred) {
				transferred = inChannel.transferTo(position, size, outChannel);
				if(transferred == 0L) {
					throw new IOException();
				}
			}
			inChannel.close();
			outChannel.close();
		} catch(Exception e) {
			LogUtil.logError(e.getLocalizedMessage());
			return null;
		} finally {
			try { input.close(); } catch(Exception e) {}
			try { output.close(); } catch(Exception e) {}
		}
		return resultPath;
	}

	/** Opens a link in the browser (openMode 1) or in a dialog with a WebView */
	public void openLink(Activity activity, String url, int openMode, int linkMode) {
		// External links (see openUrlInBrowser) leave here. The rest open in the browser with
		// openMode 1, or otherwise in a dialog holding a WebView. linkMode 1 also sends links the
		// user taps inside the dialog to the browser.
		if(url == null || openUrlInBrowser(activity, url)) return;

		if(openMode == 1) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_right_leftedge, R.anim.slide_left_rightedge);
			} catch(ActivityNotFoundException e) {
				showToast(getString(2131558596));
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View view = LayoutInflater.from(activity).inflate(2131427436, new RelativeLayout(activity), false);
		final WebView webView = (WebView)view.findViewById(2131231460);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final View progress = view.findViewById(2131231186);
		// Settings and loadUrl run from a Runnable queued on the WebView, after the rest of this
		// setup code has finished.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
				webView.getSettings().setSupportMultipleWindows(false);
				webView.getSettings().setTextZoom(100);
				webView.loadUrl(url);
			}
		});
		// The progress view is shown when a page starts and hidden when it finishes or fails.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView page, String pageUrl) {
				super.onPageFinished(page, pageUrl);
				progress.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageStarted(WebView page, String pageUrl, Bitmap favicon) {
				super.onPageStarted(page, pageUrl, favicon);
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView page, int errorCode, String description, String failingUrl) {
				progress.setVisibility(View.INVISIBLE);
				showToast(description);
			}

			// Pages with certificate errors are never shown: the load is cancelled and a toast is
			// displayed.
			@Override
			public void onReceivedSslError(WebView page, SslErrorHandler sslHandler, SslError error) {
				showToast("SSL Certificate is not from a trusted authority.");
				sslHandler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView page, String pageUrl) {
				if(page.getHitTestResult() == null) {
					return false;
				}
				// links tapped by the user go to the browser
				if(page.getHitTestResult().getType() > 0 && linkMode == 1) {
					openLink(activity, pageUrl, 1, 1);
					return true;
				}
				return false;
			}
		});
		builder.setView(view);
		// The positive button reopens in the browser the page the WebView shows now, not the
		// starting URL.
		builder.setPositiveButton(2131558508, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				openLink(activity, webView.getUrl(), 1, 1);
			}
		});
		builder.setNegativeButton(2131558472, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				webView.stopLoading();
				activity.unregisterForContextMenu(webView);
			}
		});
		builder.show();
	}

	/**
	 * Opens a book by key. A worker thread looks the book up (findBook may ask the server) and
	 * reads its thumbnail info. The main-looper handler then decides by getBookUpdateLevel. Level
	 * 1 opens with selected true. Level 2 (file not yet on the device) downloads first unless
	 * prefs.columnCount is 1. Level 3 (file present) opens with selected false. Level 0 opens
	 * without touching selected. A missing book shows a "not found" toast. The spinner cannot be
	 * cancelled and is dismissed on every path.
	 */
	public void loadDocument(Activity activity, String pathKey, int pageNumber, int defaultColumnCount, boolean isForceRead) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(getString(R.string.MSG_INDIRECT_DOWNLOAD));
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.show();

		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				DocumentItem document = (DocumentItem)message.obj;
				if(document != null) {
					// The requested page replaces the saved reading position before the viewer
					// starts.
					document.lastReadPage = pageNumber;
					switch(getBookUpdateLevel(document)) {
					case 1:
						document.selected = Boolean.TRUE;
						break;
					case 2:
						// prefs.columnCount comes from the account's tapItemActionDefault in
						// selectBook; the value 1 opens the book without downloading it.
						if(prefs.columnCount != 1) {
							if(dialog.isShowing()) dialog.dismiss();

							document.selected = Boolean.FALSE;
							// downloadPdf takes over the flow and starts the viewer itself once
							// the file exists, so this path returns without calling
							// startDocumentActivity.
							downloadPdf(activity, document, defaultColumnCount);

							return;
						}
						document.selected = Boolean.TRUE;
						break;
					case 3:
						document.selected = Boolean.FALSE;
						break;
					}
					startDocumentActivity(activity, document, defaultColumnCount);
					if(dialog.isShowing()) dialog.dismiss();
				} else {
					if(dialog.isShowing()) dialog.dismiss();
					showToast(getString(R.string.MSG_BOOK_NOT_FOUND));
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {
				DocumentItem document = findBook(pathKey, isForceRead);
				if (document != null) loadThumbnailInfo(document);

				Message m = Message.obtain();
				m.obj = document;
				handler.sendMessage(m);
			}
		}).start();
	}

	/**
	 * Random UUID string, used as the bookId for books and folders found on the device.
	 */
	public String createUuid() {
		return UUID.randomUUID().toString();
	}

	/** PDF *****************************************************/
	public void downloadPdf(Activity activity, DocumentItem document, int defaultColumnCount) {
		// Downloads a book's file and then opens it. A worker thread asks getPdfInfo for the
		// file's URL and size, and downloadFromJson writes it to document.directoryPath + fileName
		// + "." + extension. The main-looper handler then opens the book whenever that file
		// exists, whatever the result code. Otherwise result 0 shows "not found" and -2 shows the
		// download-canceled message; other codes show nothing.
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(getString(R.string.MSG_DOWNLOADING));
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setOwnerActivity(activity);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131558468),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Closing the dialog is the cancel signal: downloadFile checks isShowing
						// after each chunk and stops with -1.
						dialog.cancel();
				}
			});
		dialog.show();

		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if(dialog.isShowing()) dialog.dismiss();

				File file = new File(document.directoryPath + document.fileName + "." + document.extension);

				if(file.exists()) {
					// Size and paths are refreshed from the file actually on disk, and status
					// takes the number of cache files for the book, before the viewer opens.
					document.fileSize = file.length();
					resolveDocumentPaths(document);
					document.status = countMemoFiles(document.bookId);
					startDocumentActivity(activity, document, defaultColumnCount);
					if(dialog.isShowing()) dialog.dismiss();
				} else if(message.arg1 == 0)
					showToast(getString(R.string.MSG_DOWNLOAD_ERROR_NOT_FOUND));
				else if(message.arg1 == -2)
					showToast(getString(R.string.MSG_DOWNLOAD_CANCELED));
			}
		};

		Runnable download = new Runnable() {
			public void run() {
				String buffer = null;
				try {
					// Two attempts. An encoding failure leaves buffer null, which downloadFromJson
					// turns into result 0.
					buffer = requestWithRetry(serverUrl + "json/getPdfInfo.php?" + "usr=" + URLEncoder.encode(userName, "utf-8")
						+ "&psw=" + URLEncoder.encode(password, "utf-8") + "&gst=" + currentSection + "&api=" + apiVersion
						+ "&did=" + getDeviceIdForUrl(serverUrl)
						+ "&id=" + document.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(currentBook.sku), "utf-8")
						+ "&sig=" + prefs.lastSearch + "&versionInfo=" + URLEncoder.encode(versionInfo, "utf-8")
						, 2);
				} catch(UnsupportedEncodingException e) {}

				Message result = new Message();
				result.arg1 = downloadFromJson(buffer, document, dialog);
				handler.sendMessage(result);
			}
		};
		new Thread(download).start();
	}

	/** Find, import & other *************************************************/
	public String importFileFromUri(Uri uri, String mime) {
		// Copies a file given as a content Uri into the local home folder and registers it as a
		// device book under "root". The name comes from the source. An unsupported extension gets
		// an extension derived from the MIME type appended; if there is none, null is returned.
		// Returns the new bookId, or null when the Uri is null or unreadable or the write fails.
		DocumentFile externalFolderUri = null;
		StorageFile inStore = null;
		if(uri == null) return null;
		if(isOfflineMode) {
			externalFolderUri = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(localHomePath));
			inStore = new StorageFile((String)null, externalFolderUri.getUri().toString(), getApplicationContext());
		} else {
			inStore = new StorageFile(localHomePath, null, getApplicationContext());
		}
		StorageFile temp = new StorageFile(uri, mime, getApplicationContext());
		String ext = null;

		InputStream tempIn = null;
		try {
			tempIn = getContentResolver().openInputStream(uri);
		} catch(Exception e) {}

		if(tempIn == null)
			return null;

		if(mime != null) {
			if(mime.equals("application/pdf")) ext = "pdf";
			if(mime.equals("application/zip")) ext = "zip";
			if(mime.equals("application/x-cbz")) ext = "cbz";
			if(mime.equals("application/x-rar-compressed")) ext = "rar";
			if(mime.equals("application/x-cbr")) ext = "cbr";
		}
		String nameString = temp.getName();
		if(nameString == null) nameString = "content";
		// Takes everything after the last dot, or the whole name when there is none. "report" with
		// "application/pdf" becomes "report.pdf". "scan.CBZ" is kept as is because getFileType
		// ignores case. "notes.txt" with an unknown MIME type returns null.
		String i = nameString.substring((nameString.lastIndexOf(".") + 1));
		// unknown extension: append one from the mime type
		if(getFileType(i) == null) {
			if(ext != null) {
				nameString += "." + ext;
			} else nameString = null;
		}

		if(nameString == null) return null;
		// uniqueName avoids overwriting an existing file of the same name in the home folder.
		String exists = inStore.uniqueName(nameString);
		// A writeStream result of 1 means the file was written completely, and only then is a
		// database record created.
		if(inStore.writeStream(exists, tempIn, null, true) == 1) {
			return insertBookFromFile("root", "/", inStore.getChild(exists));
		}
		return null;
	}

	public boolean openInNewTask(Activity activity, final String url) {
		// Same as startAppForUri with newTask true, so the link opens the start screen in a
		// separate task.
		return startAppForUri(activity, url, true);
	}

	/**
	 * Deletes all cached and data files of another shelf. selectBook(delShelfId) points
	 * bookCacheDir and dataPath at that shelf, and selectBook(curShelf) restores them and
	 * recreates the current shelf's folder skeleton. selectBook also stores each selected
	 * non-temporary shelf as the start shelf, so the final call restores that preference too.
	 */
	public void resetShelfFiles(int delShelfId) {
		// switch to the shelf to delete
		final int curShelf = shelfId;
		selectBook(delShelfId);

		// delete cache files
		File c = new File(bookCacheDir);
		deleteRecursively(c);

		// delete data files
		File d = new File(dataPath);
		deleteRecursively(d);

		// restore current shelf
		selectBook(curShelf);
	}

	/**
	 * Routes a tapped app link and reports the outcome through callback.what. 0 means stay on the
	 * current screen, 1 carries the found DocumentItem (or null) in obj, and 2 means the start
	 * screen was relaunched with the link. Links without a recognized server go to
	 * openUrlInBrowser. A link for the current shelf that names a file is resolved on a worker
	 * thread. A root link with indexing allowed and no folder returns 0. Everything else restarts
	 * AppStartActivity, with request code 2000 for root links and 1000 otherwise.
	 */
	public boolean handleUri(Activity activity, String unescapedUrl, final Handler callback) {
		final Message msg = new Message();
		Uri receivedUri = Uri.parse(unescapedUrl);
		UriParams params = new UriParams(receivedUri);

		//URIパースに失敗した時
		if(params.server.equals(""))
			params = null;
		if(params == null) {
			callback.sendEmptyMessage(0);
			return openUrlInBrowser(activity, unescapedUrl);
		}

		DocumentDatabase collection = new DocumentDatabase(this, this.databaseName);
		// The link matches the current shelf only when its server and user resolve to the selected
		// shelf's id.
		boolean sameAccount = collection.findAccountID(params.server, params.user) == shelfId;

		if(sameAccount && !params.isRoot) {
			// open the book directly in the current shelf
			String target = params.fileName;
			// File names from an encoded key, and from plain links without plainid=true, are
			// treated as encrypted and decrypted to the bookId here.
			if(!params.plainIdEnabled) {
				target = DocumentViewUtils.decryptAes(params.fileName);
			}
			final int page = params.pageNumber;
			final String search = params.searchWord;
			final String id = target;

			new Thread(new Runnable() {
				public void run() {
					DocumentItem document = findBook(id, false);

					if(document != null) {
						// A page of 0 keeps the book's saved reading position.
						if(page > 0)
							document.lastReadPage = page;

						document.note = search;
					}

					msg.what = 1;
					msg.obj = document;

					callback.sendMessage(msg);
				}
			}).start();

		} else if(sameAccount && !params.noIndex && params.folder.equals("")) {
			msg.what = 0;
			callback.sendMessage(msg);

		} else {
			// another account or a folder: restart from the start screen
			msg.what = 2;
			callback.sendMessage(msg);

			Intent intent = new Intent(getApplicationContext(), AppStartActivity.class);
			intent.setData(receivedUri);

			int requestCode = 1000;

			intent.putExtra("fromAnotherTask", true);
			if(sameAccount && params.isRoot) {
				intent.putExtra("fromSameSummaryView", true);
			}

			if(params.isRoot) {
				requestCode = 2000;
			}
			activity.startActivityForResult(intent, requestCode);
			activity.overridePendingTransition(R.anim.slide_right_leftedge, R.anim.slide_left_rightedge);
		}
		// Closing here does not affect the worker thread, which opens its own database inside
		// findBook.
		collection.close();
		return true;
	}

	/**
	 * Wipes bookCacheDir entirely. Under dataPath it deletes every file not named cover.png;
	 * folders that still hold a kept cover stay. It then recreates the folder skeleton and the
	 * .nomedia markers, ignoring a failure of createDirectories.
	 */
	public void clearCoverCache() {
		File c = new File(bookCacheDir);
		deleteRecursively(c);

		File d = new File(dataPath);
		deleteFilesNotMatching(d, "cover.png");

		// recreate directories
		try { createDirectories(); } catch(IOException e) {}
	}

	/**
	 * Relaunches the start screen with the link as data. It returns false without starting
	 * anything when the link has no recognized server. newTask adds NEW_TASK and MULTIPLE_TASK so
	 * a separate task opens each time; otherwise the "openOnHome" extra is set. Root links use
	 * request code 2000, file links 1000.
	 */
	public boolean startAppForUri(Activity activity, final String url, boolean newTask) {
		Uri receivedUri = Uri.parse(url);
		UriParams params = new UriParams(receivedUri);

		//URIパースに失敗した時
		if(params.server.equals(""))
			params = null;
		if(params == null) return false;

		Intent intent = new Intent(getApplicationContext(), AppStartActivity.class);
		intent.setData(receivedUri);
		intent.putExtra("fromAnotherTask", true);
		if(newTask) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		} else {
			intent.putExtra("openOnHome", true);
		}

		int requestCode = 1000;

		if(params.isRoot) {
			requestCode = 2000;
		}
		activity.startActivityForResult(intent, requestCode);
		activity.overridePendingTransition(R.anim.slide_right_leftedge, R.anim.slide_left_rightedge);
		return true;
	}

	/**
	 * Removes a book's or folder's files; editString controls what survives. With "", the original
	 * device file or folder is also deleted (shelf 0 only) and all of .data/<bookId> goes. Any
	 * other value keeps the original and acts as a regular expression of names to keep in
	 * .data/<bookId>. On other shelves the downloaded copy in .files and the "<bookId>_" cache
	 * files are always deleted. For example, scanBookFolder passes "CacheOnly" and loadCover keeps
	 * cover.png and cover_w.png.
	 */
	public void deleteDocument(DocumentItem document, String editString) {
		if(document.isFolder == 0) {
			if(shelfId == 0) {
				if(editString.equals("")) {
					StorageFile del = new StorageFile(document.directoryPath + document.fileName + "." + document.extension, document.searchKey, getApplicationContext());
					del.delete();
				}
			} else {
				deleteCacheFilesWithPrefix(document.bookId);
				File del = new File(dataPath + "/" + ".files" + "/" + document.fileName + "." + document.extension);
				del.delete();
			}
		} else {
			DocumentDatabase collection = new DocumentDatabase(this, databaseName);
			ArrayList subDocuments = new ArrayList();
			// Children come from the database, not the disk, so only registered items are deleted
			// recursively.
			Cursor cr = collection.getFolderCursor(shelfId, document.bookId);
			for(boolean hasRow = cr.moveToFirst(); hasRow; hasRow = cr.moveToNext()) {
				DocumentItem child = new DocumentItem(cr);
				resolveDocumentPaths(child);
				subDocuments.add(child);
			}
			cr.close();
			collection.close();

			for(Object child : subDocuments.toArray()) deleteDocument((DocumentItem)child, editString);

			if(shelfId == 0) {
				if(editString.equals(""))
				{
					// Folders have no extension, so the path is directoryPath + fileName.
					StorageFile masterd = new StorageFile(document.directoryPath + document.fileName, document.searchKey, getApplicationContext());
					masterd.delete();
				}
			}
		}
		// Runs for files and folders on every shelf, after the children have been handled.
		deleteFilesNotMatching(new File(dataPath + "/" + ".data" + "/" + document.bookId), editString);
	}

	/**
	 * Opens the current book in the server's web viewer through the browser. Shelf 0 holds only
	 * device files and is skipped. When the account's SKU equals prefs.prefsName, an encrypted
	 * fixed password replaces the stored one. The book id is URL-encoded and then encrypted.
	 * Errors are swallowed.
	 */
	public void openBookOnline(Activity activity, DocumentItem document) {
		if(shelfId == 0) return;
		try {
			String myPass = currentBook.userPass;
			if(currentBook.sku.equals(prefs.prefsName))
				myPass = DocumentViewUtils.encryptAes("emergency");
			String url = currentBook.serverUrl + "?user=" + URLEncoder.encode(currentBook.userName, "utf-8") + "&pass=" + URLEncoder.encode(myPass, "utf-8") +
						 "&file=" + DocumentViewUtils.encryptAes(URLEncoder.encode(document.bookId, "utf-8")) + "&page=" + document.lastReadPage +
						 "&isguest=" + currentBook.guestFlag;
			openLink(activity, url, 1, 1);
		} catch(Exception e) {}
	}

	/**
	 * Works depth first, so each folder is empty by the time it is deleted; a path that does not
	 * exist is ignored.
	 */
	public void deleteRecursively(File file) {
		if(file.exists()) {
			if(file.isFile()) file.delete();
			if(file.isDirectory()) {
				File[] child = file.listFiles();
				for(int i = 0; i < child.length; i++)
					deleteRecursively(child[i]);
				file.delete();
			}
		}
	}

	/*
		指定したFileをupload
	 */
	public String uploadFile( String serverURL, String filePath ) {

		// Sends one file as the multipart/form-data field "userfile". Returns the reply's lines
		// joined without separators, or null when anything fails.
		File uploadFile = new File(filePath);
		// A missing file returns null, the same result as a failed upload.
		if(!uploadFile.exists()) {
			return null;
		}
		String result = null;
		HttpURLConnection con = null;
		InputStream is = null;

		String BOUNDARY = "product_boundary"; // マルチパートの境界文字列

		try {
			con = (HttpURLConnection)new URL(serverURL).openConnection();
			con.setUseCaches(false); // キャッシュ無効
			con.setDoOutput(true);
			con.setRequestMethod("POST");

			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(con.getOutputStream()); // データのopen

			// バウンダリ
			out.writeBytes("--" + BOUNDARY + "\r\n");
			// アップロードするファイルのパラメータ設定 (name属性値(userfile)とファイル名を指定)
			out.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" + uploadFile.getName() + "\"\r\n");
			// The blank line separates the part headers from the raw file bytes.
			out.writeBytes("\r\n");

			// The file is copied in 4 KiB chunks, so it is never held in memory whole.
			FileInputStream bis = new FileInputStream(uploadFile);
			byte[] test = new byte[4096];
			int i = -1;
			while ((i = bis.read(test)) != -1) {
				out.write(test, 0, i);
			}
			bis.close();

			// フォームデータ終わり
			out.writeBytes("\r\n");

			// The closing boundary ends with "--", which ends the multipart body; only one part,
			// named "userfile", is sent.
			out.writeBytes("--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();
			is = con.getInputStream();
			StringBuffer sb = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = in.readLine()) != null){
				sb.append(line);
			}
			result = sb.toString();
		} catch (Exception e) {
			LogUtil.logError(e.getLocalizedMessage());
		} finally {
			try {
				if(con != null) con.disconnect();
				if(is != null) is.close();
			} catch (Exception e) {
				LogUtil.logError(e.getLocalizedMessage());
			}
		}
		return result;
	}

	/*
		POSTでパラメータを送信する
	 */
	public String postText( String serverURL, String params ) {
			// Makes a single POST with params as the request body and 5 second connect and read
			// timeouts. params must already be form-encoded, as in the "key=value&..." strings the
			// callers build. Returns the reply's lines concatenated without separators, or null on
			// any failure, including an HTTP error status, for which getInputStream throws.
			String result = null;
			URL url;
			HttpURLConnection urlConnection = null;
			InputStream is = null;
			try {
				url = new URL ( serverURL );
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.setDoOutput(true);
				// PrintStream encodes the body with the platform default charset.
				PrintStream ps = new PrintStream(urlConnection.getOutputStream());
				ps.print(params);
				ps.close();

				is = urlConnection.getInputStream();
				StringBuffer sb = new StringBuffer();
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
			} catch ( Exception e ) {
				LogUtil.logError(e.getLocalizedMessage());
			} finally {
				try {
					if (urlConnection != null) urlConnection.disconnect();
					if (is != null) is.close();
				} catch (Exception e) {
					LogUtil.logError(e.getLocalizedMessage());
				}
			}
			return result;
	}

	/*
		リトライ付きのPOST
	 */
	public String postWithRetry( String serverURL, String params, int maxRetry ) {
		String result = null;
		int tryCount = 1;
		// The request is tried at most maxRetry times with no delay between tries; if maxRetry is
		// below 1 no request is sent and null is returned.
		while( tryCount <= maxRetry ) {
			result = postText(serverURL, params);
			// postText returns null on any failure, including the 5 second connect or read
			// timeout, so null is the only signal that a retry is needed.
			if(result != null) return result;
			tryCount++;
		}
		return result;
	}

	/*
		メインスレッドで実行する
	 */
	public void postToMain(Runnable runnable) {
		// Runs runnable on the UI thread through the shared handler, in posting order.
		handler.post(runnable);
	}

	/*
		カバー画像の読み込み
	 */
	public void loadCover(DocumentItem item){
		// Calls deleteDocument with a keep-pattern matching cover.png and cover_w.png. For a
		// device book the original file stays; for a server book the downloaded copy and cache
		// files are deleted. In both cases .data/<bookId> is emptied except for the two cover
		// images.
		deleteDocument(item,"cover.png|cover_w.png");
	}

	/*
		1回分のファイルをダウンロード
	 */
	public String downloadFile(String urlStr,ProgressDialog progressDialog){
		// Passes a null file name, so downloadUrl derives the name from the response headers or
		// the URL. The result is the new bookId, "" when cancelled, or null.
		return downloadUrl(urlStr, progressDialog, null);
	}


	/*
		キャッシュフォルダの整理
	 */
	public void cleanThumbCacheFolder(){
		// Works on the thumbs subfolder of the current account's cache; a missing folder is left
		// alone.
		File file = new File( bookCacheDir + "/thumbs/");
		if (file.exists()) {
			File[] files = file.listFiles();
			// Pruning only starts once the thumbs folder holds 300 or more entries, counting
			// hidden files and subdirectories, even though only plain visible files are deleted.
			if (files.length >= 300) {
				LogUtil.logDebugWithTag("AppGlobal", "cleanCacheFolder:deleteFile=" + 50);
				Comparator<File> cmp = new Comparator<File>() {
					@Override
					public int compare(File file1, File file2) {
						if(file1.lastModified() < file2.lastModified()) {
							return -1;
						}else if(file1.lastModified() == file2.lastModified()) {
							return 0;
						}else {
							return 1;
						}
					}
				};
				List<File> fList = new ArrayList<File>();
				for(int i=0; i < files.length; i++) {
					if(files[i].isFile() &&  !files[i].isHidden()) {
						fList.add(files[i]);
					}
				}
				Collections.sort(fList, cmp);
				// Sorting is oldest first by lastModified, so this deletes at most the 50 oldest
				// visible files (indexes 0 to 49); with 320 entries about 270 remain.
				for(int i=0; i < fList.size() && i <= 49; i++){
					fList.get(i).delete();
				}
			}
		}
	}

	public void onSourceChanged(String parentSource) {
	}

	/*
		JSONのテキストファイルからURLを取り出してダウンロード
	 */
	public int downloadFromJson(String jsonStr,DocumentItem data, ProgressDialog progressDialog ) {
		// Reads "url" and "size" from a getPdfInfo reply and downloads into data.directoryPath +
		// fileName + "." + extension. Returns downloadFile's status (1 done, 0 failed, -1
		// cancelled, -2 low space), or 0 when the JSON is null or unusable. progressDialog must
		// not be null because its maximum is set before the download starts.
		String downloadUrl = null;
		int fileSize = 0;
		int returnCode;
		if(jsonStr == null){
			LogUtil.logDebugWithTag("AppGlobal", "JSON read is NULL");
			return 0;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			// data.version is added as a query parameter so that each version gets its own URL.
			downloadUrl = jsonObject.getString("url") + "?v=" + data.version;
			fileSize = jsonObject.getInt("size");
		} catch (Exception e) {
			LogUtil.logDebugWithTag("AppGlobal", "JSON initialize failure");
			fileSize = 0;
		}
		// A download needs both a URL and a positive "size" from the JSON; otherwise the result is
		// 0. The dialog maximum comes from data.fileSize, not from the JSON size.
		if(downloadUrl != null && fileSize > 0 ){
			progressDialog.setMax((int)data.fileSize);
			returnCode = downloadFile(downloadUrl,data.directoryPath + data.fileName + "." + data.extension,progressDialog);
		} else {
			returnCode = 0;
		}
		return returnCode;
	}

	/*
		書籍IDがあれば外部から書籍情報を取得し、共有メモの設定を反映する
	 */
	public boolean ensureLocalCopy(DocumentItem data){
		// Returns false only when a lookup was possible (online, with a book id, not a folder,
		// shortcut or link) and no book was found; every other case returns true.
		if(data == null) return true;
		if(data.isFolder == 1) return true;
		if("SCT_FILE".equals(data.fileType) || "SCT_FOLDER".equals(data.fileType)) return true;
		if("link-app".equals(data.extension) || "link-url".equals(data.extension)) return true;

		if(data.bookId==null || data.bookId.isEmpty()) return true;
		if(!isNetworkAvailable(getApplicationContext())) return true;

		// With firstIfEmpty true, findBook falls back to the stored record when the server lookup
		// gives nothing, so null means neither source produced the book.
		DocumentItem externalData = findBook(data.bookId,true);
		if(externalData == null){
			return false;
		} else {
			// Only the shared-memo switch is copied from the fresh data; the caller's other fields
			// stay as they were.
			data.enableSharedMemo = externalData.enableSharedMemo;
		}
		return true;
	}

	/*
		アセットのZIPを指定ディレクトリに展開する
	 */
	public int extractAssetZip(String filename,String extractTo){
		// Extraction refuses to start with less than 10485760 bytes (10 MiB) free at the target
		// and returns -2; any other failure returns -1, and success returns 0.
		if(getAvailableSpace(extractTo) < 10485760L) return -2;
		try {
			InputStream is = getResources().getAssets().open(filename,AssetManager.ACCESS_STREAMING);

			ZipInputStream zipfile = new ZipInputStream(is);
			ZipEntry zipentry = zipfile.getNextEntry();
			while (zipentry != null) {
				// Each entry is written to extractTo + "/" + its name, and no folders are created,
				// so a nested entry needs its folder to exist already or the write throws. An
				// existing file with the same name is truncated and overwritten.
				String entryName = zipentry.getName();
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(new File(extractTo + "/" + entryName), false), 10240);
				byte[] buffer = new byte[10240];
				int len = 0;
				while ((len = zipfile.read(buffer, 0, buffer.length)) > -1) {
					outputStream.write(buffer, 0, len);
				}
				LogUtil.logDebugWithTag("TEST", "extractZipFiles:" + entryName);
				outputStream.close();
				zipfile.closeEntry();
				zipentry = zipfile.getNextEntry();
			}
			zipfile.close();
		} catch (Exception e) {
			LogUtil.logError(e.getLocalizedMessage());
			// Space is checked again after a failure so that a write that ran out of room part way
			// through still reports -2 rather than the generic -1.
			if(getAvailableSpace(extractTo) < 10485760L) return -2;
			return -1;
		}
		return 0;
	}
	
	/*
	 	ファイル更新時にMediaStoreを更新
	*/
	public void updateMediaStore(File file, String typeStr, boolean isMultiple){
		// Reports a created, deleted or changed file or folder to MediaStore. typeStr chooses the
		// action. "insert" and "delete" handle a folder tree when isMultiple is true and a single
		// file otherwise. "scan" and "dump" act only when isMultiple is true. Offline mode,
		// missing files and files inside the app's private folders are skipped.
		if(isOfflineMode) return;
		if (!file.exists()) return;
		
		String targetPath = null;
		String excludePath_1 = null;
		String excludePath_2 = null;
		try { 
			// Canonical paths resolve links, so the prefix tests below compare real locations.
			targetPath = file.getCanonicalPath();
			excludePath_1 = getFilesDir().getCanonicalPath();
			excludePath_2 = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (Exception e) { 
		}

		// targetPath is null when canonicalization failed, and nothing is reported then.
		if(targetPath == null) return;
		// Files under the app's internal files directory are never reported to MediaStore.
		if(targetPath.startsWith(excludePath_1)) return;
		// On emulated storage a path under the ".../legacy" sibling of the external storage root
		// is rewritten to the real root, so the prefix checks below and the MediaStore entry see
		// the same path.
		if(Environment.isExternalStorageEmulated()){
			String parentPath = new File(excludePath_2).getParent();
			String emulaterPath = parentPath + "/legacy";
			if(targetPath.startsWith(emulaterPath + "/")){
				targetPath = targetPath.replaceFirst(emulaterPath, excludePath_2);
			}
		}
		// App-specific external files are skipped as well, both before and after the legacy
		// rewrite.
		if(targetPath.startsWith(getExternalFilesDir(null).getPath())) return;
		if(targetPath.startsWith(getFilesDir().getPath())) return;

		MediaStoreHelper helper = new MediaStoreHelper(getApplicationContext());
		if (typeStr.equalsIgnoreCase("insert")) {
			if (isMultiple) {
				helper.insertDir(targetPath);
			} else{
				helper.scanFile2(targetPath);
			}
		}
		else if (typeStr.equalsIgnoreCase("delete")) {
			if (isMultiple) {
				helper.deleteDir(targetPath);
			} else {
				helper.deleteFile(targetPath);
			}
		}
		else if (typeStr.equalsIgnoreCase("scan")) {	//再帰的にフォルダをスキャン
			if (isMultiple) {
				LogUtil.startBenchmark();
				helper.scanFileTree(file);
				LogUtil.logBenchmark("MediaScan:" + targetPath);
			}
		} else if (typeStr.equalsIgnoreCase("dump") && isMultiple){
			helper.dumpContents(targetPath);
		}
	}
	/*
		指定したURLからファイルダウンロード
	 */
	public String downloadUrl(String urlStr,ProgressDialog progressDialog,String fileName){

		// Downloads urlStr into the local home folder (a tree URI in offline mode) under a unique
		// name and registers it as a device book under "root". Returns the new bookId, "" when
		// writeStream reports -1, or null for every other outcome, including an unsupported
		// extension.
		URL url;
		HttpURLConnection urlConnection = null;
		String extension = null;
		String bookId = null;

		try {
			url = new URL ( urlStr );
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(5000);
			// Sixty second read timeout, longer than the 5 seconds used for JSON requests.
			urlConnection.setReadTimeout(1 * 60000);
			urlConnection.connect();

			String contentType;
			// The name and extension are taken from the response only when the caller passes no
			// fileName; a given fileName is used unchanged.
			if(fileName == null){
				contentType = urlConnection.getContentType();
				if(contentType != null){
					if(contentType.equals("application/pdf")) extension = "pdf";
					if(contentType.equals("application/zip")) extension = "zip";
					if(contentType.equals("application/x-cbz")) extension = "cbz";
					if(contentType.equals("application/x-rar-compressed")) extension = "rar";
					if(contentType.equals("application/x-cbr")) extension = "cbr";
				}
				fileName = urlConnection.getHeaderField("Content-Disposition");
				if(fileName == null || fileName.indexOf("=") == -1){
					fileName = url.getFile();
				} else {
					// Only the text after the first "=" is kept, so a header such as attachment;
					// filename=a.pdf gives "a.pdf".
					String[] contentDispositions = fileName.split("=");
					fileName = contentDispositions[1];
				}
				// The name is URL-decoded, then any query is cut off, then only the last path
				// segment is kept. For example "/x/%E6.pdf?v=2" becomes "<decoded>.pdf".
				fileName = URLDecoder.decode(fileName,"utf-8");
				if(fileName.indexOf("?") >= 0) fileName = fileName.substring(0,fileName.indexOf("?"));
				if(fileName.indexOf("/") >= 0) fileName = fileName.substring(fileName.lastIndexOf("/")+1);
				if(fileName.indexOf(".") >= 0){
					// An extension from a known Content-Type takes priority; otherwise everything
					// after the first dot is used, so "a.b.pdf" gives the extension "b.pdf".
					if(extension == null) extension = fileName.substring(fileName.indexOf(".")+1);
					fileName = fileName.substring(0,fileName.indexOf("."));
				}
				if(fileName.equals("")) fileName = "downloadFile";
	
				//拡張子が不正
				if(extension==null || getFileType(extension) == null){
					// An unsupported or missing extension leaves fileName null, so nothing is read
					// from the connection and null is returned.
					fileName = null;
				} else {
					fileName = fileName + "." + extension;
				}
			}

			StorageFile outFile;
			if(isOfflineMode==true) {
				DocumentFile storedFolder = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(localHomePath));
				outFile = new StorageFile((String)null, storedFolder.getUri().toString(), getApplicationContext());
			} else {
				outFile = new StorageFile(localHomePath,null,getApplicationContext());
			}

			if(fileName != null){
				if (progressDialog != null){
					int length = urlConnection.getContentLength();
					// A server that sends no Content-Length makes the dialog indeterminate instead
					// of showing a maximum of -1.
					if (length < 0){
						progressDialog.setIndeterminate(true);
					}else {
						progressDialog.setMax(length);
					}
				}
				// The name is made unique inside the target folder so an existing file is not
				// overwritten.
				fileName = outFile.uniqueName(fileName);
				InputStream is = urlConnection.getInputStream();
				// writeStream receives the dialog so it can report progress; its result codes are
				// interpreted below.
				int    resultType = outFile.writeStream(fileName,is,progressDialog,true);
				// A writeStream result of 1 registers the file and returns its book id, -1 returns
				// an empty string, and any other result or an exception returns null.
				if(resultType == 1){
					bookId = insertBookFromFile("root","/",outFile.getChild(fileName));
				} else if(resultType == -1){
					bookId = "";
				}
			}
		} catch ( Exception e ) {
			bookId = null;
		} finally {
			if (urlConnection != null) {
			  urlConnection.disconnect();
			}
		}
		return bookId;
	}


	/**
	 * Fills the derived location fields of a record. directoryPath is the folder containing the
	 * file, searchKey the document URI in offline mode, tag the book's private folder
	 * dataPath/.data/<bookId>, and label is bookCacheDir. Device books (isLocal 1) live under
	 * localHomePath, server books in dataPath/.files/. dataPath and bookCacheDir must already
	 * belong to the right shelf, so selectBook has to run first. A null record is ignored.
	 */
	public void resolveDocumentPaths(DocumentItem book) {
		if(book == null) return;

		if(book.isLocal==1){
			//ストレージ
			if(isOfflineMode){
				String filePath = book.folderPath + book.fileName ;
				if(book.isFolder==0) {
					filePath = filePath + "." + book.extension;
				}
				try {
					// URLEncoder encodes spaces as "+", so they are changed to "%20" to make a
					// valid URI path after the tree URI.
					filePath = URLEncoder.encode(filePath, "UTF-8");
					filePath = filePath.replace("+", "%20");
					book.searchKey = DocumentFile.fromTreeUri(this, Uri.parse(localHomePath)).getUri().toString() + filePath;
					book.directoryPath = StorageFile.resolvePath(Uri.parse(localHomePath), getApplicationContext());
				} catch (Exception e) {
					book.searchKey = null;
					book.directoryPath = null;
				}
				// If resolving the path fails, directoryPath becomes an empty string rather than
				// null.
				if(book.directoryPath == null){
					book.directoryPath = "";
				} else {
					// An empty folderPath means the root, so only "/" is added; otherwise
					// folderPath is expected to supply its own separators.
					if (!book.folderPath.equals("")) {
						book.directoryPath = book.directoryPath + book.folderPath;
					} else {
						book.directoryPath = book.directoryPath + "/";
					}
				}
			} else {
				if (!book.folderPath.equals("")) {
					// With localHomePath "/x/SideBooks" and folderPath "/a/", this gives
					// "/x/SideBooks/a/".
					book.directoryPath = localHomePath + book.folderPath ;
				} else {
					book.directoryPath = localHomePath + "/";
				}
			}
		}else{
			//アプリ内領域
			book.directoryPath	= dataPath + "/.files/";
		}

		//アプリ内領域
		book.tag	  = dataPath + "/.data/" + book.bookId;
		book.label		  = bookCacheDir;
	}

    /**
     * Copies a content Uri to filePath the same way downloadFile handles a download. At least 10
     * MiB must be free, data goes to a temp file in the same folder, and only a complete copy
     * replaces the target. Returns 1 on success, 0 on failure, -1 when the progress dialog was
     * closed, and -2 when space ran short before or during the copy.
     */
    public int copyUriToFile(Uri uri, String filePath, ProgressDialog progress){
        Activity activity = null;

        long available = getAvailableSpace(filePath);
        if (available < 10*1024*1024) {
            return -2;
        }
        InputStream ins = null;

        File tmpFile = null;
        try {
            // createTempFile needs a prefix of at least three characters; the values selectBook
            // puts in tempPrefix, such as "local" or six-digit ids, are long enough.
            tmpFile = File.createTempFile(this.tempPrefix, null, new File(filePath).getParentFile());
        } catch (java.io.IOException e) {
        }
        if (tmpFile == null) {
            return 0;
        }

        if (progress != null) {
            activity = progress.getOwnerActivity();
            // The owner activity keeps the screen on during the copy, and the finally block
            // releases it.
            setKeepScreenOn(activity, true);
        }
        try {
            ins = getContentResolver().openInputStream(uri);
            BufferedInputStream reader = new BufferedInputStream(ins, 10240);
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(tmpFile, false), 10240);
            int size;
            byte buffer[] = new byte[10240];
            boolean cancelled = false;
            int completed = 0;
            while (true) {
                size = reader.read(buffer);
                if (size == -1) {
                    break;
                } else {
                    writer.write(buffer, 0, size);
                    completed += size;
                }
                if (progress != null) {
                    if (progress.isShowing()) {
                        // Progress is set only while it is within the dialog's maximum, so a
                        // source larger than expected does not push the bar past its end.
                        if (completed <= progress.getMax()) {
                            progress.setProgress(completed);
                        }
                    } else {
                        // A closed dialog is the cancel signal: the copy stops and the temp file
                        // is deleted below.
                        cancelled = true;
                        break;
                    }
                }
            }
            writer.flush();
            writer.close();
            reader.close();
            if (!cancelled) {
                File targetFile = new File(filePath);
                // The old target is removed first because renameTo may fail when the destination
                // exists. If the rename still fails, the target is already gone and 0 is returned.
                targetFile.delete();
                if (tmpFile.renameTo(targetFile)) {
                    return 1;
                } else {
                    tmpFile.delete();
                    return 0;
                }
            } else {
                tmpFile.delete();
                return -1;
            }
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
            // a failure caused by running out of space is reported as -2
            int result = -2;
            if (this.getAvailableSpace(filePath) >= 10*1024*1024) {
                result = 0;
            }
            tmpFile.delete();
            return result;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                    LogUtil.logError(e.getLocalizedMessage());
                }
            }
            if (progress != null) {
                setKeepScreenOn(activity, false);
            }
        }
    }

    public void saveDeviceId(String fqdn, long newDevId) {
        if (newDevId == 0)
            return;

        fqdn = fqdn.replaceFirst("(http://|https://)", "");

        this.prefs.putLong("devID:" + fqdn, newDevId);
    }

    /**
     * Maps result codes 1 to 11 and 90 to string resources; any other code gives an empty string.
     */
    public String getResultMessage(int code) {
        switch (code) {
            case 1:
                return getString(2131558400);
            case 2:
                return getString(2131558401);
            case 3:
                return getString(2131558402);
            case 4:
                return getString(2131558403);
            case 5:
                return getString(2131558404);
            case 6:
                return getString(2131558405);
            case 7:
                return getString(2131558406);
            case 8:
                return getString(2131558407);
            case 9:
                return getString(2131558408);
            case 10:
                return getString(2131558409);
            case 11:
                return getString(2131558410);
            case 90:
                return getString(2131558411);
            default:
                return "";
        }
    }

    /**
     * Window flags must be changed on the UI thread, while the callers here are download threads,
     * so the change is posted to the shared handler. A null activity, as with a dialog that has no
     * owner, is ignored.
     */
    public void setKeepScreenOn(final Activity activity, final boolean keepOn) {
        if (activity == null)
            return;
        if (keepOn) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }
    }

    /**
     * Lists, in cursor order, the page number of each row getPrivateFigurePages returns for the
     * book in the current shelf.
     */
    public ArrayList getPageList(DocumentItem book) {
        DocumentDatabase db = new DocumentDatabase(this, databaseName);

        Cursor c = db.getPrivateFigurePages(shelfId, book.bookId);
        boolean bEOF = !c.moveToFirst();
        ArrayList pageList = new ArrayList();

        while(!bEOF){

            int page = c.getInt(c.getColumnIndex("page"));
            pageList.add(page);

            bEOF = !c.moveToNext();
        }
        c.close();

        return pageList;
    }


    /**
     * Lists the pages bookmarked in the current scenario. Shelf 0 keeps its last scenario id in
     * prefs ("localLastScenarioID"); other shelves keep it in the account record.
     * getOrCreateScenarioID turns that id into a row id before the bookmark pages are queried.
     */
    public ArrayList getNewPageList(DocumentItem book) {
        long scenarioID;
        if (shelfId == 0) {
            scenarioID = prefs.getLong("localLastScenarioID", Long.valueOf(0)); // offline mode
        } else {
            scenarioID = currentBook.lastScenarioId;
        }
        DocumentDatabase db = new DocumentDatabase(this, databaseName);

        long scenarioRowID = db.getOrCreateScenarioID(shelfId, scenarioID);

        Cursor c = db.getBookMarkPages(shelfId, scenarioRowID, book.bookId);
        boolean bEOF = !c.moveToFirst();
        ArrayList pageList = new ArrayList();

        while(!bEOF){

            int page = c.getInt(c.getColumnIndex("page"));
            pageList.add(page);

            bEOF = !c.moveToNext();
        }
        c.close();

        return pageList;
    }

    /**
     * Changes the default Locale and the base context's resources so later getString calls use the
     * new language. selectBook calls it for prefs.maxItems 2020, and onConfigurationChanged leaves
     * locale alone for that value.
     */
    public void setLocale(Locale newLocale) {
        locale = newLocale;
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Learns a book's page image size and where its images live. It first reads the width and
     * height of a cached thumbnail of a representative page without decoding the pixels, then asks
     * getImageInfo. A reply with a URL longer than 10 characters and a positive width × height
     * sets sourcePath to the URL's folder, sourceName to the sibling "thumb" folder, and the size.
     * Returns whether a size is known from either source.
     */
    public boolean loadThumbnailInfo(DocumentItem item) {
        String url = null;
        JSONObject responseObject = null;
        String responseString = null;
        int imgWidth;
        int imgHeight;

        int flipSide;
        if (item.baseSizeFilpg <= 0){
            // Without a stored value the middle page is used: 9 pages give 9 / 2 + 1 = 5, since
            // integer division happens before floor.
            flipSide = (int)Math.floor( item.totalPage / 2) +1;
        }
        else{
            flipSide = item.baseSizeFilpg;
        }

        File thumbnailFile = new File(item.tag + "/thumbs/" +
                String.format("%1$06d", (flipSide)) + "." + item.thumbExtension);
        try {
            if (thumbnailFile.exists()) {
                FileInputStream is = new FileInputStream(thumbnailFile);
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                bmpOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), bmpOptions);
                item.imageWidth = bmpOptions.outWidth;
                item.imageHeight = bmpOptions.outHeight;
            }
        } catch (Exception e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        String path1 = null;
        try {
            String url1 = this.serverUrl + "json/getImageInfo.php?usr=" + URLEncoder.encode(this.userName, "utf-8") +
                    "&psw=" + URLEncoder.encode(this.password, "utf-8") +
                    "&gst=" + this.currentSection +
                    "&api=" + this.apiVersion +
                    "&did=" + this.getDeviceIdForUrl(this.serverUrl) +
                    "&id=" + item.bookId +
                    "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(this.currentBook.sku), "utf-8") +
                    "&sig=" + prefs.lastSearch +
                    "&versionInfo=" + URLEncoder.encode(this.versionInfo, "utf-8");
            responseString = requestWithRetry(url1, 2);
        } catch (UnsupportedEncodingException e) {
        }

        if (responseString != null) {
            try {
                responseObject = new JSONObject(responseString);
                url = responseObject.getString("url");
                imgWidth = responseObject.getInt("width");
                imgHeight = responseObject.getInt("height");
            } catch (Exception e) {
                imgWidth = imgHeight = 0;
            }

            if (url != null && url.length() > 10 && imgWidth * imgHeight > 0) {
                int pos = url.lastIndexOf('/');
                if (pos >= 0) {
                    // For ".../b/img/p1.jpg", path1 is ".../b/img/", and sourceName becomes
                    // ".../b/thumb/" once ".." is normalized.
                    path1 = url.substring(0, pos + 1);
                } else {
                    // When there is no slash, the last 10 characters are cut off instead.
                    path1 = url.substring(0, url.length() - 10);
                }
                item.sourcePath = path1;
                item.imageWidth = imgWidth;
                item.imageHeight = imgHeight;

                try {
                    item.sourceName = new URI(path1 + "../thumb/").normalize().toString();
                } catch (Exception e) {
                    LogUtil.logError(e.getLocalizedMessage());
                }
            }
        }

        return (item.imageWidth * item.imageHeight > 0);
    }


    /**
     * Returns the pages with shared figures, only for books canRead accepts (server books, no
     * login required, shared memo enabled). Otherwise it returns an empty list without querying
     * the database.
     */
    public ArrayList getDownloadedPageList(DocumentItem book) {
        if (!canRead(book)) {
            return new ArrayList();
        }

        DocumentDatabase db = new DocumentDatabase(this, databaseName);

        Cursor c = db.getSharedFigurePages(shelfId, book.bookId);
        boolean bEOF = !c.moveToFirst();
        ArrayList pageList = new ArrayList();

        while(!bEOF){

            int page = c.getInt(c.getColumnIndex("page"));
            pageList.add(page);

            bEOF = !c.moveToNext();
        }
        c.close();

        return pageList;
    }

    // The alarm belongs to the session that an active sign-in opens.
    public boolean isAlarmEnabled() {
        // Returns isScopedStorage(), so scheduleAlarm acts only on API 32 and later, with
        // fontSizeLevel of at least 1 and an ACTIVE auth state.
        return isScopedStorage();
    }

    /**
     * Cancels any scheduled alarm and schedules one delayInSeconds ahead, so only the latest
     * request remains. When isAlarmEnabled is false, nothing changes.
     */
    public void scheduleAlarm(int delayInSeconds) {
        if (isAlarmEnabled()) {
            AlarmScheduler am = AlarmScheduler.getInstance(this);
            am.cancel();
            am.schedule(AlarmScheduler.createRequest(this, delayInSeconds));
        }
    }

    /**
     * Two-way figure sync used while a book is open; every path ends by returning the stored
     * figures grouped by page. It contacts the server only for allowed books after openFigures has
     * set figuresFetched, and skips that step while there are no local edits and
     * nextMemoDownloadTime has not passed. Local figures are posted with cmd=sync. The reply's
     * reorderings and changes are written to the database, figureEdited is cleared, maxRegOrder
     * and the next download time are stored, and the images the server asks for are uploaded.
     */
    public Map syncFigures(DocumentItem book, int currentFlipside){
        String urlString = null;

        if(!isAllowed(book)){
            return getFiguresByPage(book.bookId, currentFlipside);
        }

        if(!figuresFetched){
            return getFiguresByPage(book.bookId, currentFlipside);
        }

        DocumentDatabase db = new DocumentDatabase(this, this.databaseName);

        try {

            // Any stored local change marks the book as edited, which bypasses the time throttle
            // below.
            if(db.hasFigures(book)){
                book.figureEdited=1;
            }

            if (book.figureEdited == 0 && DocumentViewUtils.currentUnixTime() <= nextMemoDownloadTime)
                return getFiguresByPage(book.bookId, currentFlipside);

            try {
                urlString = this.serverUrl + "json/syncFigure.php"
                        + "?cmd=sync&usr=" + URLEncoder.encode(this.userName, "utf-8")
                        + "&psw=" + URLEncoder.encode(this.password, "utf-8")
                        + "&gst=" + this.currentSection
                        + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(this.currentBook.sku), "utf-8")
                        + "&id=" + book.bookId;
            } catch (UnsupportedEncodingException e) {
                return getFiguresByPage(book.bookId, currentFlipside);
            }

            String figuresToSync = db.buildFiguresPayload(book, true);

            String responseString;
            responseString = postWithRetry(urlString, figuresToSync, 2);

            if(responseString != null) {
                try {
                    JSONObject responseObj = new JSONObject(responseString);
                    String result = responseObj.optString("result");
                    if("OK".equals(result)){
                        JSONObject data = responseObj.optJSONObject("data");

                        if(data != null){
                            // figures whose order changed on the server
                            JSONArray updatedFigures = data.optJSONArray("updatedFigures");
                            // Each entry moves one figure to the server's sequence and
                            // registration order.
                            if(updatedFigures != null && updatedFigures.length() > 0){
                                figuresUpdated = true;

                                for(int i=0; i<updatedFigures.length(); i++){
                                    JSONObject jobj = updatedFigures.getJSONObject(i);

                                    int id_server = jobj.getInt("ID");
                                    int seq = jobj.getInt("FIGSEQ");
                                    int regOrder = jobj.getInt("REG_ORDER");

                                    db.updateFigureOrder(id_server, seq, regOrder);

                                }
                            }

                            // figures added or changed elsewhere
                            JSONArray otherChangeFigures = data.optJSONArray("otherChangeFigures");
                            if(otherChangeFigures != null && otherChangeFigures.length() > 0){
                                figuresUpdated = true;
                                for(int i=0; i<otherChangeFigures.length(); i++){
                                    JSONObject jobj = otherChangeFigures.getJSONObject(i);

                                    FigureItem fig = new FigureItem(jobj);
                                    int regType = fig.regType;

                                    // regType 1 always inserts; 2 updates when the sequence is
                                    // already stored and inserts otherwise; any other value
                                    // updates.
                                    if(regType == 1){
                                        db.insertFigure(shelfId, book.bookId, fig);
                                    }
                                    else if(regType == 2){
                                        // update when the sequence is already known, else insert
                                        Cursor rs = db.getFiguresBySeq(fig.sequence);
                                        if(rs.getCount()>0){
                                            db.updateFigureBySeq(shelfId, book.bookId, fig);
                                        }
                                        else{
                                            db.insertFigure(shelfId, book.bookId, fig);
                                        }
                                    }
                                    else{
                                        db.updateFigureBySeq(shelfId, book.bookId, fig);
                                    }
                                }
                            }

                            // Reached only with an "OK" result and a data object. On every other
                            // path figureEdited stays set, so the next call posts again.
                            book.figureEdited=0;

                            int maxRegOrder = data.optInt("maxRegOrder");
                            book.viewCount = maxRegOrder;
                            db.saveFileInfo(book);

                            // optInt returns 0 when the key is missing, which lets the next call
                            // sync immediately.
                            this.nextMemoDownloadTime = data.optInt("nextMemoDownloadTimestamp");

                            JSONArray requestFiles = data.optJSONArray("requestFiles");
                            uploadFigureImages(book, requestFiles);

                        }
                    }
                }catch(JSONException e){
                    return getFiguresByPage(book.bookId, currentFlipside);
                }

            }

            return getFiguresByPage(book.bookId, currentFlipside);
        } finally {
            db.close();
        }
    }

    /**
     * Starts the system folder picker. The chosen tree URI comes back in the activity's
     * onActivityResult with requestCode; checkWritable uses 5963. A failure to start only shows a
     * toast.
     */
    public void openDocumentTree(Activity activity, int requestCode){
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e){
            showToast(e.getLocalizedMessage());
        }
    }

    /**
     * Loads figures when a book is opened, clearing figuresFetched first. For allowed books,
     * figureApiVersion 1 hands over to fetchFigureData, and version 2 is raised to 3 and
     * continues. Local figures are posted with cmd=open. An "OK" reply replaces every stored
     * figure of the book with the server's list, after which figuresFetched lets syncFigures run.
     * Every path returns the stored figures grouped by page.
     */
    public Map openFigures(DocumentItem book, int currentFlipside){
        figuresFetched=false;

        DocumentDatabase db = new DocumentDatabase(this, this.databaseName);

        try {

            if(isAllowed(book)){

                if(book.figureApiVersion == 1)
                {
                    return fetchFigureData(book, currentFlipside);
                }
                else if(book.figureApiVersion == 2)
                {
                    book.figureApiVersion = 3;
                    db.saveFileInfo(book);
                }

                if(db.hasFigures(book)){
                    book.figureEdited = 1;
                }

                String responseString;

                String urlString = null;

                try {
                    urlString = this.serverUrl + "json/syncFigure.php"
                            + "?cmd=open&usr=" + URLEncoder.encode(this.userName, "utf-8")
                            + "&psw=" + URLEncoder.encode(this.password, "utf-8")
                            + "&gst=" + this.currentSection
                            + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(this.currentBook.sku), "utf-8")
                            + "&id=" + book.bookId;
                } catch (UnsupportedEncodingException e) {
                    return getFiguresByPage(book.bookId, currentFlipside);
                }

                String figuresToSync = db.buildFiguresPayload(book, false);
                responseString = postWithRetry(urlString, figuresToSync, 2);

                if(responseString != null) {
                    try {
                        JSONObject responseObj = new JSONObject(responseString);
                        String result = responseObj.optString("result");
                        if("OK".equals(result)){
                            JSONObject data = responseObj.optJSONObject("data");

                            if(data != null){
                                // replace the local figures with the server's
                                db.deleteBookFigures(this.shelfId, book.bookId,null);
                                JSONArray figures = data.optJSONArray("figures");
                                if(figures != null && figures.length() > 0){
                                    for(int i=0; i<figures.length(); i++){
                                        JSONObject jobj = figures.getJSONObject(i);
                                        FigureItem fig = new FigureItem(jobj);

                                        db.insertFigure(this.shelfId, book.bookId, fig);
                                    }

                                }
                                this.figuresFetched = true;

                                book.figureEdited=0;

                                int maxRegOrder = data.optInt("maxRegOrder");
                                book.viewCount = maxRegOrder;
                                db.saveFileInfo(book);

                                this.nextMemoDownloadTime = data.optInt("nextMemoDownloadTimestamp");

                                JSONArray requestFiles = data.optJSONArray("requestFiles");
                                uploadFigureImages(book, requestFiles);

                            }
                        }
                    }catch(JSONException e){
                        return getFiguresByPage(book.bookId, currentFlipside);
                    }

                }
            }
            else{
                // Books that may not sync (device books, login-required accounts, prefs.maxItems
                // 3000) get figureApiVersion 3 stored, have their local numbering prepared by the
                // database helpers, and have their user figures removed.
                if(book.figureApiVersion < 3){
                    book.figureApiVersion = 3;
                    db.saveFileInfo(book);
                }

                if ((db.getMaxRegOrder(book.sectionId, book.bookId) == 0)){
                    db.renumberPrivateFigures(book);
                }

                db.fillFigSeqServer(book);

                db.deleteUserFigures(this.shelfId, book.bookId);
            }
            return getFiguresByPage(book.bookId, currentFlipside);
        } finally {
            db.close();
        }
    }


    /**
     * Asks for a download code after a failed download. OK builds a temporary account with the
     * current server and user, the encrypted code as password, guestFlag 0, codeDownload set and
     * tempFlag 1, and starts downloadBook with it. Cancel opens the account screen with request
     * code 5000.
     */
    public void showCodeDialog(final Activity activity, String errmsg, final DocumentItem item) {

        final View view = LayoutInflater.from(activity).inflate(R.layout.alert_code, null);

        final EditText codeEditView = (EditText) view.findViewById(R.id.samplecode);
        LinearLayout linear_all = (LinearLayout) view.findViewById(R.id.linear11);

        if (errmsg != "") {
            TextView textview = (TextView) view.findViewById(R.id.text21);
            textview.setText(errmsg);
            textview.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.getString(R.string.DownloadFailCodeInputTitle));
        builder.setView(view);

        builder.setPositiveButton(this.getString(R.string.Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AccountRecord book = new AccountRecord();
                        book.serverUrl = currentBook.serverUrl;
                        book.userName = currentBook.userName;
                        book.userPass = DocumentViewUtils.encryptAes(codeEditView.getText().toString().trim());
                        book.guestFlag = 0;
                        book.codeDownload = true;
                        book.tempFlag = 1;
                        downloadBook(activity, book, item);
                        dialog.dismiss();
                        break;
                }
            }
        });

        builder.setNegativeButton(this.getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                intent.putExtra("noBack", 1);
                activity.startActivityForResult(intent, 5000);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                dialog.dismiss();
            }
        });

        builder.show();
        // Focus moves to the field right after show, so typing can start at once.
        codeEditView.requestFocus();
    }


    /**
     * Fetches full-text hit rectangles for query in one book, grouped by page. Shelves 0 and
     * below, empty queries and a "failed" reply all return an empty map. A reply line "3
     * 10,20,110,40 2" adds, under key 3, a PageMetadata with bounds (10, 20, 110, 40) and
     * pageCount 2.
     */
    public Map searchHighlights(DocumentItem item, String query) {
        String responseString = null;
        Map<Integer, List<PageMetadata>> regions = new ConcurrentHashMap<Integer, List<PageMetadata>>();

        boolean bStandAlone = (shelfId <= 0);

        if (!bStandAlone){
            if (!query.equals("")) {
                try {
                    String url = this.serverUrl + "json/getSearchHighlight.php?usr=" + URLEncoder.encode(this.userName, "utf-8") +
                            "&psw=" + URLEncoder.encode(this.password, "utf-8") +
                            "&gst=" + this.currentSection +
                            "&api=" + this.apiVersion +
                            "&id=" + item.bookId +
                            "&q=" + URLEncoder.encode(query.trim(), "UTF-8") +
                            "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(this.currentBook.sku), "utf-8") +
                            "&sig=" + prefs.lastSearch;
                    responseString = requestWithRetry(url, 2);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

        if(responseString != null){
            if (!responseString.equals("failed")) {
                // each line: page, "left,top,right,bottom", count
                try (BufferedReader br = new BufferedReader(new StringReader(responseString))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        StringTokenizer lineTokenizer = new StringTokenizer(line, " ");
                        PageMetadata pageInfo = new PageMetadata();
                        pageInfo.pageNumber = Integer.parseInt(lineTokenizer.nextToken());
                        StringTokenizer boundsTokenizer = new StringTokenizer(lineTokenizer.nextToken(), ",");
                        Rect bounds = new Rect();
                        bounds.left = Integer.parseInt(boundsTokenizer.nextToken());
                        bounds.top = Integer.parseInt(boundsTokenizer.nextToken());
                        bounds.right = Integer.parseInt(boundsTokenizer.nextToken());
                        bounds.bottom = Integer.parseInt(boundsTokenizer.nextToken());
                        pageInfo.bounds = bounds;
                        pageInfo.pageCount = Integer.parseInt(lineTokenizer.nextToken());
                        if (!regions.containsKey(pageInfo.pageNumber)) {
                            regions.put(pageInfo.pageNumber, new ArrayList<PageMetadata>());
                        }
                        regions.get(pageInfo.pageNumber).add(pageInfo);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return regions;
    }

    /**
     * Opens the notice page of type kbn in AgreementActivity with request code 6000 when a network
     * is connected; offline nothing happens. The URL comes from the prefs that updateTypeInfo
     * fills, using the "_en" variant when the language is not Japanese. Opening clears the pending
     * push flag of that type, and type 0 also clears types 1 and 2.
     */
    public void openAgreement(Activity activity, int kbn){

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {

            String agreementUrl = "";
            if (this.locale.getLanguage().equals("ja")) {
                agreementUrl = this.prefs.getString("Type" + kbn + "url", "");
            }else{
                agreementUrl = this.prefs.getString("Type" + kbn + "url_en", "");
            }

            // clear the pending notice flags
            prefs.putInt("Type" + kbn + "push", 0);
            if(kbn ==0){
                prefs.putInt("Type1push",0);
                prefs.putInt("Type2push",0);
            }
            Intent APIntent = new Intent(getApplicationContext(),AgreementActivity.class);
            APIntent.putExtra("url", agreementUrl);
            APIntent.putExtra("isAgreementView",false);
            activity.startActivityForResult(APIntent, 6000);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

	/**
	 * 書籍の図形座標ﾘｽﾄを取得
	 */
	public List getFigurePoints(String parent, int page) {
		// Reads figure rows with the same getFigureCursor query as getFiguresByPage, parses each
		// point string, and collects the text of type 3 figures in cursor order.
		List l = new ArrayList();
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		Cursor c = db.getFigureCursor(shelfId, parent, 1, page);
		if (c != null) {    			
			boolean next = c.moveToFirst();
			while (next) {    				
				FigureItem fi = new FigureItem();
				fi.figureType = c.getInt(c.getColumnIndex("figType"));
				fi.parse(c.getString(c.getColumnIndex("aryPoint")));
				// 画像ﾀｲﾌﾟならﾌｧｲﾙ名をﾘｽﾄに追加
				if (fi.figureType == 3) {
					l.add(fi.text);
				}
				next = c.moveToNext();
			}
			c.close();
		}
		db.close();
		return l;
	}

    /**
     * 通知の許可を求めるダイアログを表示
     */
    public void showPushPermissionDialog() {
        // Shows the notification permission explanation at most once per start, on the activity
        // last passed to updateScreenLock. If notifications are already enabled, the prompt is
        // only marked as shown. On API 33 and later, when the permission was never requested and
        // no rationale is due, OK requests it; otherwise OK opens the notification settings. If
        // showing fails, the flags are restored so the next updateScreenLock tries again.
        if (!isFirstRun || customBackgroundChanged) {
            return;
        }
        if (!hasActivityRef) {
            return;
        }
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        if (notificationManagerCompat.areNotificationsEnabled()) {
            isFirstRun = false;
            PushTokenManager.markPromptShown(this);
            return;
        }
        // Once requestNotificationPermission has stored its flag, every later prompt sends the
        // user to settings instead of asking again.
        boolean shouldExplainPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS")
                || prefs.getBoolean("pushNotificationPermissionRequested", false);
        boolean canRequestPermission = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && !shouldExplainPermission;
        // Set before show, so a second updateScreenLock while the dialog is open returns at the
        // first check.
        customBackgroundChanged = true;
        isFirstRun = false;
        final boolean canRequest = canRequestPermission;
        final Activity dialogActivity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.push_notification_permission_dialog_title);
        builder.setMessage(canRequest ?
                R.string.push_notification_permission_dialog_message_ask :
                R.string.push_notification_permission_dialog_message_settings);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.push_notification_permission_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PushTokenManager.markPromptShown(AppGlobal.this);
                        customBackgroundChanged = false;
                        if (canRequest) {
                            requestNotificationPermission(dialogActivity);
                        } else {
                            openNotificationSettings(dialogActivity);
                        }
                    }
                });
        try {
            builder.show();
        } catch (Exception e) {
            LogUtil.logDebugWithTag("Push",
                    "通知の許可を説明するダイアログを表示できませんでした：" + e.getLocalizedMessage());
            customBackgroundChanged = false;
            isFirstRun = true;
            PushTokenManager.resetPromptShown();
        }
    }

    /**
     * 存在しない可能性があるDocumentItemを更新
     */
    public DocumentItem updateDocumentFromJson(String jsonData, DocumentItem documentItem) {
    	// Applies one item from a getBookItem reply to its stored record, creating the record when
    	// missing, and saves it. A newer fileVer deletes the local copies and resets the reading
    	// position; a newer coverVer deletes the cached cover. Returns null for null JSON. When
    	// parsing fails part way, it logs the error and returns whatever record it held at that
    	// moment.
    	if (jsonData == null) {
    		return null;
    	}
		final DocumentDatabase db = new DocumentDatabase(this, databaseName);
    	DocumentItem item = documentItem;
    	try {
			JSONObject obj = new JSONObject(jsonData);
			final String fileName = obj.getString("id");
	    	// The passed documentItem is replaced by a fresh database read, so it is returned only
	    	// when parsing fails before this line.
	    	item = db.getFileInfo(shelfId, fileName);
	    	if (item == null) {
	    		// DBに無いエントリーを追加
				item = new DocumentItem();
				item.rowId = -1L;
				item.sectionId = shelfId;
				item.bookId = fileName;
				item.isLocal = 0;
				item.isFolder = obj.getInt("isFolder");
				// ﾌｧｲﾙ属性
				item.itemCount = -1;
				item.version = obj.getInt("fileVer");
				item.coverVersion = obj.getInt("coverVer");
				item.docMargin = 40.0F;
				// ﾌﾞｯｸ固有のﾊﾟﾗﾒｰﾀ
				if (prefs.getBoolean("doublePage", true)) {
					item.doublePage = 1;
				} else {
					item.doublePage = 0;
				}
				item.firstIsCover = obj.getInt("firstIsCover");
				item.direction = obj.getInt("direction");
				item.freeScroll = 0;
				item.curlMode = 1;
	    	}
			item.seqId = obj.getString("seqID");
			// Optional keys get 0 or "" when absent; a missing required key throws and stops the
			// update.
			item.recommend = obj.has("recommend") ? obj.getInt("recommend") : 0;
			item.editDate = obj.has("editDate") ? obj.getString("editDate") : "";
			item.viewName = obj.getString("title");
			item.detail = obj.getString("detail");
			item.userName = obj.has("userName") ? obj.getString("userName") : "";
			item.folderPath = "/";
			item.fileName = fileName;
			item.linkPkgName = obj.getString("pkgName");
			item.linkClsName = obj.getString("clsName");
			item.fileType = obj.getString("fileType");
			if (obj.has("sctDestinationCd")) {
				item.sctDestinationCd = obj.getString("sctDestinationCd");
			}
			// PDFの変換ﾀｲﾌﾟを判別
			String extension = obj.getString("extension");
			if (extension.compareToIgnoreCase("pdf") == 0) {
				// Server PDFs are stored with the extension "spdf", which getFileType also maps to
				// "pdf".
				extension = "spdf";        			
			}
			item.extension = extension;
			item.isNewItem = obj.getInt("isNewItem");
			item.isNewLimit = obj.getString("isNewLimit");
			item.enableSharedMemo = obj.has("enableSharedMemo") ? obj.getInt("enableSharedMemo") : 0;
			item.authority = obj.getInt("authority");
			item.fileSize = obj.getInt("size");
			item.enablePW = obj.getInt("enablePW");
			item.password = obj.getString("password");
			item.totalPage = obj.getInt("pages");
			// 向き設定が0の場合はﾌﾞｯｸ固有のﾊﾟﾗﾒｰﾀを再設定
			if (prefs.orientation == 0) {
				item.firstIsCover = obj.getInt("firstIsCover");
				item.direction = obj.getInt("direction");
				item.docMargin = 40.0F;
				item.freeScroll = 0;
				item.curlMode = 1;
			}
			item.imageIcon = obj.getString("cover");
			item.imageExtension = obj.getString("imageExt");
			item.thumbExtension = obj.getString("thumbExt");
			// ﾌｧｲﾙが更新されていたらキャッシュファイルのｸﾘｱ
			long newVersion = obj.getInt("fileVer");
			// item.version still holds the stored value here, so the comparison sees an update
			// before the value is overwritten below.
			if (newVersion > item.version) {
				deleteDocument(item, "");
				item.lastReadPage = 0;
			}
			item.version = newVersion;
			// ｶﾊﾞｰが更新されていたらｷｬｯｼｭ画像を削除
			long coverVersion = obj.getInt("coverVer");
			if (coverVersion > item.coverVersion) {
				File coverFile = new File(dataPath + "/.data/" + item.bookId + "/thumbs/cover.png");
				// The bookId comes from the server, so the cover is deleted only when its
				// canonical path stays inside dataPath/.data.
				if (isInsideDirectory(new File(dataPath + "/.data/"), coverFile)) {
					coverFile.delete();
				}
			}
			item.coverVersion = coverVersion;
			item.baseSizeFilpg = obj.getInt("baseSizeFilpg");
			// ﾃﾞｰﾀﾍﾞｰｽに保存
			item.rowId = (int) db.saveFileInfo(item);			
			// DeviceID を更新
			saveDeviceId(serverUrl, obj.getLong("deviceID"));
		} catch (Exception e) {
			LogUtil.logDebugWithTag("TEST", e.getLocalizedMessage());
		}
		db.close();
		return item;
    }

    /**
     * Compares canonical paths, with a trailing separator added to the base.
     * "/d/.data/x/cover.png" is inside "/d/.data", but "/d/.data2/x" and "/d/.data/../y" are not.
     * Canonicalization errors count as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
    	try {
    		String basePath = base.getCanonicalPath();
    		if (!basePath.endsWith(File.separator)) {
    			basePath = basePath + File.separator;
    		}
    		return target.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }


	
	/**
	 * Toast表示
	 * @param text 表示する文字列
	 */
	public void showToast(final String text) {
		// Callable from worker threads, because the Toast is created and shown inside a Runnable
		// on the main-thread handler. prefs.maxItems 1000, 1001 and 1010 center it on screen.
		handler.post(new Runnable() {  
			@Override
            public void run() {
				if (toast == null) {
					toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
				} else {
					toast.setText(text);
				}
		     	if (prefs.maxItems == 1000 || prefs.maxItems == 1010 || prefs.maxItems == 1001) {
					toast.setGravity(Gravity.CENTER, 0, 0);
				}
				toast.show();
			}  
	    });
	}
	
	@Override     
	protected void attachBaseContext(Context base) {         
		super.attachBaseContext(base);         
		// MultiDex.install must run in attachBaseContext, before classes from secondary dex files
		// are loaded.
		MultiDex.install(this);
	}

	/**
	 * ﾌｧｲﾙ順をｲﾝﾃﾞｯｸｽ再整列
	 * @param shelfId 本棚番号
	 * @param parent 親ItemのｼｰｹﾝｽIDｽﾄﾘﾝｸﾞ
	 */
	public void reindexDocuments(final int shelfId, String parent) {
		// Renumbers the children of parent by name. Records are loaded into a map keyed by bookId,
		// sorted with DocumentItem.ItemNameComparator, and given sortIndex 0, 1, 2 and so on in
		// that order. scanBookFolder calls it after filling a folder that had no records.
		final DocumentDatabase db = new DocumentDatabase(this, databaseName);
		// 指定したｼｰｹﾝｽIDの親を持つｱｲﾃﾑ
		Map rowMap = new HashMap();
		rowMap.clear();
		Cursor c = db.getFolderCursor(shelfId, parent);
		boolean next = c.moveToFirst();
		while (next) {
			DocumentItem item = new DocumentItem(c);
			rowMap.put(item.bookId, item);
			next = c.moveToNext();
		}
		c.close();
		List tempList = new ArrayList(rowMap.values());
		Collections.sort(tempList, new DocumentItem.ItemNameComparator());
		for (int i = 0; i < tempList.size(); i++) {
			DocumentItem item = (DocumentItem) tempList.get(i);
			item.sortIndex = i; 
			db.updateSortIndex(item);
		}
		db.close();
	}

	/**
	 * 指定したｻｰﾊﾞｰURLに対応するﾕﾆｰｸIDを取得
	 * @param serverUrl ｻｰﾊﾞｰURL
	 * @return ﾕﾆｰｸID
	 */
	public long getDeviceIdForUrl(String serverUrl) {
		// Returns the id saveDeviceId stored for this server, or 0 when none exists. The scheme is
		// stripped the same way, so both methods use one key.
		String host = serverUrl.replaceFirst("(http://|https://)", "");
		long deviceID = prefs.getLong("devID:" + host, 0L);
		return deviceID;
	}

	/**
	 * アカウント情報の取得
	 * @param shelfId 本棚番号
	 * @return 結果のMap (ｱｶｳﾝﾄが無ければnull)
	 */
	public Map getDocumentInfo(int shelfId) {
		// Returns null when shelfId has no account; otherwise returns fetchAccountInfo's result,
		// which can itself be null.
		Map map = null;
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		AccountRecord accountItem = db.getAccount(shelfId);
		if (accountItem != null) {
			map = fetchAccountInfo(accountItem);
		}
		db.close();
		return(map);
	}

	/**
	 * ﾍﾟｰｼﾞ単位の図形情報を取得
	 * @return Map(key:ﾍﾟｰｼﾞ番号,value:図形のList{@link FigureItem})
	 */
	public Map getFiguresByPage(String parent, int fileType) {
		// Groups the stored figures of book parent in the current shelf by page number, each page
		// holding a list in cursor order. The second argument goes straight to getFigureCursor.
		// timestamp holds the row's _id.
		Map figs = new ConcurrentHashMap();
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		Cursor c = db.getFigureCursor(shelfId, parent, 1, fileType);
		if (c != null) {    			
			boolean next = c.moveToFirst();
			while (next) {    				
				FigureItem fi = new FigureItem();
				fi.timestamp = c.getLong(c.getColumnIndex("_id"));
				fi.filePage = c.getInt(c.getColumnIndex("page"));
				fi.figureType = c.getInt(c.getColumnIndex("figType"));
				fi.color = c.getInt(c.getColumnIndex("figColor"));
				fi.width = c.getInt(c.getColumnIndex("figWidth"));
				fi.parse(c.getString(c.getColumnIndex("aryPoint")));
				fi.sequence = c.getInt(c.getColumnIndex("figSeqServer"));
				fi.regOrder = c.getInt(c.getColumnIndex("regOrderServer"));
				fi.regType = c.getInt(c.getColumnIndex("regType"));
				fi.shared = c.getInt(c.getColumnIndex("isShared"));
				fi.editable = c.getInt(c.getColumnIndex("isEditable"));
				if (!figs.containsKey(fi.filePage)) {
					figs.put(fi.filePage, new ArrayList());
				}
				((List)figs.get(fi.filePage)).add(fi);
				next = c.moveToNext();
			}
			c.close();
		}
		db.close();
		return(figs);		
	}

	/**
	 * ｱｶｳﾝﾄ更新  
	 * @param accountItem AccountRecordｱｶｳﾝﾄ
	 * @return 結果のMap (STATUS, SUB, MESSAGE, SectionID)。通信できず履歴も使えない場合はnull
	 */
	public Map fetchAccountInfo(AccountRecord accountItem) {
		// Logs in to an account's server and makes it the current shelf. It checks the SKU, finds
		// the existing shelf for this server and user, and requests getAccountInfo when a network
		// is connected. The result is a map of strings: STATUS ("0" means success), MESSAGE, SUB
		// and SectionID. Without a reply it returns null or reports success from the stored
		// record. A status that ends the login is returned as is. Otherwise the account is saved,
		// its background and bookmarks are synced, and the global fields switch to it.
		DocumentDatabase db = new DocumentDatabase(this, databaseName);
		Map resMap = new ConcurrentHashMap();
		resMap.put("STATUS", "0");
		resMap.put("MESSAGE", "");
		resMap.put("SectionID", "-1");
		    
		// 特定のﾎｽﾄは http:// を https:// に置き換え
	    if (accountItem.serverUrl.startsWith("http://")) {
	        if ((prefs.maxItems == 1000 || prefs.maxItems == 1001 || prefs.maxItems == 1010) && (accountItem.serverUrl.indexOf(".reader-service.example") >= 0 || accountItem.serverUrl.indexOf(".hosted-app.example") >= 0)) {
	    		accountItem.serverUrl = "https://" + accountItem.serverUrl.substring(7);
	    	}
	    }
	    
	    // 指定したSKUがこのアプリに含まれるSKUでないか、SKUが一致しない場合
	    if (!accountItem.sku.equals("")) {
	    	if (!allowedSkuList.contains(accountItem.sku) && !accountItem.sku.equals(prefs.prefsName)) {
				resMap.put("STATUS", "4");
				resMap.put("MESSAGE", getString(R.string.msg_not_allowed_sku));
	    		return(resMap);
	    	}
	    }

		// -1 means no shelf exists yet for this server and user.
		int oldShelfId = db.findAccountID(accountItem.serverUrl, accountItem.userName);
		db.close();       
	    
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		String res = null;
	    if (ni != null && ni.isConnected()) {
	    	try {
				res = requestWithRetry(accountItem.serverUrl + 
						"json/getAccountInfo.php?usr=" + URLEncoder.encode(accountItem.userName, "utf-8") + 
						"&psw=" + URLEncoder.encode(accountItem.userPass, "utf-8") + 
						(accountItem.forceLogin ? "&ra" : "") +
						(accountItem.requireOnline ? "&ni" : "") +
						"&gst=" + accountItem.guestFlag +
	 		    		"&api=" + apiVersion +
    					"&did=" + getDeviceIdForUrl(accountItem.serverUrl) + 
	    				"&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(accountItem.sku), "utf-8") + 
	    	    		"&sig=" + prefs.lastSearch +
						"&isManualLogin=" +	(accountItem.fromDialog ? "1" : "0") +
	    	    		"&versionInfo=" + URLEncoder.encode(versionInfo, "utf-8"),
	    	    		2);
	    	} catch (UnsupportedEncodingException e) {		    	
	    	} 
	    }
	    
		// With no reply, null is returned when there is no stored shelf, when the account is
		// marked needOnline, or when the last attempt timed out. Otherwise the stored lastStatus
		// and shelf id come back with MESSAGE "usedHistory", so the caller can continue from
		// cached data.
		if (res == null) {
			// ｻｰﾊﾞｰｴﾗｰ
		    if (oldShelfId == -1) {
		    	return(null);
		    } else if (accountItem.needOnline == 1) {
		    	return(null);
		    } else if (historyOnlyMode == 1) {
		    	return(null);
		    }
		    // 既にこのｱｶｳﾝﾄの本棚が存在している場合に呼び出し側に渡す情報
	 	    // 旧情報でログインしたように見せかける
			db = new DocumentDatabase(this, databaseName);
	  	    accountItem = db.getAccount(oldShelfId);
	  	    db.close();
	    	resMap.put("STATUS", String.valueOf(accountItem.lastStatus));
			resMap.put("SectionID", String.valueOf(oldShelfId));
			resMap.put("MESSAGE", "usedHistory");
	  	    return(resMap);
		} else if (res.equals("failed")) {
			resMap.put("STATUS", "1");
			return(resMap);
		}
		
		try {
			JSONObject jsonObj = new JSONObject(res);
			int status = jsonObj.has("STATUS") ? jsonObj.getInt("STATUS") : 0;
			int sub = jsonObj.has("SUB") ? jsonObj.getInt("SUB") : 0;

			// STATUS が 1～4 または 8 の場合はここで戻る
			if ((status != 0 && status < 5) || status == 8) {
				resMap.put("STATUS", String.valueOf(status));
				resMap.put("SUB", String.valueOf(sub));
				resMap.put("MESSAGE", jsonObj.getString("MESSAGE"));
				return(resMap);
			}
		
			// Taken from the record passed in, before the reply's version is stored on oldAccount,
			// so updateCustomBackground can compare the two.
			int prevCustoBgSeq = accountItem.customAppBackgroundVersion;
			
			// 本棚に登録
			db = new DocumentDatabase(this, databaseName);
			AccountRecord oldAccount = null;
			if (oldShelfId >= 0) {
				oldAccount = db.getAccount(oldShelfId);
			} else {
				oldAccount = new AccountRecord();
			}
			oldAccount.serverUrl = accountItem.serverUrl;
			oldAccount.guestFlag = accountItem.guestFlag;
			oldAccount.userName = accountItem.userName;
			oldAccount.userPass = accountItem.userPass;
			oldAccount.sku = accountItem.sku;
			oldAccount.userSeqId = jsonObj.has("usrSeqID") ? jsonObj.getInt("usrSeqID") : 0;
			oldAccount.viewName = jsonObj.getString("viewName");
			oldAccount.subject = jsonObj.getString("subject");
			oldAccount.homeSeqId = jsonObj.getString("homeSeqID");
			oldAccount.homeFolderName = jsonObj.getString("homeFolderName");
			oldAccount.googleAnalyticsId = jsonObj.getString("googleAnalyticsID");
			oldAccount.globalSearchEnabled = jsonObj.getInt("globalSearchEnabled");
			oldAccount.tapItemActionDefault = jsonObj.getInt("tapItemActionDefault");
			oldAccount.tapItemActionSelectable = jsonObj.getInt("tapItemActionSelectable");
			oldAccount.summaryUrl = jsonObj.has("summaryURL") ? jsonObj.getString("summaryURL") : "";
			oldAccount.agreementUrl = jsonObj.has("agreementURL") ? jsonObj.getString("agreementURL") : "";
			oldAccount.agreementVersion = jsonObj.has("agreementVersion") ? jsonObj.getInt("agreementVersion") : 0;
			oldAccount.bookDataUrl = jsonObj.has("bookDataURL") ? jsonObj.getString("bookDataURL") : "";
			// Any non-zero tempFlag is stored as 1.
			oldAccount.tempFlag = accountItem.tempFlag != 0 ? 1 : 0;
			oldAccount.lastStatus = jsonObj.has("STATUS") ? jsonObj.getInt("STATUS") : 0;
			oldAccount.enableMeeting = jsonObj.has("enableMeeting") ? jsonObj.getInt("enableMeeting") : 0;
			oldAccount.customAppBackgroundVersion = jsonObj.has("customAppBackgroundVer") ? jsonObj.getInt("customAppBackgroundVer") : 0;
			oldAccount.documentCpEnable = jsonObj.getInt("documentCPEnable");
			oldAccount.offlineViewableDays = jsonObj.getInt("offlineViewableDays");
			if (jsonObj.has("forceLogoutTime")) {
				int forceLogout = jsonObj.getInt("forceLogoutTime") != 0 ? 1 : 0;
				// needOnline becomes 1 when the reply's needOnline is non-zero; otherwise it
				// follows whether forceLogoutTime is non-zero. Without forceLogoutTime, the stored
				// value stays.
				oldAccount.needOnline = jsonObj.has("needOnline") && jsonObj.getInt("needOnline") != 0 ? 1 : forceLogout;
			}
			if (jsonObj.has("reserveServer")) {
				oldAccount.reserveServer = jsonObj.getString("reserveServer");
				oldAccount.reserveUser = jsonObj.getString("reserveUser");
				oldAccount.reservePass = jsonObj.getString("reservePass");
			}
			
			if (prefs.wideMode) {
				if (prefs.maxItems == 3000) {
					// 3000 の場合は設定側の値を使用
					prefs.putString("singleBookAppBookID", prefs.startUrl);
				} else {
					// それ以外はサーバーから取得した値を保存
					prefs.putString("singleBookAppBookID", jsonObj.getString("singleBookAppBookID"));
					prefs.putInt("singleBookAppInitPage", jsonObj.getInt("singleBookAppInitPage"));
					prefs.putInt("singleBookAppTopPage", jsonObj.getInt("singleBookAppTopPage"));
				}
			}
			
			// 会員ｱｶｳﾝﾄの場合に、IDとﾊﾟｽﾜｰﾄﾞを取得
			if (oldAccount.guestFlag == 0) {
				oldAccount.associationUser = jsonObj.has("zengikaiUser") ? jsonObj.getString("zengikaiUser") : "";
				oldAccount.associationPassword = jsonObj.has("zengikaiPassword") ? jsonObj.getString("zengikaiPassword") : "";
				oldAccount.supportUser = jsonObj.has("supportUser") ? jsonObj.getString("supportUser") : "";
				oldAccount.supportPassword = jsonObj.has("supportPassword") ? jsonObj.getString("supportPassword") : "";
				oldAccount.canReadPartnerContent = jsonObj.has("canReadMainichi") ? jsonObj.getInt("canReadMainichi") : 0; 
				oldAccount.withoutServerUpload = jsonObj.has("withoutServerUpload") ? jsonObj.getInt("withoutServerUpload") : 0; 
			} else {
				// Guest accounts are stored as "GUEST" with an empty password, whatever was
				// entered.
				oldAccount.userName = "GUEST";
				oldAccount.userPass = "";
			}
			prefs.putInt("serverAPIVersion", jsonObj.getInt("serverAPIVersion"));
			final boolean isFirst = true;
			
			// 本棚ｱｲﾃﾑを保存
			oldShelfId = db.saveAccount(oldAccount, isFirst);
			oldAccount.rowId = oldShelfId;
			oldAccount.formattedRowId = String.format("%1$06d", oldShelfId);
		
			// ｶｽﾀﾑﾍﾟｰｼﾞ背景の更新
			updateCustomBackground(oldAccount, prevCustoBgSeq, jsonObj.has("customAppBackgroundUrl") ? jsonObj.getString("customAppBackgroundUrl") : "");
			
			// ﾌﾞｯｸﾏｰｸの同期
			if (jsonObj.has("bmEditDate")) {
				Calendar c = DocumentViewUtils.parseCalendar(jsonObj.getString("bmEditDate"), DocumentViewUtils.tokyoZone, null);
				// syncBookmarks contacts the server only when this date differs from the account's
				// stored one.
				syncBookmarks(db, oldAccount, c);
			}

			currentBook = oldAccount;
			serverUrl = oldAccount.serverUrl;
			shelfId = oldAccount.rowId;
			// currentPageIndex keeps the shelf id only for a clean status 0.
			currentPageIndex = status == 0 ? shelfId : -1;
			tempPrefix = oldAccount.formattedRowId;
			
			accountKey = oldAccount.viewName;
			userName = oldAccount.userName;
			password = oldAccount.userPass;
			currentHomeSeqId = oldAccount.homeSeqId;
			currentHomeFolderName = oldAccount.homeFolderName;
			currentSection = oldAccount.guestFlag;
			// isFirst is always true, so currentLoggedIn simply records whether the account is
			// temporary.
			currentLoggedIn = oldAccount.tempFlag != 0 ? isFirst : false;
			cacheVersion = oldAccount.documentCpEnable;
			db.touchAccount(oldAccount);
		
			// DeviceID
			if (jsonObj.has("deviceID")) {
				saveDeviceId(oldAccount.serverUrl, jsonObj.getLong("deviceID"));
			}
			db.close();
			// Push registration is scheduled only for a status 0 account that is not temporary and
			// does not require login.
			if (status == 0 && !oldAccount.isLoginRequired() && oldAccount.tempFlag == 0) {
				PushTokenManager.scheduleSync(
						this,
						PushTokenManager.PushRegistration.fromServerRecord(oldAccount, versionInfo));
			}
			resMap.put("STATUS", String.valueOf(status));
			resMap.put("SectionID", String.valueOf(oldShelfId));
			resMap.put("MESSAGE", jsonObj.has("MESSAGE") ? jsonObj.getString("MESSAGE") : "");
			
		} catch (Exception e) {
	    	// Any JSON or database exception reports STATUS "1", possibly after some of the fields
	    	// above were already saved.
	    	resMap.put("STATUS", "1");
		}
		return(resMap);
	}

    /**
     * Calls fetchHttpText up to maxRetries times with a 5 second read timeout and no pause,
     * returning the first non-null body. An HTTP error status counts as a failure and is retried.
     * historyOnlyMode reflects the last attempt, and a maxRetries below 1 returns null without
     * sending a request.
     */
    public String requestWithRetry(String url, int maxRetries) {
        int attempt = 1;
        String response = null;

        while (attempt <= maxRetries) {
            response = fetchHttpText(url, 5000);
            if (response != null) {
                break;
            }
            attempt++;
        }

        return response;
    }

//######################################################################################
	public int downloadFile(String url, String filePathName, ProgressDialog view)
	{
		// Downloads url to filePathName through a temp file. The screen stays on while view has an
		// owner activity, and the existing file is replaced only after a complete transfer.
		final int
			REQUEST_TIMEOUT  = 5000, // リクエストタイムアウト
			SO_TIMEOUT       = 5000, // ソケットタイムアウト
			BUFFER_SIZE      = 10240;// バッファサイズ

		LogUtil.logDebugWithTag("TEST", url + "   >  " + filePathName);

		int status = 0; // ダウンロードのステータス 1=完了, 0=失敗, -1=ユーザー・キャンセル, -2=空き容量不足
		long size = getAvailableSpace(filePathName);
		// At least 10485760 bytes (10 MiB) must be free before starting; otherwise -2 is returned
		// without touching the network or the target file.
		if (size < 10485760)
			return -2;

		InputStream in = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection connection = null;
		File reservefile = null;

		try
		{
			// The temp file sits in the target's own folder so the later renameTo stays on one
			// filesystem; if it cannot be created, nothing is downloaded and the status stays 0.
			reservefile = File.createTempFile(tempPrefix, null, (new File(filePathName)).getParentFile());
		}
		catch (IOException e) {}

		if (reservefile != null)
		{
			// Assumed successful until a step below changes it.
			status = 1;

			if (view != null)
				setKeepScreenOn(view.getOwnerActivity(), true);

			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(REQUEST_TIMEOUT);
				connection.setReadTimeout(SO_TIMEOUT);
				connection.connect();

				in = connection.getInputStream();
			    bis = new BufferedInputStream(in, BUFFER_SIZE );
			    // ファイル出力ストリーム生成
			    bos = new BufferedOutputStream(new FileOutputStream(reservefile, false),BUFFER_SIZE );
		        byte[]  buf = new byte[BUFFER_SIZE];  //ダウンロード用バッファ
				boolean done = false; // ユーザー・キャンセル時にtrue
		        int read = 0, readsize = 0; // read : read()の戻り値 readsize:読み込み済みのバイト数

			    // The loop stops after the chunk during which the dialog was dismissed; that chunk
			    // is already written, so a cancel leaves a partial temp file that is deleted
			    // below.
			    while ((!done) && (read = bis.read(buf)) != -1)
			    {
			    	bos.write(buf, 0 , read);
			    	readsize += read;

			    	if (view != null)
			    	{
			    		if (!view.isShowing())  // ユーザー・キャンセル
			    		{
				    		done = true;
			    		}
			    		else if (readsize <= view.getMax())
			    		{
			    			view.setProgress(readsize);
			    		}
			    	}
			    }
				bos.flush();
				bos.close();
			    bis.close();

			    // Only a finished download replaces the target: the old file is deleted first
			    // because renameTo may fail when the destination exists. If the rename still
			    // fails, the target is already gone and the status becomes 0.
			    if (!done) // 正常完了時のみ残すファイルを変更
			    {
			    	(new File(filePathName)).delete();
			    	if (!reservefile.renameTo(new File(filePathName)))
			    	{
			    		reservefile.delete();
			    		status = 0;
			    	}
			    }
			    else
			    {
			    	status = -1;
			    	reservefile.delete();
			    }
			}
			catch (Exception e)
			{
				LogUtil.logError(e.getLocalizedMessage());
				// A -1 already set is kept; any other exception counts as a failure.
				if (status != -1)
					status = 0;
			    // Space is checked again after a failure so that a full disk is reported as -2
			    // rather than a generic 0.
			    size = getAvailableSpace(filePathName);

				if (size < 10485760)
					status = -2;
				reservefile.delete();
			}
			finally
			{
				try
				{
					if (connection != null)
						connection.disconnect();

					if (in != null)
					    in.close();
				}
				catch (Exception e)
				{
					LogUtil.logError(e.getLocalizedMessage());
				}
			}
			if (view != null)
				setKeepScreenOn(view.getOwnerActivity(), false);
		}

		return status;
	}
	
	/**
	 * Returns the body as text with lines joined by the system line separator (the trailing
	 * newline is dropped), or null on any failure. historyOnlyMode is left as 0 on success, 1 on a
	 * timeout and -1 on other errors, so callers can read why null came back.
	 */
	public String fetchHttpText(String url, int readTimeout)
	{
		// Only HTTP statuses below 400 give a body. For other statuses getInputStream throws, so
		// the result is null and historyOnlyMode becomes -1.
		final int
			REQUEST_TIMEOUT  = 5000; // リクエストタイムアウト

		HttpURLConnection connection = null;
		InputStream in = null;
		BufferedReader buff = null;
		String result = null;
		StringBuilder sb = new StringBuilder();

		try
		{
			LogUtil.logDebugWithTag("AppGlobal", "getHTTPString " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(REQUEST_TIMEOUT);
			connection.setReadTimeout(readTimeout);
			connection.connect();

			in = connection.getInputStream();
		    buff = new BufferedReader(new InputStreamReader(in));

		    String line;
		    int i=0;
	        // The first line is appended without a separator; each later one gets one in front.
	        while ((line = buff.readLine()) != null)
	        {
	            if (i++ > 0)
	            	sb.append(System.lineSeparator());
	            sb.append(line);
	        }
			result = sb.toString();
			historyOnlyMode = 0; // 正常完了
		}
		catch (SocketTimeoutException err)
		{
			historyOnlyMode = 1; // タイムアウト
		}
		catch (Exception e)
		{
			LogUtil.logError(e.getLocalizedMessage());
			historyOnlyMode = -1;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.disconnect();

				if (buff != null)
					buff.close();
				if (in != null)
				    in.close();
			}
			catch (Exception e)
			{
				LogUtil.logError(e.getLocalizedMessage());
			}
		}

		return result;
	}

//######################################################################################
	public Map findMapWithRetry(String url, int maxRetryCount)
	{
		// Unlike requestWithRetry, an HTTP error status returns a non-null map and ends the
		// retries, so the caller sees the status code.
		Map map = null;

		// Makes up to maxRetryCount attempts with no delay between them; zero or a negative count
		// makes none and returns null.
		for (int i = 1; i <= maxRetryCount; i++)
		{
			map = getHTTPStringWithStatus(url, 5000);
			if (map != null)
				break; // 成功 → ループ抜ける
		}

		return map;
	}

//######################################################################################
	public synchronized void syncBooksFromJson(String jsonString, String folderId)
	{
		// Synchronized on this Application together with scanBookFolder, so only one of the two
		// folder syncs runs at a time. Given a folder's book list JSON from the server, it updates
		// the folder's detail, upserts every listed item inside a transaction, downloads missing
		// covers, deletes the records and files of items the server no longer lists, and saves the
		// device id. If getFileInfo yields no folder record, the resulting exception is caught and
		// logged.
		if (jsonString == null)
			return;

		final String key_books = "books";
		final String key_detail = "detail";
		
	    DocumentDatabase bookDb = new DocumentDatabase(this, databaseName);
	    jp.TorviVex.SideBooks.DocumentView.DocumentItem folder = null;

		try
	    {
			JSONObject jsonObj = new JSONObject(jsonString);
		    JSONArray jsonArray = jsonObj.getJSONArray(key_books);

		    folder = bookDb.getFileInfo(shelfId, folderId);
			folder.detail = jsonObj.getString(key_detail);
			bookDb.saveFileInfo(folder);

			String fileId;
			int cnt = jsonArray.length();

			jp.TorviVex.SideBooks.DocumentView.DocumentItem doc = null;
			// Starts with every child stored now. Ids found in the JSON are removed, so what
			// remains at the end is deleted.
			ArrayList<String> listIdentifier = new ArrayList<String>();
			ArrayList<DocumentItem> covers = new ArrayList<DocumentItem>();
			JSONObject jsonDoc;
			
			// データベースとホルダーの中身を比較用に配列に保存
			Cursor cursor = bookDb.getFolderCursor(shelfId, folderId);
			boolean result = cursor.moveToFirst();

			while (result)
			{
				doc = new jp.TorviVex.SideBooks.DocumentView.DocumentItem(cursor);
				listIdentifier.add(doc.bookId);
				result = cursor.moveToNext();
			}
			cursor.close();

			SQLiteDatabase db = bookDb.getWritableDatabase();

			db.beginTransaction();
			try {
			for (int i = 0; i < cnt; i++)
			{
				jsonDoc = jsonArray.getJSONObject(i);
				fileId = jsonDoc.getString("id");
				// Ids that would resolve outside dataPath/.data (for example "../x") are skipped,
				// since the id is used as a folder name under that path.
				if (!isWithinDataFolder(fileId))
					continue;
				doc = bookDb.getFileInfo(shelfId, fileId);

				if (doc == null)
				{
					// New records take the server's layout values once; later syncs keep the local
					// values unless prefs.orientation is 0.
					doc = new jp.TorviVex.SideBooks.DocumentView.DocumentItem();
					doc.rowId = -1;
					doc.sectionId = shelfId;
					doc.bookId = fileId;
					doc.isLocal = 0;
					doc.isFolder = jsonDoc.getInt("isFolder");
					doc.isSeparator = jsonDoc.getInt("isSeparator");
					doc.itemCount = -1;
					doc.version = jsonDoc.getInt("fileVer");
					doc.coverVersion = jsonDoc.getInt("coverVer");
					doc.docMargin = 40;
					doc.doublePage = prefs.getBoolean("doublePage", true) ? 1 : 0;
					doc.firstIsCover = jsonDoc.getInt("firstIsCover");
					doc.direction = jsonDoc.getInt("direction");
					doc.freeScroll = 0;
					doc.curlMode = 1;
				}

				doc.seqId = jsonDoc.getString("seqID");
				// The order in the server list becomes the display order: item i gets sortOrder i.
				doc.sortIndex = i;
				doc.recommend = (jsonDoc.has("recommend")) ? jsonDoc.getInt("recommend") : 0;
				doc.editDate = (jsonDoc.has("editDate")) ? jsonDoc.getString("editDate") : "";
				doc.viewName = jsonDoc.getString("title");
				doc.detail = jsonDoc.getString("detail");
				doc.userName = (jsonDoc.has("userName")) ? jsonDoc.getString("userName") : "";
				doc.folderPath = "/";
				doc.folderId = folderId;
				doc.fileName = fileId;
				doc.linkPkgName = jsonDoc.getString("pkgName");
				doc.linkClsName = jsonDoc.getString("clsName");
				doc.fileType = jsonDoc.getString("fileType");
				if (jsonDoc.has("sctDestinationCd"))
					doc.sctDestinationCd = jsonDoc.getString("sctDestinationCd");
				doc.extension = jsonDoc.getString("extension");
				// Server "pdf" entries, in any case, are stored with the extension "spdf".
				if (doc.extension.compareToIgnoreCase("pdf") == 0)
					doc.extension = "spdf";
				doc.isNewItem = jsonDoc.getInt("isNewItem");
				doc.isNewLimit = jsonDoc.getString("isNewLimit");
				if (isAllowed(doc))
				{
					// Figure flags are taken only for books isAllowed accepts; other books keep
					// their stored values.
					doc.hasFigure = jsonDoc.getInt("hasFigure");
					doc.hasSharedFigure = jsonDoc.getInt("hasSharedFigure");
				}
				doc.enableSharedMemo = (jsonDoc.has("enableSharedMemo")) ? jsonDoc.getInt("enableSharedMemo") : 0;

				doc.authority = jsonDoc.getInt("authority");
				doc.fileSize = jsonDoc.getInt("size");
				doc.enablePW = jsonDoc.getInt("enablePW");
				doc.password = jsonDoc.getString("password");
				doc.totalPage = jsonDoc.getInt("pages");
				// In view setting mode 0 the server's layout values overwrite the local ones on
				// every sync; in other modes only new records take them.
				if (prefs.orientation == 0)
				{
					doc.firstIsCover = jsonDoc.getInt("firstIsCover");
					doc.direction = jsonDoc.getInt("direction");
					doc.docMargin = 40;
					doc.freeScroll = 0;
					doc.curlMode = 1;
				}
				doc.imageIcon = jsonDoc.getString("cover");
				doc.imageExtension = jsonDoc.getString("imageExt");
				doc.thumbExtension = jsonDoc.getString("thumbExt");
				long fileVer = jsonDoc.getInt("fileVer");
				// A newer file version drops the local copies and marks the book as not
				// downloaded; a newer cover version only deletes the cached cover image.
				if (fileVer > doc.version) {
					deleteDocument(doc, "");
					doc.lastReadPage = 0;
				}
				doc.version = fileVer;
				long coverVer = jsonDoc.getInt("coverVer");
				// Ids reaching this point have already passed isWithinDataFolder, so the cover
				// path stays under dataPath/.data.
				if (coverVer > doc.coverVersion) {
					String destFilePath = dataPath + "/.data/" + doc.bookId + "/thumbs/cover.png";
					File fd = new File(destFilePath);
					fd.delete();
				}
				doc.coverVersion = coverVer;
				doc.baseSizeFilpg = jsonDoc.getInt("baseSizeFilpg");

				bookDb.saveFileInfo(doc);
				covers.add(doc);
				// サーバーに存在する本は削除対象から外す
				listIdentifier.remove(jsonDoc.getString("id"));
			}

			// Deletions happen after the transaction is committed, so an exception during the
			// update loop rolls back the transaction and skips the deleting step.
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// 表紙画像（cover）が無ければ取得する
			for (DocumentItem item : covers)
			{
				// Covers are fetched after the commit, one by one on this thread with
				// downloadFile, so a long list keeps the caller waiting. A cover that already
				// exists is not downloaded again.
				File coverFile = new File(dataPath + "/.data/" + item.bookId + "/thumbs/cover.png");
				// Items with an empty cover URL are skipped.
				if (!item.imageIcon.equals("") && !coverFile.exists())
				{
					coverFile.getParentFile().mkdirs();
					downloadFile(item.imageIcon, coverFile.getPath(), null);
				}
			}

			int i = 0;
			int max = listIdentifier.size();

			// サーバーから無くなった本を削除
			for (i = 0; i < max; i++)
			{
				String identifier = listIdentifier.get(i);
				doc = bookDb.getFileInfo(shelfId, identifier);
				if ((doc != null) && (!doc.bookId.equals("")))
				{
					deleteDocument(doc, "");
					// deleteDocument removes the files, and deleteFolderTree then removes the
					// database records.
					bookDb.deleteFolderTree(shelfId, doc, dataPath);
				}
			}

			// The deviceID key is required. Without it the exception is logged, after all the
			// other work was already done.
			saveDeviceId(serverUrl, jsonObj.getLong("deviceID"));
		}
		catch(Exception e)
		{
			LogUtil.logDebugWithTag("TEST", e.getLocalizedMessage());
		}

		bookDb.close();

		if (folder != null)
			folder.seqId.equals("");
	}

//######################################################################################
	private boolean isWithinDataFolder(String id)
	{
		// "../x" resolves to dataPath/x and is rejected, while "abc" is accepted. "" resolves to
		// the base itself and is rejected, because a separator must follow the base.
		try
		{
			File base = new File(dataPath + "/.data").getCanonicalFile();
			File target = new File(base, id).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

//######################################################################################
	public synchronized void scanBookFolder(String folderId)
	{
	    // Reconciles the database children of a device folder with what is really in it. Every
	    // visible file with a supported extension and every visible subfolder gets a record, a
	    // changed file size clears the book's cached data, and records with nothing left on disk
	    // are deleted with their files. When the folder had no records before and something was
	    // added, the children are numbered by name.
	    DocumentDatabase bookDb = new DocumentDatabase(this, databaseName);
	    jp.TorviVex.SideBooks.DocumentView.DocumentItem folder = bookDb.getFileInfo(shelfId, folderId);
	    ArrayList<String> listIdentifier = new ArrayList<String>();
		jp.TorviVex.SideBooks.DocumentView.DocumentItem doc = null;
		
		// データベースとホルダーの中身を比較用に配列に保存
		Cursor cursor = bookDb.getFolderCursor(shelfId, folderId);
		// The count is taken before the scan so that the reindex at the end can tell a first scan
		// from a rescan.
		int cnt = cursor.getCount();
		boolean result = cursor.moveToFirst();

		while (result)
		{
			doc = new jp.TorviVex.SideBooks.DocumentView.DocumentItem(cursor);
			listIdentifier.add(doc.bookId);
			result = cursor.moveToNext();
		}
		cursor.close();

		resolveDocumentPaths(folder);
	    // For a folder at folderPath "/" named "Comics", the children are recorded under
	    // "/Comics/".
	    String destFolderPath = folder.folderPath + folder.fileName + "/";
		StorageFile fileDir;

	    if (isOfflineMode)
	    	fileDir = new StorageFile(folder.directoryPath + folder.fileName + "/", folder.searchKey, getApplicationContext());
	    else
	    	fileDir = new StorageFile(folder.directoryPath + folder.fileName + "/", null, getApplicationContext());

		SQLiteDatabase db = bookDb.getWritableDatabase();
		db.beginTransaction();

		boolean insertFlag = false;
		StorageFile[] files = fileDir.listFiles();
		// A folder that cannot be listed ends the transaction without marking it successful and
		// leaves every record untouched.
		if (files == null)
		{
			db.endTransaction();
			bookDb.close();
			return;
		}

		for (StorageFile file: files)
		{
			if (!file.exists())
				continue;

			String name = file.getName();

			if (!file.isDirectory())
			{
				String ext = "";
				String baseName = "";
				int point = name.lastIndexOf(".");
				// A name without a dot, or one whose only dot comes first, keeps an empty
				// extension and is then dropped by getFileType unless "" is accepted there.
				if (point > 0)
				{
					baseName = name.substring(0,point);
					ext = name.substring(point + 1);
				}

				if (getFileType(ext) == null)
					continue;

				if (name.startsWith("."))
					continue;

				// 既存データベースの確認をする
				doc = bookDb.findFileInfo(shelfId, folderId, destFolderPath, baseName, ext);
				// Existing records are matched on folder, path, base name and extension, so a
				// renamed file gets a new record and its old record is deleted below.
				if (doc != null)
				{
					// A change in size is the only thing taken as a change to a local file; a
					// rewrite that keeps the same length keeps the cached data.
					if (doc.fileSize != file.getLength())
					{
						deleteDocument(doc, "CacheOnly");
						doc.lastReadPage = 0;
						doc.fileSize = file.getLength();
					}
				}
				else
				{
					String fileId = createUuid();
					doc = new jp.TorviVex.SideBooks.DocumentView.DocumentItem();
					doc.rowId = -1;
					doc.sectionId = shelfId;
					doc.folderId = folderId;
					doc.bookId = fileId;
					doc.isLocal = 1;
					doc.folderPath = destFolderPath;
					doc.fileName = baseName;
					doc.extension = ext;
					doc.isFolder = 0;
					doc.viewName = baseName;
					// Device books use the file's modification time as their version.
					doc.version = file.getLastModified();
					doc.fileSize = file.getLength();
					// New entries go after the current last one; getMaxSortIndex is called again
					// for each insert within the same transaction.
					doc.sortIndex = bookDb.getMaxSortIndex(shelfId, folderId) + 1;
					doc.authority = 900;
					doc.totalPage = 0;
					doc.docMargin = 40;
					doc.doublePage = prefs.getBoolean("doublePage", true) ? 1 : 0;
					doc.firstIsCover = 1;
					doc.direction = 0;
					doc.freeScroll = 0;
					doc.curlMode = 1;
					doc.imageExtension = "png";
					doc.thumbExtension = "png";
					doc.lastReadPage = 0;

					insertFlag = true;
				}
			}
			else
			{
				if (name.startsWith("."))
					continue;

				// サブフォルダは中身がなくても許可
				// 既存データベースの確認をする

				doc = bookDb.findFileInfo(shelfId, folderId, destFolderPath, name, "");
				if (doc == null)
				{
					String fileId = createUuid();
					doc = new jp.TorviVex.SideBooks.DocumentView.DocumentItem();
					doc.rowId = -1;
					doc.sectionId = shelfId;
					doc.folderId = folderId;
					doc.bookId = fileId;
					doc.isLocal = 1;
					doc.folderPath = destFolderPath;
					doc.fileName = name;
					doc.isFolder = 1;
					doc.itemCount = -1;
					doc.viewName = name;
					doc.sortIndex = bookDb.getMaxSortIndex(shelfId, folderId) + 1;
					doc.authority = 900;
					doc.docMargin = 40;
					doc.doublePage = prefs.getBoolean("doublePage", true) ? 1 : 0;
					doc.firstIsCover = 1;
					doc.direction = 0;
					doc.freeScroll = 0;
					doc.curlMode = 1;

					insertFlag = true;
				}
			}

			if (doc != null)
			{
				bookDb.saveFileInfo(doc);
				// Removing the id keeps this record out of the deletion step below.
				listIdentifier.remove(doc.bookId);
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		int i = 0;
		int max = listIdentifier.size();

		// フォルダから無くなった本を削除
		for (i = 0; i < max; i++)
		{
			String identifier = listIdentifier.get(i);
			doc = bookDb.getFileInfo(shelfId, identifier);
			if ((doc != null) && (!doc.bookId.equals("")))
			{
				deleteDocument(doc, "");
				bookDb.deleteFolderTree(shelfId, doc, dataPath);
			}
		}
		// The reindex only runs when the folder had no records before this scan and at least one
		// was added.
		if (cnt == 0 && insertFlag)
		{
			reindexDocuments(shelfId, folderId);
		}

		bookDb.close();
	}

//######################################################################################
	public void openUnlockScreen(Activity owner)
	{
        // Shows the unlock screen over the owner activity with a fade transition.
        Intent intent = new Intent( getApplicationContext(), AppUnLockActivity.class);
        owner.startActivity(intent);
		owner.overridePendingTransition(R.anim.fadein, R.anim.fadein);
	}

    /**
     * Tells whether the book list JSON for folderId differs enough from the database to need
     * syncBooksFromJson. It returns true when a stored book lacks its cover file, when the counts
     * differ, or when a listed item is missing, has no seqId or has another title. It also returns
     * true when a newer file or cover version or different figure or shared-memo flags are listed,
     * or when a stored item is not listed. The JSON's deviceID is saved as a side effect; on an
     * error the result reached so far is returned.
     */
    public boolean needsSync(String bookList, String folderId) {
        // 同期が必要な本があるかどうかを判定
        boolean result = false;
        if (bookList == null) return false;
        try{
            // 書籍リストデータ取得
            JSONObject bookListJson = new JSONObject(bookList);
            JSONArray books = bookListJson.getJSONArray("books");
            int bookSize = books.length();
            DocumentDatabase db = new DocumentDatabase(this, databaseName);
            ArrayList ids = new ArrayList();
            Cursor cursor = db.getFolderCursor(shelfId, folderId);
            boolean next = cursor.moveToFirst();
            while(next){
                DocumentItem d = new DocumentItem(cursor);
                if(d.isFolder == 0){
                    if(!(new File(dataPath + "/.data/" + d.bookId + "/thumbs/cover.png")).exists()) result = true;
                }
                ids.add(d.bookId);
                next = cursor.moveToNext();
            }
            cursor.close();
            if(bookSize >= 0 && bookSize != ids.size()) result = true;
            if(!result){
                for(int i=0; i < bookSize; i++){
                    JSONObject eachBook = books.getJSONObject(i);
                    String id = eachBook.getString("id");
                    DocumentItem d = db.getFileInfo(shelfId, id);
                    if(d == null || d.seqId.equals("") || !d.viewName.equals(eachBook.getString("title"))){
                        result = true;
                        break;
                    }
                    long fileVer = eachBook.getInt("fileVer");
                    if(fileVer > d.version){
                        result = true;
                        break;
                    }
                    d.version = fileVer;
                    if(d.coverVersion >= eachBook.getInt("coverVer") && d.hasFigure == eachBook.getInt("hasFigure") && d.hasSharedFigure == eachBook.getInt("hasSharedFigure") && d.enableSharedMemo == (eachBook.has("enableSharedMemo") ? eachBook.getInt("enableSharedMemo") : 0)){
                        // ids ends up holding only the stored children that were not matched to a
                        // listed item.
                        ids.remove(id);
                    }else{
                        result = true;
                        break;
                    }
                }
                // 本棚以外のデータがあっても同期対象扱いにする
                for(Object e : ids) {
                    DocumentItem d = db.getFileInfo(shelfId, (String)e);
                    if(d != null && !d.bookId.equals("")) {
                        result = true;
                        break;
                    }
                }
            }
            db.close();
            
            long newDeviceId = bookListJson.getLong("deviceID");
            saveDeviceId(serverUrl, newDeviceId);
        }catch (Exception e){
            LogUtil.logDebugWithTag("TEST", e.getLocalizedMessage());
        }
        return result;
    }
    /**
     * Tells whether a device folder's records are incomplete. A stored book without password
     * protection, or with a stored password, that lacks its cover file counts as incomplete, and
     * so does a bookSize different from the stored count. On disk, a visible subfolder without a
     * record or cover, a supported file without a record or with a different size, or a stored
     * child not found all return true. Returns false when the folder cannot be listed.
     */
    public boolean isBookIncomplete(String folderId, int bookSize) {
        // フォルダ同期完了判定
        boolean needsSync = false;
        DocumentDatabase db = new DocumentDatabase(this, databaseName);
        DocumentItem d = db.getFileInfo(shelfId, folderId);
        ArrayList ids = new ArrayList();
        Cursor cursor = db.getFolderCursor(shelfId, folderId);
        boolean next = cursor.moveToFirst();
        while(next){
            DocumentItem w = new DocumentItem(cursor);
            if(w.isFolder == 0){
                if(!(new File(dataPath + "/.data/" + w.bookId + "/thumbs/cover.png")).exists()
                        && (w.enablePW == 0 || !w.password.equals(""))) needsSync = true;
            }
            ids.add(w.bookId);
            next = cursor.moveToNext();
        }
        cursor.close();
        if(bookSize >= 0 && bookSize != ids.size()) needsSync = true;
        if (!needsSync) {
            // JSON取得書籍数と本棚書籍数が同一の場合で個々の書籍に欠損が無いか確認する
            resolveDocumentPaths(d);
            String folderPath = d.folderPath + d.fileName + "/";
            StorageFile directory = isOfflineMode
                    ? new StorageFile(d.directoryPath + d.fileName + "/", d.searchKey, getApplicationContext())
                    : new StorageFile(d.directoryPath + d.fileName + "/", null, getApplicationContext());
            StorageFile[] files = directory.listFiles();
            if (files == null) return false;
            for(int i=0, k=files.length; i < k; i++){
                if(files[i].canRead()){
                    String shortFileName = files[i].getName();
                    DocumentItem entry = null;
                    if (files[i].isDirectory()){
                        if(!shortFileName.startsWith(".")){
                            entry = db.findFileInfo(shelfId, folderId, folderPath, shortFileName, "");
                            if (entry == null || !(new File(dataPath + "/.data/" + entry.bookId + "/thumbs/cover.png")).exists()){
                                needsSync = true;
                                break;
                            }
                        }
                    }else{
                        String fileName = "";
                        String extension = "";
                        int pos = shortFileName.lastIndexOf(".");
                        if (pos > 0){
                            fileName = shortFileName.substring(0, pos);
                            extension = shortFileName.substring(pos + 1);
                        }
                        if(getFileType(extension) != null && !shortFileName.startsWith(".")) {
                            entry = db.findFileInfo(shelfId, folderId, folderPath, fileName, extension);
                            if (entry == null || entry.fileSize != files[i].getLength()){
                                needsSync = true;
                                break;
                            }
                        }
                    }
                    // Matched records are removed, so the entries left afterwards are records with
                    // no file on disk.
                    if(entry != null) ids.remove(entry.bookId);
                }
            }
            if(ids.size() > 0) needsSync = true;
        }
        db.close();
        return needsSync;
    }
    /**
     * Counts only for device folders: visible subfolders, and visible files whose extension
     * getFileType accepts. Returns {folderCount, bookCount}, and {0, 0} for anything else or an
     * unreadable folder.
     */
    public int[] countBookEntries(DocumentItem d) { // 書籍フォルダ内の書籍とフォルダの件数取得
        int folderCount = 0;
        int bookCount = 0;
        if(d.isLocal == 1 && d.isFolder == 1) {
            StorageFile directory = isOfflineMode
                    ? new StorageFile(d.directoryPath + d.fileName + "/", d.searchKey, getApplicationContext())
                    : new StorageFile(d.directoryPath + d.fileName + "/", null, getApplicationContext());
            StorageFile[] files = directory.listFiles();
            if (files != null){
                for (StorageFile file : files) {
                    String shortFileName = file.getName();
                    if(!shortFileName.startsWith(".")){
                        if (file.isDirectory()) {
                            folderCount++;
                        } else {
                            if(shortFileName.lastIndexOf(".") > 0) {
                                if (getFileType(shortFileName.substring(shortFileName.lastIndexOf(".") + 1)) != null) bookCount++;
                            }
                        }
                    }
                }
            }
        }
        return new int[]{folderCount, bookCount};
    }
    /**
     * Moves a book's figures to the newer server handling. uploadFigureData first sends the local
     * figures. Only if that succeeds is figureApiVersion set to 3, every stored figure of the book
     * deleted, and the full list downloaded from getFigureData with maxRegOrder 0 and inserted,
     * after which figuresFetched is set. The second argument is passed on to getFiguresByPage,
     * whose result is always returned.
     */
    public Map fetchFigureData(DocumentItem document, int totalPageNum) {
        boolean scoreChanged = uploadFigureData(document);
        if(scoreChanged){
            DocumentDatabase db = new DocumentDatabase(this, databaseName);
            document.figureApiVersion = 3;
            document.figureEdited = 0;
            // The delete and the version change are saved before the download, so a failed
            // download leaves the book with no local figures and version 3 stored.
            db.deleteBookFigures(shelfId, document.bookId, null);
            db.saveFileInfo(document);
            try {
                String jsonMemoList = null;
                try {
                    String urlBuf = serverUrl + "json/getFigureData.php?usr=" + URLEncoder.encode(userName, "utf-8") + "&psw=" + URLEncoder.encode(password, "utf-8") + "&gst=" + currentSection + "&api=" + apiVersion + "&id=" + document.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(currentBook.sku), "utf-8") + "&sig=" + prefs.lastSearch + "&maxRegOrder=" + 0;
                    jsonMemoList = requestWithRetry(urlBuf, 2);
                } catch (UnsupportedEncodingException e) {
                    return getFiguresByPage(document.bookId, totalPageNum);
                }
                if (jsonMemoList == null) return getFiguresByPage(document.bookId, totalPageNum);
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(jsonMemoList);
                } catch (Exception e) {
                    return getFiguresByPage(document.bookId, totalPageNum);
                }
                JSONArray figures = jsonObj.optJSONArray("figures");
                if (figures == null) return getFiguresByPage(document.bookId, totalPageNum);
                try {
                    for(int i=0; figures.length()>i; i++){
                        JSONObject f = figures.getJSONObject(i);
                        FigureItem figure = new FigureItem(f);
                        db.insertFigure(shelfId, document.bookId, figure);
                    }
                    if (jsonObj.has("maxRegOrder")) document.viewCount = jsonObj.getInt("maxRegOrder");
                    if (jsonObj.has("nextMemoDownloadTimestamp")) nextMemoDownloadTime = jsonObj.getInt("nextMemoDownloadTimestamp");
                    figuresFetched = true;
            	} catch (Exception e) {
                    return getFiguresByPage(document.bookId, totalPageNum);
                }
                return getFiguresByPage(document.bookId, totalPageNum);
            } finally {
                db.close();
            }
        }
        return getFiguresByPage(document.bookId, totalPageNum);
    }

    // 追加した書籍のbookIdを返す。失敗時はnull
    public String insertBookFromFile(String bookListIndex, String folderPath, StorageFile f) {
        // Registers a file already in local storage as a shelf 0 book in folder bookListIndex at
        // folderPath, and returns its new UUID bookId, or null for a null file. The name is split
        // at the last dot: "a.b.pdf" gives "a.b" and "pdf", while a name with no dot or only a
        // leading dot gets an empty name and extension. MediaStore is told about the file first.
        if (f == null) return null;
        updateMediaStore(f.getFile(), "insert", false);
        String fileBaseName = "";
        String fileExtension = "";
        String fileName = f.getName();
        if(fileName.lastIndexOf(".") > 0) {
            fileBaseName = fileName.substring(0, fileName.lastIndexOf("."));
            fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        String bookAssetId = createUuid();
        DocumentDatabase db = new DocumentDatabase(this, databaseName);
        DocumentItem documentItem = new DocumentItem();
        documentItem.rowId = -1;
        documentItem.sectionId = 0;
        documentItem.folderId = bookListIndex;
        documentItem.bookId = bookAssetId;
        documentItem.isLocal = 1;
        documentItem.folderPath = folderPath;
        documentItem.fileName = fileBaseName;
        documentItem.extension = fileExtension;
        documentItem.isFolder = 0;
        documentItem.viewName = fileBaseName;
        documentItem.version = f.getLastModified();
        documentItem.fileSize = f.getLength();
        documentItem.sortIndex = db.getMaxSortIndex(0, bookListIndex) + 1;
        documentItem.authority = 900;
        documentItem.totalPage = 0;
        documentItem.firstIsCover = 1;
        documentItem.direction = 0;
        documentItem.docMargin = 40f;
        documentItem.curlMode = 1;
        documentItem.imageExtension = "png";
        documentItem.thumbExtension = "png";
        documentItem.lastReadPage = 0;
        db.saveFileInfo(documentItem);
        db.close();
        return bookAssetId;
    }
    /**
     * Shows the purchase dialog only when isScopedStorage is true; otherwise it returns false
     * without showing anything.
     */
    public boolean requestPurchaseDialog(Activity activity) {
        if(isScopedStorage()){
            return PurchaseDialog.getInstance(this).show(activity);
        }
        return false;
    }
    /**
     * Uploads the memo images the server named. document.tag is dataPath/.data/<bookId>, so
     * "../../.memoImages/" is dataPath/.memoImages. Names whose canonical path leaves that folder
     * are skipped, as are files that do not exist. Every error is swallowed, and an encoding
     * failure leaves urlBuf empty.
     */
    public void uploadFigureImages(DocumentItem document, JSONArray messages) {
        if (messages != null && messages.length() > 0) {
            try {
                String urlBuf = "";
                try {
                    urlBuf = serverUrl + "json/uploadFigureFile.php?usr=" + URLEncoder.encode(userName, "utf-8") + "&psw=" + URLEncoder.encode(password, "utf-8") + "&gst=" + currentSection + "&api=" + apiVersion + "&id=" + document.bookId + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(currentBook.sku), "utf-8") + "&sig=" + prefs.lastSearch;
                } catch (UnsupportedEncodingException ignored) {}
                String memoImageDirPath = new File(document.tag + "/../../.memoImages/").getCanonicalPath() + File.separator;
                for (int i = 0; i < messages.length(); i++) {
                    String fileName = messages.getString(i);
                    File naunFileList = new File(document.tag + "/../../.memoImages/" + fileName);
                    if (!naunFileList.getCanonicalPath().startsWith(memoImageDirPath)) continue;
                    if (naunFileList.exists()) {
                        LogUtil.logDebug("UPLOAD" + naunFileList.getAbsolutePath());
                        uploadFile(urlBuf, naunFileList.getAbsolutePath());
                    }
                }
            } catch (Exception ignored) {}
        }
    }
    /**
     * A true call stores the activity weakly for the push prompt, opens the unlock screen on the
     * very first call when "appStartLock" is on, applies the brightness preference, and cancels a
     * pending delayed lock. A false call schedules the unlock screen 1.5 seconds later, so a true
     * call within that time cancels it. Returns whether the unlock screen was opened immediately.
     */
    public boolean updateScreenLock(Activity activity, boolean lock) {
        if(lock) {
            if (activity != null) {
                activityRef = new WeakReference(activity);
                hasActivityRef = true;
            }
        } else {
            hasActivityRef = false;
        }
        if(lock) {
            boolean result = false;
            if (autoSync && activity != null & prefs.getBoolean("appStartLock", false)) {
                openUnlockScreen(activity);
                result = true;
            }
            if (activity != null) {
                prefs.getInt("brightness", -1);
                boolean useDeviceBright = prefs.getBoolean("brightnessUseDevice", true);
                // -1 tells the window to follow the system brightness; otherwise the 0 to 100
                // preference becomes a value from 0.0 to 1.0.
                float newBright = -1;
                if (!useDeviceBright) newBright = prefs.getInt("brightness", 100) / 100f;
                // A stored 0 becomes 0.01.
                if (newBright == 0) newBright = 0.01f;
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = newBright;
                activity.getWindow().setAttributes(lp);
            }
            autoSync = false;
            handler.removeCallbacks(delayedLockRunnable);
            showPushPermissionDialog();
            return result;
        } else {
            delayedLockRunnable = new Runnable() {
                @Override
                public void run() {
                    if (activity != null & prefs.getBoolean("appStartLock", false)) openUnlockScreen(activity);
                }
            };
            handler.postDelayed(delayedLockRunnable, 1500);
            return false;
        }
    }

    /**
     * Authority below 200 gives 0, and 200 to 299 gives 1. 300 or more gives 3 when the file
     * exists on storage and 2 when it still has to be downloaded; loadDocument acts on these
     * levels. For example, authority 250 gives 1.
     */
    public int getBookUpdateLevel(DocumentItem document){
        int result = 0;
        if(document.authority >= 200){
            if(document.authority >= 300){
                StorageFile directory = new StorageFile(document.directoryPath + document.fileName + "." + document.extension , document.searchKey, getApplicationContext());
                if(directory.exists()) return 3;
                else return 2;
            }else{
                return 1;
            }
        }
        return result;
    }
    /**
     * Sends one setDeviceApply request for the account when connected and returns STATUS and
     * MESSAGE as strings. Returns null when offline, when there is no reply, or when the reply
     * lacks those keys.
     */
    public Map applyDeviceRegistration(AccountRecord accountRecord) {
        String responseResult = null;
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String urlBuf = "";
            try {
                urlBuf = accountRecord.serverUrl + "json/setDeviceApply.php?usr=" + URLEncoder.encode(accountRecord.userName, "utf-8") + "&psw=" + URLEncoder.encode(accountRecord.userPass, "utf-8") + "&gst=" + accountRecord.guestFlag + "&api=" + apiVersion + "&did=" + getDeviceIdForUrl(accountRecord.serverUrl) + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(accountRecord.sku), "utf-8") + "&sig=" + prefs.lastSearch;
                responseResult = requestWithRetry(urlBuf, 1);
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (responseResult != null) {
            try{
                JSONObject jsonObj = new JSONObject(responseResult);
                Map result = new ConcurrentHashMap();
                result.put("STATUS", String.valueOf(jsonObj.getInt("STATUS")));
                result.put("MESSAGE", jsonObj.getString("MESSAGE"));
                return result;
            }catch(Exception e){
                return null;
            }
        }else {
            return null;
        }
    }
    /**
     * Looks the book up with firstIfEmpty true, so the stored record is used when the server gives
     * nothing.
     */
    public DocumentItem getBookById(String documentId){
        return this.findBook(documentId, true);
    }
    public void onBookChanged(String documentId) {
    
    }
    public DocumentItem getBookByKey(String key){
        return this.findBook(key, true);
    }
    /**
     * Counts the plain files in bookCacheDir whose names match bookId + "_.*", the same expression
     * deleteCacheFilesWithPrefix deletes with; a missing folder gives 0.
     */
    public int countMemoFiles(String bookId) {
        File path = new File(bookCacheDir);
        String filenameRegex = bookId + "_.*";
        File[] files = path.listFiles(DocumentViewUtils.regexFilenameFilter(filenameRegex));
        int count = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) count++;
            }
        }
        return count;
    }
    /**
     * Finds a book by key for the current shelf; shelf 0 uses only the database. On server
     * shelves, a stored non-folder record is refreshed through fetchBookItem, and a key missing
     * from the database is looked up there too. When the refresh gives nothing and firstIfEmpty is
     * true, the stored record is read again, and it is also gone if the server reported the item
     * deleted. Folders are returned as stored. The result has its paths resolved. May block on the
     * network.
     */
    public DocumentItem findBook(String key, boolean firstIfEmpty){
        if(currentBook.rowId < 0){
            return null;
        }
        if(key == null || key.isEmpty()){
            return null;
        }
        DocumentDatabase db = new DocumentDatabase(getApplicationContext(), databaseName, currentBook.rowId);
        DocumentItem document = db.getFileInfo(currentBook.rowId, key);
        if(currentBook.rowId != 0){
            if(document != null) {
                if (document.isFolder != 1){
                    document = fetchBookItem(key);
                    if(document == null && firstIfEmpty) document = db.getFileInfo(currentBook.rowId, key);
                }
            }else{
                document = fetchBookItem(key);
            }
        }
        db.close();
        if(document != null) resolveDocumentPaths(document);
        return document;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale follows system changes except for prefs.maxItems 2020, where selectBook fixes
        // it through setLocale.
        if(prefs.maxItems != 2020) locale = newConfig.locale;
        super.onConfigurationChanged(newConfig);
        LogUtil.logDebugWithTag("Application", "onConfigurationChanged:" + newConfig.locale);
    }
    @Override
    public void onCreate() {
        // The start-up order follows the dependencies: prefs must exist before anything reads it,
        // and the storage flags before localHomePath and the paths are chosen. selectBook comes
        // last because it builds the account's folders from those values.
        super.onCreate();
        LogUtil.enabled = false;
        LogUtil.logDebugWithTag("Application", "onCreate debug:" + LogUtil.enabled);
        prepareApplication();
        locale = Locale.getDefault();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // 画面の短辺(インチ)から端末サイズを分類
        float width = (float) (int) (metrics.widthPixels / metrics.xdpi);
        float height = (float) (int) (metrics.heightPixels / metrics.ydpi);
        float tabletSide = (width < height ? width : height);
        if(tabletSide <= 2.7f) fontSizeLevel = 0;
        else if(tabletSide <= 4) fontSizeLevel = 1;
        else if(tabletSide <= 5) fontSizeLevel = 2;
        else fontSizeLevel = 3;
        databaseName = "sidebooks.db";
        prefs = new AppPreferences(this);
        PushLinkBuilder.createNotificationChannel(this);
        PushTokenManager.fetchFcmToken(this);
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageReady = true;
            cacheEnabled = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageReady = false;
        } else {
            // 利用不可
            externalStorageReady = false;
            cacheEnabled = false;
        }
        String localAreaOrBooks = prefs.getString("localHomePath", "");
        localHomePath = localAreaOrBooks;
        if(cacheEnabled && externalStorageReady){
            // On first launch without a saved home folder, "SideBooks" under the app's files
            // folder is used.
            if(prefs.firstLaunch && localAreaOrBooks.equals("")) localHomePath = getExternalFilesDir(null).getPath() + "/SideBooks";
            bookId = getExternalFilesDir(null).getPath() + "/cmaps";
        }else{
            if(prefs.firstLaunch && localAreaOrBooks.equals("")) localHomePath = getFilesDir().getPath() + "/SideBooks";
            bookId = getFilesDir().getPath() + "/cmaps";
        }
        // A home starting with "content:" is a folder picked through the storage access framework.
        isOfflineMode = localHomePath.startsWith("content:");
        if(prefs.firstLaunch && !isOfflineMode){
            final File container = new File(localHomePath);
            container.mkdirs();
            if (Build.VERSION.SDK_INT >= 23) {
                if(container.exists()){
                    // On API 23 and later, a failed write test or a folder that could not be
                    // created switches to trial mode.
                    if(!checkWritable(null, localHomePath, null)){
                        isTrialMode = true;
                    }
                }else{
                    isTrialMode = true;
                }
            }
        }
        prefs.putString("localHomePath", localHomePath);

        cleanOldVersionFiles();

        int sectionNumber = prefs.getInt("bookShelfServerSection", 0);
        // A stored 0 selects the built-in device shelf, which selectBook accepts only while
        // prefs.firstLaunch is set.
        if (sectionNumber >= 0) {
            selectBook(sectionNumber);
        }

        int t = 0;
        try {
            t = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        if (t > 0) {
            // buildNumWhenPreBoot is the version code of the previous start. 0 means this is the
            // first start that records it, and a media rescan is requested. An upgrade resets
            // agreementVersion for prefs.maxItems 2030 and 2035. isRunning is set from whether the
            // previous build number equals 241.
            int buildNum = prefs.getInt("buildNumWhenPreBoot", 0);
            if (buildNum == 0) {
                prefs.putBoolean("needRescanMedia", true);
            } else {
                if (buildNum < t) {
                    if(prefs.maxItems == 2030 || prefs.maxItems == 2035) prefs.putInt("agreementVersion", 0);
                }
                isRunning = (buildNum == 241 ? true : false);
            }
            prefs.putInt("buildNumWhenPreBoot", t);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.logDebugWithTag("Application", "onTerminate");
    }

    /**
     * True only for server books isAllowed accepts whose shared memo is enabled; a null item gives
     * false.
     */
    public boolean canRead(DocumentItem item) {
        return item != null && isAllowed(item) && item.enableSharedMemo == 1;
    }

    /**
     * Fetches the notice list from prefs.openingInfoUrl with one attempt when connected. For each
     * entry of type 0 to 2 whose ver is newer than the stored one, the URLs and ver are stored and
     * the push flag is set to the entry's enable value; otherwise the push flag is cleared. Other
     * types and any parse error are ignored.
     */
    public void updateTypeInfo() {
        String info = null;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            info = requestWithRetry(prefs.openingInfoUrl, 1);
        }
        if (info != null) {
            try {
                JSONArray root = new JSONArray(info);
                int length = root.length();
                for (int i = 0; i < length; i++) {
                    JSONObject block = root.getJSONObject(i);
                    int enable = block.getInt("enable");
                    int type = block.getInt("type");
                    int ver = block.getInt("ver");
                    String url = block.getString("url");
                    String urlEn = block.getString("url_en");
                    if (type >= 0 && type <= 2) {
                        if (prefs.getInt("Type" + type + "ver", 0) < ver) {
                            prefs.putString("Type" + type + "url", url);
                            prefs.putString("Type" + type + "url_en", urlEn);
                            prefs.putInt("Type" + type + "ver", ver);
                            prefs.putInt("Type" + type + "push", enable);
                        } else {
                            prefs.putInt("Type" + type + "push", 0);
                        }
                    }
                }
            } catch (Exception hoge) {
            }
        }
    }

    /**
     * Makes shelf seq current and returns whether it exists. seq > 0 copies the account row into
     * the global fields and the prefs flags derived from it. seq 0 creates the built-in device
     * account, but only while prefs.firstLaunch is set. Any other case returns false with nothing
     * changed. On success the storage paths are set for the account and its folders are created.
     */
    public boolean selectBook(int seq) {
        boolean res = true;
        DocumentDatabase db = new DocumentDatabase(this, databaseName);
        if (seq > 0) {
            Cursor cursor = db.getAccountCursor(seq);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                currentBook = new AccountRecord(cursor);
                // Six-digit zero-padded id, for example "000012" for seq 12. It is used as the
                // temp file prefix and as the folder name when the record has none.
                tempPrefix = String.format("%1$06d", seq);
                serverUrl = cursor.getString(cursor.getColumnIndex("serverURL"));
                accountKey = cursor.getString(cursor.getColumnIndex("viewName"));
                userName = cursor.getString(cursor.getColumnIndex("userName"));
                password = cursor.getString(cursor.getColumnIndex("userPass"));
                currentSection = cursor.getInt(cursor.getColumnIndex("isGuest"));
                currentLoggedIn = (cursor.getInt(cursor.getColumnIndex("isTemp")) != 0);
                currentHomeSeqId = cursor.getString(cursor.getColumnIndex("homeSeqID"));
                currentHomeFolderName = cursor.getString(cursor.getColumnIndex("homeFolderName"));
                cacheVersion = cursor.getInt(cursor.getColumnIndex("documentCPEnable"));
                prefs.tabEnabled = cursor.getInt(cursor.getColumnIndex("globalSearchEnabled")) != 0;
                prefs.columnCount = cursor.getInt(cursor.getColumnIndex("tapItemActionDefault"));
                prefs.pageTurnEnabled = cursor.getInt(cursor.getColumnIndex("tapItemActionSelectable")) != 0;
                prefs.zoomEnabled = cursor.getInt(cursor.getColumnIndex("enableMeeting")) != 0;

                cursor.close();

                int mode = prefs.maxItems;
                if ( mode == 2010) {
                    tempPrefix = "example.library.tenant-a";
                } else if ( mode == 2020 ) {
                    if (serverUrl.indexOf("/library.example/tenant-b-jp/") < 0) {
                        tempPrefix = "example.library.tenant-b-en";
                        setLocale(Locale.ENGLISH);
                    } else {
                        tempPrefix = "example.library.tenant-b-jp";
                        setLocale(Locale.JAPANESE);
                    }
                }
            } else {
                res = false;
            }
        }
        else if (seq == 0 && prefs.firstLaunch) {
            // Built-in account for files stored on the device
            currentBook = new AccountRecord();
            tempPrefix = "local";
            serverUrl = "local";
            accountKey = getString(R.string.local_file);
            userName = "";
            password = "";
            currentSection = 0;
            currentLoggedIn = false;
            currentHomeSeqId = "";
            currentHomeFolderName = "";
            cacheVersion = 0;
            prefs.tabEnabled = false;
            prefs.columnCount = 0;
            prefs.pageTurnEnabled = false;
            prefs.zoomEnabled = false;
        } else {
            res = false;
        }
        db.close();

        if (!res) {
            return res;
        }
        currentBook.rowId = seq;
        shelfId = seq;
        // Selecting the shelf already held in currentPageIndex keeps it.
        if ( seq != currentPageIndex) {
            currentPageIndex = -1;
        }
        // Temporary logins are not stored as the shelf to open at the next start.
        if ( !currentLoggedIn ) {
            prefs.putInt("bookShelfServerSection",seq);
        }
        updateStoragePaths(currentBook);
        try {
            createDirectories();
        } catch (IOException e) {
            // no operation here
        }

        return res;
    }

    /**
     * Converts the current rotation into an ActivityInfo orientation constant. The natural
     * orientation is deduced from the size: rotation 0 or 180 with height > width, or 90 or 270
     * with width > height, means a portrait device. A portrait phone at rotation 90 gives
     * LANDSCAPE, while a landscape tablet at rotation 90 gives REVERSE_PORTRAIT.
     */
    public int getOrientationCode(Activity activity) {
        int rot = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // if the device's natural orientation is portrait:
        if ((rot == Surface.ROTATION_0
                || rot == Surface.ROTATION_180) && h > w ||
                (rot == Surface.ROTATION_90
                        || rot == Surface.ROTATION_270) && w > h) {
            switch(rot) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch(rot) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }


    /**
     * Renames a device book or folder, keeping a book's extension. Null, empty, hidden (leading
     * dot) and path-like names are refused with false, and an unchanged name returns true without
     * touching anything. After a successful rename, the MediaStore entry of the old name is
     * removed and the new one is added or rescanned. For a folder, the descendants' folder paths
     * are rewritten. The new name is then saved.
     */
    public boolean renameDocument(DocumentItem item, String name) {
        if ( name == null ) { return false; }
        if ( name.equals("") ) { return false; }
        if ( name.startsWith(".") ) { return false; }
        if ( name.indexOf("/") >= 0 ) { return false; }
        if ( name.indexOf("\\") >= 0 ) { return false; }

        String fromFileName;
        String toFileName;
        if ( item.isFolder != 0 ) {
            fromFileName = item.fileName;
            toFileName = name;
        } else {
            fromFileName = item.fileName + "." + item.extension;
            toFileName = name + "." + item.extension;
        }

        if ( fromFileName.equals(toFileName) ) {
            return true;
        }

        StorageFile targetFile = new StorageFile(item.directoryPath + fromFileName, item.searchKey, getApplicationContext());
        boolean res = targetFile.rename(toFileName);
        if (res) {
            DocumentDatabase db = new DocumentDatabase(this, databaseName);
            updateMediaStore(targetFile.getFile(), "delete", item.isFolder != 0);
            if (item.isFolder != 0) {
                // replaceFolderPath is called for shelf 0 with the old and new folder prefixes,
                // for example "/A/" to "/B/".
                db.replaceFolderPath(0, item.folderPath + item.fileName + "/", item.folderPath + toFileName + "/");
                updateMediaStore(targetFile.getFile(), "scan", true);
            } else {
                updateMediaStore(targetFile.getFile(), "insert", false);
            }
            item.fileName = toFileName;
            db.saveFileInfo(item);
            db.close();
        }
        return res;
    }

    /**
     * Reads the record for filename in the current shelf from the database only, without asking
     * the server, and resolves its paths. Returns null for a negative shelf or an empty name.
     */
    public DocumentItem getDocumentByName(String filename) {
        if ( currentBook.rowId < 0 ) {
            return null;
        }
        if ( filename == null || filename.isEmpty()) {
            return null;
        }
        DocumentDatabase db;
        db = new DocumentDatabase(getApplicationContext(), databaseName, currentBook.rowId);
        DocumentItem item = db.getFileInfo(currentBook.rowId, filename);
        db.close();

        if(item != null) {
            resolveDocumentPaths(item);
        }
        return item;
    }

    /**
     * True for server books (isLocal 0) when the current account does not require login and
     * prefs.maxItems is not 3000. It gates figure sync, shared pages and figure flags, and
     * currentBook must be set.
     */
    public boolean isAllowed(DocumentItem item) {
        return item.isLocal == 0 && !currentBook.isLoginRequired() && prefs.maxItems != 3000;
    }

    /**
     * Case-insensitive: "pdf" and "spdf" give "pdf", "zip" and "cbz" give "zip", and "rar" and
     * "cbr" give "rar". null marks every other extension as unsupported, which is how scans and
     * imports skip files. ext must not be null.
     */
    public String getFileType(String ext) {
        String res = null;
        if ( ext.compareToIgnoreCase("pdf") == 0 || ext.compareToIgnoreCase("spdf") == 0 ) {
            res = "pdf";
        } else if ( ext.compareToIgnoreCase("zip") == 0 || ext.compareToIgnoreCase("cbz") == 0 ) {
            res = "zip";
        } else if ( ext.compareToIgnoreCase("rar") == 0 || ext.compareToIgnoreCase("cbr") == 0 ) {
            res = "rar";
        }
        return res;
    }

    /**
     * Starts a DownloadTask on a new thread behind a cancellable spinner. new Handler() binds to
     * the calling thread's Looper, so this must be called from the main thread.
     */
    public void downloadBook(Activity activity, AccountRecord book, DocumentItem startItem ) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.downloading_book));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();

        Handler handler = new Handler();
        DownloadTask downloadTask = new DownloadTask(this,book, progressDialog, handler, activity, startItem, book);
        Thread bookDownload = new Thread(downloadTask);
        bookDownload.start();
    }

    /**
     * Asks getBookItem for one item of the current server shelf and stores the answer; only a 200
     * status is used. "failed" gives null. An empty body means the server no longer has the item:
     * its files and records are deleted and null is returned. Any other body goes through
     * updateDocumentFromJson with the stored record. Network failures and other statuses give null
     * without changes.
     */
    public DocumentItem fetchBookItem(String id) {
        if ( currentBook.rowId <= 0 ) {
            return null;
        }
        if ( id == null || id.isEmpty()) {
            return null;
        }
        DocumentDatabase db;
        DocumentItem item = null;
        db = new DocumentDatabase(getApplicationContext(), databaseName, currentBook.rowId);

        Map<String, Object> result = null;
        try {
            String url = currentBook.serverUrl + "json/getBookItem.php?";
            url += "usr=" + URLEncoder.encode(currentBook.userName, "utf-8");
            url += "&psw=" + URLEncoder.encode(currentBook.userPass, "utf-8");
            url += "&gst=" + currentBook.guestFlag;
            url += "&id=" + id;
            url += "&api=" + apiVersion;
            url += "&did=" + getDeviceIdForUrl(currentBook.serverUrl);
            url += "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(currentBook.sku), "utf-8");
            url += "&sig=" + prefs.lastSearch;
            url += "&versionInfo=" + URLEncoder.encode(versionInfo, "utf-8");
            result = findMapWithRetry(url, 2);
        } catch (UnsupportedEncodingException e) {
            LogUtil.logError(e.getLocalizedMessage());
        }

        // findMapWithRetry is used so that the status code can tell a missing item apart from a
        // failed request.
        if (result != null && ((Integer) result.get("statusCode")) == 200) {
            String response = (String) result.get("response");
            if ( response != null && !"failed".equals(response)) {
                if(response.trim().isEmpty()) {
                    // The server no longer has this item: remove the local copy
                    try {
                        DocumentItem removed = db.getFileInfo(currentBook.rowId, id);
                        if (removed != null) {
                            deleteDocument(removed, "");
                            db.deleteFolderTree(currentBook.rowId, removed, dataPath);
                        }
                    } catch (Exception e) {
                        LogUtil.logError(e.getLocalizedMessage());
                    }
                } else {
                    item = db.getFileInfo(currentBook.rowId, id);
                    item = updateDocumentFromJson(response, item);
                }
            }
        }
        db.close();
        return item;
    }

    /**
     * Measures the free bytes of the filesystem holding areaPath as block size × available blocks.
     * For a path that is not an existing directory, the parent folder is measured, so a target
     * file that does not exist yet works. Callers compare the result with 10 MiB (10485760 bytes).
     */
    public long getAvailableSpace(String areaPath) {
        String path;
        File dir = new File(areaPath);
        File parent;

        if ( dir.isDirectory() ) {
            path = dir.getAbsolutePath();
        } else {
            parent = dir.getParentFile();
            path = parent.getAbsolutePath();
        }
        if ( path == null ) {
            return 1000L * 1024L * 1024L;
        }
        android.os.StatFs s = new android.os.StatFs(path);
        long availableSize = s.getBlockSizeLong() * s.getAvailableBlocksLong();
        if ( availableSize < 1024L * 1024L ) {
            return 1000L * 1024L * 1024L;
        }
        return availableSize;
    }

    /**
     * Checks that folder accepts new files by creating and deleting a temp file; offline mode
     * skips the test. On failure, when both activity and handler are given, a dialog offers the
     * folder picker (request 5963) or cancel, which sends what 0; false is returned either way. On
     * success, what 1 is sent when a handler is given, and true is returned.
     */
    public boolean checkWritable(Activity activity, String folder, Handler handler) {
        if(!isOfflineMode)
        {
            try {
                File writeTest = File.createTempFile("writeTest", null, new File(folder));
                if (writeTest.exists()) {
                    writeTest.delete();
                }
            } catch (IOException e) {
                if (activity != null && handler != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(getString(R.string.not_find_storage));
                    alertDialog.setIcon(R.drawable.iconx36_2);
                    alertDialog.setMessage(folder + getString(R.string.findInStorage));
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDocumentTree(activity, 5963);
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        }
                    });
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
                return false;
            }
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
        return true;
    }

    /**
     * True only on API 32 (S_V2) and later, with fontSizeLevel of at least 1 and the
     * AuthStateManager state ACTIVE. Alarms, the purchase dialog, credentials and resetSession
     * depend on it.
     */
    public boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                && fontSizeLevel >= 1
                && AuthStateManager.getInstance(this).getState() == AuthStateManager.State.ACTIVE;
    }

    /**
     * Trims thumbnails first. Then, once bookCacheDir holds 1000 or more entries (hidden ones
     * counted), it deletes the 100 oldest visible entries by modification time. Subfolders are
     * among those entries, and File.delete leaves a non-empty one in place.
     */
    public void cleanCacheFolder() {
        cleanThumbCacheFolder();
        File cacheFolder = new File(bookCacheDir);

        if(cacheFolder.exists()) {
            File[] list = cacheFolder.listFiles();

            if(list.length >= 1000) {
                LogUtil.logDebugWithTag("AppGlobal", "cleanCacheFolder:deleteFile=100");
                // Oldest files first
                Comparator cmp = new Comparator() {
                    public int compare(Object obj1, Object obj2) {
                        File file1 = (File) obj1;
                        File file2 = (File) obj2;

                        if (file1.lastModified() < file2.lastModified()) {
                            return -1;
                        } else if (file1.lastModified() == file2.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                };

                List<File> ls = new ArrayList<>();
                for (int i = 0; i < list.length; i++) {
                    if(!list[i].isHidden()) {
                        ls.add(list[i]);
                    }
                }

                Collections.sort(ls, cmp);
                for (int i = 0; i < ls.size() && i <= 99; i++) {
                    ls.get(i).delete();
                }
            }
        }
    }

    /**
     * True when isScopedStorage holds and CredentialStore has at least one entry.
     */
    public boolean hasCredentials() {
        return isScopedStorage()
                && !CredentialStore.getInstance(this).getEntries().isEmpty();
    }

    /**
     * Moves device items into target and returns how many failed. All items are taken to share the
     * first item's folder, and the list must not be empty. Moving a folder into itself or a
     * descendant is refused: for item "/A" and target "/A/B", "/A/B/" starts with "/A/". Each
     * moved item's record gets its new folder, path and the last sort position, and MediaStore is
     * updated. When at least one item moved, the cover images of both folders are deleted, except
     * for "root".
     */
    public int moveDocuments(ArrayList<DocumentItem> items, DocumentItem parent, DocumentItem target) {
        File cover;
        DocumentDatabase db;
        String folderId;
        String sourcePath;
        boolean fail;
        int count = 0;

        db = new DocumentDatabase(this, databaseName);
        folderId = items.get(0).folderId;

        for(DocumentItem item : items) {
            sourcePath = item.isFolder != 0 ? item.fileName : item.fileName + "." + item.extension;
            StorageFile sourceFile = new StorageFile(item.directoryPath + sourcePath, item.searchKey, getApplicationContext());
            StorageFile targetFile = new StorageFile(target.directoryPath + target.fileName, target.searchKey, getApplicationContext());
            fail = false;

            /* Avoid move to descendant target whose path contains source name */
            if (sourceFile.isDirectory() && (target.folderPath + target.fileName + "/").startsWith(item.folderPath + item.fileName + "/")) {
                fail = true;
            }
            if (!fail) {
                fail = !sourceFile.moveTo(parent.searchKey, targetFile);
            }

            if(!fail) {
                if (item.isFolder != 0) {
                    // Descendant records of a moved folder get the new path prefix; for example
                    // "/A/" becomes "/T/A/".
                    db.replaceFolderPath(0, item.folderPath + item.fileName + "/", target.folderPath + target.fileName + "/" + item.fileName + "/");
                }

                item.folderId = target.bookId;
                item.folderPath = target.folderPath + target.fileName + "/";
                item.sortIndex = db.getMaxSortIndex(item.sectionId, item.folderId) + 1;
                db.saveFileInfo(item);

                updateMediaStore(sourceFile.getFile(), "delete", item.isFolder != 0);
                // Tree-URI targets have no plain file to report, so MediaStore is not touched for
                // them.
                if (!targetFile.isDocument) {
                    File itemFile = new File(targetFile.getFile().getAbsolutePath() + "/" + sourceFile.getName());
                    if (item.isFolder != 0) {
                        updateMediaStore(itemFile, "scan", true);
                    } else {
                        updateMediaStore(itemFile, "insert", false);
                    }
                }
            } else {
                count += 1;
            }
        }

        db.close();

        if (items.size() - count > 0
                && !folderId.equals("root")) {
            cover = new File(dataPath + "/.data/" + folderId + "/thumbs/cover.png");
            cover.delete();
            cover = new File(dataPath + "/.data/" + folderId + "/thumbs/cover_w.png");
            cover.delete();
        }

        if (items.size() - count > 0
                && !target.bookId.equals("root")) {
            cover = new File(dataPath + "/.data/" + target.bookId + "/thumbs/cover.png");
            cover.delete();
            cover = new File(dataPath + "/.data/" + target.bookId + "/thumbs/cover_w.png");
            cover.delete();
        }

        return count;
    }

    /**
     * Clears the stored credentials, only when isScopedStorage holds.
     */
    public void resetSession() {
        if (isScopedStorage()) {
            CredentialStore.getInstance(this).clear();
        }
    }

    /**
     * Always passes a HashMap, empty for null, because an Intent extra needs a Serializable value
     * and the Map interface is not one. The request code is 5000.
     */
    public void openAccountScreen(Activity activity, Map<String, Object> accountInfo) {
        Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
        intent.putExtra("noBack", 1);
        if (accountInfo == null) {
            intent.putExtra("updateAccountInfoResult", new HashMap<String, Object>());
        } else {
            intent.putExtra("updateAccountInfoResult", new HashMap<String, Object>(accountInfo));
        }
        activity.startActivityForResult(intent, 5000);
        activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_left);
    }

    /**
     * Finishes the open document viewer and drops both activity references; careActivity itself is
     * not finished.
     */
    public void closeViewers() {
        if (documentViewActivity != null) {
            documentViewActivity.finish();
            documentViewActivity = null;
        }
        if (careActivity != null) {
            careActivity = null;
        }
    }

    // Parameters parsed from an "open" link
    public static class UriParams {
        /**
         * Stays "" when the host is not one of the two accepted names or no server parameter is
         * present, and callers treat that as "not an app link".
         */
        public String server = "";
        public String user = "";
        public String pass = "";
        public String folder = "";
        public String bookSeq = "0";
        public String fileName = "";
        public int pageNumber = 0;
        public boolean addDisabled = true;
        public boolean plainIdEnabled = false;
        public int guestFlag = 0;
        /**
         * True until a file is given, so a link without a file opens at the shelf root.
         */
        public boolean isRoot = true;
        public boolean noIndex = false;
        public boolean serverOnly = false;
        public String searchWord = "";
        public Uri uri;

        /**
         * Reads a link in one of two forms: an encoded "key" parameter holding JSON, or plain
         * query parameters. The server parameter is required and gets a trailing "/". In the key
         * form, folder, file and pass are AES-encrypted here; in the plain form they are kept as
         * sent. A link without a user means the guest account with guestFlag 1.
         */
        public UriParams(Uri uri) {
            this.uri = uri;
            String host = uri.getHost();
            if (host != null && (host.equals("open.docportal.example") || host.equals("open.appservice.example"))) {
                server = uri.getQueryParameter("server") == null ? "" : uri.getQueryParameter("server");
            }
            if (!server.equals("")) {
                if (!server.endsWith("/")) {
                    server = server + "/";
                }
                if (uri.getQueryParameter("key") != null) {
                    // Encoded key holding the parameters as JSON
                    String decoded = DocumentViewUtils.decodeKey(uri.getQueryParameter("key"));
                    try {
                        // The two characters at each end of the decoded key are dropped before
                        // JSON parsing. Any error keeps the fields read so far and the defaults
                        // for the rest.
                        String json = decoded.substring(2, decoded.length() - 2);
                        JSONObject object = new JSONObject(json);
                        if (object.has("pub")) {
                            // A "pub" key means only the server is given, and no user is set.
                            serverOnly = true;
                        } else if (object.has("user")) {
                            user = object.getString("user");
                            if (object.has("pass")) {
                                pass = DocumentViewUtils.encryptAes(object.getString("pass"));
                            }
                        } else {
                            user = "GUEST";
                            guestFlag = 1;
                        }
                        if (object.has("folder")) {
                            folder = DocumentViewUtils.encryptAes(object.getString("folder"));
                        }
                        if (object.has("file")) {
                            fileName = DocumentViewUtils.encryptAes(object.getString("file"));
                        }
                        if (object.has("page")) {
                            pageNumber = object.getInt("page");
                        }
                        noIndex = object.has("noindex");
                        addDisabled = !object.has("add");
                        // isRoot is computed from the encrypted fileName, which is "" only when no
                        // file was given.
                        isRoot = fileName.equals("");
                        if (object.has("searchWord")) {
                            searchWord = object.getString("searchWord");
                        }
                    } catch (Exception e) {
                    }
                } else {
                    user = uri.getQueryParameter("user") == null ? "" : uri.getQueryParameter("user");
                    pass = uri.getQueryParameter("pass") == null ? "" : uri.getQueryParameter("pass");
                    String add = uri.getQueryParameter("add") == null ? "" : uri.getQueryParameter("add");
                    folder = uri.getQueryParameter("folder") == null ? "" : uri.getQueryParameter("folder");
                    fileName = uri.getQueryParameter("file") == null ? "" : uri.getQueryParameter("file");
                    String plain = uri.getQueryParameter("plainid") == null ? "" : uri.getQueryParameter("plainid");
                    pageNumber = uri.getQueryParameter("page") == null ? 0 : Integer.parseInt(uri.getQueryParameter("page"));
                    try {
                        user = URLDecoder.decode(user, "utf-8");
                    } catch (Exception e) {
                    }
                    if (user.equals("")) {
                        user = "GUEST";
                        guestFlag = 1;
                        pass = "";
                    }
                    if (add.equalsIgnoreCase("true")) {
                        addDisabled = false;
                    }
                    if (plain.equalsIgnoreCase("true")) {
                        plainIdEnabled = true;
                    }
                    // The value "folder" stands for no folder and sets noIndex.
                    if (folder.equalsIgnoreCase("folder")) {
                        folder = "";
                        noIndex = true;
                    }
                    if (!fileName.equals("")) {
                        isRoot = false;
                    }
                }
            }
        }
    }
}
