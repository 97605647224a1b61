/*
 * Posted when the account check got no reply; it reopens the edit dialog with the checked
 * account's values, its password decrypted, and a connection-failed message.
 */
package jp.co.renvevo.SideBooks;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

class EditDialogRunnable implements Runnable {
	AccountVerifyTask task;
	 EditDialogRunnable(AccountVerifyTask task){
		this.task = task;
	}
	public void run() {
		AppStartActivity.showAccountEditDialogFor(this.task.activity,this.task.account.serverUrl, this.task.account.userName, DocumentViewUtils.decryptAes(this.task.account.userPass), this.task.account.guestFlag, this.task.account.tempFlag, this.task.activity.getString(R.string.connection_failed));
	}
}
