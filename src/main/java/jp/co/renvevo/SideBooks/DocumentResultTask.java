/*
 * Runs on the UI thread with what DocumentLoadTask found and finishes opening the document. For a
 * PDF or video it sets the page to resume at to the hit's page and sets the selected flag from the
 * book's update level. It then dismisses the spinner and opens the book with the search query and
 * request code 4000. A null item instead gives an alert when the network is up, or a network-error
 * toast when it is not.
 */
package jp.co.renvevo.SideBooks;

import app.download.BookNavigator;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

class DocumentResultTask implements Runnable {
    final DocumentLoadTask loadTask;
    final DocumentItem documentItem;
    DocumentResultTask(DocumentLoadTask t, DocumentItem i) {
        loadTask = t;
        documentItem = i;
    }
    @Override
    public void run() {
        if (documentItem != null) {
            if (documentItem.fileType.equals("PDF") || documentItem.fileType.equals("VIDEO")) {
                documentItem.lastReadPage = loadTask.searchResult.viewPage;
                // Levels 1 and 2 mark the item selected and 3 clears the flag; any other level
                // leaves it as it was.
                switch (((AppGlobal) loadTask.openListener.activity.getAppGlobal()).getBookUpdateLevel(documentItem)) {
                    case 1:
                        documentItem.selected = true;
                        break;
                    case 2:
                        documentItem.selected = true;
                        break;
                    case 3:
                        documentItem.selected = false;
                        break;
                }
            }
            if (loadTask.dialog.isShowing()) loadTask.dialog.dismiss();
            BookNavigator.openBook(loadTask.openListener.activity.getActivity(), (AppGlobal)loadTask.openListener.activity.getAppGlobal(), documentItem, loadTask.openListener.activity.getQuery(), 4000);
        } else {
            if (loadTask.dialog.isShowing())
                loadTask.dialog.dismiss();
            if (AppGlobal.isNetworkAvailable(loadTask.openListener.activity.getActivity()))
                BookNavigator.showAlert(loadTask.openListener.activity.getActivity(), (AppGlobal)loadTask.openListener.activity.getAppGlobal(), null, loadTask.openListener.activity.getActivity().getString(R.string.err_bookinfo));
            else
                loadTask.openListener.activity.getAppGlobal().showToast(loadTask.openListener.activity.getActivity().getString(R.string.net_error));
        }
    }
}
