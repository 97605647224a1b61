/*
 * Chooses and opens the screen for one document item; BookNavigator.openBook runs it on the UI
 * thread. OTHER items get the purchase prompt, and IMAGE items take the download path with an
 * OpenBookIntentCallback. The rest get a document or video viewer intent carrying the item and an
 * optional search word.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.DocumentViewActivity;
import jp.co.renvevo.SideBooks.VideoViewActivity;

/** ドキュメントの種類に応じた画面を開くRunnable */
class OpenBookTask implements Runnable {
    final DocumentItem item;
    final Activity activity;
    final AppGlobal global;
    final int requestCode;
    final String searchWord;

    OpenBookTask(DocumentItem item, Activity activity, AppGlobal global, int requestCode, String searchWord) {
        this.item = item;
        this.activity = activity;
        this.global = global;
        this.requestCode = requestCode;
        this.searchWord = searchWord;
    }

    @Override
    public void run() {
        // OTHER and IMAGE are decided by fileType first, so they never reach the extension lookup
        // below.
        if (item.fileType.equals("OTHER")) {
            BookNavigator.showPurchasePrompt(activity, global, item);
            return;
        }
        if (item.fileType.equals("IMAGE")) {
            BookNavigator.openImageWithDownload(activity, global, item, new OpenBookIntentCallback(this));
            return;
        }
        Intent i = null;
        // A known extension wins over fileType, so even a VIDEO item opens the document viewer
        // when getFileType recognises its extension; if neither matches, nothing opens.
        if (global.getFileType(item.extension) != null) {
            i = new Intent(activity.getApplicationContext(), DocumentViewActivity.class);
        } else if (item.fileType.equals("VIDEO")) {
            i = new Intent(activity.getApplicationContext(), VideoViewActivity.class);
        }
        if (i != null) {
            i.putExtra("bookItemBean", item);
            // An empty or null search word is left out of the extras.
            if (searchWord != null && !searchWord.isEmpty()) {
                i.putExtra("searchWord", searchWord);
            }
            BookNavigator.launchActivityForResult(activity, global, item, i, requestCode);
        }
    }
}
