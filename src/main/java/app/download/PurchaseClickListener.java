/*
 * Starts the download of the confirmed item when OK is pressed. It also holds the activity, global
 * and item that ExportDownloadCallback and CreateDocumentClickListener read back through it.
 */
package app.download;

import android.app.Activity;
import android.content.DialogInterface;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.co.renvevo.SideBooks.AppGlobal;

/** 確認ダイアログのOKでダウンロードを開始するリスナ */
class PurchaseClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final AppGlobal global;
    final DocumentItem item;

    PurchaseClickListener(Activity activity, AppGlobal global, DocumentItem item) {
        this.activity = activity;
        this.global = global;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A fresh callback per click, tied back to this listener for its context.
        FileDownloader.startDownload(activity, global, item, new ExportDownloadCallback(this));
    }
}
