package jp.co.renvevo.SideBooks;

import scheduler.AlarmScheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import app.document.AppPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.Figure;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGlobal extends Application {
    public AppPreferences prefs;

    public String databaseName;
    public String serverUrl;
    public boolean currentLoggedIn;
    public int currentSection;
    public String userName;
    public String password;
    public String tempPrefix;
    public int cacheVersion;
    public int shelfId;
    public AccountRecord currentBook;
    public Locale locale;

    public boolean autoSync = true;

    public int apiVersion = 9;
    private Handler handler = new Handler();

    public boolean isLoggedIn = false;
    public boolean figuresUpdated = false;
    public boolean figuresFetched = false;

    long nextMemoDownloadTime = 0;
    public long lastSyncTime = 0;

    public DocumentViewActivity documentViewActivity = null;
    public CareCertificationActivity careActivity = null;

    public String versionInfo = "SB 2.91.0 / Android " + Build.VERSION.RELEASE;


    private WeakReference activityRef = null;
    private boolean hasActivityRef = false;

    public int copyUriToFile(Uri uri, String filePath, ProgressDialog progress){
        Activity activity = null;

        long available = getAvailableSpace(filePath);
        if (available < 10*1024*1024) {
            return -2;
        }
        InputStream ins = null;

        File tmpFile = null;
        try {
            tmpFile = File.createTempFile(this.tempPrefix, null, new File(filePath).getParentFile());
        } catch (java.io.IOException e) {
        }
        if (tmpFile == null) {
            return 0;
        }

        if (progress != null) {
            activity = progress.getOwnerActivity();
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
                        if (completed <= progress.getMax()) {
                            progress.setProgress(completed);
                        }
                    } else {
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

    public ArrayList getPageList(DocumentItem book) {
        DocumentDatabase db = new DocumentDatabase(this, databaseName);

        Cursor c = db.getLocalFigurePages(shelfId, book.bookId);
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


    public ArrayList getNewPageList(DocumentItem book) {
        long scenarioID;
        if (shelfId == 0) {
            scenarioID = prefs.getLong("localLastScenarioID", Long.valueOf(0)); // offline mode
        } else {
            scenarioID = currentBook.lastScenarioId;
        }
        DocumentDatabase db = new DocumentDatabase(this, databaseName);

        long scenarioRowID = db.getOrCreateScenarioId(shelfId, scenarioID);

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

    public void setLocale(Locale newLocale) {
        locale = newLocale;
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    public boolean loadThumbnailInfo(DocumentItem item) {
        String url = null;
        JSONObject responseObject = null;
        String responseString = null;
        int imgWidth;
        int imgHeight;

        int flipSide;
        if (item.baseSizeFilpg <= 0){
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
                item.scrollPosition = bmpOptions.outWidth;
                item.zoomLevel = bmpOptions.outHeight;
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
                    path1 = url.substring(0, pos + 1);
                } else {
                    path1 = url.substring(0, url.length() - 10);
                }
                item.sourcePath = path1;
                item.scrollPosition = imgWidth;
                item.zoomLevel = imgHeight;

                try {
                    item.sourceName = new URI(path1 + "../thumb/").normalize().toString();
                } catch (Exception e) {
                    LogUtil.logError(e.getLocalizedMessage());
                }
            }
        }

        return (item.scrollPosition * item.zoomLevel > 0);
    }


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

    public void scheduleAlarm(int delayInSeconds) {
        if (isAlarmEnabled()) {
            AlarmScheduler am = AlarmScheduler.getInstance(this);
            am.cancel();
            am.schedule(AlarmScheduler.createRequest(this, delayInSeconds));
        }
    }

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

                                    Figure fig = new Figure(jobj);
                                    int regType = fig.regType;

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

            return getFiguresByPage(book.bookId, currentFlipside);
        } finally {
            db.close();
        }
    }

    public void openDocumentTree(Activity activity, int requestCode){
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e){
            showToast(e.getLocalizedMessage());
        }
    }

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
                                        Figure fig = new Figure(jobj);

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
                if(book.figureApiVersion < 3){
                    book.figureApiVersion = 3;
                    db.saveFileInfo(book);
                }

                if ((db.getMaxRegOrder(book.sectionId, book.bookId) == 0)){
                    db.renumberFigures(book);
                }

                db.fillFigseqforOfflineEmemo(book);

                db.deleteUserFigures(this.shelfId, book.bookId);
            }
            return getFiguresByPage(book.bookId, currentFlipside);
        } finally {
            db.close();
        }
    }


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
                        book.singleUse = true;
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
        codeEditView.requestFocus();
    }


    public Map searchHighlights(DocumentItem item, String query) {
        String responseString = null;
        Map<Integer, List<PageInfo>> regions = new ConcurrentHashMap<Integer, List<PageInfo>>();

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
                        PageInfo pageInfo = new PageInfo();
                        pageInfo.pageIndex = Integer.parseInt(lineTokenizer.nextToken());
                        StringTokenizer boundsTokenizer = new StringTokenizer(lineTokenizer.nextToken(), ",");
                        Rect bounds = new Rect();
                        bounds.left = Integer.parseInt(boundsTokenizer.nextToken());
                        bounds.top = Integer.parseInt(boundsTokenizer.nextToken());
                        bounds.right = Integer.parseInt(boundsTokenizer.nextToken());
                        bounds.bottom = Integer.parseInt(boundsTokenizer.nextToken());
                        pageInfo.bounds = bounds;
                        pageInfo.pageCount = Integer.parseInt(lineTokenizer.nextToken());
                        if (!regions.containsKey(pageInfo.pageIndex)) {
                            regions.put(pageInfo.pageIndex, new ArrayList<PageInfo>());
                        }
                        regions.get(pageInfo.pageIndex).add(pageInfo);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return regions;
    }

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
}
