/*
 * Shows one bookmark's page thumbnail, title and memo, and saves edits to the title and memo back
 * to the document database. onCreate reads the document and bookmark from the launching intent and
 * takes a snapshot of the bookmark. It then picks edit fields or plain text from the current book
 * row and the scenario's share user, and loads the thumbnail from a local file or downloads it on
 * a worker thread whose Handler sets the image. The back key and the OK button both call
 * saveBookmark, which writes only when the title or memo differs from the snapshot. The database
 * opened in onCreate is closed in onDestroy.
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.account.BookmarkRecord;
import app.account.DocumentDatabase;
import app.account.SharedViewRecord;

import app.document.BaseActivity;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * しおりメモの表示・編集画面
 */
public class BookmarkMemoActivity extends BaseActivity {

	private AppGlobal app = null;
	/**
	 * Opened in onCreate and closed in onDestroy, so it is only usable between those two calls.
	 */
	DocumentDatabase store;
	InputMethodManager inputMethodManager; // 仮想キーボード
	private RelativeLayout rootLayout = null;

	private DocumentItem bookItem;
	private SharedViewRecord user;
	private BookmarkRecord bookmarkItem;
	/**
	 * Clone taken in onCreate before any edit; saveBookmark compares against it to decide whether
	 * a write is needed.
	 */
	private BookmarkRecord originalBookmarkItem;
	/**
	 * True when the current book row id or the scenario's share user id is 0; in that case the
	 * edit fields are shown and saveBookmark writes.
	 */
	private Boolean readOnly;	// 一覧でのタイトルが編集可能か

	private EditText titleEdit;
	private TextView titleText;
	private ImageView thumbnailView;
	private EditText memoEdit;
	private TextView memoText;
	private ScrollView scrollView;


	/**
	 * サムネイル読み込み
	 */
	private void loadThumbnailAsync() {
		// 表示元へのメッセージハンドラ
		final Handler handler = new Handler() {
			// Runs on the thread that created the Handler, so setting the image from here is done
			// off the download thread.
			public void handleMessage(android.os.Message msg) {
				// A failed download sends -1, which falls through here and leaves the thumbnail
				// view unchanged.
				if(msg.arg1 == 1) { // 成功
					// Same path the download thread wrote to; with book id 42 and page 7 the
					// zero-padded name is 42_000007.jpg.
					String thumbpath = app.bookCacheDir + "/thumbs/" + bookmarkItem.item.bookId + "_" + String.format("%1$06d", bookmarkItem.page) + ".jpg";
					File file = new File(thumbpath);
		    		Bitmap thumbnail = null;
					try {
						thumbnail = BitmapFactory.decodeStream(new FileInputStream(file));
						/* 表示 */
						thumbnailView.setImageBitmap(thumbnail);
					} catch(IOException e) {
						LogUtil.logError(e.getLocalizedMessage());
					}
				}
			};
		};

		// ダウンロード処理（スレッド）
		Thread th = (new Thread(new Runnable(){
			@Override
			public void run() {
				// URL
				String url = app.currentBook.bookDataUrl + bookmarkItem.item.bookId + "/thumb/" + String.format("%1$06d", bookmarkItem.page) + ".jpg";
				// ファイルパス
				String filepath = app.bookCacheDir + "/thumbs/" + bookmarkItem.item.bookId + "_" + String.format("%1$06d", bookmarkItem.page) + ".jpg";
				// ディレクトリ作成
				File dir = new File(app.bookCacheDir + "/thumbs/");
				// The thumbs directory must exist before downloadFile can create the file inside
				// it.
				dir.mkdirs();
				// ダウンロードを実行
				app.downloadFile(url, filepath, null);

				File file = new File(filepath);
				// Success is judged only by whether the file now exists, not by any result from
				// downloadFile.
				if(file.exists()) { // 成功
					// 成功メッセージ
					Message message = new Message();
					message.arg1 = 1;
					handler.sendMessage(message);
				} else { // 失敗
					// 失敗メッセージ
					Message message = new Message();
					message.arg1 = -1;
					handler.sendMessage(message);
				}
			}}
			));
		th.start();
	}

