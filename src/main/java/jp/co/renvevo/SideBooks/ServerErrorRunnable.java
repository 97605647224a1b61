/*
 * Handles a STATUS of 2 to 4 or above 5 from the account check by showing the server's MESSAGE in
 * the message dialog, whose OK ends startup.
 */
package jp.co.renvevo.SideBooks;

import java.util.Map;

class ServerErrorRunnable implements Runnable {
    AccountVerifyTask task;
    Map<String, String> vv;
    ServerErrorRunnable(AccountVerifyTask task, Map<String, String> vv){
        this.task = task;
        this.vv = vv;
    }
    public void run() {
    	AppStartActivity.showMessageDialogFor(this.task.activity,this.task.activity.getString(R.string.msg_title), vv.get("MESSAGE"), R.drawable.info);
    }
}
