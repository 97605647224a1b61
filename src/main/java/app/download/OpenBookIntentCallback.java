/*
 * Sends an image viewer intent to launchActivityForResult with the activity, item and request code
 * of the OpenBookTask that created it.
 */
package app.download;

import android.content.Intent;

/** イメージビューアのIntentを受け取り画面を起動するコールバック */
class OpenBookIntentCallback implements BookNavigator.IntentCallback {
    final OpenBookTask task;

    OpenBookIntentCallback(OpenBookTask task) {
        this.task = task;
    }

    @Override
    public void onIntentReady(Intent i) {
        BookNavigator.launchActivityForResult(task.activity, task.global, task.item, i, task.requestCode);
    }
}
