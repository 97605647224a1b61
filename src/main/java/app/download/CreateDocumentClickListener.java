/*
 * Handles the OK button of the export prompt. It records the downloaded temp file as the pending
 * export, then asks the system save picker to create a document. The document is named after the
 * item, with a MIME type guessed from its extension. The picker's result is handled by
 * BookNavigator.handleExportResult, which reads the recorded path.
 */
package app.download;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

/** ACTION_CREATE_DOCUMENTで保存先を選ばせるリスナ */
class CreateDocumentClickListener implements DialogInterface.OnClickListener {
    final ExportDownloadCallback callback;
    final String path;
    final DocumentItem item;

    CreateDocumentClickListener(ExportDownloadCallback callback, String path, DocumentItem item) {
        this.callback = callback;
        this.path = path;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before the picker opens so the result handler can find the file to copy and delete.
        BookNavigator.setPendingExportPath(path);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The lookup uses the lower-cased extension; an unknown one falls back to the generic
        // binary type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension.toLowerCase());
        if (mimeType == null) mimeType = "application/octet-stream";
        intent.setType(mimeType);
        String fname = item.viewName;
        // Appends the extension only when the name lacks it, ignoring case: "Report.PDF" with
        // "pdf" stays, "Report" becomes "Report.pdf".
        if (!fname.toLowerCase().endsWith("." + item.extension.toLowerCase())) {
            fname += "." + item.extension;
        }
        intent.putExtra(Intent.EXTRA_TITLE, fname);
        callback.listener.activity.startActivityForResult(intent, 2600);
    }
}
