/*
 * Gathers the navigation helpers used when a document item is opened. openBook posts an
 * OpenBookTask to the UI thread, which picks a screen by file type. It either launches the screen
 * through launchActivityForResult or, for images, goes through openImageWithDownload and
 * FileDownloader before an IntentCallback receives the viewer intent. The dialog helpers build
 * non-cancelable alerts whose default buttons only dismiss, while createDismissListener also
 * closes an AppStartActivity left in front. The static pendingExportPath is the only shared state:
 * it is set before the user picks an export destination and is cleared by handleExportResult on
 * every path past its null check.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.ImageViewActivity;
import jp.co.renvevo.SideBooks.R;

/**
 * ナビゲーション系の処理をまとめたユーティリティクラス。
 *
 * Activityを起動する。
 * イメージビューアを起動する。
 * ファイルダウンロードの実行
 * アラートやダイアログの表示
 * ブックの有効期限チェック
 */
public abstract class BookNavigator {

    /** エクスポート保留中の出力ファイルパス */
    private static String pendingExportPath = null;

    /**
     * Package-private so CreateDocumentClickListener can record the downloaded temp file before
     * launching the save picker; a second call before handleExportResult runs overwrites the
     * earlier path.
     */
    static void setPendingExportPath(String path) { pendingExportPath = path; }

    /**
     * Thin entry used by OpenBookTask and OpenBookIntentCallback; global and bookItem are passed
     * through but never read on the way.
     */
    static void launchActivityForResult(Activity activity, AppGlobal global, DocumentItem bookItem, Intent i, int requestCode) {
        startActivityWithTransition(activity, global, bookItem, i, requestCode);
    }

    /**
     * Only builds the viewer intent and hands it to the callback; starting the activity is left to
     * the callback.
     */
    static void openImageViewer(Activity activity, DocumentItem bookItem, IntentCallback callback) {
        createImageIntent(activity, bookItem, callback);
    }

    /** 画面遷移アニメーション付きでActivityを起動 */
    private static void startActivityWithTransition(Activity activity, AppGlobal global, DocumentItem bookItem, Intent i, int requestCode) {
        // A null intent is ignored, so callers may pass an intent that was never built.
        if (i == null) return;
        activity.startActivityForResult(i, requestCode);
        // Must follow startActivityForResult, because the override applies to the transition just
        // requested: the new screen enters while the old one uses ip_none.
        activity.overridePendingTransition(R.anim.ip_enter, R.anim.ip_none);
    }

    /** イメージビューア用のIntentを生成してコールバックへ渡す */
    private static void createImageIntent(Activity activity, DocumentItem bookItem, IntentCallback callback) {
        Intent i = new Intent(activity.getApplicationContext(), ImageViewActivity.class);
        // Clears the selection flag before the item goes into the extras, so the viewer receives
        // it unselected; the caller's object is changed too.
        bookItem.selected = false;
        i.putExtra("bookItemBean", bookItem);
        if (callback != null) {
            // With a null callback the intent is built and dropped, so nothing opens.
            callback.onIntentReady(i);
        }
    }

    /**
     * ドキュメント起動の許可有無をチェック
     * @return false の場合ダイアログを表示したことを示す
     */
    public static boolean checkAccessAllowed(Activity activity, AppGlobal global, DocumentItem bookItem) {
        // Blocks only when both hold: an expired book still opens while the network is available.
        if (isBookExpired(global, bookItem) && !AppGlobal.isNetworkAvailable(activity)) {
            showNoticeDialog(activity, global);
            return false;
        }
        return true;
    }

