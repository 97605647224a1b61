/*
 * Checks an account against the server on a worker thread, then hands the result back to the
 * activity's UI thread. The activity's progress dialog is closed first. Then exactly one follow-up
 * runnable is posted to the activity's handler: a null reply brings the edit dialog back, and
 * otherwise the reply's STATUS picks error, notice, server message or save.
 */
package jp.co.renvevo.SideBooks;

import java.util.Map;

import app.account.AccountRecord;

class AccountVerifyTask implements Runnable {
    AppStartActivity activity;
	/**
	 * verifyAccount passes the same record as both; ErrorMessageRunnable reads originalAccount,
	 * the other runnables read account.
	 */
	AccountRecord account, originalAccount;
    AccountVerifyTask(AppStartActivity _context,AccountRecord _account,AccountRecord _Record) {
    	this.activity = _context;
    	this.account = _account;
    	this.originalAccount = _Record;
    }
	public void run() {
        final Map<String, String> vv = AppStartActivity.getApp(activity).fetchAccountInfo(account);
        if (AppStartActivity.getProgressDialog(activity) != null && AppStartActivity.getProgressDialog(activity).isShowing()) {
        	AppStartActivity.getProgressDialog(activity).dismiss();
        }
    	if (vv == null) {
	        AppStartActivity.getHandler(activity).post(new EditDialogRunnable(this)); 
    	}
        else {
        	int ret = Integer.parseInt(vv.get("STATUS"));
	        if (ret == 1) {
	        	AppStartActivity.getHandler(activity).post(new ErrorMessageRunnable(this, vv));
	        }
	        else if (ret == 5) {
	        	AppStartActivity.getHandler(activity).post(new NoticeRunnable(this, vv));
	        }
	        else if (ret >= 2) {
	        	// Reached for 2, 3, 4 and anything above 5; 5 is tested first, so a notice never
	        	// lands here.
	        	AppStartActivity.getHandler(activity).post(new ServerErrorRunnable(this, vv));
	        }
	        else {
	        	// STATUS 0 or any negative value counts as success.
	        	AppStartActivity.getHandler(activity).post(new SaveAccountRunnable(this));
			}
        }
    }
}
