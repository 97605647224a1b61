/*
 * Shows the documents of one folder of the current shelf in a BookShelfView2 and lets the user
 * walk into subfolders without leaving the screen. A stack of {id, title} pairs records where the
 * user came from, so Back climbs up before it closes the screen. Each load reads rows from
 * DocumentDatabase at once on the UI thread. syncFolder then refreshes the same folder on a worker
 * thread, by scanning the device for shelf 0 or fetching the server book list otherwise, and
 * reloads only if that folder is still shown. A tap is routed by item kind, and results from the
 * viewer and the other screens arrive in onActivityResult.
 */
package jp.co.renvevo.SideBooks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.account.AccountRecord;
import app.account.BookShelfView2;
import app.account.DocumentDatabase;

import app.document.BaseActivity;
import app.document.StorageFile;
import app.document.WebViewPanel;

import app.download.BookNavigator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

/**
 * 本棚画面<br>
 * BookShelfView2 にフォルダの本を並べ、タップで文書を開く
 */
public class BookShelfViewActivity extends BaseActivity implements BookShelfView2.BookShelfListener {

	/**
	 * Shared application state: preferences, the current account record, shelf id, and the network
	 * and file helpers used throughout this screen.
	 */
	public AppGlobal app;
	// 記録（現在のしおりセット）のある本のID
	public ArrayList<String> lastBookIds = new ArrayList<String>();
	// 概要ページの次の読み込みで履歴を消す
	public boolean clearWebHistory = false;

	/**
	 * Opened in onCreate for the shelf current at that moment and closed in onDestroy.
	 */
	private DocumentDatabase bookDb;
	private BookShelfView2 shelfView;
	private WebViewPanel summaryPanel;
	private View summaryContainer;
	private TextView titleView;
	private ProgressDialog progressDialog;

	// 表示中のフォルダと，そこへ来るまでのフォルダ
	private String currentFolderId;
	private String currentTitle;
	/**
	 * Each entry is {folderId, title} of the folder shown before openFolder. An empty stack means
	 * the home folder is on screen, which is also the only time the summary page is shown.
	 */
	private ArrayList<String[]> folderStack = new ArrayList<String[]>();
	/**
	 * Target of a gotoHome result. It comes from the intent or defaults to "root", and becomes
	 * "root" for good the first time gotoHome arrives while isTempRoot is set.
	 */
	private String homeFolderId;
	private String homeTitle;

	private boolean isTopActivity = false;
	private boolean fromAnotherTask = false;
	private boolean fromMeeting = false;
	private boolean fromSearch = false;
	private boolean isTempRoot = false;
	private boolean summaryView = false;
	/**
	 * Set only by closeShelf's moveTaskToBack branch, so that onPause does not call
	 * updateScreenLock(this, false) while the task is leaving.
	 */
	private boolean leavingTask = false;
	/**
	 * Shelf id at creation. onResume reselects it if another screen switched shelves meanwhile; 0
	 * (the local shelf) is never restored.
	 */
	private int savedSetting = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (AppGlobal)getApplication();

		// テーマ設定
		setTheme(app.prefs.themeId);

		// The theme is set before super.onCreate and before any view is inflated so that the
		// layout picks it up.
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which Android enforces by throwing otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		isTopActivity = intent.getBooleanExtra("isTopActivity", false);
		fromAnotherTask = intent.getBooleanExtra("fromAnotherTask", false);
		fromMeeting = intent.getBooleanExtra("BsJumpFromMeeting", false);
		fromSearch = intent.getBooleanExtra("BsJumpFromSearch", false);
		isTempRoot = intent.getBooleanExtra("isTempRoot", false);
		summaryView = intent.getBooleanExtra("summaryView", false);

		savedSetting = app.shelfId;
		bookDb = new DocumentDatabase(getApplicationContext(), app.databaseName, app.shelfId);