    /** ダイアログを閉じた後にAppStartActivityを終了するリスナ */
    public static DialogInterface.OnClickListener createDismissListener(Activity activity, AppGlobal global) {
        // Each call returns a new listener bound to the given activity, so the close step below
        // targets that screen.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishStartActivity(activity, global);
            }
        };
        return listener;
    }

    /** AppStartActivityが最前面の場合、Activityを終了する */
    public static void finishStartActivity(Activity activity, AppGlobal global) {
        // AppStartActivityからダイアログ表示された場合の挙動
        if (!DocumentViewUtils.isTopActivity(activity)) return;
        // Compares the simple class name as text, so only an activity of exactly that name is
        // closed.
        if (!activity.getClass().getSimpleName().equals("AppStartActivity")) return;
        // If the start activity is alone in its task, the whole task is removed after 300 ms on
        // the current thread's looper; otherwise only this activity finishes and the screen below
        // shows.
        if (DocumentViewUtils.isOnlyActivityInTask(activity)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finishAndRemoveTask();
                }
            }, 300);
            return;
        }
        activity.finish();
    }

    /** ブックの有効残日数をチェック */
    public static boolean isBookExpired(AppGlobal global, DocumentItem bookItem) {
        // 有効期限設定されていない場合
        if (global.currentBook.offlineViewableDays <= 0) {
            return false;
        }
        // Every early return here means not expired: no day limit, no item, local items, folders,
        // OTHER items and items without a last online read date all pass.
        if (bookItem == null) return false; // XXX:とりま有効期限切れなし
        // ローカルブックの場合
        if (bookItem.isLocal == 1) return false;
        // フォルダの場合
        if (bookItem.isFolder == 1) return false;
        // その他の場合
        if (bookItem.fileType.equals("OTHER")) return false;
        // 日付情報がない場合
        if (bookItem.lastOnlineReadDate == null || bookItem.lastOnlineReadDate.isEmpty()) return false;

        try {
            // The date is read as "yyyy-MM-dd HH:mm:ss" in GMT, so the limit does not move with
            // the device time zone; a string of any other shape throws into the catch and counts
            // as expired.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date purchaseDate = df.parse(bookItem.lastOnlineReadDate);
            if (purchaseDate == null) return false;

            Date today = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(purchaseDate);
            // Example: last online read at day D 10:00 GMT with offlineViewableDays 7 gives a
            // limit of day D+7 10:00, and the book is expired only once now is strictly after it;
            // Calendar.add handles month and year rollover.
            cal.add(Calendar.DAY_OF_MONTH, global.currentBook.offlineViewableDays);

            return today.after(cal.getTime());

        } catch (Exception e) {
            // 日時チェック処理でエラーが発生した場合はその先に進めナイ
            return true;
        }
    }

    /**
     * ドキュメントを開く上で必要な判定処理を行い、対応するActivityを起動する。
     * UIスレッドで実行されるので、同期・非同期どちらからでも呼び出し可能
     */
    public static void openBook(Activity activity, AppGlobal global, DocumentItem bookItem, String searchWord, int requestCode) {
        // A null item does nothing; the task runs on the UI thread so it can show dialogs and
        // start activities even when openBook is called from a worker thread.
        if (bookItem == null) return;
        activity.runOnUiThread(new OpenBookTask(bookItem, activity, global, requestCode, searchWord));
    }

    /** ドキュメントのダウンロード（イメージ用） */
    public static void openImageWithDownload(Activity activity, AppGlobal global, DocumentItem bookItem, IntentCallback callback) {
        if (bookItem == null) return;

        // Built by plain concatenation, so directoryPath must already end with a separator:
        // "/books/" + "a" + "." + "jpg" gives "/books/a.jpg".
        String savefile = bookItem.directoryPath + bookItem.fileName + "." + bookItem.extension;
        final File storefile = new File(savefile);
        // An existing local copy skips the network, and the intent is delivered at once.
        if (storefile.exists()) {
            createImageIntent(activity, bookItem, callback);
            return;
        }

        FileDownloader.startDownload(activity, global, bookItem, new FileDownloader.DownloadCallback() {
            @Override
            public void onDownloaded(DocumentItem item, String filePath) {
                // Runs on the main thread through the downloader's handler; the temp file is
                // copied into the permanent path in 8 KB blocks before the viewer intent is built.
                File files = new File(filePath);
                if (files.exists()) {
                    try {
                        InputStream in = new FileInputStream(files);
                        OutputStream out = new FileOutputStream(storefile);
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();

                        // Reached only after both streams are closed, so the viewer gets the
                        // complete file.
                        openImageViewer(activity, item, callback);
                    } catch (Exception e) {
                        // IOReadError
                        FileDownloader.handleDownloadError(activity, global, null, null);
                    }
                } else {
                    // IOReadError
                    FileDownloader.handleDownloadError(activity, global, null, null);
                    // The temp file is absent, so the delete below has nothing to remove.
                    return;
                }

                // ダウンロードした一時ファイルを削除
                FileDownloader.deleteFile(filePath);
            }

            @Override
            public void onError(String errorMessage, ProgressDialog pd) {
                // The progress dialog is passed so handleDownloadError can close it before showing
                // the message.
                FileDownloader.handleDownloadError(activity, global, errorMessage, pd);
            }
        });
    }

    /** エクスポートACTION_CREATE_DOCUMENTの結果を処理 */
    public static void handleExportResult(Activity activity, int resultCode, Intent resultData) {
        // With no pending path there is no export in progress, so unrelated results are ignored.
        if (pendingExportPath == null) return;
        // A cancelled picker or a missing uri deletes the temp file and clears the pending state,
        // so a later export cannot pick up a stale file.
        if (resultCode != Activity.RESULT_OK || resultData == null ||
                resultData.getData() == null) {
            FileDownloader.deleteFile(pendingExportPath);
            pendingExportPath = null;
            return;
        }
        Uri uri = resultData.getData();
        if (uri == null) {
            FileDownloader.deleteFile(pendingExportPath);
            pendingExportPath = null;
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(new File(pendingExportPath));
            // Mode "w" opens the chosen document for writing; the loop copies until read returns
            // -1, and a null stream skips the copy.
            out = activity.getContentResolver().openOutputStream(uri, "w");
            if (out != null) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        } catch (Exception e) {
            // エクスポート失敗
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
            // Runs on success, silent failure and skipped copy alike: streams are closed, the temp
            // file removed and the pending path cleared.
            FileDownloader.deleteFile(pendingExportPath);
            pendingExportPath = null;
        }
    }

    /** アラートダイアログを表示（OKボタンで閉じる） */
    public static void showAlert(Activity activity, AppGlobal global, String title, String message) {
        showAlertDialog(activity, global, title, message, null);
    }

    /** アラートダイアログを表示（クリックアクション指定可） */
    public static void showAlertDialog(Activity activity, AppGlobal global, String title,
                                                 String message, DialogInterface.OnClickListener action) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
        // Back and outside touches cannot close it, so the positive button is the only way out,
        // which is why a dismissing default is supplied.
        alt_bld.setCancelable(false);
        if (title != null && !title.isEmpty()) {
            alt_bld.setTitle(title);
        }
        alt_bld.setMessage(message);

        if (action != null) {
            // A supplied action replaces the default dismissal; createDismissListener's listener
            // dismisses the dialog itself for this reason.
            alt_bld.setPositiveButton(global.getString(android.R.string.ok), action);
        } else {
            alt_bld.setPositiveButton(global.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
        }

        alt_bld.show();
    }

    /** 確認ダイアログを表示（OK / キャンセル） */
    public static void showConfirmDialog(Activity activity, AppGlobal global, String title,
                                   String message, DialogInterface.OnClickListener posAction,
                                   DialogInterface.OnClickListener negAction) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
        alt_bld.setCancelable(false);
        if (title != null && !title.isEmpty()) {
            alt_bld.setTitle(title);
        }
        alt_bld.setMessage(message);
        alt_bld.setPositiveButton(global.getString(android.R.string.ok), posAction);

        if (negAction != null) {
            alt_bld.setNegativeButton(global.getString(android.R.string.cancel), negAction);
        } else {
            alt_bld.setNegativeButton(global.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
            });
        }

        alt_bld.show();
    }

    /** 確認ダイアログを表示し、OKでダウンロードを開始する */
    public static void showPurchasePrompt(Activity activity, AppGlobal global, DocumentItem bookItem) {
        // OK starts a download whose completion offers an export; cancel dismisses and, from a
        // front AppStartActivity, closes that screen.
        PurchaseClickListener purchaseClickListener = new PurchaseClickListener(activity, global, bookItem);
        DialogInterface.OnClickListener negAction = createDismissListener(activity, global);
        String message = global.getString(R.string.confirm_purchase_book);
        // The item's display name is the title; showConfirmDialog leaves the title out when it is
        // null or empty.
        showConfirmDialog(activity, global, bookItem.viewName,
                message, purchaseClickListener, negAction);
    }

    /** 有効期限切れ通知ダイアログを表示 */
    public static void showNoticeDialog(Activity activity, AppGlobal global) {
        String message = global.getString(R.string.book_expired_notice);
        // No title and the plain dismissing OK button, so the current screen stays open.
        showAlert(activity, global, null, message);
    }

    /**
     * Receives the finished viewer intent; the implementer decides how to start it, as
     * OpenBookIntentCallback does.
     */
    public interface IntentCallback {
        void onIntentReady(Intent i);
    }
}
