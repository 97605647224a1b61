/*
 * Lists the stored accounts plus a fixed local-files entry, and turns a tap into a login.
 * fetchAccountInfo runs on a worker thread, and its result map comes back to the main thread
 * through handler, where STATUS decides between opening the shelf, reopening the edit dialog with
 * the server's message, or showing that message. One dialog both adds and edits accounts, and
 * after each answered check the list is read from the database again. leavingTask records that the
 * screen is leaving its task, so onPause leaves the screen lock alone; onResume clears it.
 */
package jp.co.renvevo.SideBooks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import app.document.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

/**
 * アカウント一覧画面<br>
 * アカウントを選んで本棚を開く，アカウントを追加・編集する
 */
public class AccountActivity extends BaseActivity {

	private AppGlobal app;
	private DocumentDatabase database;
	private ProgressDialog progressDialog;
	/**
	 * Created on the main thread, so the runnables that worker threads post to it run there.
	 */
	private Handler handler = new Handler();
	private ArrayAdapter<AccountRecord> adapter;
	/**
	 * Set from the intent; when true, back also sends the task to the background before finishing.
	 */
	private boolean isTopActivity = false;
	private boolean noBack = false;
	/**
	 * True while leaving through openShelf or by sending the task back; onPause then keeps the
	 * screen lock as it is.
	 */
	private boolean leavingTask = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (AppGlobal)getApplication();

		// テーマ設定
		setTheme(app.prefs.themeId);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Opened here and closed in onDestroy; listing and deleting both use this one instance.
		database = new DocumentDatabase(getApplicationContext(), app.databaseName);

		Intent intent = getIntent();
		isTopActivity = intent.getBooleanExtra("isTopActivity", false);
		// noBack は boolean (true) と int (1) のどちらでも渡される
		noBack = intent.getBooleanExtra("noBack", false) || intent.getIntExtra("noBack", 0) == 1;

		setContentView(R.layout.account_list);

