/*
 * Runs on the UI thread after MeetingDocumentLoader finishes its background lookup, and either
 * opens the found document in DocumentViewActivity or reports why it cannot. It copies the
 * requested page into the item, checks the book's update level against network availability and
 * adjusts the item's selected flag. On every path it dismisses the loader's progress dialog, which
 * was shown as a non-cancelable spinner before the loader thread started.
 */
package jp.co.renvevo.SideBooks;

import android.content.Intent;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

// バックグラウンドでの処理結果を反映
class DocumentOpenTask implements Runnable {
  final MeetingDocumentLoader loader;
  final DocumentItem item;

  DocumentOpenTask(MeetingDocumentLoader loader, DocumentItem item) {
    this.loader = loader;
    this.item = item;
  }

  @Override
  public void run() {
    // A null item means the lookup found nothing for the requested id, so only the dialog
    // dismissal and the url_error toast happen.
    if (this.item != null) {
      item.lastReadPage = loader.page;

      MeetingWebViewActivity activity = loader.client.activity;
      int result = MeetingWebViewActivity.getAppGlobal(activity).getBookUpdateLevel(item);
      // Levels 1 and 2 need the network; with no connection the viewer is not opened and the item
      // keeps its selected flag, with only its page changed.
      if (((result == 1) ||
          (result == 2)) &&
          (AppGlobal.isNetworkAvailable(MeetingWebViewActivity.getActivity(activity)) == false)) {
        MeetingWebViewActivity.getAppGlobal(activity).showToast(activity.getString(R.string.reloadable_error));
      } else {
        // 更新状態に応じて選択状態を設定する
        switch (result) {
          // Level 3 clears selected, levels 1 and 2 set it, and any other level leaves it as it
          // was.
          case 3 :
            item.selected = false;
            break;

          case 1 :
          case 2 :
            item.selected = true;
            break;
        }

        Intent nextIntent = null;
        // The viewer starts only for extensions that getFileType recognises; for any other
        // extension the dialog closes with no message.
        if (MeetingWebViewActivity.getAppGlobal(activity).getFileType(item.extension) != null)
          nextIntent = new Intent(activity.getApplicationContext(), DocumentViewActivity.class);

        if (nextIntent != null) {
          nextIntent.putExtra("bookItemBean", item);
          activity.startActivityForResult(nextIntent, 4000);
          activity.overridePendingTransition(R.anim.slideup, R.anim.hold);
        }
      }

      if (loader.dialog.isShowing())
        loader.dialog.dismiss();
    } else {
      if (loader.dialog.isShowing())
        loader.dialog.dismiss();

      MeetingWebViewActivity.getAppGlobal(loader.client.activity).showToast(loader.client.activity.getString(R.string.url_error));
    }
  }
}
