package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import app.account.AccountRecord;
import app.account.BookmarkRecord;
import app.account.DocumentDatabase;
import app.account.SharedViewRecord;

import app.document.AppPreferences;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppGlobal  extends Application {
    public String mainichiServerUrl = "https://news.portal.example/";

    public String frontPageUrl = "https://frontpage.portal.example/news/";
    public String helpUrl = "https://support.portal.example/";
    public String supportUrl = "https://council.portal.example/";

    public AppPreferences prefs;

    public List allowedSkuList = new ArrayList<>();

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
        file = new File(dataPath);
        return file.exists();
    }

    public String localHomePath;

    public String tempPrefix;
    public int shelfId;

    // Non-web links, and web links to store, map or social sites, are opened in an external app.
    // Returns whether the link was handed to an external app.
    private boolean openUrlInBrowser(Activity activity, String url) {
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
                activity.overridePendingTransition(R.anim.animation_show_activity_left, R.anim.animation_hide_activity_left);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.MessageNoWebBrowser));
            }
        }
        return isExternal;
    }


    private void deleteFilesNotMatching(File file, String pattern) {
        if (file.isFile()) {
            String fileName = file.getName();
            if (!fileName.matches(pattern)) {
                file.delete();
            }
        }
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            for (int i = 0; i < list.length; i++) {
                deleteFilesNotMatching(list[i], pattern);
            }
            file.delete();
        }
    }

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

    public static final int REQUEST_POST_NOTIFICATIONS = 6100;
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

    public int apiVersion = 9;
    public String currentHomeSeqId;
    public String currentHomeFolderName;
    public int currentSection;

    private Handler handler = new Handler();

    private void placeholder() {
    }

    public String bookCacheDir;
    public String bookId;
    public String dataPath;
    public int fontSizeLevel;

    public String accountKey;
    public int cacheVersion;
    private Runnable pendingRunnable;
    public boolean currentLoggedIn;
    public AccountRecord currentBook;
    public ArrayList items = new ArrayList<>();
    public PageRenderer currentDocument = null;
    public boolean isRunning = false;
    private Toast toast;
    public String databaseName;
    public String password;
    public String userName;
    public String versionInfo = "SB 2.91.0 / Android " + Build.VERSION.RELEASE;
    public String serverUrl;
    public Locale locale;
    public boolean cacheEnabled = false;
    public boolean externalStorageReady = false;
    private WeakReference activityReference = null;
    private boolean processing = false;
    public boolean reloadRequested = false;
    private boolean customBackgroundChanged = false;
    public boolean autoSync = true;
    public int currentPageIndex = -1;
    public boolean isOfflineMode = false;

    public int apiPostCount = 0;
    public boolean figuresFetched = false;
    long lastPollTime = 0L;
    public boolean figuresUpdated = false;

    public boolean figuresCleanUp = false;

    public boolean isLoggedIn = false;
    public long lastSyncTime = 0L;

    public CareCertificationActivity careActivity = null;

    public DocumentViewActivity documentViewActivity = null;

    private void updateCustomBackground(AccountRecord book, int customBackgroundId, String customBackgroundUrl) {
        this.updateStoragePaths(book);
        File dir = new File(dataPath);
        if (!dir.exists())
            dir.mkdirs();
        String fileName = "customAppBackgroundImage.png";
        String filePath = dataPath + '/' + fileName;
        File file = new File(filePath);


        if (book.customBackgroundId == 0) {
            if (file.exists()) {
                file.delete();
            }
        } else if (!customBackgroundUrl.equals("") && (!file.exists() || book.customBackgroundId != customBackgroundId)) {
            try {
                downloadFile(customBackgroundUrl, file.getPath(), null);
            } catch (Exception e) {

            }
        }
    }

    /** ファイルパス設定 */
    private void updateStoragePaths(AccountRecord book) {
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
            if (book.formattedRowId.isEmpty()) {
                book.formattedRowId = tempPrefix;
            }
        }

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
        Calendar syncDate;
        Calendar bookEditDate;
        bookEditDate = DocumentViewUtils.parseCalendar(book.scnEditDate, DocumentViewUtils.utcZone, null);
        if (bookEditDate == null || bookEditDate.compareTo(endDate) != 0) {
            boolean guest = book.isLoginRequired();

            Cursor sharedScenarios = database.getScenarioCursor(book.rowId);
            boolean mnext = sharedScenarios.moveToFirst();

            JSONArray shareList = new JSONArray();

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

                            bmList.put(jbm);
                        } catch (Exception e) {
                        }
                    }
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
                String url = book.serverUrl+"json/syncBookmark.php?usr="
                        + URLEncoder.encode(book.userName, "utf-8")
                        + "&psw=" + URLEncoder.encode(book.userPass, "utf-8")
                        + "&gst=" + book.guestFlag
                        + "&api=" + apiVersion
                        + "&did=" + getDeviceIdForUrl(book.serverUrl)
                        + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(book.sku), "utf-8")
                        + "&sig=" + prefs.lastSearch;
                String data = "edate=" + DocumentViewUtils.convertTime(book.scnEditDate, DocumentViewUtils.utcZone, DocumentViewUtils.tokyoZone, null)
                        + "&data=" + URLEncoder.encode(shareList.toString(), "utf-8");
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
                            if (command == 4) {
                                scenario = new SharedViewRecord();
                                scenario.sectionId = book.rowId;
                            } else {
                                scenario = database.getScenario(rowId);
                                database.deleteScenario(rowId, false);
                            }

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
        LogUtil.logDebugWithTag("AppGlobal", "getHTTPStringWithStatus " + urlString);
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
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
            apiPostCount = 0;
            LogUtil.logDebugWithTag("AppGlobal", "getHTTPStringWithStatus success - statusCode: " + statusCode
                    + ", mediaType: " + mediaType + ", responseLength: " + response.length());
            return result;
        } catch (SocketTimeoutException e) {
            apiPostCount = 1;
            LogUtil.logErrorWithTag("AppGlobal", "getHTTPStringWithStatus timeout: " + e.getLocalizedMessage());
            return null;
        } catch (Exception e) {
            LogUtil.logErrorWithTag("AppGlobal", "getHTTPStringWithStatus error: " + e.getLocalizedMessage());
            apiPostCount = -1;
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
            response = postWithRetry(url, data, 2);
        } catch (UnsupportedEncodingException e) {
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
}
