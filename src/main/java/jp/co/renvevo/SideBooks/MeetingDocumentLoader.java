/*
 * Does the book lookup for an openDocument link on a worker thread. It then hands the result, even
 * when null, to DocumentOpenTask on the UI thread, together with this loader's page and progress
 * dialog.
 */
package jp.co.renvevo.SideBooks;

import android.app.ProgressDialog;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

// バックグラウンドでの文書読み込み
class MeetingDocumentLoader implements Runnable {
  final MeetingWebClient client;

  final String bookId;
  final int page;
  final ProgressDialog dialog;

  MeetingDocumentLoader(MeetingWebClient client, String bookId, int page, ProgressDialog dialog) {
    this.client = client;
    this.bookId = bookId;
    this.page = page;
    this.dialog = dialog;
  }

  @Override
  public void run() {
    // 指定されたブックを取得する。
    DocumentItem item = MeetingWebViewActivity
        .getAppGlobal(client.activity)
        .findBook(bookId, true);
    // Thumbnail info is loaded here, off the UI thread, and only for a book that was found.
    if (item != null) MeetingWebViewActivity.getAppGlobal(client.activity).loadThumbnailInfo(item);

    // バックグランドでの処理結果を、View側に返す
    client.activity.runOnUiThread(new DocumentOpenTask(this, item));
  }
}
