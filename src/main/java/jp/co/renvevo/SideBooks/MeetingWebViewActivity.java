/*
 * Hosts the meeting web page for one meeting, logs it in through cookies, and turns page links and
 * meeting-sync events into native screens. onCreate reads the meeting and button-type extras,
 * opens the document database, creates the MeetingSyncManager, and then builds the page URL and
 * the WebView. onResume resets the cookies, reloads the page and starts polling; onPause stops
 * polling. Sync callbacks and MeetingWebClient link actions either open vote screens or finish
 * this activity with a next-document result that the caller handles. The package's helper classes
 * read and write the private fields through static accessors.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.account.DocumentDatabase;

import app.document.BaseActivity;
import app.document.StubHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

public class MeetingWebViewActivity extends BaseActivity implements MeetingSyncManager.MeetingCallback {

  /** 会議ID ミーティングシーケンスID */
  private int metSeq;

  /**
   * Taken from the displayWebViewButtonType extra, default 0. The value 3 selects the typ=3 page
   * and takes precedence over metSeq.
   */
  private int displayButtonType;

  private MeetingSyncManager controller = null;

  /**
   * Set to this in onCreate and handed out by getActivity as the Context for dialogs and external
   * intents.
   */
  private Activity activity;
  private AppGlobal appGlobal;

  private DocumentDatabase session;
  /**
   * Folder found by FolderLoadTask. It is separate from appGlobal.currentBook, whose server URL
   * and login fields this class reads.
   */
  private DocumentItem currentBook = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The theme is set before super.onCreate, and the title feature is requested before
    // setContentView; Android requires both orders for the settings to take effect.
    appGlobal = (AppGlobal) this.getApplication();
    this.setTheme(appGlobal.prefs.themeId);
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Reapplies the app's chosen locale when the system default differs, before the layout is
    // inflated.
    if (!appGlobal.locale.equals(Locale.getDefault()))
      appGlobal.setLocale(appGlobal.locale);

    setContentView(R.layout.meeting_webview);

    this.activity = this;

    metSeq = getIntent().getIntExtra("metSeq", 0);
    displayButtonType = getIntent().getIntExtra("displayWebViewButtonType", 0);

    // Opened here and closed in onDestroy.
    session = new DocumentDatabase(this, appGlobal.databaseName);
    controller = new MeetingSyncManager(this);

    initWebView();
  }

  private void initWebView() {
    final WebView webView = (WebView) this.findViewById(R.id.meetingWebVIew);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    final View loadingView = findViewById(R.id.loadingPanel);

    final String url;
    // Example: with type 0 and metSeq 7 the URL becomes serverUrl +
    // ajax/ajax_ShowMeeting.php?typ=1&id=7&isWebView=1&webViewVer=2. With neither set, only the
    // two isWebView parameters follow the '?'. Each branch ends in '?' or '&', so the append below
    // forms a valid query.
    if (displayButtonType == 3) {
      String key = "typ=3";
      url = appGlobal.currentBook.serverUrl + "ajax/ajax_ShowMeeting.php?" + key + "&";
    } else if (metSeq > 0) {
      String key = "typ=1&id=" + metSeq;
      url = appGlobal.currentBook.serverUrl + "ajax/ajax_ShowMeeting.php?" + key + "&";
    } else {
      url = appGlobal.currentBook.serverUrl + "ajax/ajax_ShowMeeting.php?";
    }

    StringBuilder urlBuilder = new StringBuilder(url);
    urlBuilder.append("isWebView=1&webViewVer=2");

    final String finalUrl = urlBuilder.toString();
    // The posted runnable runs after initWebView returns, so the client set below is already
    // attached. Cookies are set before loadUrl so the first request carries the login.
    webView.post(new Runnable()
    {
      @Override
      public void run() {
        setCookies();

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true); // JavaScriptを有効にする
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); // JavaScriptのwindow.openを無効にする
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDefaultFontSize(20);
        webView.loadUrl(finalUrl);
      }
    });

    webView.setWebViewClient(new MeetingWebClient(this, loadingView));

    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // 長押しを消費して無効にする
        return true;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // This result code is checked before the request code, so a next-document result from any
    // child, including the viewer started with 4000, is passed straight on to this activity's
    // caller. The hex literal is the same int as the -10000 that onOpenBook uses; nextPage
    // defaults to 1.
    if (resultCode == 0xFFFFD8F0) { // RESULT_NEXT_OPEN
      // 次の文書を開く
      Intent intent = new Intent();
      intent.putExtra("nextOpen", data.getStringExtra("nextOpen"));
      intent.putExtra("nextPage", data.getIntExtra("nextPage", 1));
      setResult(resultCode, intent);
      finish();
      this.overridePendingTransition(R.anim.dmy, R.anim.dmy);
    } else if (requestCode == 2000 && data != null) { // GOTO_HOME
      if (data.getIntExtra("gotoHome", 0) == 1) {
        data.putExtra("gotoHome", 1);
        setResult(Activity.RESULT_OK, data);
        finish();
        this.overridePendingTransition(R.anim.slideleft, R.anim.slideright);
      }
    }

    // The superclass is called on every path, including after finish.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    WebView webView = (WebView) this.findViewById(R.id.meetingWebVIew);
    // Back steps through the page history first and leaves the screen only when there is no
    // history left.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
      this.overridePendingTransition(R.anim.slidedown, R.anim.slideright);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    WebView webView = (WebView) this.findViewById(R.id.meetingWebVIew);

    // Screen lock and polling are switched on here and off in onPause, so both are active only
    // while this screen is in the foreground.
    appGlobal.updateScreenLock(this, true);
    setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

    controller.startPolling();

    // Cookies are reset and the page is reloaded on every resume, including a return from the vote
    // or document screens.
    setCookies();
    webView.reload();
  }

  @Override
  protected void onPause() {
    appGlobal.updateScreenLock(this, false);
    controller.stopPolling();

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    session.close();

    super.onDestroy();
  }

  // Cookieに必要な情報をセットする。
  public void setCookies() {
    try
      {
        CookieManager.getInstance().setAcceptCookie(true);
        // Existing cookies are removed before the login cookies are written for the server's base
        // URL.
        CookieManager.getInstance().removeAllCookies(null);
        String baseUrl = appGlobal.currentBook.serverUrl;
        CookieManager.getInstance().setCookie(baseUrl, "ULOGINID=" + URLEncoder.encode(appGlobal.currentBook.userName, "UTF-8"));
        CookieManager.getInstance().setCookie(baseUrl, "ULOGINPW=" + URLEncoder.encode(appGlobal.currentBook.userPass, "UTF-8"));
        CookieManager.getInstance().setCookie(baseUrl, "ISGUEST=" + appGlobal.currentBook.guestFlag);
        CookieManager.getInstance().setCookie(baseUrl, "DEVID=" + appGlobal.getDeviceIdForUrl(appGlobal.serverUrl));
        CookieManager.getInstance().setCookie(baseUrl, "ADDONITEMSKU=" + URLEncoder.encode(DocumentViewUtils.encryptAes(appGlobal.currentBook.sku), "utf-8"));
        CookieManager.getInstance().setCookie(baseUrl, "CLIENTTYPE=1");
        // When the book's sku equals prefs.prefsName, ULOGINPW is written again for the same URL,
        // replacing the value set above.
        if (appGlobal.currentBook.sku.equals(appGlobal.prefs.prefsName) == true) {
          CookieManager.getInstance().setCookie(baseUrl, "ULOGINPW=" + URLEncoder.encode(DocumentViewUtils.encryptAes("emergency"), "UTF-8"));
        }
      }
    catch (Exception e)
      {
        // 例外発生時は以降のCookieを設定しない
      }
  }

    @Override
    public void onMeetingJoined(MeetingSyncManager.MeetingInfo meeting) {

    }

    @Override
    public void onMeetingChanged(MeetingSyncManager.MeetingInfo meeting) {

    }

    @Override
    public void onMeetingEnded(MeetingSyncManager.MeetingInfo meeting) {

    }

    @Override
    public void onMessageReceived(MeetingSyncManager.MeetingInfo meeting, MeetingSyncManager.MeetingMessage message, DocumentItem book) {
        // チェックを通過できない場合、何もせずに終了する
        if (controller.isScreenSyncReceivable(meeting, message, book) == false) {
            return;
        }
        // Only messages that pass the check reach here; they open the message's book the same way
        // a direct open request does.
        onOpenBook(book);
    }



    @Override
    public void onOpenBook(DocumentItem book) {

        // Finishes with result -10000 and the book id and last-read page, so the caller opens that
        // document; the dmy animations are used for both directions.
        Intent nextIntent = new Intent();
        nextIntent.putExtra("nextOpen", book.bookId);
        nextIntent.putExtra("nextPage", book.lastReadPage);

        setResult(-10000, nextIntent);
        finish();
        this.overridePendingTransition(R.anim.dmy, R.anim.dmy);
    }

    @Override
    public boolean isBookShown(DocumentItem book) {
        return StubHelper.isShareable(this, book);
    }

    @Override
  public String getCurrentFolderCode() {
    return StubHelper.getDisplayName(this);
  }

  @Override
  public void onVotePhaseChanged(MeetingSyncManager.MeetingInfo meeting) {
    openVoteActivity("vote");
  }

  @Override
  public void onFreeVoteStarted(MeetingSyncManager.MeetingInfo meeting) {
    openVoteActivity("freeVote");
  }

  @Override
  public boolean isBusy() {
    // isBookShown, getCurrentFolderCode and isBusy only pass the question to StubHelper and add no
    // logic here.
    return StubHelper.isHidden(this);
  }

  @Override
  public boolean shouldShowPopup(MeetingSyncManager.MeetingInfo meeting, MeetingSyncManager.MeetingMessage message, DocumentItem book) {
    // Always reloads the page and returns true, whatever the meeting, message or book.
    final WebView webView = (WebView) this.findViewById(R.id.meetingWebVIew);
    webView.reload();
    return true;
  }

  private void openVoteActivity(String pageName) {
    Intent intent = new Intent(getApplicationContext(), VoteWebViewActivity.class);
    // Uses the sync manager's current meeting rather than this activity's metSeq extra, so
    // sync-triggered votes follow the meeting being polled.
    intent.putExtra("metSeq", controller.currentMeeting.meetingSeq);

    intent.putExtra("pageName", pageName);


    startActivity(intent);
    this.overridePendingTransition(R.anim.slideup, R.anim.slidedown);
  }

  /**
   * These static accessors give the package's client, loaders and handler direct access to private
   * fields. FolderLoadTask writes currentBook on its worker thread before sending the message that
   * makes FolderOpenHandler read it.
   */
  static AppGlobal getAppGlobal(MeetingWebViewActivity activity) {
    return activity.appGlobal;
  }

  static DocumentDatabase getSession(MeetingWebViewActivity activity) {
    return activity.session;
  }

  static Activity getActivity(MeetingWebViewActivity activity) {
    return activity.activity;
  }

  static DocumentItem getCurrentBook(MeetingWebViewActivity activity) {
    return activity.currentBook;
  }

  static void setCurrentBook(MeetingWebViewActivity activity, DocumentItem book) {
    activity.currentBook = book;
  }

  static HashMap parseUrlParams(MeetingWebViewActivity activity, String url) {
    return activity.parseQuery(url);
  }

  /**
   * URLのクエリ文字解析
   *
   * @param query クエリ文字
   * @return 解析したハッシュマップ
   */
  private HashMap parseQuery(String query){
    // Takes everything after the first '?', or the whole string if there is none, since indexOf
    // returns -1 and -1 plus 1 is 0, and then splits on '&'. Example: x?id=5&flag gives {id=5,
    // flag=}. Values are not decoded, a key without '=' maps to an empty string, the split limit
    // of 2 keeps any '=' inside a value, and a repeated key keeps its last value.
    String params[] = query.substring(query.indexOf("?") + 1).split("&");
    HashMap urlParams = new HashMap();
    for(String param: params){
      String[] pair = param.split("=", 2);
      urlParams.put(pair[0], pair.length > 1 ? pair[1] : "");
    }
    return urlParams;
  }
}
