/*
 * Worker-thread half of opening a tapped search hit: looks the document up by id, loads its
 * thumbnail information when found, then hands the item, possibly null, to DocumentResultTask on
 * the UI thread along with the dialog to dismiss.
 */
package jp.co.renvevo.SideBooks;

import android.app.ProgressDialog;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

class DocumentLoadTask implements Runnable {
    final DocumentOpenListener openListener;
    final BookGlobalSearchActivity.SearchResult searchResult;
    final ProgressDialog dialog;
    DocumentLoadTask(DocumentOpenListener o, BookGlobalSearchActivity.SearchResult r, ProgressDialog dlg) {
        openListener = o;
        searchResult = r;
        dialog = dlg;
    }
    @Override
    public void run() {
        DocumentItem documentItem = ((AppGlobal)openListener.activity.getAppGlobal()).findBook(searchResult.id, true);
        if (documentItem != null) openListener.activity.getAppGlobal().loadThumbnailInfo(documentItem);
        openListener.activity.runOnUiThread(new DocumentResultTask(this, documentItem));
    }
}
