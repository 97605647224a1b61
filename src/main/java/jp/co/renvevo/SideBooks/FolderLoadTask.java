/*
 * Runs on a worker thread to look up the folder named by folderCode and store the result, possibly
 * null, as the activity's current book. It then signals FolderOpenHandler, which reads that field
 * back on the handler's thread.
 */
package jp.co.renvevo.SideBooks;

import android.os.Handler;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

// バックグラウンドでのフォルダ読み込み
class FolderLoadTask implements Runnable {
  final MeetingWebClient client;
  final String folderCode;
  final Handler handler;

  FolderLoadTask(MeetingWebClient client, String folderCode, Handler handler) {
    this.client = client;
    this.folderCode = folderCode;
    this.handler = handler;
  }

  @Override
  public void run() {
    // 指定されたフォルダを取得する。
    MeetingWebViewActivity activity = client.activity;
    DocumentItem book = MeetingWebViewActivity
        .getAppGlobal(activity).getBookById(folderCode);

    MeetingWebViewActivity.setCurrentBook(activity, book);

    // バックグランドでの処理結果を、View側に返す
    handler.sendEmptyMessage(0);
  }
}
