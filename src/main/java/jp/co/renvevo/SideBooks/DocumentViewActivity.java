/*
 * Reading screen that hosts a DocumentController for the DocumentItem it receives. It opens the
 * document in onCreate, loads memos and search highlights on a worker thread, and builds or
 * downloads page caches through cacheHandler. It routes the controller's menu choices to other
 * screens and panels, and joins meeting screen sync through MeetingSyncManager. The documentClosed
 * flag is shared by every asynchronous callback and by onActivityResult so that nothing touches
 * the view after the document is closed. bookItem is saved to the database on changes, on pause
 * and on close. onResume registers this screen in AppGlobal, retries failed caches and starts
 * polling; onPause stops polling.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.account.DocumentDatabase;

import app.document.BaseActivity;
import app.document.ContentDownloader;
import app.document.PageCacheBuilder;
import app.document.StubHelper;

import app.download.BookNavigator;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.FigureItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;
import jp.TorviVex.SideBooks.DocumentView.PageMetadata;

/**
 * 文書の閲覧画面<br>
 * DocumentController を表示し，そのメニューから各画面・パネルを開く。
 * "bookItemBean"（DocumentItem），"searchWord"，"split2ndViewMode" を受け取り，
 * 閉じるときは RESULT_OK と "bookItemBean"，別の文書を開くときは -10000（分割の第2画面では -10020）と
 * "nextOpen"，"nextPage" を返す。
 */
