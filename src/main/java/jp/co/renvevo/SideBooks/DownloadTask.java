/*
 * Fetches an account's status with global.fetchAccountInfo, dismisses the progress dialog, then
 * acts on the response's STATUS. A null response opens the account screen through the handler.
 * Status 0 shows a success toast and, for a book-shelf caller with a book, makes sure a local copy
 * exists and opens it; status 1 asks for a code or shows a message; any other status opens the
 * account screen with the response.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import app.account.AccountRecord;

import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

class DownloadTask implements Runnable {

	final Activity activity;
	final Handler handler;
	final ProgressDialog dialog;
	final AccountRecord account;
	final DocumentItem bookItem;
	final AppGlobal global;
	final AccountRecord loginAccount;

	DownloadTask(AppGlobal appGlobal, AccountRecord accountRecord, ProgressDialog progressDialog, Handler receiptHandler, Activity callingActivity, DocumentItem item, AccountRecord accountItem) {
		global = appGlobal;
		account = accountRecord;
		dialog = progressDialog;
		handler = receiptHandler;
		activity = callingActivity;
		bookItem = item;
		loginAccount = accountItem;
	}

	public void run() {

		final Map<String, String> response = global.fetchAccountInfo(account);

		if(dialog.isShowing()) {
			dialog.dismiss();
		}

		if(response == null) {
			handler.post(new Runnable() {
				public void run() {
					global.openAccountScreen(activity, null);
				}
			});
			return;
		}

		// A missing or non-numeric STATUS makes parseInt throw NumberFormatException.
		int statusCode = Integer.parseInt(response.get("STATUS"));
		switch(statusCode) {
		case 0:
			global.showToast("アカウント認証に成功しました。");
			if(activity instanceof BookShelfViewActivity) {
				BookShelfViewActivity bookShelfActivity = (BookShelfViewActivity) activity;
				if(bookItem != null) {
					boolean downloaded = global.ensureLocalCopy(bookItem);
					if(downloaded) {
						bookShelfActivity.openBookItem(bookItem);
					} else {
						global.showToast(global.getString(R.string.msg_download_error));
					}
				}
			}
			break;
		case 1:
			handler.post(new Runnable() {
				public void run() {
					// An empty sku on the logged-in account opens the code dialog; otherwise the
					// server's MESSAGE, or the default prompt text, is shown as a toast.
					if(loginAccount.sku.equals("")) {
						global.showCodeDialog(activity, global.getString(R.string.pleaseInputCode), bookItem);
					} else {
						String message;
						if(response.get("MESSAGE") != null) {
							message = response.get("MESSAGE");
						} else {
							message = global.getString(R.string.pleaseInputCode);
						}
						global.showToast(message);
					}
				}
			});
			break;
		default:
			global.openAccountScreen(activity, (Map) response);
		}
	}
}