	/*-----------------------------------------------------------------------
	 * ユーザーメモ保存
	-----------------------------------------------------------------------*/
	private void saveBookmark() {
		if(readOnly) {
			// タイトル保存
			bookmarkItem.viewName = titleEdit.getText().toString();
			// \h matches horizontal whitespace only, so "  My Book " becomes "My Book" while inner
			// spaces and line breaks stay.
			bookmarkItem.viewName = bookmarkItem.viewName.replaceFirst("^[\\h]+", "");	// 先頭のスペース削除
			bookmarkItem.viewName = bookmarkItem.viewName.replaceFirst("[\\h]+$", "");	// 末尾のスペース削除
			// 元のタイトルと同じなら空欄に戻す
			if(TextUtils.equals(bookmarkItem.viewName, bookmarkItem.item.viewName)) {
				// An empty viewName makes onCreate fall back to the document title, so a title
				// equal to the document's is stored as "" rather than as a copy.
				bookmarkItem.viewName = "";
			}

			// メモ本文保存
			bookmarkItem.subject = memoEdit.getText().toString();

			//終了時、データに変更があれば書き込む
			if(
					!TextUtils.equals(originalBookmarkItem.viewName, bookmarkItem.viewName)
					|| !TextUtils.equals(originalBookmarkItem.subject, bookmarkItem.subject))
			{
				// Skipped when neither the title nor the memo changed, so opening and closing
				// without edits writes nothing.
				store.saveBookMark(bookmarkItem, true);
				store.markScenarioEdited(bookmarkItem.sectionId, bookmarkItem.scenarioId);
			}
		}
	}

	/*-----------------------------------------------------------------------
	 * バックキーをフックして、終了処理
	-----------------------------------------------------------------------*/
	@Override
	public void onBackPressed() {
		// Saves before super.onBackPressed, which finishes the activity.
		saveBookmark();
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}

