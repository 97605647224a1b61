/*
 * Wraps a WebView inside an inflated panel that shows the current book's summary page. The
 * constructor inflates the views and samples the active network once. setupWebView and
 * loadWithCookies each post a task that configures the settings and loads
 * appGlobal.currentBook.summaryUrl, using no cache when online and only the cache when offline.
 * Each also installs its own WebViewClient, which toggles the progress view and clears history
 * when the activity asks. loadWithCookies additionally sets account cookies before loading and
 * hands link clicks to appGlobal.handleUri, using the view's tag as a busy flag until the result
 * arrives.
 */
package app.document;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.co.renvevo.SideBooks.AppGlobal;
import jp.co.renvevo.SideBooks.BookShelfViewActivity;

public class WebViewPanel {
	/** 本棚のアクティビティ。 */
	private BookShelfViewActivity activity = null;

	private AppGlobal appGlobal = null;
	/**
	 * Captured once in the constructor; later connection changes do not update it, so the cache
	 * mode reflects the network at construction time.
	 */
	private NetworkInfo networkInfo = null;
	private WebView webView = null;

	/** 進捗表示。 */
	private View progressView = null;

	/**
	 * The inflated panel that holds the WebView and the progress view.
	 */
	public View rootView;

	// コンストラクタ
	public WebViewPanel(Context context, AppGlobal appGlobal)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// The context must be a BookShelfViewActivity, or the cast throws ClassCastException.
		this.activity = (BookShelfViewActivity)context;
		this.appGlobal = appGlobal;

		// With a non-null root, inflate attaches the layout to the new RelativeLayout and returns
		// that RelativeLayout, so rootView is the wrapper.
		rootView = inflater.inflate(2131427436, new RelativeLayout(context));
		webView = (WebView) rootView.findViewById(2131231460);
		progressView = rootView.findViewById(2131231186);

		// 接続状態を調べる
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo can return null when there is no network; the load code below
		// treats null as offline.
		networkInfo = manager.getActiveNetworkInfo();

		// ScrollBarをコンテンツ内に重ねて表示する。
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	public void setupWebView()
	{
		// The URL is read when this method is called, not when the posted task runs.
		final String url2loaded = appGlobal.currentBook.summaryUrl;

		// When this method is called on the UI thread, the posted task runs after it returns, so
		// the client set further down is already installed before loadUrl.
		webView.post(new Runnable() {

			@Override
			public void run()
			{
				// WebViewの設定を行っていく
				WebSettings webSettings = webView.getSettings();

				webSettings.setSupportZoom(true);				// 拡大縮小を可能にしておく。
				webSettings.setJavaScriptEnabled(true);			// Javascriptの使用許可する。
				webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
				webSettings.setSupportMultipleWindows(false);	// マルチウィンドウを許可しない。
				webSettings.setTextZoom(100);					// WebViewのテキストだけ倍率を設定する。%で指定。

				// Online loads bypass the cache; offline, only previously cached content can be
				// shown.
				if (networkInfo != null && networkInfo.isConnected())
				{
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
				else
				{
					// オフライン時はキャッシュを利用するようにする。
					webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				}

				// 読み込むページをセットする
				webView.loadUrl(url2loaded);
			}
		});

		// 読み込み完了／エラーなどを検知する為にカスタマイズしたWebViewClientを設定する
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				progressView.setVisibility(View.INVISIBLE);
				// The flag is reset after each finished page, so each request from the activity
				// clears history once.
				if ( activity.clearWebHistory )
				{
					view.clearHistory();
				}
				activity.clearWebHistory = false;
			}

			// ページ読み込み開始時
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				progressView.setVisibility(View.VISIBLE);
			}

