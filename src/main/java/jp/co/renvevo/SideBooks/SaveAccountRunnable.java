/*
 * Runs on the UI thread after STATUS 0 and relies on pendingLink being set, which holds because
 * the edit dialog is only opened from a link.
 */
package jp.co.renvevo.SideBooks;

/*
* 確認できたアカウント情報を保留中のリンクに反映して起動処理を続ける
*/
class SaveAccountRunnable implements Runnable {
    AccountVerifyTask task;
    SaveAccountRunnable(AccountVerifyTask task){
        this.task = task;
    }
    public void run() {
    	// Same server and user: only the password is updated and the link's target is kept.
    	if( this.task.account.serverUrl.equals(AppStartActivity.getPendingLink(this.task.activity).server)
    			&& this.task.account.userName.equals(AppStartActivity.getPendingLink(this.task.activity).user) ){
    		AppStartActivity.getPendingLink(this.task.activity).pass = this.task.account.userPass;
    	}
    	else if( AppStartActivity.getPendingLink(this.task.activity).user.equals("") ){
    		// A link without a user takes this account's user and password and clears addDisabled,
    		// keeping its server and target.
    		AppStartActivity.getPendingLink(this.task.activity).user = this.task.account.userName;	//ユーザ情報が空の場合は埋めるだけ
    		AppStartActivity.getPendingLink(this.task.activity).pass = this.task.account.userPass;
    		AppStartActivity.getPendingLink(this.task.activity).addDisabled = false;
    	}
    	else{
    		// A link for a different user is switched to this account completely and loses its
    		// folder, file and page.
    		AppStartActivity.getPendingLink(this.task.activity).server = this.task.account.serverUrl;	//空以外の場合は上書き
    		AppStartActivity.getPendingLink(this.task.activity).user = this.task.account.userName;
    		AppStartActivity.getPendingLink(this.task.activity).pass = this.task.account.userPass;
    		AppStartActivity.getPendingLink(this.task.activity).folder = "";
    		AppStartActivity.getPendingLink(this.task.activity).fileName = "";
    		AppStartActivity.getPendingLink(this.task.activity).pageNumber = 0;
    		AppStartActivity.getPendingLink(this.task.activity).addDisabled = false;
    	}
    	// Startup resumes at the permission check, which runs fetchAccountInfo again with the
    	// updated link.
    	AppStartActivity.continueStartup(this.task.activity);
	}
}
