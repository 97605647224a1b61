package jp.co.renvevo.SideBooks;

import auth.AuthStateManager;
import auth.CredentialStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Surface;

import app.account.AccountRecord;
import app.account.DocumentDatabase;
import app.document.AppPreferences;
import app.document.StorageFile;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppGlobal extends Application {

    public CareCertificationActivity careActivity = null;

    public String tempPrefix;
    public int apiVersion = 9;
    public AppPreferences prefs;
    public String supportUrl = "https://tenant-c.docportal.example/";
    public String helpUrl = "https://support.docportal.example/";
    public String frontPageUrl = "https://frontpage.docportal.example/tenant-d/";
    public String databaseName;
    public String dataPath;
    public boolean cacheEnabled = false;
    public boolean isOfflineMode = false;

    public int shelfId;
    public int currentPageIndex = -1;
    public String accountKey;
    public String serverUrl;
    public String userName;
    public String password;
    public int currentSection;
    public boolean currentLoggedIn;
    public String currentHomeSeqId;
    public String currentHomeFolderName;

    public String bookCacheDir;
    public String storagePath;
    public int fontSizeLevel;

    public String versionInfo = "SB 2.91.0 / Android " + Build.VERSION.RELEASE;
    public AccountRecord currentBook;
    public int cacheVersion;
    public boolean isFirstRun = false;
    public boolean startupDone = false;
    public DocumentViewActivity documentViewActivity = null;

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.logDebugWithTag("Application", "onTerminate");
    }

    public boolean canRead(DocumentItem item) {
        return item != null && isAllowed(item) && item.enableSharedMemo == 1;
    }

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

    public boolean selectBook(int seq) {
        boolean res = true;
        DocumentDatabase db = new DocumentDatabase(this, databaseName);
        if (seq > 0) {
            Cursor cursor = db.getAccountCursor(seq);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                currentBook = new AccountRecord(cursor);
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
        if ( seq != currentPageIndex) {
            currentPageIndex = -1;
        }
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

        StorageFile targetFile = new StorageFile(item.pathSeparator + fromFileName, item.searchKey, getApplicationContext());
        boolean res = targetFile.rename(toFileName);
        if (res) {
            DocumentDatabase db = new DocumentDatabase(this, databaseName);
            updateMediaStore(targetFile.getFile(), "delete", item.isFolder != 0);
            if (item.isFolder != 0) {
                db.renameFolderContents(0, item.folderPath + item.fileName + "/", item.folderPath + toFileName + "/");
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

    public boolean isAllowed(DocumentItem item) {
        return item.isLocal == 0 && !currentBook.isLoginRequired() && prefs.maxItems != 3000;
    }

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

        if (result != null && ((Integer) result.get("statusCode")) == 200) {
            String response = (String) result.get("response");
            if ( response != null && !"failed".equals(response)) {
                if(response.trim().isEmpty()) {
                    // The server no longer has this item: remove the local copy
                    try {
                        DocumentItem removed = db.getFileInfo(currentBook.rowId, id);
                        if (removed != null) {
                            applyItemName(removed, "");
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
        android.os.StatFs s = new android.os.StatFs(storagePath);
        long availableSize = s.getBlockSizeLong() * s.getAvailableBlocksLong();
        if ( availableSize < 1024L * 1024L ) {
            return 1000L * 1024L * 1024L;
        }
        return availableSize;
    }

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

    public boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                && fontSizeLevel >= 1
                && AuthStateManager.getInstance(this).getState() == AuthStateManager.State.ACTIVE;
    }

    public void cleanCacheFolder() {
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

    public boolean hasCredentials() {
        return isScopedStorage()
                && !CredentialStore.getInstance(this).getEntries().isEmpty();
    }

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
            StorageFile sourceFile = new StorageFile(item.pathSeparator + sourcePath, item.searchKey, getApplicationContext());
            StorageFile targetFile = new StorageFile(target.pathSeparator + target.fileName, target.searchKey, getApplicationContext());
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
                    db.renameFolderContents(0, item.folderPath + item.fileName + "/", target.folderPath + target.fileName + "/" + item.fileName + "/");
                }

                item.folderId = target.bookId;
                item.folderPath = target.folderPath + target.fileName + "/";
                item.sortIndex = db.getMaxSortIndex(item.sectionId, item.folderId) + 1;
                db.saveFileInfo(item);

                updateMediaStore(sourceFile.getFile(), "delete", item.isFolder != 0);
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

    public void resetSession() {
        if (isScopedStorage()) {
            CredentialStore.getInstance(this).clear();
        }
    }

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
        public String server = "";
        public String user = "";
        public String pass = "";
        public String folder = "";
        public String bookSeq = "0";
        public String file = "";
        public int page = 0;
        public boolean promptAdd = true;
        public boolean plainid = false;
        public int guest = 0;
        public boolean folderOnly = true;
        public boolean noIndex = false;
        public boolean isPublic = false;
        public String searchWord = "";
        public Uri uri;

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
                        String json = decoded.substring(2, decoded.length() - 2);
                        JSONObject object = new JSONObject(json);
                        if (object.has("pub")) {
                            isPublic = true;
                        } else if (object.has("user")) {
                            user = object.getString("user");
                            if (object.has("pass")) {
                                pass = DocumentViewUtils.encryptAes(object.getString("pass"));
                            }
                        } else {
                            user = "GUEST";
                            guest = 1;
                        }
                        if (object.has("folder")) {
                            folder = DocumentViewUtils.encryptAes(object.getString("folder"));
                        }
                        if (object.has("file")) {
                            file = DocumentViewUtils.encryptAes(object.getString("file"));
                        }
                        if (object.has("page")) {
                            page = object.getInt("page");
                        }
                        noIndex = object.has("noindex");
                        promptAdd = !object.has("add");
                        folderOnly = file.equals("");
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
                    file = uri.getQueryParameter("file") == null ? "" : uri.getQueryParameter("file");
                    String plain = uri.getQueryParameter("plainid") == null ? "" : uri.getQueryParameter("plainid");
                    page = uri.getQueryParameter("page") == null ? 0 : Integer.parseInt(uri.getQueryParameter("page"));
                    try {
                        user = URLDecoder.decode(user, "utf-8");
                    } catch (Exception e) {
                    }
                    if (user.equals("")) {
                        user = "GUEST";
                        guest = 1;
                        pass = "";
                    }
                    if (add.equalsIgnoreCase("true")) {
                        promptAdd = false;
                    }
                    if (plain.equalsIgnoreCase("true")) {
                        plainid = true;
                    }
                    if (folder.equalsIgnoreCase("folder")) {
                        folder = "";
                        noIndex = true;
                    }
                    if (!file.equals("")) {
                        folderOnly = false;
                    }
                }
            }
        }
    }

}
