package jp.co.renvevo.SideBooks;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.account.DocumentDatabase;

import app.document.BaseActivity;

import java.net.URLEncoder;
import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

public class VoteWebViewActivity extends BaseActivity {
	
	/**
	 * Its visibility is the gate for leaving: while it is invisible, the back key cannot close the
	 * screen.
	 */
	Button backButton;

	private AppGlobal app;
	private DocumentDatabase bookDb;
	/**
	 * Item id sent as the id query parameter; 0 when the intent has none.
	 */
	private int metSeq;
	private String pageName;
	
	private void setupWebView() {
		final WebView webView = (WebView)findViewById(R.id.web_view);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final View loadingView = findViewById(R.id.loading_image);
        // With pageName vote and metSeq 12 the address ends in vote/?id=12.
        final String url = app.currentBook.serverUrl + pageName + "/?id=" + String.valueOf(metSeq);
        // Posted so cookie setup, settings and loading run together on the UI thread after the
        // view is attached.
        webView.post(new Runnable() {
        	public void run() {
        		// Any exception stops the remaining cookie setup, but the page still loads below.
        		try { 
        			CookieManager.getInstance().setAcceptCookie(true);
        			// Clears every existing cookie, then sets the login, guest, device, SKU and
        			// client-type cookies for the server URL.
        			CookieManager.getInstance().removeAllCookies(null);

        			String domain = app.currentBook.serverUrl;
        			CookieManager.getInstance().setCookie(domain, "ULOGINID=" + URLEncoder.encode(app.currentBook.userName, "UTF-8"));
        			CookieManager.getInstance().setCookie(domain, "ULOGINPW=" + URLEncoder.encode(app.currentBook.userPass, "UTF-8"));
        			CookieManager.getInstance().setCookie(domain, "ISGUEST=" + String.valueOf(app.currentBook.guestFlag));
        			CookieManager.getInstance().setCookie(domain, "DEVID=" + app.getDeviceIdForUrl(app.serverUrl));
        			CookieManager.getInstance().setCookie(domain, "ADDONITEMSKU=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8"));
        			CookieManager.getInstance().setCookie(domain, "CLIENTTYPE=1");
        		}
        		catch (Exception e) {
        			
        		}

        		webView.getSettings().setSupportZoom(true);
        		// JavaScript is on, but scripts cannot open windows and only a single window is
        		// supported.
        		webView.getSettings().setJavaScriptEnabled(true);
        		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        		webView.getSettings().setSupportMultipleWindows(false);
        		webView.getSettings().setTextZoom(100);
        		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        		webView.loadUrl(url);
        	}
        });

		// アンケートはページ遷移を許さない
        webView.setWebViewClient(new WebViewClient() {
    		// The loading image shows from page start until the page finishes, fails or hits an
    		// SSL error.
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			super.onPageFinished(view, url);
    			loadingView.setVisibility(View.INVISIBLE);
    		}
    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			super.onPageStarted(view, url, favicon);
    			loadingView.setVisibility(View.VISIBLE);
    		}
    		@Override
    		public void onReceivedError(WebView view, int errorCode,
    				String description, String failingUrl) {
    	        loadingView.setVisibility(View.INVISIBLE);
    			app.showToast(description);
    		}
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	        loadingView.setVisibility(View.INVISIBLE);
                // Cancels the load instead of proceeding past the certificate error, then reports
                // it.
                handler.cancel();
    			app.showToast("SSL Certificate is not from a trusted authority.");
            }
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("sidebooks://")) {
                    if(url.endsWith("?fase=2")) { // アプリ側へ遷移用URLの場合
                    	backButton.setVisibility(View.INVISIBLE);
                    }
                    else {
                    	backButton.setVisibility(View.VISIBLE);
                    }
                };
        		return true;
    		}
        });
        
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Steps back through web history first; when there is none, leaves only if the back button
		// is visible and otherwise ignores the key.
		WebView webView = (WebView)findViewById(R.id.web_view);
		if (webView.canGoBack()) {
			webView.goBack();
		}
		else {
			if (backButton.getVisibility() == View.VISIBLE) {
				super.onBackPressed();
				overridePendingTransition(R.anim.list_in_right, R.anim.document_out_left);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		app = (AppGlobal)getApplication();

        // テーマ設定
		setTheme(app.prefs.themeId);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // 言語設定
        if (!app.locale.equals(Locale.getDefault())) {
        	app.setLocale(app.locale);
        }

        // コンテントビュー設定
        setContentView(R.layout.web_view);

        // ボタンのイベント処理を登録
		Intent intent = getIntent();
		metSeq = intent.getIntExtra("metSeq", 0);
		pageName = intent.getStringExtra("pageName");

		backButton = (Button)findViewById(R.id.btn_web_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.list_in_right, R.anim.document_out_left);
			}
		});

		TextView titleView = (TextView)findViewById(R.id.textVoteTitle);
		// pageName must be non-null here; values other than vote and freeVote keep the layout's
		// title.
		if (pageName.equals("vote")) {
			titleView.setText(getResources().getString(R.string.nav_menu_QuestionnaireMenu));
		}
		else if (pageName.equals("freeVote")) {
			titleView.setText(getResources().getString(R.string.nav_menu_VoteMenu));
		}
		
        bookDb = new DocumentDatabase(this, app.databaseName);
        setupWebView();
	}

    @Override
	protected void onDestroy() {
        // Closes the database opened in onCreate.
        bookDb.close();
        super.onDestroy();
	}

	@Override
	protected void onPause () {
		// Paired with updateScreenLock(this, true) in onResume.
		app.updateScreenLock (this, false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		app.updateScreenLock (this, true);

		// 画面の縦横をプリファレンスにしたがう
		setRequestedOrientation(app.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		
	}
}
