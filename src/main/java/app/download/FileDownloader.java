/*
 * Runs document downloads. startDownload prepares a temp file in the cache and shows a progress
 * dialog. On a worker thread it sends a confirm request, then fetches the file, using URLs from
 * buildDownloadUrl. The worker packs the outcome into a Message arg1 code, and a main-looper
 * Handler turns it into DownloadCallback calls or an error dialog, so callbacks run on the main
 * thread. Temp files are deleted here on failure or cancel; after success nothing here deletes
 * them, so the callback owns them.
 */
package app.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.R;

/**
 * ダウンロード関連の共通ロジック。
 */
public abstract class FileDownloader {

    /** ダウンロード完了/失敗のコールバック */
    public interface DownloadCallback {
        /**
         * Receives the temp path on success; nothing in this class removes that file afterwards.
         */
        void onDownloaded(DocumentItem item, String filePath);
        /**
         * errorMessage may be null, and the progress dialog may still be showing so the receiver
         * can dismiss it.
         */
        void onError(String errorMessage, ProgressDialog pd);
    }

    /** ダウンロードテンポラリファイルを削除 */
    public static void clearTempFiles(AppGlobal global) {
        // Same subfolder name as startDownload, so this clears leftovers from downloads whose
        // callbacks never removed them.
        File tempdir = new File(global.getCacheDir(), "download_temp_files");
        if (tempdir.exists()) {
            File[] files = tempdir.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        if (file.isFile()) {
                            // Failures on single entries are swallowed so the rest are still
                            // tried; the folder itself is kept.
                            file.delete();
                        } else if (file.isDirectory()) {
                            deleteRecursively(file);
                        }
                    } catch (Exception e) {
                        // 上手く消せなくても特に気にしない
                    }
                }
            }
        }
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "download_temp_files2" from passing
            // the prefix test. Canonical paths resolve ".." and links, so a name like "../x" is
            // rejected, and any IO failure counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory; failures on children are
     * ignored.
     */
    private static void deleteRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /** ファイルを削除 */
    public static boolean deleteFile(String path) {
        // True only when the file existed and was deleted; a missing file, a failed delete or an
        // exception gives false.
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ファイルを削除しきれなくてもスルー
        }
        return false;
    }

    /** ダウンロードを開始 */
    public static void startDownload(Activity activity, AppGlobal global, DocumentItem bookItem, DownloadCallback callback) {
        // A null item returns without a message or callback.
        if (bookItem == null) return;

        File tempdir = new File(activity.getCacheDir(), "download_temp_files");
        // Creation is tried only when the folder is missing; if it fails, the generic error is
        // shown and no callback runs.
        if (!tempdir.exists() && !tempdir.mkdirs()) {
            BookNavigator.showAlert(activity, global, null, global.getString(R.string.download_error));
            return;
        }

        String fileName = bookItem.fileName + "." + bookItem.extension;
        File tempFile = new File(tempdir, fileName);
        // Rejects names built from fileName and extension that resolve outside the temp folder.
        if (!isInsideDirectory(tempdir, tempFile)) {
            BookNavigator.showAlert(activity, global, null, global.getString(R.string.download_error));
            return;
        }
        String filePath = tempFile.getAbsolutePath();

        ProgressDialog pd = new ProgressDialog(activity);
        pd.setMessage(global.getString(R.string.download_message));
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back cannot cancel it, so the Cancel button is the only way out. Its cancel() also fires
        // the cancel listener, so deleteFile runs twice and the second call returns false.
        pd.setCancelable(false);
        pd.setOwnerActivity(activity);

        pd.setButton(DialogInterface.BUTTON_NEGATIVE, global.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
                FileDownloader.deleteFile(filePath);
            }
        });
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileDownloader.deleteFile(filePath);
            }
        });

        pd.show();

        // Bound to the main looper so the branches can touch dialogs, whichever thread sends the
        // message.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String errorMessage = null;

                // ダウンロードエラー
                //   -1: ダウンロード失敗
                //   -2: ダウンロードログイン失敗
                if (msg.arg1 == -2 || msg.arg1 == -1) {
                    // Codes -1 and -2 skip the callback: the temp file is deleted, the progress
                    // dialog closed, and an alert shown whose OK may close the start activity.
                    if (msg.arg1 == -1)
                        errorMessage = global.getString(R.string.download_failed);
                    else
                        errorMessage = global.getString(R.string.err_login_failure);

                    FileDownloader.deleteFile(filePath);
                    if (pd.isShowing()) pd.dismiss();

                    DialogInterface.OnClickListener listener = BookNavigator.createDismissListener(activity, global);
                    BookNavigator.showAlertDialog(activity, global, null, errorMessage, listener);
                    return;
                }

                // 1 is success; 2 carries the server's "response" value as text. Any other code,
                // including the worker's 3, deletes the file and reports no text, which the shown
                // callbacks replace with the default message.
                switch (msg.arg1) {
                    case 1: {
                        // ダウンロードOK
                        if (pd.isShowing()) pd.dismiss();
                        callback.onDownloaded(bookItem, filePath);
                        break;
                    }
                    case 2: { // 認証エラー
                        FileDownloader.deleteFile(filePath);
                        Object response = msg.obj;
                        if (response != null)
                            errorMessage = response.toString();
                        // Unlike the -1/-2 branch, the progress dialog is left open for the
                        // callback to close.
                        callback.onError(errorMessage, pd);
                        break;
                    }
                    default: { // ダウンロード失敗
                        FileDownloader.deleteFile(filePath);
                        callback.onError(null, pd);
                        break;
                    }
                }
            }
        };

        final AppGlobal global2 = global;
        final DocumentItem bookItem2 = bookItem;
        final String filePath2 = filePath;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();

                // The confirm request (dl=0) goes first; a null URL or a null result map ends the
                // attempt with code 3.
                String confirmUrl = buildDownloadUrl(global2, bookItem2, false);
                if (confirmUrl == null) {
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                    return;
                }

                Map<String, Object> confirmRes = global2.findMapWithRetry(confirmUrl, 2);
                if (confirmRes == null) {
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                    return;
                }

                int statusCode = -1;

                // A missing or non-Integer statusCode stays -1 and falls to the generic error
                // branch.
                if (confirmRes.get("statusCode") instanceof Integer) {
                    statusCode = (int) confirmRes.get("statusCode");
                }

                if (statusCode == 200) {
                    // ダウンロードダイアログの最大値設定
                    Object contentLength = confirmRes.get("Content-Length");
                    if (contentLength != null) {
                        try {
                            // Example: a Content-Length of "1048576" sets the bar maximum to
                            // 1048576. A non-numeric or missing header falls back to the item's
                            // fileSize cast to int when positive, otherwise the default maximum
                            // stays.
                            int filesize = Integer.parseInt(contentLength.toString());
                            pd.setMax(filesize);
                        } catch (NumberFormatException e) {
                            if (bookItem2.fileSize > 0) {
                                pd.setMax((int) bookItem2.fileSize);
                            }
                        }
                    } else {
                        if (bookItem2.fileSize > 0) {
                            pd.setMax((int) bookItem2.fileSize);
                        }
                    }

                    // ダウンロードの実行
                    String fileUrl = buildDownloadUrl(global2, bookItem2, true);
                    if (fileUrl == null) {
                        msg.arg1 = 3;
                    } else {
                        // The second request (dl=1) writes to the temp path, and its return value
                        // becomes the code the handler reads.
                        msg.arg1 = global2.downloadFile(fileUrl, filePath2, pd);
                    }
                } else if (statusCode == 401 || statusCode == 403) {
                    // ログイン失敗
                    msg.arg1 = 2;
                    // 401 and 403 become code 2 with the server's "response" entry as the message,
                    // which may be null.
                    msg.obj = confirmRes.get("response");
                } else {
                    // その他のエラー
                    msg.arg1 = 3;
                }

                handler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    /** ドキュメントのダウンロードURL生成処理 */
    public static String buildDownloadUrl(AppGlobal global, DocumentItem bookItem, Boolean download) {
        if (bookItem == null) return null;

        String url = null;
        try {
            // Only the user name, password, encrypted sku and versionInfo are UTF-8 URL-encoded;
            // the rest go in as their string forms. serverUrl must end with "/" since the script
            // path is appended directly, and dl is 1 for the file fetch, 0 for the confirm
            // request.
            url = global.currentBook.serverUrl + "json/downloadProtectedFile.php?" +
                    "usr=" + URLEncoder.encode(global.currentBook.userName, "utf-8") + "&" +
                    "psw=" + URLEncoder.encode(global.currentBook.userPass, "utf-8") + "&" +
                    "gst=" + global.currentBook.guestFlag + "&" +
                    "dl=" + (download ? 1 : 0) + "&" +
                    "api=" + global.apiVersion + "&" +
                    "did=" + global.getDeviceIdForUrl(global.currentBook.serverUrl) + "&" +
                    "id=" + bookItem.bookId + "&" +
                    "sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(global.currentBook.sku), "utf-8") + "&" +
                    "sig=" + global.prefs.lastSearch + "&" +
                    "versionInfo=" + URLEncoder.encode(global.versionInfo, "utf-8") + "&" +
                    "v=" + bookItem.version;
        } catch (UnsupportedEncodingException e) {
            // ログインデータのエンコードエラー
        }
        // Stays null when encoding fails, which startDownload turns into code 3.
        return url;
    }

    /** ダウンロードエラー処理の共通化 */
    public static void handleDownloadError(Activity activity, AppGlobal global, String errMsg, ProgressDialog pd) {
        // Closes the progress dialog first, so callers may pass the one still showing.
        if (pd != null && pd.isShowing()) pd.dismiss();

        // ネットワークエラーの場合
        if (!AppGlobal.isNetworkAvailable(activity)) {
            // Offline, only a front AppStartActivity gets the dialog, whose OK can close it; any
            // other screen gets a toast and stays as it is.
            boolean isTopActivity = DocumentViewUtils.isTopActivity(activity);
            boolean isClasSimpleName = activity.getClass().getSimpleName().equals("AppStartActivity");
            if (!isTopActivity || !isClasSimpleName) {
                global.showToast(global.getString(R.string.net_online_error));
                return;
            }
        }

        // Null or empty messages fall back to the generic download error text.
        if (errMsg == null || errMsg.isEmpty()) {
            errMsg = global.getString(R.string.download_error);
        }

        DialogInterface.OnClickListener listener = BookNavigator.createDismissListener(activity, global);
        BookNavigator.showAlertDialog(activity, global, null, errMsg, listener);
    }
}
