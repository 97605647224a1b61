/*
 * Handles taps on search result rows. It finds the tapped row from the position the adapter stored
 * just before calling it and reads the document's local record for the current shelf. When
 * BookNavigator allows access, it shows a non-cancellable spinner and starts a DocumentLoadTask
 * thread to fetch the document.
 */
package jp.co.renvevo.SideBooks;

import android.app.ProgressDialog;
import android.view.View;

import app.download.BookNavigator;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

class DocumentOpenListener implements View.OnClickListener {
    final BookGlobalSearchActivity activity;
    DocumentOpenListener(BookGlobalSearchActivity a) {activity = a;}

    @Override
    public void onClick(View view) {
        int cn = activity.getAdapter().getResultCount();
        BookGlobalSearchActivity.SearchResult result = activity.getAdapter().getItem(cn);
        final DocumentItem item = activity.getDbHelper().getFileInfo(activity.getAppGlobal().shelfId, result.id);
        if (BookNavigator.checkAccessAllowed(activity.getActivity(), activity.getAppGlobal(), item)) {
            ProgressDialog progress = new ProgressDialog(activity.getActivity());
            progress.setMessage(activity.getString(R.string.msg_opendoc_title));
            progress.setIndeterminate(true);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();
            new Thread(new DocumentLoadTask(this, result, progress)).start();
        }
    }
}