		// 開くフォルダ（指定がなければルート）
		homeFolderId = intent.getStringExtra("currentFolderID");
		// A null or empty extra both fall back to "root".
		if (homeFolderId == null || homeFolderId.equals("")) {
			homeFolderId = "root";
		}
		homeTitle = intent.getStringExtra("currentFolderPath");
		if (homeTitle == null) {
			// Without a passed path the title is looked up, which for root yields the account key.
			homeTitle = folderTitle(homeFolderId);
		}
		currentFolderId = homeFolderId;
		currentTitle = homeTitle;

		setContentView(R.layout.book_shelf_view);
		titleView = (TextView)findViewById(R.id.shelf_title);
		summaryContainer = findViewById(R.id.summary_container);
		FrameLayout shelfContainer = (FrameLayout)findViewById(R.id.shelf_container);

		// 本棚View（最初のレイアウトの前にスケールを決める）
		shelfView = new BookShelfView2(this);
		// With no saved scale the display density is used, e.g. 2.0 on a 2x screen; onScaleChanged
		// saves any pinch change under the same key.
		shelfView.scale = app.prefs.getFloat("bookShelfScale", getResources().getDisplayMetrics().density);
		shelfView.badgeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_bookmark);
		shelfView.lockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_shared_memo);
		shelfView.pinIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_rec);
		shelfView.starIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_new);
		shelfView.flagIcon = BitmapFactory.decodeResource(getResources(), R.drawable.button_star);
		shelfView.currentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark);
		shelfView.checkOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.select_button1);
		shelfView.checkOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.select_button0);
		shelfContainer.addView(shelfView);

		// 下部ボタン（アカウント・検索・会議・設定・情報・編集（並び替え））
		findViewById(R.id.shelf_accounts).setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));
		View searchButton = findViewById(R.id.shelf_search);
		searchButton.setVisibility(app.prefs.tabEnabled ? View.VISIBLE : View.GONE);
		// The lambda reads currentFolderId when tapped, so the search starts from the folder shown
		// at that moment. Request code 2000 results come back through onActivityResult.
		searchButton.setOnClickListener(v -> startActivityForResult(
				new Intent(this, BookGlobalSearchActivity.class).putExtra("currentFolderID", currentFolderId), 2000));
		View meetingButton = findViewById(R.id.shelf_meeting);
		meetingButton.setVisibility(app.prefs.zoomEnabled ? View.VISIBLE : View.GONE);
		meetingButton.setOnClickListener(v -> startActivityForResult(new Intent(this, MeetingWebViewActivity.class), 2000));
		findViewById(R.id.shelf_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
		findViewById(R.id.shelf_info).setOnClickListener(v -> startActivity(new Intent(this, AppInfoActivity.class)));
		// Toggles between 0 and 1; setEditMode also clears every check mark.
		findViewById(R.id.shelf_edit).setOnClickListener(v -> setEditMode(shelfView.editMode == 0 ? 1 : 0));

		// 概要ページ
		if (summaryView && !app.currentBook.summaryUrl.equals("")) {
			summaryPanel = new WebViewPanel(this, app);
			((ViewGroup)summaryContainer).addView(summaryPanel.rootView,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Set before loadWithCookies is called.
			clearWebHistory = true;
			summaryPanel.loadWithCookies();
		}
		else {
			summaryView = false;
		}

		// サーバーの利用規約が同意済みのものより新しければ，同意を求める（拒否は 9999）
		if (app.shelfId > 0 && app.prefs.getInt("agreementVersion", 0) < app.currentBook.agreementVersion) {
			startActivityForResult(new Intent(this, AgreementActivity.class).putExtra("isAgreementView", true), 2100);
		}

		// ローカル本棚の案内（初回のみ）
		if (intent.getIntExtra("Tutorial_intLocal", 0) == 1) {
			showTutorialDialog();
		}

		// 起動時のリンク（フォルダ・文書）を開く
		String pendingSchemeUri = intent.getStringExtra("pendingSchemeUri");
		// The Handler is created here on the main thread, so handleMessage runs there. A message
		// with what == 1 carrying a DocumentItem is treated exactly like a tap.
		if (pendingSchemeUri != null) {
			app.handleUri(this, pendingSchemeUri, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1 && msg.obj != null) {
						onItemClick((DocumentItem)msg.obj);
					}
				}
			});
		}
	}

	private void showTutorialDialog() {
		// The preference is written as soon as the dialog is shown, whether or not the user reads
		// it.
		app.prefs.putInt("Tutorial_intLocal", 1);
		String strUrl = app.localHomePath;
		if (app.isOfflineMode) {
			// In offline mode the home path is resolved through StorageFile before it is shown to
			// the user.
			strUrl = StorageFile.resolvePath(Uri.parse(strUrl), this);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.msg_Tutorial_intLocal_title);
		dialog.setMessage(getString(R.string.msg_Tutorial_intLocal_msg).replace("%@", strUrl + ""));
		dialog.setNegativeButton(getString(R.string.btn_ok), null);
		dialog.setCancelable(true);
		dialog.show();
	}

	// フォルダの表示名
	private String folderTitle(String folderId) {
		// The root id, or an id with no row, yields the account key, or "" when that key is null.
		DocumentItem folder = bookDb.getFileInfo(app.shelfId, folderId);
		if (folder == null || folderId.equals("root")) {
			return app.accountKey != null ? app.accountKey : "";
		}
		return folder.viewName;
	}

	/**
	 * 表示中のフォルダの本をデータベースから読み込む
	 */
	private void loadItems() {
		titleView.setText(currentTitle);
		// 概要ページはホームにいるときだけ表示する
		summaryContainer.setVisibility(summaryView && folderStack.isEmpty() ? View.VISIBLE : View.GONE);

		// Books bookmarked in the current scenario are flagged: the local shelf keeps its scenario
		// id in preferences (default 0), and server shelves take it from the account.
		long scenarioId;
		if (app.shelfId == 0) {
			scenarioId = app.prefs.getLong("localLastScenarioID", 0L);
		}
		else {
			scenarioId = app.currentBook.lastScenarioId;
		}
		lastBookIds = bookDb.getBookMarkBookIDs(app.shelfId, scenarioId);

		// Cleared first so that repeated calls (resume, sync, back) never duplicate items.
		shelfView.clearItems();
		Cursor cursor = bookDb.getFolderCursor(app.shelfId, currentFolderId);
		boolean next = cursor.moveToFirst();
		while (next) {
			DocumentItem item = new DocumentItem(cursor);
			app.resolveDocumentPaths(item);
			shelfView.addItem(item);
			next = cursor.moveToNext();
		}
		// The cursor is closed before the adapter reloads; everything here runs synchronously on
		// the caller's thread.
		cursor.close();
		shelfView.reloadAdapter();
	}

	/**
	 * 表示中のフォルダの中身を同期してから読み込み直す（ローカル本棚は端末のフォルダ、サーバーは書籍リスト）
	 */
	private void syncFolder() {
		// Captured so the UI callback can tell whether the user moved to another folder while the
		// sync was running.
		final String folderId = currentFolderId;
		new Thread(new Runnable() {
			public void run() {
				if (app.shelfId == 0) {
					app.scanBookFolder(folderId);
				} else {
					AccountRecord account = app.currentBook;
					String list = null;
					try {
						// Every free-text value is URL-encoded as UTF-8 and sku is encrypted
						// first; the last argument 2 is passed unchanged to requestWithRetry. Java
						// always supports UTF-8, so the catch is not expected to run, and list
						// would stay null if it did.
						list = app.requestWithRetry(account.serverUrl + "json/getBookList.php?usr=" + URLEncoder.encode(account.userName, "utf-8")
								+ "&psw=" + URLEncoder.encode(account.userPass, "utf-8") + "&gst=" + account.guestFlag
								+ "&api=" + app.apiVersion + "&did=" + app.getDeviceIdForUrl(account.serverUrl)
								+ "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(account.sku), "utf-8")
								+ "&sig=" + app.prefs.lastSearch + "&id=" + URLEncoder.encode(folderId, "utf-8"), 2);
					} catch (UnsupportedEncodingException e) {
						LogUtil.logError(e.getLocalizedMessage());
					}
					// The database is only rewritten when needsSync reports a difference for this
					// folder.
					if (app.needsSync(list, folderId)) {
						app.syncBooksFromJson(list, folderId);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Example: the user opens folder A, then folder B before A's sync ends;
						// A's result then matches neither condition and is dropped.
						if (!isFinishing() && folderId.equals(currentFolderId)) {
							loadItems();
						}
					}
				});
			}
		}).start();
	}

	// フォルダをこの画面の中で開く
	private void openFolder(String folderId, String title) {
		// The push must happen before the fields are overwritten, otherwise Back would return to
		// the new folder instead of its parent.
		folderStack.add(new String[] {currentFolderId, currentTitle});
		currentFolderId = folderId;
		currentTitle = title;
		loadItems();
		shelfView.scrollToTop();
		// The cached rows are already on screen from loadItems; the sync refreshes them
		// afterwards.
		syncFolder();
	}

	// 編集モード（チェックとドラッグ並び替え）の切り替え
	private void setEditMode(int mode) {
		shelfView.editMode = mode;
		shelfView.setAllChecked(false);
	}

	/**
	 * 文書を開く（ワーカースレッドからも呼ばれる）
	 */
	public void openBookItem(DocumentItem item) {
		// Request code 1000; the viewer's result comes back through onActivityResult.
		BookNavigator.openBook(this, app, item, item.note, 1000);
	}

	// 権限とダウンロード状況に応じて文書を開く
	private void routeBook(final DocumentItem item) {
		// Level 1 opens online; level 2 opens online only when columnCount is 1 and downloads
		// otherwise; level 3 opens the local copy. Any other level leaves the tap without effect.
		switch (app.getBookUpdateLevel(item)) {
			case 1:
				openOnline(item);
				break;
			case 2:
				if (app.prefs.columnCount == 1) {
					openOnline(item);
				}
				else {
					item.selected = false;
					downloadItem(item);
				}
				break;
			case 3:
				item.selected = false;
				openBookItem(item);
				break;
		}
	}

	// サーバー上で読む文書は，ページの大きさ（getImageInfo）を取得してから開く
	private void openOnline(final DocumentItem item) {
		// Marked selected before the worker starts. The thumbnail info is fetched off the UI
		// thread and the viewer is opened back on it.
		item.selected = true;
		new Thread(() -> {
			app.loadThumbnailInfo(item);
			runOnUiThread(() -> openBookItem(item));
		}).start();
	}

	// 文書をダウンロードしてから開く
	private void downloadItem(final DocumentItem item) {
		// The same dialog object is given to downloadFromJson below. Cancel only closes the dialog
		// here.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.download));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setOwnerActivity(this);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.cancel();
				}
			});
		progressDialog.show();
		// Created on the UI thread, so the result handling runs there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Success is decided by whether the file exists, not by arg1. E.g. a directoryPath
				// of "/books/", fileName "12" and extension "pdf" gives "/books/12.pdf". When it
				// exists the size is refreshed, the book opens and the shelf reloads.
				File file = new File(item.directoryPath + item.fileName + "." + item.extension);
				if (file.exists()) {
					item.fileSize = file.length();
					openBookItem(item);
					loadItems();
				}
				else if (msg.arg1 == 0) {
					app.showToast(getString(R.string.connection_failed));
				}
				else if (msg.arg1 == -2) {
					app.showToast(getString(R.string.can_not_write));
				}
			}
		};
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String file = null;
				try {
					// Built like the book list request in syncFolder, but from the app-level
					// account fields. file stays null if encoding fails.
					file = app.requestWithRetry(app.serverUrl
							+ "json/getPdfInfo.php?usr=" + URLEncoder.encode(app.userName, "utf-8")
							+ "&psw=" + URLEncoder.encode(app.password, "utf-8")
							+ "&gst=" + (app.currentSection)
							+ "&api=" + app.apiVersion
							+ "&did=" + app.getDeviceIdForUrl(app.serverUrl)
							+ "&id=" + (item.bookId)
							+ "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8")
							+ "&sig=" + (app.prefs.lastSearch)
							+ "&versionInfo=" + URLEncoder.encode(app.versionInfo, "utf-8"), 2);
				} catch (UnsupportedEncodingException e) {
				}
				Message msg = new Message();
				// downloadFromJson's return code travels to the UI handler in arg1.
				msg.arg1 = app.downloadFromJson(file, item, progressDialog);
				handler.sendMessage(msg);
			}
		};
		new Thread(task).start();
	}

	// 本棚の本をタップ
	@Override
	public void onItemClick(final DocumentItem item) {
		// Checks run in order: folder, folder shortcut, web link, app link, file shortcut, and
		// only then a real document behind the access check.
		if (item.isFolder != 0) {
			openFolder(item.bookId, item.viewName);
			return;
		}
		if ("SCT_FOLDER".equals(item.fileType)) {
			// A folder shortcut opens its destination id inside this screen, keeping the
			// shortcut's own name as the title.
			openFolder(item.sctDestinationCd, item.viewName);
			return;
		}
		if ("link-url".equals(item.extension)) {
			app.openLink(this, item.linkUrl, 1, 1);
			return;
		}
		if ("link-app".equals(item.extension)) {
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// Launches an explicit package and class; if that activity is absent, a toast is
				// shown instead of crashing.
				intent.setClassName(item.linkPkgName, item.linkClsName);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				app.showToast(getString(R.string.url_error));
			}
			return;
		}
		if ("SCT_FILE".equals(item.fileType)) {
			// ショートカットは参照先の文書を開く
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Resolved on a worker thread, then fed back into onItemClick, so the target
					// goes through the same checks as a direct tap.
					final DocumentItem target = app.findBook(item.sctDestinationCd, true);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (target != null) {
								onItemClick(target);
							}
							else {
								app.showToast(getString(R.string.MSG_BOOK_NOT_FOUND));
							}
						}
					});
				}
			}).start();
			return;
		}
		// If checkAccessAllowed returns false, nothing more happens here.
		if (BookNavigator.checkAccessAllowed(this, app, item)) {
			routeBook(item);
		}
	}

	// 本を長押しすると，その本（フォルダ）の情報と設定を開く
	@Override
	public void onItemLongClick(DocumentItem item) {
		// The tapped item goes to SettingActivity as "bookItemBean".
		startActivity(new Intent(this, SettingActivity.class).putExtra("bookItemBean", item));
	}

	@Override
	public void onItemChecked(DocumentItem item) {
		LogUtil.logDebugWithTag("BookShelf", "checked:" + item.bookId + " " + item.dirty);
	}

	@Override
	public void onScaleChanged(float scale) {
		// Read back in onCreate the next time the shelf opens.
		app.prefs.putFloat("bookShelfScale", scale);
	}

	/**
	 * ドラッグ並び替えの結果を保存する<br>
	 * フォルダの上で離した場合は，そのフォルダへ移動する
	 */
	public void onItemsReordered(ArrayList<DocumentItem> items, DocumentItem dragged, DocumentItem folderTarget) {
		// A move only happens when the dragged item lands on a different item and both are local
		// (isLocal != 0). The current folder row is used as the source parent with its paths
		// resolved.
		if (dragged != null && folderTarget != null && dragged != folderTarget
				&& dragged.isLocal != 0 && folderTarget.isLocal != 0) {
			DocumentItem parent = bookDb.getFileInfo(app.shelfId, currentFolderId);
			app.resolveDocumentPaths(parent);
			ArrayList<DocumentItem> moving = new ArrayList<DocumentItem>();
			moving.add(dragged);
			// A positive return means some items could not be moved. The shelf is reloaded either
			// way.
			if (app.moveDocuments(moving, parent, folderTarget) > 0) {
				app.showToast(getString(R.string.can_not_write));
			}
			loadItems();
			return;
		}
		// Positions become 1-based sortIndex values, and only rows whose value changed are
		// written. E.g. [A(1), C(3), B(2)] writes C=2 and B=3 and leaves A alone.
		for (int i = 0; i < items.size(); i++) {
			DocumentItem item = items.get(i);
			if (item.sortIndex != i + 1) {
				item.sortIndex = i + 1;
				bookDb.updateSortIndex(item);
			}
		}
	}

	// 画面を閉じる
	private void closeShelf() {
		// A non-top screen finishes with an animation chosen by where it came from. The top screen
		// sends its task back before finishing.
		if (!isTopActivity) {
			finish();
			if (fromMeeting) {
				overridePendingTransition(R.anim.hold, R.anim.slidedown);
			}
			else if (fromSearch) {
				overridePendingTransition(R.anim.slidein_top, R.anim.slideout_bottom);
			}
			else {
				overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
			}
		}
		else {
			leavingTask = true;
			moveTaskToBack(true);
			finish();
			if (fromAnotherTask) {
				overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode, then climbs one folder, and only then closes the shelf.
		if (shelfView.editMode != 0) {
			setEditMode(0);
			return;
		}
		if (!folderStack.isEmpty()) {
			// The parent is restored without scrolling to the top or syncing again.
			String[] parent = folderStack.remove(folderStack.size() - 1);
			currentFolderId = parent[0];
			currentTitle = parent[1];
			loadItems();
			return;
		}
		closeShelf();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before any request code, so a refusal on the agreement screen leaves this shelf
		// at once.
		if (resultCode == 9999) {
			// 利用規約に同意しなかったときは，この本棚を離れてアカウント画面へ
			startActivity(new Intent(this, AccountActivity.class).putExtra("isTopActivity", true));
			finish();
			return;
		}
		// Request code 2600 is handled entirely by BookNavigator.handleExportResult.
		if (requestCode == 2600) {
			// 「名前を付けて保存」で選ばれた保存先へ書き出す
			BookNavigator.handleExportResult(this, resultCode, data);
			return;
		}
		// When this shelf was opened from the meeting or search screen, the request is passed up
		// to that caller unchanged.
		if (resultCode == -10000 && data != null) {
			// 次の文書を開く
			if (fromMeeting || fromSearch) {
				setResult(resultCode, data);
				finish();
				return;
			}
			final String nextOpen = data.getStringExtra("nextOpen");
			// The page defaults to 1 and is set as lastReadPage before the item goes through the
			// normal tap routing.
			final int nextPage = data.getIntExtra("nextPage", 1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final DocumentItem item = app.findBook(nextOpen, true);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (item != null) {
								item.lastReadPage = nextPage;
								onItemClick(item);
							}
						}
					});
				}
			}).start();
			return;
		}
		// Returning home discards the whole folder stack.
		if (data != null && data.getIntExtra("gotoHome", 0) == 1) {
			// ホームへ戻る
			if (fromMeeting || fromSearch) {
				setResult(RESULT_OK, data);
				finish();
				return;
			}
			folderStack.clear();
			if (isTempRoot) {
				isTempRoot = false;
				homeFolderId = "root";
				homeTitle = folderTitle(homeFolderId);
			}
			currentFolderId = homeFolderId;
			currentTitle = homeTitle;
			loadItems();
		}
	}

	@Override
	protected void onPause() {
		// Any open download dialog is closed when the screen pauses.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (!leavingTask) {
			app.updateScreenLock(this, false);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		app.updateScreenLock(this, true);
		// Restores the shelf this screen was created for if another screen switched shelves
		// meanwhile.
		if (savedSetting > 0 && savedSetting != app.shelfId) {
			app.selectBook(savedSetting);
		}
		// 閲覧から戻ったときの既読・しおりを反映する
		loadItems();
		// Every resume also starts a background sync of the shown folder.
		syncFolder();
	}

	@Override
	protected void onDestroy() {
		// The shelf view's listener is detached before the database is closed.
		shelfView.clearListener();
		bookDb.close();
		super.onDestroy();
	}
}