		// Rows use the platform's two-line layout; ArrayAdapter fills text1 first, and getView
		// overwrites it below.
		adapter = new ArrayAdapter<AccountRecord>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// The title falls back to the server URL when the view name is empty; the local
				// entry, rowId 0, gets an empty second line.
				AccountRecord record = getItem(position);
				((TextView)row.findViewById(android.R.id.text1)).setText(record.viewName.equals("") ? record.serverUrl : record.viewName);
				((TextView)row.findViewById(android.R.id.text2)).setText(record.rowId == 0 ? "" : record.userName + " / " + record.serverUrl);
				return row;
			}
		};
		ListView listView = (ListView)findViewById(R.id.account_list);
		listView.setAdapter(adapter);
		// タップでアカウントを選んで本棚を開く
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectAccount(adapter.getItem(position));
			}
		});
		// 長押しでアカウントを編集する
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AccountRecord record = adapter.getItem(position);
				// The local entry cannot be edited; returning true still consumes the long press,
				// so no click follows.
				if (record.rowId != 0) {
					// The stored password is decrypted for the field and encrypted again when the
					// dialog is saved.
					showAccountEditDialog(record, record.serverUrl, record.userName, DocumentViewUtils.decryptAes(record.userPass), record.guestFlag, "");
				}
				return true;
			}
		});
		Button addButton = (Button)findViewById(R.id.account_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null record means a new account, so the dialog gets no delete button.
				showAccountEditDialog(null, "", "", "", 0, "");
			}
		});

		// Filled before the result dialog below, so the list is already there behind it.
		loadAccounts();

		// 呼び出し元からのアカウント情報の結果（サーバーのメッセージ）を表示する
		Map result = (Map)intent.getSerializableExtra("updateAccountInfoResult");
		if (result != null && result.get("MESSAGE") != null && !result.get("MESSAGE").equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.msg_title));
			builder.setMessage((String)result.get("MESSAGE"));
			builder.setPositiveButton(getString(R.string.ok), null);
			builder.show();
		}
	}

	// アカウント一覧を読み込む
	private void loadAccounts() {
		ArrayList<AccountRecord> records = new ArrayList<AccountRecord>();
		Cursor cursor = database.getAccountCursor(0);
		// moveToFirst is false on an empty cursor, so only the local entry is listed.
		boolean next = cursor.moveToFirst();
		while (next) {
			records.add(new AccountRecord(cursor));
			next = cursor.moveToNext();
		}
		cursor.close();
		// 端末のファイルの本棚（shelfId 0）
		AccountRecord local = new AccountRecord();
		// rowId 0 marks the local entry throughout this class: a tap opens it without a login, and
		// long press skips it.
		local.rowId = 0;
		local.viewName = getString(R.string.local_file);
		records.add(local);
		// Clearing then adding replaces the rows in place, so the ListView keeps the same adapter.
		adapter.clear();
		adapter.addAll(records);
		adapter.notifyDataSetChanged();
	}

	private void showProgress() {
		// A dialog still showing is dismissed first, so at most one progress dialog is open.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.acq_now));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable: the user waits until the worker thread's result is posted back.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * アカウントでログインし，その本棚を開く
	 */
	private void selectAccount(final AccountRecord record) {
		// The local entry needs no login: book 0 is selected and opened directly.
		if (record.rowId == 0) {
			app.selectBook(0);
			openShelf();
			return;
		}
		if (record.needOnline != 0) {
			// The stored needOnline value becomes requireOnline on this in-memory record before
			// the fetch reads it.
			record.requireOnline = true;
		}
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				// The network call runs off the main thread; everything that touches views waits
				// for handler.post.
				final Map<String, String> pairs = app.fetchAccountInfo(record);
				handler.post(new Runnable() {
					public void run() {
						dismissProgress();
						// null means no answer came; the account stays listed unchanged.
						if (pairs == null) {
							app.showToast(getString(R.string.connection_failed));
							return;
						}
						// STATUS 0 opens the shelf of the returned SectionID, 1 reopens the edit
						// dialog with the server's message, and any other value shows that
						// message.
						int ret = Integer.parseInt(pairs.get("STATUS"));
						if (ret == 0) {
							app.selectBook(Integer.parseInt(pairs.get("SectionID")));
							openShelf();
						}
						else if (ret == 1) {
							showAccountEditDialog(record, record.serverUrl, record.userName, DocumentViewUtils.decryptAes(record.userPass), record.guestFlag, pairs.get("MESSAGE"));
						}
						else {
							showMessage(pairs.get("MESSAGE"));
						}
					}
				});
			}
		}).start();
	}

	// 選んだアカウントの本棚を，新しいタスクの先頭として開く
	private void openShelf() {
		Intent intent = new Intent(getApplicationContext(), BookShelfViewActivity.class);
		intent.putExtra("isTopActivity", true);
		// summaryView is added only when the selected book has a summary URL.
		if (!app.currentBook.summaryUrl.equals("")) {
			intent.putExtra("summaryView", true);
		}
		// NEW_TASK with CLEAR_TASK removes every activity of the old task, so back from the shelf
		// does not come here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Set before startActivity so the coming onPause does not release the screen lock.
		leavingTask = true;
		startActivity(intent);
		finish();
		// Replaces the default transition of finish.
		overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
	}

	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.msg_title));
		builder.setMessage(message);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(getString(R.string.ok), null);
		builder.show();
	}

	/**
	 * アカウントを確認して保存する（保存は fetchAccountInfo が行う）
	 */
	private void verifyAccount(final AccountRecord v) {
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				final Map<String, String> pairs = app.fetchAccountInfo(v);
				handler.post(new Runnable() {
					public void run() {
						dismissProgress();
						if (pairs == null) {
							// On failure the dialog reopens with the values typed but no record,
							// so it has no delete button; the password is decrypted back from v.
							showAccountEditDialog(null, v.serverUrl, v.userName, DocumentViewUtils.decryptAes(v.userPass), v.guestFlag, getString(R.string.connection_failed));
							return;
						}
						int ret = Integer.parseInt(pairs.get("STATUS"));
						// STATUS 0 shows nothing, 1 reopens the dialog with the server's message,
						// 2 and above show the message in a box.
						if (ret == 1) {
							showAccountEditDialog(null, v.serverUrl, v.userName, DocumentViewUtils.decryptAes(v.userPass), v.guestFlag, pairs.get("MESSAGE"));
						}
						else if (ret >= 2) {
							showMessage(pairs.get("MESSAGE"));
						}
						// Runs whatever the status, so the list is read from the database again
						// after every answer.
						loadAccounts();
					}
				});
			}
		}).start();
	}

	/**
	 * アカウントを削除する：本棚のファイル，データベースの行，プッシュ通知の登録
	 */
	private void deleteAccount(final AccountRecord record) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_delete);
		builder.setMessage("[ " + (record.viewName.equals("") ? record.serverUrl : record.viewName) + " ]\n\n" + getString(R.string.message_deleteConfirm));
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 開いている本棚を消すときは，先に端末のファイルの本棚へ移る
				boolean current = record.rowId == app.shelfId;
				// When the deleted account's shelf is the open one, the local shelf is selected
				// before anything is removed.
				if (current) {
					app.selectBook(0);
				}
				// The shelf files, then the row, then the push registration go; only after that is
				// the shelf reopened or the list reloaded.
				app.resetShelfFiles(record.rowId);
				database.deleteAccount(record.rowId);
				// The server URL and user name come from the in-memory record, still available
				// after its row is deleted.
				PushTokenManager.unregister(app, record.serverUrl, record.userName);
				if (current) {
					// The open shelf no longer exists, so the local shelf selected above is opened
					// in a new task.
					openShelf();
				}
				else {
					loadAccounts();
				}
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * アカウント入力ダイアログ（起動画面のものと同じ入力欄）<br>
	 * 登録済みのアカウント（record）には削除ボタンを付ける
	 */
	private void showAccountEditDialog(final AccountRecord record, String url, String user, String pass, int guestFlag, String message) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.account_signup3_dlg, null);
		final EditText serverUrlEdit = (EditText)dialogView.findViewById(R.id.server_url);
		final EditText userNameEdit = (EditText)dialogView.findViewById(R.id.user_name);
		final EditText userPassEdit = (EditText)dialogView.findViewById(R.id.user_pass);
		final CheckBox guestCheck = (CheckBox)dialogView.findViewById(R.id.guest_check);
		final LinearLayout layoutUser = (LinearLayout)dialogView.findViewById(R.id.layout_user);
		// A null or empty message leaves the message line hidden.
		if (message != null && !message.equals("")) {
			TextView editMessage = (TextView)dialogView.findViewById(R.id.edit_message);
			editMessage.setText(message);
			editMessage.setVisibility(View.VISIBLE);
		}
		serverUrlEdit.setText(url);
		userNameEdit.setText(user);
		userPassEdit.setText(pass);
		// guestFlag 0 shows the user and password fields; any other value hides them and ticks the
		// guest box.
		if (guestFlag == 0) {
			layoutUser.setVisibility(View.VISIBLE);
			guestCheck.setChecked(false);
		}
		else {
			layoutUser.setVisibility(View.GONE);
			guestCheck.setChecked(true);
		}
		// Toggling guest only hides the fields; their text is kept and still read when saving.
		guestCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				layoutUser.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.import_link));
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.register), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A fresh record is built instead of changing record, so a failed check leaves the
				// listed account as it was.
				AccountRecord v = new AccountRecord();
				v.serverUrl = serverUrlEdit.getText().toString().trim();
				v.userName = userNameEdit.getText().toString().trim();
				// Encrypted before it leaves the dialog, the same way the stored password is.
				v.userPass = DocumentViewUtils.encryptAes(userPassEdit.getText().toString().trim());
				v.guestFlag = guestCheck.isChecked() ? 1 : 0;
				if (!v.serverUrl.endsWith("/") && v.serverUrl.length() > 0) {
					v.serverUrl += "/";
				}
				if (!v.serverUrl.startsWith("http://") && !v.serverUrl.startsWith("https://") && v.serverUrl.length() > 0) {
					v.serverUrl = "http://" + v.serverUrl;
				}
				// Set only on records built from this dialog.
				v.forceLogin = true;
				v.fromDialog = true;
				verifyAccount(v);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), null);
		if (record != null) {
			// Delete is offered only for a stored account, passed in as record.
			builder.setNeutralButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteAccount(record);
				}
			});
		}
		builder.show();
		// Runs after show, so focus lands in the open dialog: on the URL if empty, otherwise on
		// the user name or the password; guest entries get no focus change.
		if (url.equals("")) {
			serverUrlEdit.requestFocus();
		}
		else if (guestFlag == 0) {
			if (user.equals("")) {
				userNameEdit.requestFocus();
			}
			else {
				userPassEdit.requestFocus();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only sends the task back, without finishing, so this screen is still there when the app
		// returns.
		if (noBack) {
			// 呼び出し元には戻らない
			leavingTask = true;
			moveTaskToBack(true);
			return;
		}
		// A top activity also sends the task back, and then finishes as well.
		if (isTopActivity) {
			leavingTask = true;
			moveTaskToBack(true);
		}
		finish();
		overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
	}

	@Override
	protected void onPause() {
		// Closes a progress dialog still open, so it does not stay attached to a window that is
		// going away.
		dismissProgress();
		if (!leavingTask) {
			app.updateScreenLock(this, false);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back in front, so later pauses release the screen lock again.
		leavingTask = false;
		app.updateScreenLock(this, true);
	}

	@Override
	protected void onDestroy() {
		// Closes the database instance opened in onCreate.
		database.close();
		super.onDestroy();
	}
}
