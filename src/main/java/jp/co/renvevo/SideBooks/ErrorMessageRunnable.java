/*
 * Handles STATUS 1 from the account check, using the server's MESSAGE or the retrieve text as
 * fallback. With an empty sku it reopens the edit dialog with a blank password, clearing the
 * message unless the account came from the dialog. Otherwise it only shows the message as a toast.
 */
package jp.co.renvevo.SideBooks;

import java.util.Map;

class ErrorMessageRunnable implements Runnable {
	AccountVerifyTask task;
	Map<String,String> vv;
	ErrorMessageRunnable(AccountVerifyTask task, Map<String,String> vv){
		this.task = task;
		this.vv = vv;
	}
	public void run() {
		String msg = "";
		if (vv.get("MESSAGE") != null) {
			msg = vv.get("MESSAGE");
		}
		else {
			msg = task.activity.getString(R.string.retrieve);
		}
		if (task.originalAccount.sku.equals("")) {
			if (!task.originalAccount.fromDialog) {
				msg = "";
			}
			AppStartActivity.showAccountEditDialogFor(this.task.activity, task.originalAccount.serverUrl, task.originalAccount.userName, "", task.originalAccount.guestFlag, task.account.tempFlag, msg);
		}
		else {
			(AppStartActivity.getApp(task.activity)).showToast(msg);
		}
	}
}
