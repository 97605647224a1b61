/*
 * Startup screen that decides what to open first. onStart parses the launching intent into one of
 * two forms: pendingUri and pendingType for file or content data or a bare http(s) link, or
 * pendingLink for a parsed app link, possibly built from push extras. It then either asks for a
 * home folder on the first trial launch or prepares the cmaps cache, and both paths end in
 * checkStoragePermission and loadMainScreen. loadMainScreen runs fetchAccountInfo on a worker
 * thread, and the Handler reply routes to a book, a downloaded file, the shelf screen, or an
 * account or message dialog. Workers report back only through Handlers and runOnUiThread, and
 * every step dismisses and replaces the one shared progressDialog.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import app.document.BaseActivity;

import app.download.FileDownloader;
import app.download.BookNavigator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

/**
 * アプリ起動時の初期画面
 */
public class AppStartActivity extends BaseActivity {

	private static final String TAG = "AppStartActivity";
	private AppGlobal app;
	private DocumentDatabase database;
    private ProgressDialog progressDialog;
	/**
	 * Set for file or content data, or for an http(s) link whose parsed form has no server;
	 * pendingType stays null in the http(s) case, which sends loadMainScreen to loadBookFromUri.
	 */
	private Uri pendingUri = null;
	private String pendingType = null;
	/**
	 * Kept only when its parsed server is non-empty; SaveAccountRunnable may rewrite its fields
	 * after an account check.
	 */
	private AppGlobal.UriParams pendingLink = null;
	/**
	 * The link's URI, kept only when the activity was not started from another task;
	 * checkPendingLink needs it non-null.
	 */
	private Uri startUri = null;
	/**
	 * Created with the activity; the task runnables post their UI work to it.
	 */
	private Handler handler = new Handler();
	/**
	 * Read from the intent extra of the same name; when true the trial prompt and cache
	 * preparation are skipped, startUri stays null and autoSync is not set.
	 */
	private boolean fromAnotherTask = false;
	/**
	 * Set by loadMainScreen so any later onStart returns without repeating the startup sequence.
	 */
	private boolean started = false;
	/**
	 * Set when a viewer returns -10000 to open the next book; selects the slide transition in
	 * launchBookActivity.
	 */
	private boolean fromNextOpen = false;

	//-----------------------------------
	// 同一パッケージのタスククラスから参照するアクセサ
	//-----------------------------------
	static AppGlobal getApp(AppStartActivity activity) {
		return activity.app;
	}

	static Handler getHandler(AppStartActivity activity) {
		return activity.handler;
	}

	static ProgressDialog getProgressDialog(AppStartActivity activity) {
		return activity.progressDialog;
	}

	static AppGlobal.UriParams getPendingLink(AppStartActivity activity) {
		return activity.pendingLink;
	}

	/**
	 * Lets SaveAccountRunnable resume startup at the permission check once a link's account has
	 * been confirmed.
	 */
	static void continueStartup(AppStartActivity activity) {
		activity.checkStoragePermission();
	}

	static void showSectionNotice(AppStartActivity activity, Map<String, String> pairs) {
		activity.showNoticeDialog(pairs);
	}

	static void showAccountEditDialogFor(AppStartActivity activity, String url, String user, String pass, int guestFlag, int tempFlag, String message) {
		activity.showAccountEditDialog(url, user, pass, guestFlag, tempFlag, message);
	}

