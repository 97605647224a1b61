/*
 * Receives the signal from FolderLoadTask and, if a folder was found, opens the bookshelf screen
 * on that folder with request code 2000. MeetingWebViewActivity.onActivityResult watches that code
 * for a go-home reply. It is built in shouldOverrideUrlLoading, so its no-argument Handler
 * constructor binds it to that thread's Looper.
 */
package jp.co.renvevo.SideBooks;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

// バックグラウンドでの処理結果を反映
class FolderOpenHandler extends Handler {
  final MeetingWebClient client;
  final Intent intent;

  FolderOpenHandler(MeetingWebClient client, Intent intent) {
    this.client = client;
    this.intent = intent;
  }

  @Override
  public void handleMessage(Message msg) {
    // A null current book means the lookup found nothing; the message is then dropped with no
    // feedback.
    if (MeetingWebViewActivity.getCurrentBook(client.activity) != null) {
      intent.putExtra("currentFolderID", MeetingWebViewActivity.getCurrentBook(client.activity).bookId);
      intent.putExtra("currentFolderPath", client.activity.getString(R.string.screen_title_bookshelf));
      intent.putExtra("BsJumpFromMeeting", true);

      client.activity.startActivityForResult(intent, 2000);
      client.activity.overridePendingTransition(R.anim.slideup, R.anim.hold);
    }
  }
}
