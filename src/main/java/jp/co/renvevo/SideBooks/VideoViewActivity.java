/*
 * Plays one document's video inside a VideoView that is scaled to fit and centered, with a
 * tap-toggled overlay holding the title and a close button. onCreate wires the views and
 * listeners, records an online access time and starts a background server request. onResume picks
 * the source (a server URL when bookItem.selected, otherwise a local path) and shows a cancelable
 * loading dialog that onPrepared dismisses. onPause stores the playback position so the next
 * onPrepared can seek there. closeVideo is the one exit path, used by the back key, the close
 * button, cancelling the dialog and playback errors.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.account.DocumentDatabase;

import app.document.BaseActivity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class VideoViewActivity extends BaseActivity {
	
	private AppGlobal app;
	private DocumentDatabase bookDb;
	private DocumentItem bookItem;
	private VideoView videoView;
	private View rootView;
	private MediaController mediaController;
	private View controlsView;
	private ProgressDialog progressDialog;
	/**
	 * Created with no Looper argument during construction, so it posts to the main thread and the
	 * hide task can touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Pending auto-hide task, kept so setControlsVisible can cancel it before scheduling another;
	 * null when none is pending.
	 */
	private Runnable hideControlsTask = null;
	/**
	 * Shelf id captured in onCreate; onResume reselects it if app.shelfId has changed in the
	 * meantime.
	 */
	private int savedSetting = 0;
	/**
	 * Set by closeVideo before moving the task to the back, so the onPause that follows skips
	 * updateScreenLock(this, false).
	 */
	private boolean leavingTask = false;
	/**
	 * Root view size in pixels, 0 until the first global layout pass.
	 */
	private float viewWidth = 0;
	private float viewHeight = 0;
	/**
	 * Video frame size, 0 until onPrepared reads it from the MediaPlayer.
	 */
	private float videoWidth = 0;
	private float videoHeight = 0;
	/**
	 * Position in ms saved by onPause; 0 makes onPrepared start playback, any other value only
	 * seeks there and leaves the video paused.
	 */
	private int resumePosition = 0;
	
	private void fetchVideoInfo() {
		// getImageInfo をバックグラウンドで呼び出す
		final Runnable syncTask = new Runnable() {
			@Override
			public void run() {
				// Builds the getImageInfo query with credentials, section, device id, book id,
				// page 0, the encrypted SKU and version info; if UTF-8 encoding throws, nothing is
				// sent.
				try {
					StringBuilder sb = new StringBuilder();
					sb.append(app.serverUrl);
					sb.append("json/getImageInfo.php");
					sb.append("?usr=");
					sb.append(URLEncoder.encode(app.userName, "utf-8"));
					sb.append("&psw=");
					sb.append(URLEncoder.encode(app.password, "utf-8"));
					sb.append("&gst=");
					sb.append(app.currentSection);
					sb.append("&api=");
					sb.append(app.apiVersion);
					sb.append("&did=");
					sb.append(app.getDeviceIdForUrl(app.serverUrl));
					sb.append("&id=");
					sb.append(bookItem.bookId);
					sb.append("&pg=");
					sb.append(0);
					sb.append("&sku=");
					sb.append(URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8"));
					sb.append("&sig=");
					sb.append(app.prefs.lastSearch);
					sb.append("&versionInfo=");
					sb.append(URLEncoder.encode(app.versionInfo, "utf-8"));

					// Runs on the worker thread started below, so the network call stays off the
					// UI thread; the response is not used here.
					app.requestWithRetry(sb.toString(), 2);
				}
				catch (UnsupportedEncodingException e) {
				}
			}
		};

		Thread thread = new Thread(syncTask);
		thread.start();
	}

	private void layoutVideo() {
        // The product is 0 while any size is still unknown, i.e. before both the first layout pass
        // and onPrepared; this also keeps the divisions below from dividing by zero.
        if (viewWidth * videoWidth * viewHeight * videoHeight == 0) {
            return;
        }

		float surfaceWidth;
		float surfaceHeight;
		
		// Compares aspect ratios to find the limiting side: a 1920x1080 view (1.78) with a 640x480
		// video (1.33) is wider, so height becomes 1080 and width 640*1080/480 = 1440.
		if (viewWidth / viewHeight > videoWidth / videoHeight) {
			// viewのほうが横長
			surfaceHeight = viewHeight;
			surfaceWidth = videoWidth * (surfaceHeight / videoHeight);
		}
		else {
			// viewのほうが縦長
			surfaceWidth = viewWidth;
			surfaceHeight = videoHeight * (surfaceWidth / videoWidth);
		}

		// The difference is cast to int before halving, so for the example x = (1920-1440)/2 = 240
		// and y = 0.
		int x = (int)(viewWidth - surfaceWidth) / 2;
		int y = (int)(viewHeight - surfaceHeight) / 2;
		LogUtil.logDebug("size w:" + String.valueOf(surfaceWidth) + " h:" + String.valueOf(surfaceHeight));
		LogUtil.logDebug("video w:" + String.valueOf(videoWidth) + " h:" + String.valueOf(videoHeight));
		LogUtil.logDebug("view w:" + String.valueOf(viewWidth) + " h:" + String.valueOf(viewHeight));
		
		// Places the VideoView at absolute coordinates inside its parent; the global layout
		// listener calls this again whenever the root is laid out.
		videoView.layout(x, y, x + (int)surfaceWidth, y + (int)surfaceHeight);
	}
	
	/**
	 * true clears all system UI flags; false hides the navigation bar in immersive mode, where it
	 * comes back only with an edge swipe.
	 */
	private void applySystemUiVisibility(boolean enableNav) {
		if (enableNav) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			// ナビゲーションバーを隠す
			rootView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
	
	/**
	 * Always cancels the pending hide task first so repeated calls never stack timers; showing
	 * schedules a new 3200 ms hide, just after the controller's own 3000 ms timeout.
	 */
	private void setControlsVisible(boolean visible) {
		if (hideControlsTask != null) {
			handler.removeCallbacks(hideControlsTask);
			hideControlsTask = null;
		}
		if (visible) {
			controlsView.setVisibility(View.VISIBLE);
			applySystemUiVisibility(true);
			mediaController.show(3000);
			hideControlsTask = new Runnable() {
				@Override
				public void run() {
					controlsView.setVisibility(View.INVISIBLE);
					applySystemUiVisibility(false);
				}
			};
			handler.postDelayed(hideControlsTask, 3200);
		}
		else {
			controlsView.setVisibility(View.INVISIBLE);
			applySystemUiVisibility(false);
			mediaController.hide();
		}
	}
	
	/**
	 * When not started as the top activity, returns bookItem with RESULT_OK to the caller;
	 * otherwise it sends the task to the back and animates only if fromAnotherTask is set. The
	 * database is closed in both branches.
	 */
	private void closeVideo() {
		if (!getIntent().getBooleanExtra("isTopActivity", false)) {
			Intent intent = new Intent();
			intent.putExtra("bookItemBean", (Serializable)bookItem);
			setResult(Activity.RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
		}
		else {
			leavingTask = true;
			moveTaskToBack(true);
			finish();
			if (getIntent().getBooleanExtra("fromAnotherTask", false)) {
				overridePendingTransition(R.anim.list_in_left, R.anim.document_out_left);
			}
		}
		bookDb.close();
	}
	
	@Override
	public void onBackPressed() {
		closeVideo();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 画面の向きが変わっても再表示させる
		setControlsVisible(true);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		LogUtil.logDebugWithTag("VideoActivity", "onCreate");
		
		// The application object is needed first because the theme id comes from its prefs, and
		// setTheme must run before super.onCreate to affect the window.
		app = (AppGlobal)getApplication();

        // テーマ設定
		setTheme(app.prefs.themeId);
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		bookDb = new DocumentDatabase(getApplicationContext(), app.databaseName);
		// Taken from the launching intent; onRestoreInstanceState later replaces it with the saved
		// copy.
		bookItem = (DocumentItem)getIntent().getSerializableExtra("bookItemBean");
		
        // 言語設定
        if (!app.locale.equals(Locale.getDefault())) {
        	app.setLocale(app.locale);
        }
        
        // コンテントビュー設定
        setContentView(R.layout.videoview);

		savedSetting = app.shelfId;
		
		rootView = findViewById(R.id.root_layout);
		// Fires on every layout pass, including after rotation, so layoutVideo is recomputed for
		// each new root size.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				viewWidth = rootView.getWidth();
				viewHeight = rootView.getHeight();
				layoutVideo();
			}
		});
        
        // アクセス日時を保存する
        if (AppGlobal.isNetworkAvailable(this)) {
        	// Only non-local items (isLocal 0) get lastOnlineReadDate stamped in GMT as
        	// "yyyy-MM-dd HH:mm:ss" and saved to the database.
        	if (bookItem.isLocal == 0) {
				Calendar calendar = Calendar.getInstance();
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				bookItem.lastOnlineReadDate = dateFormat.format(calendar.getTime());
				bookDb.saveFileInfo(bookItem);
        	}
        }
        
		controlsView = findViewById(R.id.controls);
		TextView textTitle = (TextView)findViewById(R.id.book_title);
		textTitle.setText(bookItem.viewName);
		Button closeButton = (Button)findViewById(R.id.button_close_book);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVideo();
			}
		});
		
		videoView = (VideoView)findViewById(R.id.video_view);
		mediaController = new MediaController(VideoViewActivity.this);
		videoView.setMediaController(mediaController);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				LogUtil.logDebugWithTag("VideoActivity", "onPrepared");
				// resumePosition is 0 on first launch and the position saved by onPause
				// afterwards.
				videoView.seekTo(resumePosition);
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                layoutVideo();
				videoView.requestFocus();
				// After a pause the video is only repositioned, so the user restarts it from the
				// media controller.
				if (resumePosition == 0) {
					videoView.start();
				}
				setControlsVisible(true);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Closes first, then shows the error toast.
				closeVideo();
		        app.showToast(getString(R.string.msgViewBookError));
				return false;
			}
		});
        rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Each ACTION_DOWN flips the overlay; returning true consumes every touch so later
                // events of the gesture also reach this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	if (controlsView.getVisibility() == View.INVISIBLE) {
                		setControlsVisible(true);
                	}
                	else {
                		setControlsVisible(false);
                	}
                }
				return true;
			}
		});

        fetchVideoInfo();
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.logDebugWithTag("VideoActivity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtil.logDebugWithTag("VideoActivity", "onPause");
		// Dismissed here so it is not left on the window while paused; onResume sees null and
		// shows a new one.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		if (!leavingTask) {
			app.updateScreenLock(this, false);
		}
		// Read before pause() so onPrepared can seek back to this spot.
		resumePosition = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.logDebugWithTag("VideoActivity", "onRestoreInstanceState");
		// Replaces the intent's copy with the one stored by onSaveInstanceState.
		bookItem = (DocumentItem)savedInstanceState.getSerializable("bookItemBean");
	}

	@Override
	public void onResume() {
		super.onResume();

		LogUtil.logDebugWithTag("VideoActivity", "onResume");
		
		// Paired with updateScreenLock(this, false) in onPause.
		app.updateScreenLock(this, true);

		// 画面の縦横をプリファレンスにしたがう
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        // ステータスバーの表示設定を変更する
		if (app.prefs.getBoolean("StatusbarVisible", false)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// 0 or less means no shelf to restore.
		if (savedSetting > 0) {
			if (savedSetting != app.shelfId) {
				app.selectBook(savedSetting);
			}
		}

        // 動画を表示する
		if (bookItem.selected) {
			StringBuilder sb = new StringBuilder();
			sb.append(app.serverUrl);
			sb.append("files/");
			sb.append(bookItem.fileName);
			sb.append("/");
			sb.append(bookItem.fileName);
			sb.append(".");
			sb.append(bookItem.extension);
			sb.append("?v=");
			sb.append(bookItem.version);
			videoView.setVideoURI(Uri.parse(sb.toString()));
		}
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(bookItem.directoryPath);
			sb.append(bookItem.fileName);
			sb.append(".");
			sb.append(bookItem.extension);
			videoView.setVideoPath(sb.toString());
		}
		
		// Setting the source again prepares the player on every resume, so the loading dialog is
		// shown each time; cancelling it closes the video.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(VideoViewActivity.this);
			progressDialog.setMessage(getString(R.string.msgVideoLoading));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					closeVideo();
				}
			});
			progressDialog.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		LogUtil.logDebugWithTag("VideoActivity", "onSaveInstanceState");
		// Stores the current item so a recreated activity restores it.
		savedInstanceState.putSerializable("bookItemBean", bookItem);
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.logDebugWithTag("VideoActivity", "onStart");
	}

	@Override
	public void onStop() {
		LogUtil.logDebugWithTag("VideoActivity", "onStop");
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
