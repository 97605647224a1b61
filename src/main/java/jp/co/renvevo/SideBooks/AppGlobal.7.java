package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import app.document.AppPreferences;
import app.document.StorageFile;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.Figure;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import purchase.PurchaseDialog;

public class AppGlobal extends Application {
	public boolean autoSync = true;
	public int currentSection;
	public String currentHomeSeqId;
    public String currentHomeFolderName;
    public int currentPageIndex = -1;
    public String supportUrl = "https://shelf-a.example/";
    public String secondaryServerUrl = "https://shelf-b.example/";
	public String localHomePath;
    public boolean cacheEnabled = false;
    public boolean externalStorageReady = false; // ExternalStorageが読み書き可能な状態かどうか
    public boolean isOfflineMode = false; // localHomePathがcontent: URIの場合true
    public boolean isTrialMode = false;   // Android6以降でlocalHomePathに書き込めない場合true
	public String tempPrefix;
	public String bookCacheDir;
	public int fontSizeLevel; // 画面の短辺サイズによる区分(0〜3)
    public String dataPath;
	public String bookId;
	public boolean isRunning = false;
    public String databaseName;
	public AccountRecord currentBook;
    public AppPreferences prefs;
    public Locale locale;
    private Toast toast;
    private Runnable delayedLockRunnable;
    private Handler handler = new Handler();
    public boolean figuresFetched = false;
    long nextMemoDownloadTimestamp = 0;
    public String userName;
    public String password;
    public String serverUrl;
    public int shelfId;
	public int apiVersion = 9;
    private WeakReference activityRef = null;
    private boolean hasActivityRef = false;
    public boolean isFirstRun = false;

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
                    ? new StorageFile(d.sourcePath + d.fileName + "/", d.searchKey, getApplicationContext())
                    : new StorageFile(d.sourcePath + d.fileName + "/", null, getApplicationContext());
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
                    if(entry != null) ids.remove(entry.bookId);
                }
            }
            if(ids.size() > 0) needsSync = true;
        }
        db.close();
        return needsSync;
    }
    public int[] countBookEntries(DocumentItem d) { // 書籍フォルダ内の書籍とフォルダの件数取得
        int folderCount = 0;
        int bookCount = 0;
        if(d.isLocal == 1 && d.isFolder == 1) {
            StorageFile directory = isOfflineMode
                    ? new StorageFile(d.sourcePath + d.fileName + "/", d.searchKey, getApplicationContext())
                    : new StorageFile(d.sourcePath + d.fileName + "/", null, getApplicationContext());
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
    public Map fetchFigureData(DocumentItem document, int totalPageNum) {
        boolean scoreChanged = uploadFigureData(document);
        if(scoreChanged){
            DocumentDatabase db = new DocumentDatabase(this, databaseName);
            document.figureApiVersion = 3;
            document.figureEdited = 0;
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
                        Figure figure = new Figure(f);
                        db.insertFigure(shelfId, document.bookId, figure);
                    }
                    if (jsonObj.has("maxRegOrder")) document.viewCount = jsonObj.getInt("maxRegOrder");
                    if (jsonObj.has("nextMemoDownloadTimestamp")) nextMemoDownloadTimestamp = jsonObj.getInt("nextMemoDownloadTimestamp");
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
        if (f == null) return null;
        updateMediaStore(f.getFile(), "insert", false);
        String fileBaseName = "";
        String fileExtension = "";
        String fileName = f.getName();
        if(fileName.lastIndexOf(".") > 0) {
            fileBaseName = fileName.substring(0, fileName.lastIndexOf("."));
            fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        String bookAssetId = nextDocumentId();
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
    public boolean requestPurchaseDialog(Activity activity) {
        if(isScopedStorage()){
            return PurchaseDialog.getInstance(this).show(activity);
        }
        return false;
    }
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
                float newBright = -1;
                if (!useDeviceBright) newBright = prefs.getInt("brightness", 100) / 100f;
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

    public int getBookUpdateLevel(DocumentItem document){
        int result = 0;
        if(document.authority >= 200){
            if(document.authority >= 300){
                StorageFile directory = new StorageFile(document.sourcePath + document.fileName + "." + document.extension , document.searchKey, getApplicationContext());
                if(directory.exists()) return 3;
                else return 2;
            }else{
                return 1;
            }
        }
        return result;
    }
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
    public DocumentItem getBookById(String documentId){
        return this.findBook(documentId, true);
    }
    public void onBookChanged(String documentId) {
    
    }
    public DocumentItem getBookByKey(String key){
        return this.findBook(key, true);
    }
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
        if(prefs.maxItems != 2020) locale = newConfig.locale;
        super.onConfigurationChanged(newConfig);
        LogUtil.logDebugWithTag("Application", "onConfigurationChanged:" + newConfig.locale);
    }
    @Override
    public void onCreate() {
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
            if(prefs.firstLaunch && localAreaOrBooks.equals("")) localHomePath = getExternalFilesDir(null).getPath() + "/SideBooks";
            bookId = getExternalFilesDir(null).getPath() + "/cmaps";
        }else{
            if(prefs.firstLaunch && localAreaOrBooks.equals("")) localHomePath = getFilesDir().getPath() + "/SideBooks";
            bookId = getFilesDir().getPath() + "/cmaps";
        }
        isOfflineMode = localHomePath.startsWith("content:");
        if(prefs.firstLaunch && !isOfflineMode){
            final File container = new File(localHomePath);
            container.mkdirs();
            if (Build.VERSION.SDK_INT >= 23) {
                if(container.exists()){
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

        int sectionNumber = prefs.getInt("bookShelfServerSection", -1);
        if (sectionNumber >= 0) {
            selectBook(sectionNumber);
        }

        int t = 0;
        try {
            t = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        if (t > 0) {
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
}