			// ページ読み込みエラー時
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				progressView.setVisibility(View.INVISIBLE);
				appGlobal.showToast(description);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				progressView.setVisibility(View.INVISIBLE);
				// cancel stops the load on any certificate error, and the toast tells the user
				// why.
				handler.cancel();
				appGlobal.showToast("SSL Certificate is not from a trusted authority.");
			}

			// リンクをクリックした時。
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// setTagされている場合は、何もしない。
				if ( view.getTag() != null )
				{
					// A non-null tag marks a link still being handled, and returning true swallows
					// this navigation.
					return true;
				}

				WebView.HitTestResult result = view.getHitTestResult();
				if (result == null ) {
					return true;
				}

				// Only the openWebsite scheme URL is acted on; every other link falls through to
				// the final return true and is swallowed.
				if ( url.startsWith("sidebooks://openBrowser/override/openWebsite") )
				{
					// クエリからpageパラメータを取り出して外部ブラウザで開く
					String query = url.substring(url.indexOf("?") + 1);
					// Without a '?', indexOf gives -1 and the whole URL is treated as the query.
					// For example, page=abc%2Fdef&x=1 maps page to abc%2Fdef, which is decoded
					// later to abc/def.
					String[] params = query.split("&");
					Map<String, String> map = new HashMap<String, String>();
					for ( String param : params )
					{
					   String name = param.split("=", 2)[0];
					   // A parameter without '=' is skipped.
					   if ( param.indexOf('=') < 0 ) continue;
					   // Limit 2 keeps any further '=' inside the value, so a=b=c maps a to b=c; a
					   // repeated name keeps its last value.
					   String value = param.split("=",2)[1];
					   map.put(name, value);
					}

					// A missing or empty page parameter opens nothing.
					String page = map.containsKey("page") ? map.get("page") : "";
					if ( ! page.equals("") )
					{
						try
						{
							page = URLDecoder.decode(page, "UTF-8");

							// ACTION_VIEW hands the decoded page to whichever app handles it,
							// outside this WebView.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
							activity.startActivity(intent);
						}
						catch(UnsupportedEncodingException e){
						}
					}

				}

				return true;
			}
		});

		// 長押しを無効にする。
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			// Consuming the long click suppresses the WebView's default long-press handling.
			@Override
			public boolean onLongClick(View v){
				// trueを返すと長押し時に何も処理しない。
				return true;
			}
		});
	}

	public void loadWithCookies()
	{
		// The URL is captured at call time; the cookies below still read currentBook when the task
		// runs.
		final String url2loaded = appGlobal.currentBook.summaryUrl;
		webView.post(new Runnable() {

			@Override
			public void run()
			{
				String url = url2loaded;

				// Any exception here stops the remaining cookie writes, but the page is still
				// configured and loaded below.
				try
				{
					// The cookies are set inside the posted task, before loadUrl, so the first
					// request can carry them.
					CookieManager.getInstance().setAcceptCookie(true);

					String domainUrl = appGlobal.currentBook.serverUrl;

					// SERVER is set against the summary URL, while the login cookies are set
					// against the server URL, so each is sent only to requests matching its own
					// URL.
					CookieManager.getInstance().setCookie(url, "SERVER=" + URLEncoder.encode(appGlobal.currentBook.serverUrl, "UTF-8"));
					CookieManager.getInstance().setCookie(domainUrl, "ULOGINID=" + URLEncoder.encode(appGlobal.currentBook.userName, "UTF-8"));
					CookieManager.getInstance().setCookie(domainUrl, "ULOGINPW=" + URLEncoder.encode(appGlobal.currentBook.userPass, "UTF-8"));
					CookieManager.getInstance().setCookie(domainUrl, "ISGUEST=" + appGlobal.currentBook.guestFlag);
					String deviceKey = String.valueOf(appGlobal.getDeviceIdForUrl(appGlobal.currentBook.serverUrl));
					CookieManager.getInstance().setCookie(domainUrl, "DEVID=" + deviceKey);
				}
				catch ( Exception e )
				{
				}

				// WebViewの設定を行っていく
				WebSettings webSettings = webView.getSettings();

				webSettings.setSupportZoom(true);				// 拡大縮小を可能にしておく。
				webSettings.setJavaScriptEnabled(true);			// Javascriptの使用許可する。
				webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
				webSettings.setSupportMultipleWindows(false);	// マルチウィンドウを許可しない。
				webSettings.setTextZoom(100);					// WebViewのテキストだけ倍率を設定する。%で指定。

				if (networkInfo != null && networkInfo.isConnected())
				{
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
				else
				{
					// オフライン時はキャッシュを利用するようにする。
					webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
				}

				webView.loadUrl(url);
			}
		});

		// 読み込み完了／エラーなどを検知する為にカスタマイズしたWebViewClientを設定する
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				progressView.setVisibility(View.INVISIBLE);
				if ( activity.clearWebHistory )
				{
					view.clearHistory();
				}
				activity.clearWebHistory = false;
			}

			// ページ読み込み開始時
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				progressView.setVisibility(View.VISIBLE);
			}

			// ページ読み込みエラー時
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				progressView.setVisibility(View.INVISIBLE);
				appGlobal.showToast(description);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				progressView.setVisibility(View.INVISIBLE);
				handler.cancel();

				appGlobal.showToast("SSL Certificate is not from a trusted authority.");
			}

			// リンクをクリックした時。
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// setTagされている場合は、何もしない。
				if ( view.getTag() != null )
				{
					return true;
				}

				WebView.HitTestResult result = view.getHitTestResult();
				if (result == null ) {
					return true;
				}

				// URL処理の結果を受け取るハンドラ
				Handler shouldOverrideUrlLoadingHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// what == 1 carries a DocumentItem or null; any other code only frees the
						// busy tag.
						if ( msg.what == 1 )
						{
							DocumentItem item = (DocumentItem)msg.obj;
							if ( item != null )
							{
								// After an item opens, the tag stays set for two more seconds, so
								// taps on links in that window are swallowed.
								activity.onItemClick(item);

								// 2秒後にタグを解除する。
								new Handler().postDelayed(new Runnable() {
								    @Override
								    public void run() {
								    	webView.setTag(null);
								    }
								}, 2000);
							}
							else
							{
								// A null item shows one of two messages, chosen by network
								// availability, and then frees the tag at once.
								if ( AppGlobal.isNetworkAvailable(activity) )
								{
									appGlobal.showToast(activity.getString(2131558616));
								}
								else
								{
									appGlobal.showToast(activity.getString(2131558601));
								}
								webView.setTag(null);
							}
						}
						else
						{
							webView.setTag(null);
						}
					}
				};

				// The tag is set before handleUri, so any link clicked during handling hits the
				// early return above.
				view.setTag("isBusy");

				// The return value comes from handleUri, so here a link may go on to load in
				// the WebView.
				return appGlobal.handleUri(activity, url, shouldOverrideUrlLoadingHandler);
			}
      });

		// 長押しを無効にする。
      webView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v){
             return true;
          }
      });
	}
}