	static void showMessageDialogFor(AppStartActivity activity, String title, String message, int icon) {
		activity.showMessageDialog(title, message, icon);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window is built with it.
        app = (AppGlobal) this.getApplication();
        setTheme(app.prefs.themeId);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// The app's chosen locale is re-applied only when it differs from the system default.
    	if (!app.locale.equals(Locale.getDefault())) {
    		app.setLocale(app.locale);
    	}
        // Opened here and closed in onDestroy; fetchAccountInfo reads accounts from it on a worker
        // thread.
        database = new DocumentDatabase(this, app.databaseName);
	}
	
	
	@Override
	protected void onDestroy() {
		database.close();
		jp.TorviVex.SideBooks.DocumentView.LogUtil.logDebugWithTag(TAG, "onDestroy");
		super.onDestroy();
	}

	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		jp.TorviVex.SideBooks.DocumentView.LogUtil.logDebugWithTag(TAG, "onConfigurationChanged");
    }
    
    
    @Override
	public void onPause() {
    	// The lock is switched off on pause and back on in onResume, but only while a URI or link
    	// waits to be opened, so plain launches leave it alone.
    	if (pendingUri != null || pendingLink != null) {
    		app.updateScreenLock(this, false);
    	}
    	super.onPause();
	}

	
	@Override
	public void onResume() {
		super.onResume();
    	if (pendingUri != null || pendingLink != null) {
    		app.updateScreenLock(this, true);
    	}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		jp.TorviVex.SideBooks.DocumentView.LogUtil.logDebugWithTag(TAG, "onStart");
		// Once loadMainScreen has run, started is true and a later onStart skips the whole
		// sequence.
		if (started) {
			return;
		}
        //Cookieクリア
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
		// Reset before parsing so values from an earlier intent cannot carry over; pendingLink is
		// not reset here.
		pendingUri = null;
		pendingType = null;
		Intent intent = getIntent();
    	fromAnotherTask = intent.getBooleanExtra("fromAnotherTask", false);
		String scheme = intent.getScheme();
		if (scheme != null) {
			if (scheme.equals("file")
				|| scheme.equals("content")) {
				pendingUri = intent.getData();
				pendingType = intent.getType();
			}
			else {
				// Any other scheme is parsed as an app link. If the parse yields no server, an
				// http or https link is kept as a plain URI to download and any other scheme is
				// dropped; for example, an https link without a server part ends up in pendingUri,
				// while an unknown scheme without one leaves both fields null.
				pendingLink = new AppGlobal.UriParams(intent.getData());
				if (pendingLink.server.equals("")) {
					if (scheme.equals("http") || scheme.equals("https")) {
						pendingUri = intent.getData();
					}
					pendingLink = null;
				}
			}
		}
		// With no usable data, the extras may hold push data; valid extras are turned into a link
		// URI, and again a link without a server is discarded.
		if (pendingUri == null && pendingLink == null) {
			PushLinkBuilder.PushExtras info = new PushLinkBuilder.PushExtras(intent.getExtras());
			if (info.isValid()) {
				Uri uri = PushLinkBuilder.buildPushUri(app, info);
				if (uri !=null) {
					pendingLink = new AppGlobal.UriParams(uri);
					if (pendingLink.server.equals("")) {
						pendingLink = null;
					}
				}
			}
		}
		// Only a link opened in this task keeps its URI, which is what lets checkPendingLink hand
		// a folder or file target to the shelf.
		startUri = pendingLink !=null && !fromAnotherTask ? pendingLink.uri : null;
		//テンポラリーフォルダクリア
		FileDownloader.clearTempFiles(app);
		// A launch from another task skips the first-run prompt and cache preparation and goes
		// straight to the permission check.
		if (fromAnotherTask) {
			checkStoragePermission();
			return;
		}
		// On the first trial launch a home folder must be picked first: OK opens the folder picker
		// with request code 5963, handled in onActivityResult, and No closes the screen.
		if (app.prefs.firstLaunch && app.isTrialMode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.terms_of_service);
			// %@ in the message text is replaced with the current local home path.
			builder.setMessage(getString(R.string.local_home_path).replace("%@", app.localHomePath + ""));
			builder.setIcon(R.drawable.info);
			final AppStartActivity activity = this;
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.openDocumentTree(activity, 5963);
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// Not cancelable, so one of the two buttons must be chosen.
			builder.setCancelable(false);
			builder.show();
			return;
		}
		else {
			// prepareCacheFiles answers through this Handler: what -1 means the cache could not be
			// written and the screen closes; any other value goes on to the permission check.
			prepareCacheFiles(new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == -1) {
						app.showToast(getString(R.string.can_not_write));
						finish();
						overridePendingTransition(R.anim.non_anime, R.anim.non_anime2);
						return;
					}
					checkStoragePermission();
				}
			});
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Only code 6000 from checkStoragePermission is handled; a grant continues to
		// loadMainScreen, while a denial or an empty result closes the screen with a toast.
		switch (requestCode) {
			case 6000:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadMainScreen();
				}
				else {
					app.showToast(getString(R.string.can_not_read));
					finish();
					overridePendingTransition(R.anim.non_anime, R.anim.non_anime2);
				}
				break;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2600 is an export result; it goes to BookNavigator, which then ends this start
		// screen.
		if (requestCode == 2600) {
			BookNavigator.handleExportResult(this, resultCode, data);
			BookNavigator.finishStartActivity(this, app);
			return;
		}
		// A viewer returning -10000 asks for another book: the key in nextOpen is looked up and
		// routed at nextPage, default 1. If no book is found, the method returns and the screen
		// stays open.
		if (resultCode == -10000) {
			DocumentItem item = app.findBook(data.getStringExtra("nextOpen"), true);
			if (item != null) {
				item.lastReadPage = data.getIntExtra("nextPage", 1);
				fromNextOpen  = true;
				routeBook(item);
			}
			return;
		}
		// Result of the folder picker opened from the trial prompt.
		if (requestCode == 5963 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
            // Taking the grant as persistable keeps read and write access to the tree after
            // restarts.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DocumentFile df = DocumentFile.fromTreeUri(this, uri);
            // Only a readable and writable directory is accepted. It becomes the saved home path
            // and ends trial mode before startup continues; because a tree URI starts with
            // content:, isOfflineMode becomes true.
            if (df.isDirectory() && df.canRead() && df.canWrite()) {
            	app.localHomePath = uri.toString();
        		app.isOfflineMode = app.localHomePath.startsWith("content:");
        		app.prefs.putString("localHomePath", app.localHomePath);
        		app.isTrialMode = false;
        		checkStoragePermission();
        		return;
            }
            else {
				// Any other choice closes the screen without saving anything.
				finish();
				overridePendingTransition(R.anim.non_anime, R.anim.non_anime2);
        		return;
            }
		}
		// Every other result, including a shelf or viewer opened with code 2000 returning, is
		// passed up unchanged and this screen closes.
		setResult(resultCode, data);
		finish();
		overridePendingTransition(R.anim.non_anime, R.anim.non_anime2);
	}


	/**
	 * Entry count that counts as a complete cache when pageStyle is 1.
	 */
	private static final int DIRECTLY_PAGE_LENGTH = 156;
	/**
	 * Lower bound for the cmaps cache in other page styles; the worker re-extracts whenever fewer
	 * entries than this remain.
	 */
	private static final int CMAPS_FILE_COUNTER = 5;
	private void checkStoragePermission() {
		// The write permission is requested only on first launch and only on API levels 23 to 29;
		// every other case goes straight to loadMainScreen, and the request's answer arrives under
		// code 6000.
		if (app.prefs.firstLaunch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 30) {
			if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 6000);
			}
			else {
				loadMainScreen();
			}
		}
		else {
			loadMainScreen();
		}
	}
	//-----------------------------------
	// cmapsファイルの展開
	//-----------------------------------
	private void prepareCacheFiles(final Handler res) {
		// update decides whether the worker thread runs; when it stays false, res gets what 0 at
		// once.
		boolean update = false;
    	//cmapsファイルのカウントチェック
    	final File dir = new File(app.bookCacheDir);
		// mkdirs makes sure the directory exists before list() reads it.
		dir.mkdirs();
		File filesList[] = null;
		int i = 0;
        // With pageStyle 1, fewer than 156 entries means the cache is incomplete, so its files are
        // deleted and rebuilt. In other styles, 10 or more entries are cleared, fewer than 5
        // forces a rebuild, and 5 to 9 are left alone; for example, 7 entries with pageStyle 0
        // need no update.
        if (app.prefs.pageStyle == 1) {
        	if (dir.list().length >= DIRECTLY_PAGE_LENGTH) {
        	}
        	else {
        		filesList = dir.listFiles();
        		for (i=0; i<filesList.length; i++) {
        			if (filesList[i].isFile()) {
        				filesList[i].delete();
        			}
        		}
        		update = true;
        	}
        }
        else {
        	if (dir.list().length >= 10) {
				filesList = dir.listFiles();
				for (i=0; i<filesList.length; i++) {
					if (filesList[i].isFile()) {
						filesList[i].delete();
					}
				}        		
        		update = true;
        	}
        	else {
            	if (dir.list().length >= CMAPS_FILE_COUNTER) {
            	}
            	else {
            		update = true;
            	}
        	}
        }
    	app.cleanCacheFolder();
        // For maxItems 1000, a manualVersion below 2100 or a pending media rescan also forces the
        // worker to run.
        if (app.prefs.maxItems == 1000) {
        	if (app.prefs.getInt("manualVersion", 0) < 2100) {
        		update = true;
        	}
        	if (app.prefs.getBoolean("needRescanMedia", false)) {
        		update = true;
        	}
        }
    	if (update) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The spinner cannot be cancelled; startup waits for the cache work to finish.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.init_caches));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
	        progressDialog.show();
			Runnable task = new Runnable() {
				private File filesList[];
				@Override
				public void run() {
					// Holds the last extractAssetZip result; only -2 is reported back as failure
					// (what -1), and any other value lets startup continue.
					int rquestStatus = 0;
					File dir = new File(app.bookCacheDir);
					filesList = dir.listFiles();
					// Counted again after any deletions made on the UI thread, so cmaps.zip is
					// extracted whenever fewer than 5 entries remain; a run started only by the
					// manual or rescan checks finds the cache intact and skips this.
					if (dir.list().length < CMAPS_FILE_COUNTER) {
						int i;
						for (i=0; i<filesList.length; i++) {
							if (filesList[i].isFile()) {
								filesList[i].delete();
							}
						}
						rquestStatus = app.extractAssetZip("cmaps.zip", app.bookCacheDir);
					}
			        if (app.prefs.maxItems == 1000) {
			        	// Trial mode only marks the manual as current and the rescan as done,
			        	// without writing into the home path.
			        	if (app.isTrialMode) {
				    		app.prefs.putInt("manualVersion", 2100);
				    		app.prefs.putBoolean("needRescanMedia", false);
			        	}
			        	else {
				        	// Below 2100 the home folder is created if missing, and the two
				        	// bundled PDFs are deleted and removed from the media store before
				        	// StartupManual.zip is extracted. They are registered again and the
				        	// version saved only when extraction returns 0, so a failure repeats
				        	// this step on the next launch.
				        	if (app.prefs.getInt("manualVersion", 0) < 2100) {
					    		File f = new File(app.localHomePath);
					            if (!f.exists()) {
					            	f.mkdir();
					        		app.updateMediaStore(f, "insert", true);
					            }
				            	f = new File(app.localHomePath + "/StartupManual.pdf");
				        		f.delete();
				        		app.updateMediaStore(f, "delete", false);
				            	f = new File(app.localHomePath + "/StandRackGate.pdf");
				        		f.delete();
				        		app.updateMediaStore(f, "delete", false);
				            	rquestStatus = app.extractAssetZip("StartupManual.zip", app.localHomePath);
				            	if (rquestStatus == 0) {
					            	f = new File(app.localHomePath + "/StartupManual.pdf");
					        		app.updateMediaStore(f, "insert", false);
					            	f = new File(app.localHomePath + "/StandRackGate.pdf");
					        		app.updateMediaStore(f, "insert", false);
					        		app.prefs.putInt("manualVersion", 2100);
					        	}
				            }
				            // A pending rescan scans the whole home folder once, then clears the
				            // flag.
				            if (app.prefs.getBoolean("needRescanMedia", false)) {
					    		File f = new File(app.localHomePath);
				        		app.updateMediaStore(f, "scan", true);
					    		app.prefs.putBoolean("needRescanMedia", false);
				            }
			        	}
			        }
					// dismissProgressDialog does its work on the UI thread, which is why this
					// worker can call it.
					dismissProgressDialog();
					if (rquestStatus == -2) {
			        	res.sendEmptyMessage(-1);
			        }
			        else {
			        	res.sendEmptyMessage(0);
			        }
				}
			};
	    	new Thread(task).start();
    	}
    	else {
    		res.sendEmptyMessage(0);
    	}
	}
	
	//-----------------------------------
	// 保存されたアカウント情報でも再度取得する場合
	//-----------------------------------
	private void verifyAccount(final AccountRecord v) {
		// Swaps any showing dialog for a cancelable spinner, then starts AccountVerifyTask with v
		// as both account and original; the task closes this dialog and posts its result through
		// handler.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.rfr_now));
		progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        Runnable task = new AccountVerifyTask(this, v, v);
        new Thread(task).start();
	}
	
	
	
	private void launchBookActivity(Intent i, final DocumentItem item) {
		// openBook passes a null intent when no viewer matches the item, and then nothing is
		// launched.
		if (i == null || item == null) {
			return;
		}
		if (pendingUri == null && pendingLink == null) {	//タスクにつない時
			i.putExtra("isTopActivity", true);
		}
		// autoSync is switched on only for a launch within this task.
		if (!fromAnotherTask) {
			app.autoSync = true;
		}
		i.putExtra("bookItemBean", item);
		i.putExtra("fromAnotherTask", fromAnotherTask);
		// Code 2000 is not matched in onActivityResult, so the viewer's result is passed up and
		// this screen closes, unless the viewer returns -10000 to open the next book.
		startActivityForResult(i, 2000);
		if (fromNextOpen) {
			overridePendingTransition(R.anim.slide2_in, R.anim.slide2_out);
		}
		else {
			overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
		}
		// A server API version newer than the app's only triggers a warning toast; the book still
		// opens.
		if (app.prefs.getInt("serverAPIVersion", 0) > app.apiVersion) {
			app.showToast(getString(R.string.bad_api_version_message));
		}
		// With nothing pending this screen closes at once; with a pending URI or link it stays
		// open to receive the viewer's result.
		if (pendingUri == null && pendingLink == null) {
			finish();
		}
	}

	private void openBook(final DocumentItem item) {
		// OTHER items go to BookNavigator.showPurchasePrompt instead of a viewer.
		if (item.fileType.equals("OTHER")) {
			BookNavigator.showPurchasePrompt(this, app, item);
			return;
		}

		// IMAGE items go through BookNavigator, which calls back with the intent to launch once it
		// is ready.
		if (item.fileType.equals("IMAGE")) {
			BookNavigator.openImageWithDownload(this, app, item, new BookNavigator.IntentCallback() {
				@Override
				public void onIntentReady(Intent intent) {
					launchBookActivity(intent, item);
				}
			});
			return;
		}

		Intent i = null;
		// A known extension takes precedence over the VIDEO type; if neither matches, the intent
		// stays null.
		if (app.getFileType(item.extension) != null) {
			i = new Intent(getApplicationContext(), DocumentViewActivity.class);
		}
		else if (item.fileType.equals("VIDEO")) {
			i = new Intent(getApplicationContext(), VideoViewActivity.class);
		}
		launchBookActivity(i, item);
	}
	
	
	//-----------------------------------
	// キャッシュファイル起動プロセス処理
	//-----------------------------------
    private void loadBookFromUri() {
		// Shows a cancelable horizontal progress dialog, which is handed to app.downloadFile while
		// a worker downloads pendingUri.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.download));
		progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOwnerActivity(this);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	progressDialog.cancel();
                }
            });
        progressDialog.show();
        // A null result means the download failed, and an empty string opens nothing; any other
        // value is looked up as a book key and routed. In every case pendingUri is cleared and the
        // screen finishes.
        final Handler handler2 = new Handler() {
            public void handleMessage(Message msg) {
        		dismissProgressDialog();
        		if (msg.obj == null) {
        			app.showToast(getString(R.string.connection_failed));
        		}
        		else if (!msg.obj.equals("")) {
        			DocumentItem item = app.findBook((String)msg.obj, false);
        			if (item != null) {
    					routeBook(item);
        			}
        		}
        		pendingUri = null;
            	finish();
            }
        };
        final String fileUri = pendingUri.toString();
        Runnable task = new Runnable() {
            public void run() {
            	String str = app.downloadFile(fileUri, progressDialog);
        		Message msg = new Message();
        		msg.obj = str;
        		handler2.sendMessage(msg);
            }
        };
    	new Thread(task).start();
    }
	
    
    private void routeBook(final DocumentItem item) {
		// A null item closes the screen with the plain transition.
		if (item == null) {
			finish();
			overridePendingTransition(R.anim.non_anime, R.anim.non_anime2);
		}
    	else {
			// A page of 0 falls back to the saved singleBookAppInitPage preference, which itself
			// defaults to 0.
			if(item.lastReadPage == 0){
				item.lastReadPage = app.prefs.getInt("singleBookAppInitPage", 0);
			}

			// The update level chooses how to open: 1 opens online, and 2 opens online only when
			// columnCount is 1, otherwise downloading first; 3 opens the local copy. selected is
			// true exactly on the online paths, and any other level does nothing and leaves the
			// screen open.
			switch (app.getBookUpdateLevel(item)) {
				case 1:
					item.selected = true;
					openOnline(item);
					break;
				case 2:
					if (app.prefs.columnCount == 1) {
						item.selected = true;
						openOnline(item);
					}
					else {
						item.selected = false;
						showDownloadProgress(item);
					}
					break;
				case 3:
					item.selected = false;
					openBook(item);
					break;
			}
    	}
    }

	// サーバー上で読む文書は，ページの大きさ（getImageInfo）を取得してから開く
	private void openOnline(final DocumentItem item) {
		// loadThumbnailInfo runs off the UI thread; openBook is then posted back because it starts
		// activities and dialogs.
		new Thread(() -> {
			app.loadThumbnailInfo(item);
			runOnUiThread(() -> openBook(item));
		}).start();
	}
    
    
    private void showDownloadProgress(final DocumentItem item) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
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
		// If the file now exists at directoryPath + fileName + "." + extension, its size is
		// recorded and it opens. Otherwise arg1 0 shows a connection error, -2 shows a write
		// error, and any other value is ignored.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dismissProgressDialog();
				File file = new File(item.directoryPath + item.fileName + "." + item.extension);
				if (file.exists()) {
					item.fileSize = file.length();
					openBook(item);
				}
				else {
					if (msg.arg1 == 0) {
						app.showToast(getString(R.string.connection_failed));
					}
					else if (msg.arg1 == -2) {
						app.showToast(getString(R.string.can_not_write));
					}
				}
			}
		};
		Runnable task = new Runnable() {
			@Override
			public void run() {
				String file = null;
				try{
					// Credentials, section, API version, device id, book id, the AES-encrypted SKU
					// of the current book, lastSearch and versionInfo go in the query, with text
					// values URL-encoded as UTF-8; the trailing 2 is passed to requestWithRetry as
					// is.
					file = app.requestWithRetry(app.serverUrl
							+ "json/getPdfInfo.php?usr=" + java.net.URLEncoder.encode(app.userName, "utf-8")
							+ "&psw=" + java.net.URLEncoder.encode(app.password, "utf-8")
							+ "&gst=" + (app.currentSection)
							+ "&api=" + app.apiVersion
							+ "&did=" + app.getDeviceIdForUrl(app.serverUrl)
							+ "&id=" + (item.bookId)
							+ "&sku=" + java.net.URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8")
							+ "&sig=" + (app.prefs.lastSearch)
							+ "&versionInfo=" + java.net.URLEncoder.encode(app.versionInfo, "utf-8"), 2);
				}catch (UnsupportedEncodingException e) {

				}
				Message msg = new Message();
				// downloadFromJson's status travels back in arg1; it receives null when the
				// request step returned nothing.
				msg.arg1 = app.downloadFromJson(file, item, progressDialog);
				handler.sendMessage(msg);
			}
		};
		Thread task2 = new Thread(task);
		task2.start();
    }
    
    
    /**
     * Fetches account and section info, then dispatches on msg.what: 0 or more is the selected
     * section with a book or null in msg.obj; -9 means a linked title was not found; any other
     * negative value carries the server's reply map in msg.obj.
     */
    private void loadMainScreen() {
    	//タイプ情報を最新化
		fetchAccountInfo(new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					DocumentItem currentBook = (DocumentItem)msg.obj;
					// A book with status 0 opens directly and skips the shelf.
					if (currentBook != null && currentBook.status == 0) {
						routeBook(currentBook);
					}
					else {
						// A URI without a type, such as a plain http link, is downloaded rather
						// than imported.
						if (pendingUri != null && pendingType == null) {
							loadBookFromUri();
						}
						else {
					        Intent intent = new Intent(getApplicationContext(), BookShelfViewActivity.class);
							// True only for a link from this task that names a folder or file.
							boolean linkAvailable = checkPendingLink();
							// With openOnHome set, a root link to the current home folder needs no
							// new shelf, so this screen just closes.
							if (getIntent().getBooleanExtra("openOnHome", false)) {
								if (pendingLink != null && pendingLink.isRoot && pendingLink.bookSeq.equals(app.currentHomeSeqId)) {
									finish();
									overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
									return;
								}
							}
							// For section 0 while the Tutorial_intLocal preference is still 0, the
							// shelf is asked to show the tutorial.
							if (msg.what == 0 && app.prefs.getInt("Tutorial_intLocal", 0) == 0) {
								intent.putExtra("Tutorial_intLocal", 1);
							}
							// Matches the finish() check below: the shelf is marked top only when
							// this screen closes behind it.
							if (pendingUri == null && (pendingLink == null || linkAvailable)) {
								intent.putExtra("isTopActivity", true);
							}
							if (!fromAnotherTask) {
								// With a pending URI or link, the shelf starts with NEW_TASK and
								// CLEAR_TOP.
								if (pendingUri != null || pendingLink != null) {
							        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							        				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								}
								app.autoSync = true;
							}
							intent.putExtra("fromAnotherTask", fromAnotherTask);
							// A non-empty summaryUrl asks for the summary view; folder links and
							// noIndex links turn it off again below.
							if (!app.currentBook.summaryUrl.equals("")) {
								intent.putExtra("summaryView", true);
							}
							if (linkAvailable) {
								// startUri is non-null here, since linkAvailable requires it.
								intent.putExtra("pendingSchemeUri", startUri.toString());
							}
							else if (pendingLink != null) {
								// A link to the current home seq is treated as root "0". Any other
								// seq opens its folder as a temporary root, and the folder id is
								// decrypted unless plainIdEnabled is set.
								if (pendingLink.bookSeq.equals(app.currentHomeSeqId)) {
									pendingLink.bookSeq = "0";
								}
								if (!pendingLink.bookSeq.equals("0")) {
									intent.putExtra("currentFolderID", pendingLink.plainIdEnabled ? pendingLink.folder : DocumentViewUtils.decryptAes(pendingLink.folder));
									intent.putExtra("isTempRoot", true);
									intent.putExtra("summaryView", false);
								}
								if (pendingLink.noIndex) {
									intent.putExtra("summaryView", false);
								}
							}
					        if (app.prefs.getInt("serverAPIVersion", 0) > app.apiVersion) {
								app.showToast(getString(R.string.bad_api_version_message));
					        }
					        startActivityForResult(intent, 2000);
					        overridePendingTransition( R.anim.non_anime3, R.anim.non_anime3);
					        // While a URI or an unresolved link is pending, this screen stays open
					        // so its onActivityResult receives the shelf's result.
					        if (pendingUri == null && (pendingLink == null || linkAvailable)) {
					        	finish();
					        }
						}
					}
				}
				else {
					// -9 comes from fetchAccountInfo when a linked title has no match; the toast
					// depends on whether the network is up.
					if (msg.what == -9) {
						if (AppGlobal.isNetworkAvailable(getApplicationContext())) {
							app.showToast(getString(R.string.no_root));
						}
						else {
							app.showToast(getString(R.string.connection_failed));
						}
						finish();
					}
					else {
						Map<String, String> pairs = (Map<String, String>)msg.obj;
						int ret = 0;
						// A missing reply is handled like STATUS 1.
						if (pairs == null) {
							ret = 1;
						}
						else {
							ret = Integer.parseInt(pairs.get("STATUS"));
						}
						// For maxItems 1000, 1010 or 1001, a link prefills the edit dialog with
						// its server, user and decrypted password. Without a link, the account
						// screen opens as top with noBack and this screen closes; other app types
						// only report a connection failure.
						if (ret == 1) {
							if (app.prefs.maxItems == 1000 || app.prefs.maxItems == 1010 || app.prefs.maxItems == 1001) {
								if (pendingLink != null) {
									showAccountEditDialog(pendingLink.server, pendingLink.user, DocumentViewUtils.decryptAes(pendingLink.pass), pendingLink.guestFlag, pendingLink.addDisabled ? 1 : 0, "");
								}
								else {
									Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
									intent.putExtra("isTopActivity", true);
									intent.putExtra("noBack", true);
									startActivity(intent);
							        finish();
				        			overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
								}
							}
							else {
								app.showToast(getString(R.string.connection_failed));
								finish();
							}
						}
						else if (ret == 5) {
				        	// STATUS 5 shows a notice whose Retry button re-registers for that
				        	// section.
				        	showNoticeDialog(pairs);
						}
						else {
							// Any other status shows the server's MESSAGE; its OK leads to the
							// account screen or just closes.
							showMessageDialog(getString(R.string.msg_title), pairs.get("MESSAGE"), R.drawable.info);
						}
					}
				}
			}
		});
		// Set as soon as the fetch is started, not when it ends, so an onStart arriving while the
		// worker runs does not begin a second sequence.
		started = true;
    }
	//-----------------------------------
	// アカウントからタイプ情報を取得する
	//-----------------------------------
	private void fetchAccountInfo(final Handler l) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.acq_now));
		progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable; startup waits for the reply message.
        progressDialog.setCancelable(false);
        progressDialog.show();
        Runnable task = new Runnable() {
			public void run() {
                AccountRecord record;
                Map<String, String> pairs = null;
                android.os.Message msg = new Message();
                // -1 is the default for every failure path below.
                msg.what = -1;
    			LogUtil.logDebug("updateAccountInfo:" + "step 0");
    			LogUtil.logDebug("updateAccountInfo:" + "step 1");
    			int appType = app.prefs.maxItems;
    			// maxItems 1000 refreshes the type info before any account lookup.
    			if (appType == 1000) {
    				app.updateTypeInfo();
    			}
    			// A pending link picks the account: the newest for its server when serverOnly is
    			// set, otherwise the one matching both server and user.
    			if (pendingLink != null) {
    				int accountId;
    				if (pendingLink.serverOnly) {
    					accountId = database.findLatestAccountID(pendingLink.server);
    				}
    				else {
    					accountId = database.findAccountID(pendingLink.server, pendingLink.user);
    				}
    				// An existing account opened from another account, with no password in the
    				// link, keeps its stored credentials and requires online only if needOnline is
    				// set; otherwise a login is forced. sameAccount holds when the intent says
    				// fromSameSummaryView or the id equals currentPageIndex.
    				if (accountId > 0) {
    					record = database.getAccount(accountId);
    					boolean sameAccount = getIntent().getBooleanExtra("fromSameSummaryView", false) || accountId == app.currentPageIndex;
    					if (pendingLink.pass.equals("") && !sameAccount) {
    						record.requireOnline = record.needOnline != 0;
    					}
    					else {
    						record.forceLogin = true;
    					}
    				}
    				else {
    					// An unknown account is built from the link's own fields and always forced
    					// to log in.
    					record = new AccountRecord();
    					record.serverUrl = pendingLink.server;
    					record.userName = pendingLink.user;
    					record.userPass = pendingLink.pass;
    					record.guestFlag = pendingLink.guestFlag;
    					record.forceLogin = true;
    				}
    				// addDisabled links mark the record with tempFlag 1.
    				record.tempFlag = pendingLink.addDisabled ? 1 : 0;
    				pairs = app.fetchAccountInfo(record);
    				// Only STATUS 0 turns the reply's SectionID into msg.what; any other reply
    				// keeps -1.
    				if (pairs != null && Integer.parseInt(pairs.get("STATUS")) == 0) {
    					msg.what = Integer.parseInt(pairs.get("SectionID"));
    				}
    			}
    			else {
		        // Without a link the section depends on the app type: 1000, 1010 and 1001 use the
		        // saved bookShelfServerSection, 2020 checks two preset configs, and all others
		        // check one.
		        switch (appType) {
		        	case 1000:
	            	case 1010:
	            	case 1001:
	             		msg.what = app.prefs.getInt("bookShelfServerSection", -1);
	             		// A pending URI forces section 0.
	             		if (pendingUri != null) {
	             			msg.what = 0;
	             		}
	            		// On first launch, section 0 or -1 skips the server and reports section 0
	            		// with no book.
	            		if ((msg.what == 0 || msg.what == -1) && app.prefs.firstLaunch) {
	    	        		msg.obj = null;
	    	        		msg.what = 0;
	    	        		break;
	            		}
	            		// The section id is used directly as the account id here.
	            		record = database.getAccount(msg.what);
	            		// A non-zero needOnline marks the record as requiring online access.
	            		if (record != null) {
	            			if (record.needOnline != 0) {
	            				record.requireOnline = true;
	            			}
	            			pairs = app.fetchAccountInfo(record);
	            		}
		    			if (pairs != null && Integer.parseInt(pairs.get("STATUS")) == 0) {
			    			msg.what = Integer.parseInt(pairs.get("SectionID"));
		    			}
			    		else {
			    			msg.what = -1;
			    		}
	            		break;
	            	// The second config is tried only after the first returns a positive section;
	            	// if both succeed, the section becomes 1 for a Japanese locale and 2
	            	// otherwise. For example, SectionIDs 7 then 8 with locale ja give msg.what 1.
	            	case 2020:
	            		pairs = app.fetchAccountInfo(app.prefs.standrackConfig);
		    			if (pairs != null && Integer.parseInt(pairs.get("STATUS")) == 0) {
			    			msg.what = Integer.parseInt(pairs.get("SectionID"));
		    			}
			    		else {
			    			msg.what = -1;
			    		}
		    			if (msg.what > 0) {
		    		    	pairs = app.fetchAccountInfo(app.prefs.standrackEnConfig);
			    			if (pairs != null && Integer.parseInt(pairs.get("STATUS")) == 0) {
				    			msg.what = Integer.parseInt(pairs.get("SectionID"));
			    			}
				    		else {
				    			msg.what = -1;
				    		}
		    			}
		    			//セクションＩＤ決定
		    			if (msg.what > 0) {
		    				if (app.locale.getLanguage().equals("ja")) {
				    			msg.what = 1;
		    				}
		    				else {
				    			msg.what = 2;
		    				}
		    			}
	            		break;
	            	default:
	            		pairs = app.fetchAccountInfo(app.prefs.standrackConfig);
		    			if (pairs != null && Integer.parseInt(pairs.get("STATUS")) == 0) {
			    			msg.what = Integer.parseInt(pairs.get("SectionID"));
		    			}
			    		else {
			    			msg.what = -1;
			    		}
	            		break;
		             }
    			}
                // A non-negative section is selected in the app before a book is looked up.
                if (msg.what >= 0) {
					app.selectBook(msg.what);
					DocumentItem currentBook = null;
					// Section 0 with a typed URI imports the file and opens it by the returned
					// key; a failed import shows no_root and opens nothing.
					if (msg.what == 0 && pendingUri != null) {
		    			if (pendingType != null) {
			                currentBook = app.getBookByKey(app.importFileFromUri(pendingUri, pendingType));
			                if (currentBook == null) {
			                	app.showToast(getString(R.string.no_root));
			                }
	    		        }
					}
					else {
						// With wideMode set, the book saved under singleBookAppBookID is opened
						// and the link is not resolved.
						if (app.prefs.wideMode) {
							currentBook = app.findBook(app.prefs.getString("singleBookAppBookID", ""), true);
						}
						else if(msg.what > 0 && pendingLink != null && !checkPendingLink()) {
							String title = pendingLink.isRoot ? pendingLink.folder : pendingLink.fileName;
							if (!pendingLink.plainIdEnabled) {
								title = DocumentViewUtils.decryptAes(title);
							}
							if (!title.equals("")) {
								DocumentItem book = app.findBook(title, false);
								if (book != null) {
									if(pendingLink.isRoot){
										pendingLink.bookSeq = book.seqId;
									}
									else {	//PageNumberがあれば最終読み込みページに設定
										if (pendingLink.pageNumber > 0) {
											book.lastReadPage = pendingLink.pageNumber;
										}
										currentBook = book;
									}
								}
								else {
									msg.what = -9;
								}
							}
						}
					}
					msg.obj = currentBook;
				}
                else {
                	msg.obj = pairs;
                }
                dismissProgressDialog();
                l.sendMessage(msg);
            }
        };
        new Thread(task).start();
	}
    
    
    /**
     * True only for a link opened in this task (startUri set, not fromAnotherTask) that names a
     * folder or a file; such links go to the shelf as pendingSchemeUri instead of being resolved
     * in fetchAccountInfo.
     */
    private boolean checkPendingLink() {
    	if (fromAnotherTask) {
    		return false;
    	}
		AppGlobal.UriParams vv = pendingLink;
		if (vv != null && startUri != null) {
			if (!vv.folder.equals("") || !vv.fileName.equals("")) {
				return true;
			}
		}
    	return false;
    }
    
    
    private void dismissProgressDialog() {
    	// Callable from any thread; the dismissal runs on the UI thread and is skipped once the
    	// activity is finishing or destroyed.
    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
		            	if (isFinishing() || isDestroyed()) {
		            		return;
		            	}
						progressDialog.dismiss();
					}
				}
    		});
    }
    //-----------------------------------
    // ダイアログ群ヘルパーメソッド
    //-----------------------------------
	private void showMessageDialog(String title, String message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // An icon of 0 means no icon.
        if (icon != 0) {
        	builder.setIcon(icon);
        }
        // OK always closes this screen; for app types 1000, 1001 and 1010 it first opens the
        // account screen as top.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
        			if (app.prefs.maxItems == 1000 || app.prefs.maxItems == 1001 || app.prefs.maxItems == 1010) {
		                Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
			            intent.putExtra("isTopActivity", true);
			            startActivity(intent);
        			}
			        finish();
        			overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
                }
            });
        builder.show();
	}
    
    
	private void showNoticeDialog(Map<String,String> vv) {
		// SectionID is read up front so Retry can reuse it after the dialog closes.
		final int sectionID = Integer.parseInt(vv.get("SectionID"));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.msg_title));
		builder.setMessage(vv.get("MESSAGE"));
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (app.prefs.maxItems == 1000 || app.prefs.maxItems == 1001 || app.prefs.maxItems == 1010) {
					Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
					intent.putExtra("isTopActivity", true);
					startActivity(intent);
				}
				finish();
				overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
			}
		});
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fetchSectionMessage(sectionID);
			}
		});
		builder.show();
	}
	
	
	private void fetchSectionMessage(final int v) {
        Runnable task = new Runnable() {
            public void run() {
    	    	// The account whose id equals the section is loaded and passed to
    	    	// applyDeviceRegistration; a null reply posts nothing.
    	    	AccountRecord record = new DocumentDatabase(AppStartActivity.this, app.databaseName).getAccount(v);
        		final Map<String, String> vv = app.applyDeviceRegistration(record);
        		if (vv != null) {
        			// The dialog has to be shown on the UI thread, so it is posted through
        			// handler.
        			handler.post(new Runnable() {
                        public void run() {
                        	showMessageDialog(getString(R.string.msg_title), vv.get("MESSAGE"), 0);
                        }
        			});
        		}
            }
        };
        new Thread(task).start();
	}

	
	private void showAccountEditDialog(String url, String user, String pass, int guestFlag, final int tempFlag, String message) {
		View dialogView = LayoutInflater.from(AppStartActivity.this).inflate(R.layout.account_signup3_dlg, null);
		final EditText serverUrlEdit = (EditText)dialogView.findViewById(R.id.server_url);
		final EditText userNameEdit = (EditText)dialogView.findViewById(R.id.user_name);
		final EditText userPassEdit = (EditText)dialogView.findViewById(R.id.user_pass);
		final CheckBox guestCheck = (CheckBox)dialogView.findViewById(R.id.guest_check);
		final LinearLayout layoutUser = (LinearLayout)dialogView.findViewById(R.id.layout_user);
		if (message != "") {
	        TextView editMessage = (TextView)dialogView.findViewById(R.id.edit_message);
	        editMessage.setText(message);
	        editMessage.setVisibility(View.VISIBLE);
		}
		serverUrlEdit.setText(url);
		userNameEdit.setText(user);
		userPassEdit.setText(pass);
        userPassEdit.requestFocus();
        // guestFlag 0 shows the user fields; any other value hides them and ticks the guest box,
        // and toggling the box flips their visibility.
        if (guestFlag == 0) {
	        layoutUser.setVisibility(View.VISIBLE);
			guestCheck.setChecked(false);
        }
        else {
	        layoutUser.setVisibility(View.GONE);
			guestCheck.setChecked(true);
        }
		guestCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked) {
					layoutUser.setVisibility(LinearLayout.GONE);
				}
				else {
					layoutUser.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.import_link));
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.register), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					AccountRecord v = new AccountRecord();
					v.serverUrl = serverUrlEdit.getText().toString().trim();
					v.userName = userNameEdit.getText().toString().trim();
					// The typed password is AES-encrypted; EditDialogRunnable decrypts it again if
					// the check fails and this dialog reopens.
					v.userPass = DocumentViewUtils.encryptAes(userPassEdit.getText().toString().trim());
					v.guestFlag = guestCheck.isChecked() ? 1 : 0;
					v.tempFlag = tempFlag;
					if (!v.serverUrl.endsWith("/") && v.serverUrl.length() > 0) {
						v.serverUrl += "/";
					}
					if (!v.serverUrl.startsWith("http://") && !v.serverUrl.startsWith("https://") && v.serverUrl.length() > 0) {
						v.serverUrl = "http://" + v.serverUrl;
					}
					// fromDialog tells ErrorMessageRunnable to keep the error message when it
					// reopens this dialog.
					v.forceLogin = true;
					v.fromDialog = true;
					verifyAccount(v);
				}
			}
		});
		// Cancel ends startup like the message dialog's OK: the account screen for types 1000,
		// 1001 and 1010, then finish.
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (app.prefs.maxItems == 1000 || app.prefs.maxItems == 1001 || app.prefs.maxItems == 1010) {
					Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
					intent.putExtra("isTopActivity", true);
					startActivity(intent);
				}
				finish();
				overridePendingTransition(R.anim.non_anime3, R.anim.non_anime3);
			}
		});
		builder.show();
		// Focus goes to the first field still to fill: the URL when empty, otherwise for
		// non-guests the user name when empty, otherwise the password.
		if (url.equals("")) {
			serverUrlEdit.requestFocus();
		}
		else {
			if (guestFlag == 0) {
				if (user.equals("")) {
					userNameEdit.requestFocus();
				}
				else {
					userPassEdit.requestFocus();
				}
			}
		}
	}
}