public class DocumentViewActivity extends BaseActivity
		implements DocumentController.PageViewListener, MeetingSyncManager.MeetingCallback {

	// 各画面のリクエストコード
	private static final int REQUEST_BOOKMARK = 3000;
	/**
	 * Each screen has its own code, so settings and margin results can be told apart from the
	 * screens whose result code carries a page or tab.
	 */
	private static final int REQUEST_SCENARIO = 3100;
	private static final int REQUEST_INDEX = 3300;
	private static final int REQUEST_THUMB = 3400;
	private static final int REQUEST_SEARCH = 3500;
	private static final int REQUEST_SETTING = 3600;
	private static final int REQUEST_MARGIN = 3700;
	private static final int REQUEST_MEETING_MSG = 3800;
	private static final int REQUEST_MEMO_IMAGE = 3900;

	private AppGlobal app;
	private DocumentDatabase bookDb;
	private DocumentItem bookItem;
	private DocumentController documentView;
	private MeetingSyncManager meetingManager;
	private ContentDownloader contentDownloader;
	private PageCacheBuilder cacheBuilder;
	private PageJumpPanel pageTextPanel;
	private PageSeekPanel quickSwitchPanel;
	/**
	 * Created on the main thread; syncFigures posts its result through it.
	 */
	private Handler handler = new Handler();
	private String searchWord;
	/**
	 * A value above 0 marks the second view of a split screen; it turns the "open another
	 * document" result code into -10020 instead of -10000.
	 */
	private int splitMode = 0;
	private int savedSetting = 0;
	private boolean isTopActivity = false;
	private boolean fromAnotherTask = false;
	private boolean leavingTask = false;
	/**
	 * Set once by closeDocumentView or a failed open. Background callbacks and onActivityResult
	 * check it before touching the controller.
	 */
	private boolean documentClosed = false;

	/** CareCertificationActivity などから，表示中の文書を参照する */
	public DocumentItem getCurrentDocument() {
		return bookItem;
	}

	public DocumentController getBookPager() {
		return documentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.logDebugWithTag("DocumentView", "onCreate");

		app = (AppGlobal)getApplication();

		// テーマ設定
		setTheme(app.prefs.themeId);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 言語設定
		if (!app.locale.equals(Locale.getDefault())) {
			app.setLocale(app.locale);
		}

		Intent intent = getIntent();
		bookItem = (DocumentItem)intent.getSerializableExtra("bookItemBean");
		searchWord = intent.getStringExtra("searchWord");
		splitMode = intent.getIntExtra("split2ndViewMode", 0);
		isTopActivity = intent.getBooleanExtra("isTopActivity", false);
		fromAnotherTask = intent.getBooleanExtra("fromAnotherTask", false);

		savedSetting = app.shelfId;
		bookDb = new DocumentDatabase(getApplicationContext(), app.databaseName);
		meetingManager = new MeetingSyncManager(this);

		// アクセス日時を保存する
		if (AppGlobal.isNetworkAvailable(this)) {
			// Only server documents get the date, and only while the network is up. It is
			// formatted in GMT as "yyyy-MM-dd HH:mm:ss" and saved immediately.
			if (bookItem.isLocal == 0) {
				Calendar calendar = Calendar.getInstance();
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				bookItem.lastOnlineReadDate = dateFormat.format(calendar.getTime());
				bookDb.saveFileInfo(bookItem);
			}
		}

		// ビューの種類（メニューのレイアウトとPDFの描画）は生成前に決める
		DocumentController.defaultFigureKind = app.prefs.layoutMode;
		DocumentController.defaultFigureStyle = app.prefs.pageStyle;
		DocumentController.dataDirectory = app.bookCacheDir;

		documentView = new DocumentController(this);
		documentView.appGlobal = app;
		documentView.backgroundColor = app.prefs.getInt("backGroundColor", 0xff888888);
		documentView.hintEnabled = app.prefs.getBoolean("enableIndexMapView", true);
		documentView.controlsEnabled = app.prefs.getBoolean("visibleLinkButton", app.prefs.autoSync);

		// Any nonzero code aborts the screen. documentClosed is set first, so onDestroy's
		// closeDocumentView returns without closing or saving.
		int rc = documentView.openDocument(bookItem);
		if (rc != 0) {
			LogUtil.logErrorWithTag("DocumentView", "openDocument " + rc);
			documentClosed = true;
			app.showToast(getString(R.string.msgViewBookError));
			finish();
			return;
		}
		// Split mode is applied only after a successful open.
		if (splitMode > 0) {
			documentView.setSplit2ndViewMode(splitMode);
		}

		// サムネイル一覧のしおり・メモの印と，保存済みのメモ
		refreshPageMarks();
		// The stored memos are shown at once; loadPageData may replace them with the result of
		// openFigures.
		documentView.annotationMap = app.getFiguresByPage(bookItem.bookId, documentView.memoDisplayMode);

		// 会議パネルは会議に参加するまで表示しない
		documentView.hideOverlay();
		documentView.hideScreenSyncFrame();

		// コンテントビュー設定
		setContentView(R.layout.document_view);
		FrameLayout container = (FrameLayout)findViewById(R.id.document_view_container);
		container.addView(documentView);

		// Started after the controller is in the layout.
		loadPageData();
		startCacheDownload();
	}

	/**
	 * サーバーのメモと検索語のハイライトを読み込み，メモボタンを有効にする
	 */
	private void loadPageData() {
		// The book, memo mode and search word are captured before the thread starts, so the worker
		// uses the values from launch time.
		final DocumentItem book = bookItem;
		final int memoMode = documentView.memoDisplayMode;
		final String query = searchWord;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map figures = app.openFigures(book, memoMode);
				// Highlights are only searched for a non-empty search word.
				final Map highlights = (query != null && !query.equals("")) ? app.searchHighlights(book, query) : null;
				// ビューの配置が済んでから反映する
				documentView.post(new Runnable() {
					@Override
					public void run() {
						if (documentClosed) {
							return;
						}
						// Memos are not replaced while the user is editing, so an edit in progress
						// is not overwritten by the loaded set.
						if (!documentView.figureEditing) {
							documentView.annotationMap = figures;
						}
						if (highlights != null) {
							documentView.pageMap = highlights;
						}
						documentView.setAryPageFigure(0);
						refreshPageMarks();
					}
				});
			}
		}).start();
	}

	/**
	 * 目次・リンク・ノンブル・テキスト・サムネイルのキャッシュを作る<br>
	 * サーバーの文書はサーバーから取得し，端末内の文書は文書から生成する
	 */
	private void startCacheDownload() {
		// Only a server document on a server shelf is downloaded. A local document, or anything on
		// shelf 0, is generated on the device. The instance is kept so onResume can restart it
		// when its status is -1.
		if (bookItem.isLocal == 0 && app.shelfId != 0) {
			if (contentDownloader == null) {
				contentDownloader = new ContentDownloader(app);
			}
			contentDownloader.start2(bookItem, cacheHandler);
		}
		else {
			if (cacheBuilder == null) {
				cacheBuilder = new PageCacheBuilder(app);
			}
			cacheBuilder.startGenerate(bookItem, cacheHandler, documentView.pageLayout);
		}
	}

	/**
	 * arg1 100 saves bookItem, 110 refreshes the nombre list and 120 refreshes link annotations;
	 * other values are ignored, and so is every message once the document is closed.
	 */
	private Handler cacheHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (documentClosed) {
				return;
			}
			switch (msg.arg1) {
			case 100:
				// 更新日時を保存
				bookDb.saveFileInfo(bookItem);
				break;
			case 110:
				documentView.refreshNombreList();
				break;
			case 120:
				documentView.refreshLinkAnnotations();
				break;
			}
		}
	};

	// しおり・自分のメモ・共有メモのあるページ
	private void refreshPageMarks() {
		// The thumbnail adapter is only refreshed while the thumbnail strip is visible.
		documentView.bookmarkPages = app.getNewPageList(bookItem);
		documentView.loadedPages = app.getPageList(bookItem);
		documentView.annotationList = app.getDownloadedPageList(bookItem);
		if (documentView.getIsVisibleThumbSeekView()) {
			documentView.refreshThumbAdapter();
		}
	}

	/**
	 * 編集したメモをデータベースに書き込む
	 */
	private void saveFigures() {
		// Skipped unless figureEdited is 1 and a memo map exists.
		if (bookItem.figureEdited != 1 || documentView.annotationMap == null) {
			return;
		}
		for (List<FigureItem> list : documentView.annotationMap.values()) {
			for (FigureItem fig : list) {
				// A positive timestamp marks an already stored figure, which is updated. Otherwise
				// the figure is inserted unless regType is 3, and the returned value becomes its
				// timestamp, so a second save updates it instead of inserting a copy.
				if (fig.timestamp > 0) {
					bookDb.updateFigureById(app.shelfId, bookItem.bookId, fig);
				}
				else if (fig.regType != 3) {
					fig.timestamp = bookDb.insertFigure(app.shelfId, bookItem.bookId, fig);
				}
			}
		}
		bookDb.saveFileInfo(bookItem);
	}

	// メモをサーバーと同期して表示し直す
	private void syncFigures() {
		final DocumentItem book = bookItem;
		final int memoMode = documentView.memoDisplayMode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The synced memos are posted back through handler and dropped if the document was
				// closed or editing started meanwhile.
				final Map figures = app.syncFigures(book, memoMode);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (documentClosed || documentView.figureEditing) {
							return;
						}
						documentView.annotationMap = figures;
						documentView.setAryPageFigure(3);
						refreshPageMarks();
					}
				});
			}
		}).start();
	}

	// 文書を閉じて前の画面に戻る
	private void closeBook() {
		// The document is closed and saved before the result is built, so the caller receives the
		// final state of bookItem.
		closeDocumentView();
		Intent intent = new Intent();
		intent.putExtra("bookItemBean", (Serializable)bookItem);
		if (!isTopActivity) {
			setResult(Activity.RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
		}
		else {
			leavingTask = true;
			moveTaskToBack(true);
			finish();
			if (fromAnotherTask) {
				overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
			}
		}
	}

	private void closeDocumentView() {
		// Returns early on a second call, so closeBook, openNextDocument and onDestroy can all
		// call it.
		if (documentClosed) {
			return;
		}
		// メモ編集中なら編集を終えて保存される
		documentView.closeDocument();
		documentClosed = true;
		bookDb.saveFileInfo(bookItem);
	}

	/**
	 * 文書を開く。表示中の文書ならそのページへ移動し，別の文書なら呼び出し元に開かせる
	 */
	private void openNextDocument(String bookId, int page, int resultCode) {
		// A null id does nothing. The same id only changes page, e.g. a bookmark at page 12 of
		// this document jumps there. Any other id closes this screen and returns "nextOpen" and
		// "nextPage" for the caller to open, as BookShelfViewActivity does for -10000.
		if (bookId == null) {
			return;
		}
		if (bookId.equals(bookItem.bookId)) {
			documentView.moveToDocPage(page, 0);
			return;
		}
		closeDocumentView();
		Intent intent = new Intent();
		intent.putExtra("nextOpen", bookId);
		intent.putExtra("nextPage", page);
		setResult(resultCode, intent);
		finish();
		overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
	}

	/** PageSeekPanel（最近読んだ文書）が閉じた。bookId が null なら文書を選ばずに閉じた */
	public void openOtherBook(String bookId, int page) {
		quickSwitchPanel = null;
		// Clearing the field lets menu choice 100 create a new panel next time.
		openNextDocument(bookId, page, splitMode > 0 ? -10020 : -10000);
	}

	/** PageJumpPanel（ページのテキスト）が閉じた */
	public void onShowTextClosed() {
		pageTextPanel = null;
		// Clearing the field lets menu choice 110 create a new panel next time.
		documentView.hasSelection = false;
	}

	/** 有効期限が切れていて，オフラインのため開けない文書か */
	public boolean isBookRestricted(String bookId) {
		DocumentItem item = bookDb.getFileInfo(app.shelfId, bookId);
		// A document counts as restricted only when it is expired and the device is offline at the
		// same time.
		return BookNavigator.isBookExpired(app, item) && !AppGlobal.isNetworkAvailable(this);
	}

	// 本の画面（しおり・目次・サムネイル・検索など）を開く
	private void openBookScreen(Class<?> cls, int requestCode) {
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putExtra("bookItemBean", bookItem);
		// The bookmark screen also gets the current pages and the split mode. Both settings
		// screens get fromDocumentView, and the margin screen opens in settingMode 1.
		if (requestCode == REQUEST_BOOKMARK) {
			intent.putExtra("currentDocPages", documentView.getCurrentDocPages());
			intent.putExtra("split2ndViewMode", splitMode);
		}
		if (requestCode == REQUEST_SETTING || requestCode == REQUEST_MARGIN) {
			intent.putExtra("fromDocumentView", true);
		}
		if (requestCode == REQUEST_MARGIN) {
			intent.putExtra("settingMode", 1);
		}
		startActivityForResult(intent, requestCode);
	}

	// 現在のページの番号（1から）
	private int currentDocPage() {
		return documentView.clampPage(documentView.currentPage);
	}

	private int currentFileSeq() {
		// A null or non-numeric seqId gives 0, since Integer.parseInt throws NumberFormatException
		// for both.
		try {
			return Integer.parseInt(bookItem.seqId);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	//-----------------------------------
	// PageViewListener
	//-----------------------------------
	@Override
	public void onDocumentLoaded(DocumentItem document) {
		// 表示設定（向き・余白・見開き・表紙・めくり方）が変わった
		bookDb.saveFileInfo(document);
	}

	@Override
	public void onDocumentChanged(DocumentItem document) {
		// 閲覧位置を保存
		bookDb.saveFileInfo(document);
		// 画面同期の発信中は表示ページを送る
		MeetingSyncManager.MeetingInfo meeting = meetingManager.currentMeeting;
		// The page is sent only while the sync state is 1.
		if (meeting != null && meetingManager.getSyncState(meeting) == 1) {
			meetingManager.sendScreenSync(meeting.meetingSeq, currentFileSeq(), document.lastReadPage, null);
		}
	}

	@Override
	public void onCloseRequested() {
		// メモの表示・書き込み先を切り替える前に，編集したメモを保存する
		saveFigures();
	}

	@Override
	public void onPageSelected(int menuChoiceId) {
		// Negative and low ids open screens or move pages, 90 opens app settings without a
		// document, 100 and 110 open panels, and 101–103 are meeting actions; unknown ids are
		// ignored.
		switch (menuChoiceId) {
		case -1:
			// 本棚へ戻る
			closeBook();
			break;
		case 0:
			// 先頭ページ
			documentView.moveToDocPage(1, 0);
			break;
		case 1:
			openBookScreen(BookMarkActivity.class, REQUEST_BOOKMARK);
			break;
		case 2:
			openBookScreen(BookIndexActivity.class, REQUEST_INDEX);
			break;
		case 3:
			openBookScreen(BookThumbActivity.class, REQUEST_THUMB);
			break;
		case 4:
			openBookScreen(BookSearchActivity.class, REQUEST_SEARCH);
			break;
		case 5:
			// 端末内の文書の余白（切り出し範囲）
			openBookScreen(MarginSettingActivity.class, REQUEST_MARGIN);
			break;
		case 9:
			// 文書の情報と設定
			openBookScreen(SettingActivity.class, REQUEST_SETTING);
			break;
		case 90: {
			// アプリの設定
			Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
			intent.putExtra("fromDocumentView", true);
			startActivityForResult(intent, REQUEST_SETTING);
			break;
		}
		case 100:
			// 最近読んだ文書
			if (quickSwitchPanel == null) {
				quickSwitchPanel = new PageSeekPanel(this);
				quickSwitchPanel.documentView = documentView;
				quickSwitchPanel.show();
			}
			break;
		case 101:
			sendMeetingMessage();
			break;
		case 102: {
			Intent intent = new Intent(getApplicationContext(), MeetingMsgActivity.class);
			startActivityForResult(intent, REQUEST_MEETING_MSG);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_state_nochange);
			break;
		}
		case 103:
			toggleScreenSync();
			break;
		case 110:
			// ページのテキスト
			if (pageTextPanel == null) {
				pageTextPanel = new PageJumpPanel(this);
				pageTextPanel.documentView = documentView;
				pageTextPanel.book = bookItem;
				pageTextPanel.show();
			}
			break;
		}
	}

	@Override
	public void onDisplayChanged() {
		// メモ編集を始めた。画面の側で変えるものはない
	}

	@Override
	public void onBackRequested() {
		// メモ編集中なら closeDocument で編集を終えて保存される
		closeBook();
	}

	@Override
	public void onPreviousPage() {
		// メモに貼る画像を選ぶ
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, REQUEST_MEMO_IMAGE);
		} catch (ActivityNotFoundException e) {
			app.showToast(e.getLocalizedMessage());
		}
	}

	@Override
	public void onFigureModeExit() {
		// Saving and server sync run only if memos were edited; page marks are refreshed in every
		// case.
		if (bookItem.figureEdited == 1) {
			saveFigures();
			syncFigures();
		}
		refreshPageMarks();
	}

	@Override
	public void onHighlightTapped(PageMetadata highlight) {
		// リンク先のページ，またはWebのアドレス
		if (highlight.pageCount > 0) {
			documentView.moveToDocPage(highlight.pageCount, 0);
		}
		else if (highlight.label != null && !highlight.label.equals("")) {
			app.openLink(this, highlight.label, 0, 1);
		}
	}

	@Override
	public void onDragEnd() {
	}

	//-----------------------------------
	// 会議
	//-----------------------------------
	// 表示中のページを会議に送る
	private void sendMeetingMessage() {
		final MeetingSyncManager.MeetingInfo meeting = meetingManager.currentMeeting;
		if (meeting == null) {
			return;
		}
		// A nonzero what from the send is reported as a server error.
		final Handler sendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 0) {
					app.showToast(getString(R.string.msg_server_error));
				}
			}
		};
		meetingManager.verifySessionThen(this, new Runnable() {
			@Override
			public void run() {
				// Built inside the session-check callback, so it carries the page shown when the
				// message is actually sent.
				JSONObject jo = new JSONObject();
				try {
					jo.put("METSEQ", meeting.meetingSeq);
					jo.put("FILSEQ", currentFileSeq());
					jo.put("FILPG", currentDocPage());
				} catch (Exception ex) {}
				meetingManager.sendMeetingMessage(jo.toString(), sendHandler);
			}
		});
	}

	// 画面同期：他の人の発信中は受信の切り替え，それ以外は表示ページを発信する
	private void toggleScreenSync() {
		final MeetingSyncManager.MeetingInfo meeting = meetingManager.currentMeeting;
		if (meeting == null) {
			return;
		}
		// In state 2 a tap flips the per-meeting receive preference (default true). E.g. for
		// meeting 42 the first tap stores false under "screenSyncReceive42". In any other state
		// the current page is broadcast.
		if (meetingManager.getSyncState(meeting) == 2) {
			String key = String.format("screenSyncReceive%d", meeting.meetingSeq);
			app.prefs.putBoolean(key, !app.prefs.getBoolean(key, true));
			refreshScreenSyncButton(meeting);
			return;
		}
		meetingManager.verifySessionThen(this, new Runnable() {
			@Override
			public void run() {
				meetingManager.sendScreenSync(meeting.meetingSeq, currentFileSeq(), currentDocPage(), null);
			}
		});
	}

	private void refreshScreenSyncButton(MeetingSyncManager.MeetingInfo meeting) {
		int state = meetingManager.getSyncState(meeting);
		// In state 2 the button shows the receive preference; otherwise it shows as on only when
		// the state is 1.
		if (state == 2) {
			documentView.updateScreenSyncButton(app.prefs.getBoolean(String.format("screenSyncReceive%d", meeting.meetingSeq), true), true);
		}
		else {
			documentView.updateScreenSyncButton(state == 1, false);
		}
	}

	private void openVoteScreen(String pageName) {
		Intent intent = new Intent(getApplicationContext(), VoteWebViewActivity.class);
		intent.putExtra("metSeq", meetingManager.currentMeeting.meetingSeq);
		intent.putExtra("pageName", pageName);
		startActivity(intent);
	}

	@Override
	public void onOpenBook(DocumentItem book) {
		// Uses the same route as a panel choice, including the -10020 code in split mode.
		openNextDocument(book.bookId, book.lastReadPage, splitMode > 0 ? -10020 : -10000);
	}

	@Override
	public String getCurrentFolderCode() {
		return StubHelper.getDisplayName(this);
	}

	@Override
	public boolean isBusy() {
		// メモ編集中はメッセージを受け取らない
		return documentView.figureEditing;
	}

	@Override
	public boolean isBookShown(DocumentItem book) {
		// Both the id and the page must match. The same document on another page counts as not
		// shown, so onMessageReceived moves it to the sent page.
		return book.bookId.equals(bookItem.bookId) && book.lastReadPage == bookItem.lastReadPage;
	}

	@Override
	public void onMessageReceived(MeetingSyncManager.MeetingInfo meeting, MeetingSyncManager.MeetingMessage message, DocumentItem book) {
		// Messages this screen must not act on are dropped before anything changes.
		if (!meetingManager.isScreenSyncReceivable(meeting, message, book)) {
			return;
		}
		if (!isBookShown(book)) {
			onOpenBook(book);
		}
	}

	@Override
	public void onFreeVoteStarted(MeetingSyncManager.MeetingInfo meeting) {
		openVoteScreen("freeVote");
	}

	@Override
	public void onVotePhaseChanged(MeetingSyncManager.MeetingInfo meeting) {
		openVoteScreen("vote");
	}

	@Override
	public void onMeetingJoined(MeetingSyncManager.MeetingInfo meeting) {
		documentView.showMeetingLabel(meeting.title, meeting.canSendMsg != 0);
		refreshScreenSyncButton(meeting);
	}

	@Override
	public void onMeetingChanged(MeetingSyncManager.MeetingInfo meeting) {
		// A changed meeting refreshes the label and sync button the same way a join does.
		onMeetingJoined(meeting);
	}

	@Override
	public void onMeetingEnded(MeetingSyncManager.MeetingInfo oldMeeting) {
		documentView.hideOverlay();
		documentView.hideScreenSyncFrame();
	}

	@Override
	public boolean shouldShowPopup(MeetingSyncManager.MeetingInfo meeting, MeetingSyncManager.MeetingMessage message, DocumentItem book) {
		return true;
	}

	//-----------------------------------
	// 他の画面からの戻り
	//-----------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arriving after the document closed are ignored.
		if (documentClosed) {
			return;
		}
		if (requestCode == REQUEST_MEMO_IMAGE) {
			// An image is accepted only while memo editing is on. It is copied to
			// dataPath/.memoImages as "<uuid>-<bookId>-<page>.jpg", e.g. "<uuid>-77-5.jpg" for
			// page 5 of book "77", and the figure is added only if the copy returns 1.
			if (resultCode == RESULT_OK && data != null && data.getData() != null && documentView.figureEditing) {
				int page = currentDocPage();
				File file = new File(app.dataPath + "/.memoImages/" + app.createUuid() + "-" + bookItem.bookId + "-" + page + ".jpg");
				if (app.copyUriToFile(data.getData(), file.getPath(), null) == 1) {
					documentView.addImageFigure(page, file);
				}
			}
			return;
		}
		// 別の文書（しおり・会議のメッセージ）
		if ((resultCode == -10000 || resultCode == -10020) && data != null) {
			// Checked before request codes, so a document chosen in any screen is handled here.
			openNextDocument(data.getStringExtra("nextOpen"), data.getIntExtra("nextPage", 1), resultCode);
			return;
		}
		// 設定画面は変更した文書を返す
		if (requestCode == REQUEST_SETTING || requestCode == REQUEST_MARGIN) {
			// アプリの設定からは文書なしで返る（背景色・リンクボタン）
			if (data != null && data.hasExtra("bookItemBean")) {
				DocumentItem changed = (DocumentItem)data.getSerializableExtra("bookItemBean");
				if (changed != null) {
					// A null document keeps the current bookItem. Margin changes are saved at
					// once, preferences are reread and the controller redraws with setDocument.
					bookItem = changed;
				}
				if (requestCode == REQUEST_MARGIN) {
					bookDb.saveFileInfo(bookItem);
				}
				documentView.backgroundColor = app.prefs.getInt("backGroundColor", 0xff888888);
				documentView.hintEnabled = app.prefs.getBoolean("enableIndexMapView", true);
				documentView.controlsEnabled = app.prefs.getBoolean("visibleLinkButton", app.prefs.autoSync);
				documentView.setDocument(bookItem);
			}
			return;
		}
		// しおりが変わっていることがある
		refreshPageMarks();
		// 目次・サムネイル・検索で選んだページ
		if (resultCode > 0) {
			// A positive code is a page number, e.g. 8 from the thumbnail screen moves to page 8.
			documentView.moveToDocPage(resultCode, 0);
			return;
		}
		// 画面上部のタブ
		switch (resultCode) {
		case -1:
			openBookScreen(BookMarkActivity.class, REQUEST_BOOKMARK);
			break;
		case -2:
			openBookScreen(BookIndexActivity.class, REQUEST_INDEX);
			break;
		case -3:
			openBookScreen(BookThumbActivity.class, REQUEST_THUMB);
			break;
		case -4:
			openBookScreen(BookSearchActivity.class, REQUEST_SEARCH);
			break;
		case -5:
			openBookScreen(ScenarioActivity.class, REQUEST_SCENARIO);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back during memo editing only commits the memo and keeps the document open.
		if (documentView.figureEditing) {
			// メモを確定して閉じる
			documentView.saveDocument();
			return;
		}
		onBackRequested();
	}

	@Override
	protected void onDestroy() {
		LogUtil.logDebugWithTag("DocumentView", "onDestroy");
		closeDocumentView();
		if (contentDownloader != null) {
			contentDownloader.cancelled = true;
		}
		if (cacheBuilder != null) {
			cacheBuilder.cancelled = true;
		}
		// The reference is cleared only if it still points here, because a newer viewer may
		// already have registered itself in its onResume.
		if (app.documentViewActivity == this) {
			app.documentViewActivity = null;
		}
		bookDb.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtil.logDebugWithTag("DocumentView", "onPause");
		// leavingTask is set only by closeBook's top-screen branch.
		if (!leavingTask) {
			app.updateScreenLock(this, false);
		}
		meetingManager.stopPolling();
		// The reading position is saved on every pause unless the document is already closed.
		if (!documentClosed) {
			bookDb.saveFileInfo(bookItem);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		LogUtil.logDebugWithTag("DocumentView", "onResume");

		app.updateScreenLock(this, true);

		// 表示中の閲覧画面と文書（検索・目次の画面が参照する）
		app.documentViewActivity = this;
		// Other screens reach this viewer and its page layout through these fields.
		app.currentDocument = documentView.pageLayout;

		// 画面の縦横をプリファレンスにしたがう
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		// ステータスバーの表示設定を変更する
		if (app.prefs.getBoolean("StatusbarVisible", false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// ナビゲーションバー
		if (!app.prefs.getBoolean("navigationbarVisible", true)) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		// 明るさ（-1 は端末の設定）
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (app.prefs.getBoolean("brightnessUseDevice", true)) {
			params.screenBrightness = -1.0f;
		}
		else {
			// The setting is a percentage with a floor of 0.01, e.g. 50 gives 0.5 and 0 gives
			// 0.01.
			params.screenBrightness = Math.max(app.prefs.getInt("brightness", 100) / 100.0f, 0.01f);
		}
		getWindow().setAttributes(params);

		// Restores the shelf this viewer was created for if another screen switched shelves
		// meanwhile.
		if (savedSetting > 0) {
			if (savedSetting != app.shelfId) {
				app.selectBook(savedSetting);
			}
		}

		// キャッシュの取得に失敗していたらやり直す
		if (contentDownloader != null && contentDownloader.status == -1) {
			contentDownloader.start2(bookItem, cacheHandler);
		}
		if (cacheBuilder != null && cacheBuilder.status == -1) {
			cacheBuilder.startGenerate(bookItem, cacheHandler, documentView.pageLayout);
		}

		// Pairs with stopPolling in onPause, so meeting messages are only received while this
		// screen is in front.
		meetingManager.startPolling();
	}
}
