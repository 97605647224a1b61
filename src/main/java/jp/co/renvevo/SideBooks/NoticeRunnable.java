/*
 * Handles STATUS 5 from the account check by showing the notice dialog, whose Retry targets the
 * reply's section.
 */
package jp.co.renvevo.SideBooks;

import java.util.Map;

class NoticeRunnable implements Runnable {
    AccountVerifyTask task;
    Map<String, String> vv;
    NoticeRunnable(AccountVerifyTask task, Map<String, String> vv){
        this.task = task;
        this.vv = vv;
    }
    public void run() {
    	AppStartActivity.showSectionNotice(this.task.activity, vv);
    }
}
