/*
 * Shows a web page in a WebView: with the "isAgreementView" extra it loads the current book's
 * agreementUrl, otherwise the "url" extra. While the stored "agreementVersion" preference is below
 * the book's agreementVersion, the agreement is pending: back and up are blocked, the back button
 * is hidden, and the agree button stays disabled until the page has loaded and a 200 ms task
 * enables it. Agreeing stores the book's version, which ends the pending state on later visits.
 * onCreate must read the extras before setupWebView chooses the URL.
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.document.BaseActivity;

import java.util.Locale;

public class AgreementActivity extends BaseActivity {
	private AppGlobal app;
	private Handler handler = new Handler();
	private Runnable enableTask;
	/**
	 * Set only after the agreement page has loaded with an unaccepted version; onResume reposts
	 * enableTask only when this is true, so the agree button is never enabled before the text has
	 * appeared.
	 */
	private Boolean agreementShown = false;
	private Boolean paused = true;
	private boolean agreementView = false;
	private String url = "";

	@SuppressWarnings("deprecation")
	private void setupWebView() {
		final WebView webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		String manualUrl = app.currentBook.agreementUrl;
		// With isAgreementView true the book's agreementUrl is used; otherwise the url extra read
		// in onCreate.
		manualUrl = agreementView ? manualUrl : url;
		final String urlToLoad = manualUrl;
		final View loadingView = (View) findViewById(R.id.webViewLoader);
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity is sampled once here, so the cache mode reflects the network state at setup
		// time.
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// Settings and loadUrl run later on the UI thread, after this method has installed the
		// WebViewClient and built enableTask, so page callbacks can use both.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setJavaScriptEnabled(false);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
				webView.getSettings().setSupportMultipleWindows(false);
				webView.getSettings().setTextZoom(100);

				// Online, loads bypass the cache; offline, only a previously cached copy can be
				// shown.
				if (networkInfo != null && networkInfo.isConnected()) {
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				} else {
					webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				}

				webView.loadUrl(urlToLoad);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingView.setVisibility(View.INVISIBLE);

				// Pending-agreement test: the stored version defaults to 0, so with a book version
				// of 2 a user who never agreed gets 0 < 2 and sees the button bar; after agreeing
				// the stored 2 makes it false.
				if(agreementView && app.prefs.getInt("agreementVersion", 0) < app.currentBook.agreementVersion) {
					LinearLayout timeBar = (LinearLayout) findViewById(R.id.buttonBar);
					timeBar.setVisibility(View.VISIBLE);
					agreementShown = true;
					// The agree button stays disabled until this task runs 200 ms later.
					handler.postDelayed(enableTask, 200);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingView.setVisibility(View.VISIBLE);
				view.canGoBack();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				loadingView.setVisibility(View.INVISIBLE);
				app.showToast(description);
			}
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				loadingView.setVisibility(View.INVISIBLE);
				// Cancelling stops the load on any certificate error instead of proceeding.
				handler.cancel();
				app.showToast("SSL Certificate is not from a trusted authority.");
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.getHitTestResult();
				return false;
			}

		});

		// Consuming long presses keeps the WebView's default long-press handling from starting.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});

		final Handler uiHandler =  handler;
		// Enables the agree button and clears the field, which stops onResume from posting it
		// again.
		enableTask = new Runnable() {
			@Override
			public void run() {
				Button button2 = (Button) AgreementActivity.this.findViewById(R.id.agreeButton);
				button2.setEnabled(true);
				paused = true;
				enableTask = null;
				if (paused == false) {
					uiHandler.postDelayed(enableTask, 200);
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		// While the agreement is pending, back is ignored, leaving agree or cancel.
		if(agreementView && app.prefs.getInt("agreementVersion", 0) < app.currentBook.agreementVersion) {
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (AppGlobal) getApplication();
		setTheme(app.prefs.themeId);
		if(app.prefs.hideActionBar) {
			// Window features must be requested before setContentView; both branches request the
			// action bar, then hide it or set its title and up arrow.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().hide();
		} else {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().setTitle(R.string.agreement);
			getActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("isAgreementView", false) || app.prefs.getInt("agreementVersion", 0) >= app.currentBook.agreementVersion);
		}
		super.onCreate(savedInstanceState);

		// Read before setupWebView, which picks its URL from these extras.
		agreementView = getIntent().getBooleanExtra("isAgreementView", false);
		url = getIntent().getStringExtra("url");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if(app.locale.equals(Locale.getDefault()) == false) {
			app.setLocale(app.locale);
		}

		setContentView(R.layout.file_view);

		if (agreementView == false) {
			TextView textView = (TextView) findViewById(R.id.documentTitle);
			textView.setText(R.string.applicationFlow);
		}

		Button button = (Button) findViewById(R.id.backButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		button = (Button) findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports result code 9999 to the caller, whereas back keeps the default
				// result.
				setResult(9999, null);
				finish();
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		button = (Button) findViewById(R.id.agreeButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing the book's version makes the pending-agreement checks false on later
				// visits.
				app.prefs.putInt("agreementVersion", app.currentBook.agreementVersion);
				finish();
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});
		// Disabled until enableTask runs after the agreement page loads.
		button.setEnabled(false);

		// With the action bar visible, the in-layout control bar is removed so only one set of
		// controls appears.
		if(app.prefs.hideActionBar == false) {
			findViewById(R.id.constrol_bar).setVisibility(View.GONE);
		}

		if(agreementView && app.prefs.getInt("agreementVersion", 0) < app.currentBook.agreementVersion) {
			Button backButton = (Button) findViewById(R.id.backButton);
			backButton.setVisibility(View.INVISIBLE);
		}

		setupWebView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While pending, the item goes to default handling without finishing the activity.
		if(agreementView && app.prefs.getInt("agreementVersion", 0) < app.currentBook.agreementVersion) {
			return super.onOptionsItemSelected(item);
		}
		this.finish();
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		app.updateScreenLock(this, false);
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Reposts the enable step if a pause came before it ran.
		if (enableTask != null && agreementShown) {
			handler.postDelayed(enableTask, 200);
		}
		app.updateScreenLock(this, true);
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}
}
