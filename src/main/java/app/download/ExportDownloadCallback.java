/*
 * Completes the download started from the purchase prompt. On success it checks that the temp file
 * exists and shows a non-cancelable dialog whose single button hands the path and item to
 * CreateDocumentClickListener. Failures go to FileDownloader.handleDownloadError using the
 * activity and global of the originating PurchaseClickListener.
 */
package app.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.File;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.co.renvevo.SideBooks.R;

/** ダウンロード完了後にエクスポートを促すコールバック */
class ExportDownloadCallback implements FileDownloader.DownloadCallback {
    final PurchaseClickListener listener;

    ExportDownloadCallback(PurchaseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(String errorMessage, ProgressDialog pd) {
        FileDownloader.handleDownloadError(listener.activity, listener.global, errorMessage, pd);
    }

    @Override
    public void onDownloaded(DocumentItem item, String filePath) {
        // A success report whose file is missing is treated as a read error with the default
        // message.
        if (!(new File(filePath)).exists()) {
            FileDownloader.handleDownloadError(listener.activity, listener.global, null, null);
            return;
        }

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(listener.activity);
        alt_bld.setCancelable(false);
        String message = listener.global.getString(R.string.complete_export_file);
        alt_bld.setMessage(message);
        // Passing this callback lets the click listener reach the activity through
        // callback.listener.
        alt_bld.setPositiveButton(listener.global.getString(R.string.create), new CreateDocumentClickListener(this, filePath, item));
        alt_bld.show();
    }
}
