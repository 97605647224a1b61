/*
 * Locks the app behind a password: every resume shows a dialog that the back key cannot dismiss. A
 * correct password finishes the activity, a wrong one shows a failure toast and reopens the
 * dialog, and cancel moves the whole task to the background. The static active flag is true from
 * onStart until onDestroy.
 */
package jp.co.renvevo.SideBooks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import app.document.BaseActivity;

import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

public class AppUnLockActivity extends BaseActivity {

	private static boolean active = false;

	private AppGlobal app;

	/**
	 * Compares the input exactly, case included, with the decrypted "appPassWord" preference; a
	 * failure also shows the toast.
	 */
	private boolean checkPassword(final String input) {
		String password = DocumentViewUtils.decryptAes(app.prefs.getString("appPassWord",""));
		if(input.equals(password)) {
			return true;
		}
		app.showToast(getString(R.string.failedUnlock));
		return false;
	}

	private void moveToBackground() {
		moveTaskToBack(true);
	}

	private void showPasswordDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText passwordInput = new EditText(this);
		alert.setTitle(getString(R.string.lockApplication));
		alert.setMessage(getString(R.string.enterPassword));
		alert.setView(passwordInput);
		// Not cancelable, so back and outside taps leave it open; only its buttons close it.
		alert.setCancelable(false);
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

		alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				moveToBackground();
			}
		});

		alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable passwordInputText = passwordInput.getText();
				String password = passwordInputText.toString();
				if(checkPassword(password)) {
					finish();
				} else {
					// Each wrong attempt builds a fresh dialog.
					showPasswordDialog();
				}
			}
		});
		alert.show();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		app = (AppGlobal) getApplication();
		setTheme(app.prefs.themeId);
		super.onCreate(savedInstanceState);

		if(app.locale.equals(Locale.getDefault()) == false) {
			app.setLocale(app.locale);
		}
	}

	@Override
	protected void onDestroy() {
		AppUnLockActivity.active = false;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		app.updateScreenLock(null, false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.updateScreenLock(null, true);
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		// Showing the dialog here means returning from the background always asks again.
		showPasswordDialog();
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUnLockActivity.active = true;
	}
}