	/*-----------------------------------------------------------------------
	 * 画面の向き変更時に起こる処理
	-----------------------------------------------------------------------*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*-----------------------------------------------------------------------
	 *  開始
	-----------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (AppGlobal)getApplication();
		// The theme has to be set before super.onCreate so the views created later use it.
		setTheme(app.prefs.themeId);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String databaseName = app.databaseName; // DB名取得
		store = new DocumentDatabase(this, databaseName);

		// === 値の取得
		bookItem = (DocumentItem) getIntent().getSerializableExtra("bookItemBean");
		bookmarkItem = (BookmarkRecord) getIntent().getSerializableExtra("BookmarkItemBean");
		// A bookmark whose book is on neither list comes without book info; its book id still
		// finds the page's thumbnail.
		if(bookmarkItem.item == null) {
			bookmarkItem.item = new DocumentItem();
			bookmarkItem.item.bookId = bookmarkItem.bookId;
		}
		user = store.getScenario(bookmarkItem.scenarioId);
		// Snapshot taken after any book info is filled in, so later comparisons of viewName and
		// subject see only the user's edits.
		originalBookmarkItem = bookmarkItem.clone();

    	// === 強制言語設定
		if(!app.locale.equals(Locale.getDefault())) {
			// Called before setContentView, so the layout is inflated after the app locale is
			// applied.
			app.setLocale(app.locale);
		}
		setContentView(R.layout.bookmark_memo);

    	// === IME設定
    	inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	rootLayout = (RelativeLayout)findViewById(R.id.root_layout);

		readOnly = (app.currentBook.rowId == 0 || user.shareUserId == 0);

		// === ヘッダー部
		TextView headerText = (TextView)findViewById(R.id.document_memo_header_text);
		String text = "";
		// The user line appears only in the non-editable case: the R.string.current text when the
		// current book has a non-zero bookId, otherwise the scenario's share user name.
		if(!readOnly) {
			text += "User : ";
			if(app.currentBook.bookId != 0) {
				text += getString(R.string.current) + "\n";
			} else {
				text += user.shareUser + "\n";
			}
		}
		text += "Date : " + bookmarkItem.editDate;
		headerText.setText(text);

		titleText = (TextView)findViewById(R.id.title_text);
		titleEdit = (EditText)findViewById(R.id.title_edit);

		// === サムネイル設定
		((TextView)findViewById(R.id.document_name)).setText(bookmarkItem.item.viewName);
		((TextView)findViewById(R.id.viewPageText)).setText(this.getString(R.string.page_view) + bookmarkItem.page);


		thumbnailView = (ImageView)findViewById(R.id.thumbnail);
		// First tries the document's own thumbnail folder, named by the zero-padded page and the
		// document's extension.
		final String thumbPath = bookmarkItem.item.tag + "/thumbs/" + String.format("%1$06d", bookmarkItem.page) + "." + bookmarkItem.item.thumbExtension;
		File thumbFile = new File(thumbPath);
		// Bookmarks with a positive sectionId fall back to the downloaded cache copy, and only
		// they may start a download below.
		if(!thumbFile.exists() && bookmarkItem.sectionId > 0) {
			String btumbPath = app.bookCacheDir + "/thumbs/" + bookmarkItem.item.bookId + "_" + String.format("%1$06d", bookmarkItem.page) + ".jpg";
			thumbFile = new File(btumbPath);
		}

		Bitmap thumbnail = null;
		if(thumbFile.exists()) {
			try {
				thumbnail = BitmapFactory.decodeStream(new FileInputStream(thumbFile));
			} catch(IOException e) {
				LogUtil.logError(e.getLocalizedMessage());
			}
		} else {
			// サムネイルが無い場合にサムネイルを読み込む
			if(bookmarkItem.sectionId > 0) {
				loadThumbnailAsync();
			}
		}
		// Stays unset when the file is missing or decoding fails; the async load sets it later if
		// the download succeeds.
		if(thumbnail != null) {
			thumbnailView.setImageBitmap(thumbnail);
		}


		// === 本文編集部
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		memoEdit = (EditText)findViewById(R.id.ubmemo_edit);
		memoText = (TextView)findViewById(R.id.memo_text);


    	// === OKボタン
    	Button okBtn = (Button)findViewById(R.id.buttonOK);
    	okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveBookmark();
				// RESULT_CANCELED is returned even after saving, so the caller gets the same
				// result as from the back key.
				BookmarkMemoActivity.this.setResult(RESULT_CANCELED);
				BookmarkMemoActivity.this.finish();
				overridePendingTransition( R.anim.slide_none, R.anim.slide_out_right );
			}
		});

    	// === タイトル処理
    	// bookmark.viewName 未設定の場合は文書タイトルを入れる
    	String title;
    	if(bookmarkItem.viewName.isEmpty())	{	// 未設定
    		title = bookmarkItem.item.viewName;
    	} else {
    		title = bookmarkItem.viewName;
    	}
    	if(readOnly) {	// 編集可
    		titleEdit.setText(title);
    		// The hint shows only when the field is emptied, reminding the user which title will
    		// be used.
    		titleEdit.setHint(title);	// 空欄にした場合に薄く表示（これ以外は表示しない）

    		memoEdit.setText(bookmarkItem.subject);

    		// 表示・非表示設定
    		titleText.setVisibility(View.GONE);
    		titleEdit.setVisibility(View.VISIBLE);
    		scrollView.setVisibility(View.GONE);
    		memoEdit.setVisibility(View.VISIBLE);

    	} else { // 編集不可
        	titleText.setText(title);

    		memoText.setText(bookmarkItem.subject);

    		// The background is tinted only when the current book has a positive row id.
    		if(app.currentBook.rowId > 0) {
    			if(user.shareUserId == 0) {
    				scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
    			} else {
    				scrollView.setBackgroundColor(Color.argb(255, 230, 255, 230));
    			}
    		}
    		// 表示・非表示設定
    		titleText.setVisibility(View.VISIBLE);
    		titleEdit.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);
    		memoEdit.setVisibility(View.GONE);
    	}

	}

	@Override
	protected void onDestroy() {

		// Releases the database opened in onCreate.
		store.close();

		super.onDestroy();
	}

	/*-----------------------------------------------------------------------
	 * 停止
	-----------------------------------------------------------------------*/
	@Override
	protected void onPause() {
		// Paired with the call in onResume that passes true.
		app.updateScreenLock(this, false);
		super.onPause();
	}

	/*-----------------------------------------------------------------------
	 * 再開
	-----------------------------------------------------------------------*/
	@Override
	public void onResume() {
		super.onResume();
		app.updateScreenLock(this, true);

		// 設定された向きに変える
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		// フルスクリーン表示設定
		if(!app.prefs.getBoolean("StatusbarVisible", false) && bookItem != null) {
			// Full screen is used only when the status bar preference is off and a document came
			// with the intent; without bookItemBean the flag is cleared.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}


    /*-----------------------------------------------------------------------
	 * 画面以外のタッチ
    -----------------------------------------------------------------------*/
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// IMEを隠す
		inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Moving focus to the root takes it away from the edit fields; returning false leaves the
		// touch unconsumed.
		rootLayout.requestFocus();
        return false;
    }


}
