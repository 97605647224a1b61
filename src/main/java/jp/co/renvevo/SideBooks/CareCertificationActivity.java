package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.account.DocumentDatabase;

import app.document.BaseActivity;
import app.document.StubHelper;

import app.download.BookNavigator;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import jp.TorviVex.SideBooks.DocumentView.DocumentController;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;

public class CareCertificationActivity extends BaseActivity implements MeetingSyncManager.MeetingCallback {

    private AppGlobal appGlobal;
    private Activity activity;
    private DocumentDatabase session;
    private WebView webView;
    /**
     * Meeting id read from the launching intent's "metSeq" extra, defaulting to 0, and appended to
     * the page URL as the id parameter.
     */
    private int metSeq;
    private MeetingSyncManager voteManager;
    /**
     * True while the page reports the target-list screen; onResume reads it to decide whether to
     * restart polling after a pause.
     */
    private boolean targetListShown = false;
    /**
     * True while any screen other than the target list is shown; onConfigurationChanged uses it to
     * scroll back to the top.
     */
    private boolean votePageShown = false;
    Button closeButton;


    /**
     * Takes everything after the first "?"; with no "?", indexOf gives -1 and the whole URL is
     * parsed. Example: "x?id=a&page=3&flag" gives {id=a, page=3, flag=""}. The split limit of 2
     * keeps later "=" in the value, so "k=b=c" maps k to "b=c". With a repeated key the last value
     * wins, and values are not URL-decoded.
     */
    private HashMap splitQuery(String url) {
        int index = url.indexOf("?");
        String query = url.substring(index + 1);
        String[] pairs = query.split("&");

        HashMap queryDict = new HashMap();
        for (String s : pairs) {
            String[] keyValue = s.split("=", 2);
            queryDict.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return queryDict;
    }


    private void setUpWebView() {
        // Stored both in the field and in a final local, so the anonymous classes below can
        // capture the view.
        final WebView pageView = webView = findViewById(R.id.careCertificationWebView);
        pageView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final View loadingView = findViewById(R.id.careCertificationLoadingView);

        // Example: a serverUrl ending in "/" with metSeq 0 gives ".../careCertification/?id=0".
        String url = appGlobal.currentBook.serverUrl + "careCertification/?id=" + metSeq;

        closeButton = findViewById(R.id.careCertification_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        // Posted to the view's message queue, so it runs after onCreate returns; cookies are
        // written before loadUrl so the first request already carries them.
        pageView.post(new Runnable(){
            @Override
            public void run() {
                setCookies();
                pageView.getSettings().setJavaScriptEnabled(true);
                pageView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                pageView.getSettings().setSupportMultipleWindows(false);
                pageView.getSettings().setTextZoom(100);
                pageView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                pageView.getSettings().setDefaultFontSize(20);
                pageView.getSettings().setBuiltInZoomControls(true);
                pageView.getSettings().setDisplayZoomControls(false);
                pageView.getSettings().setSupportZoom(true);
                pageView.getSettings().setLoadWithOverviewMode(true);
                pageView.getSettings().setUseWideViewPort(true);
                pageView.loadUrl(url);
            }
        });

        // The loading overlay is shown at each page start and hidden on finish, on a load error or
        // on an SSL error.
        pageView.setWebViewClient(new WebViewClient() {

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
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingView.setVisibility(View.INVISIBLE);
                appGlobal.showToast(description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                loadingView.setVisibility(View.INVISIBLE);
                // Any SSL error cancels the load, leaving the overlay hidden and a toast as the
                // only feedback.
                handler.cancel();
                appGlobal.showToast("SSL Certificate is not from a trusted authority.");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // ここで urlString をparseして、指定ファイルのページへジャンプする
                if (urlString.startsWith("sidebooks://meeting/override/backToShelf")) {
                    finish();
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    return true;
                }
                if (urlString.startsWith("sidebooks://careCertification/override/changeScreen")) {
                    HashMap queryDic = splitQuery(urlString);
                    String screenId = "";
                    String pageRenderingCompleted = "0";
                    if (queryDic.containsKey("id")) screenId = (String) queryDic.get("id");
                    if (queryDic.containsKey("pageRenderingCompleted")) pageRenderingCompleted = (String) queryDic.get("pageRenderingCompleted");
                    // A non-empty id switches the screen. An empty id with
                    // pageRenderingCompleted=1 only zooms, and any other value does nothing.
                    if (!screenId.equals("")) {
                        // On the target list, polling starts, the session is reset, and any open
                        // document viewer is closed. Any other id stops polling.
                        if (screenId.equals("view_targetList")) {
                            votePageShown = false;
                            targetListShown = true;
                            voteManager.startPolling();
                            appGlobal.resetSession();
                            if (appGlobal.documentViewActivity != null) {
                                appGlobal.closeViewers();
                            }
                        } else {
                            votePageShown = true;
                            targetListShown = false;
                            voteManager.stopPolling();
                        }
                    } else {
                        if (pageRenderingCompleted.equals("1")) {
                            zoomIn();
                        }
                    }
                    return true;
                }

                // The link is consumed even when filcd or page is missing; in that case nothing
                // else happens.
                if (urlString.startsWith("sidebooks://careCertification/override/openFile")) {
                    HashMap queryDic = splitQuery(urlString);
                    String fileCode = "";
                    String pageStr = "";
                    int shouldSplitValue = 0;
                    if (queryDic.containsKey("filcd")) fileCode = (String) queryDic.get("filcd");
                    if (queryDic.containsKey("page")) pageStr = (String) queryDic.get("page");
                    if (queryDic.containsKey("shouldSplit")) {
                        String shouldSplitStr = (String) queryDic.get("shouldSplit");
                        shouldSplitValue = Integer.parseInt(shouldSplitStr);
                    }
                    final int shouldSplit = shouldSplitValue;
                    // ページがパースできるかチェック
                    if (!fileCode.equals("") && !pageStr.equals("")) {
                        // A page that is not a number becomes 0.
                        int page = 0;
                        try {
                            String pageStr2 = (String) queryDic.get("page");
                            page = Integer.parseInt(pageStr2);
                        } catch (NumberFormatException e) {
                            page = 0;
                        }
                        // activityが開かれているファイルと一致するか判定して、該当するファイルが開かれているなら、
                        // それをそのままあけさせる
                        if (appGlobal.documentViewActivity != null) {
                            DocumentItem currentDocumentItem = appGlobal.documentViewActivity.getCurrentDocument();
                            DocumentController viewFactory = appGlobal.documentViewActivity.getBookPager();
                            String openingFileCode = currentDocumentItem.bookId;
                            if (fileCode.equals(openingFileCode)) {
                                int currentPage = page;
                                int pageCount = currentDocumentItem.totalPage;
                                if (currentPage < 1 || currentPage > pageCount) {
                                    appGlobal.showToast(getString(R.string.open_invalid_page));
                                    return true;
                                }
                                if (viewFactory.currentPage != page) viewFactory.moveToDocPage(page, 1);
                                return true;
                            }
                        }
                        // 新規オープン
                        final ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setMessage(getString(R.string.checking_other_docs_dialog_msg));
                        dialog.setIndeterminate(true);
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setCancelable(false);
                        dialog.show();
                        final int page2 = page;
                        final String fileCode2 = fileCode;
                        // Created with no Looper argument on the UI thread, so handleMessage runs
                        // there and may touch views and dialogs.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                DocumentItem b = (DocumentItem) message.obj;
                                // A null lookup result shows a network-dependent toast and stops.
                                if (b == null) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (AppGlobal.isNetworkAvailable(activity)) {
                                        appGlobal.showToast(getString(R.string.book_korestara_nasai));
                                        return;
                                    }
                                    appGlobal.showToast(getString(R.string.no_network_connection));
                                    return;
                                }

                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // When access is refused nothing more happens here; the dialog has
                                // already been dismissed.
                                if (BookNavigator.checkAccessAllowed(activity, appGlobal, b)) {
                                    // ページ数があっているかチェックする
                                    int currentPage = page2;
                                    int numberOfPagesInCurrentFile = b.totalPage;
                                    // The accepted range here is 0 through totalPage, inclusive.
                                    if (currentPage >= 0 && currentPage <= numberOfPagesInCurrentFile) {
                                        // With shouldSplit 1, this activity is registered as
                                        // appGlobal.careActivity, so it stays reachable while the
                                        // document opens. It zooms first when scoped storage is in
                                        // use, the screen is landscape and no viewer is open. Any
                                        // other value clears the registration and resets the
                                        // session.
                                        if (shouldSplit == 1) {
                                            if (appGlobal.isScopedStorage() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && appGlobal.documentViewActivity == null) {
                                                zoomIn();
                                            }
                                            appGlobal.careActivity = (CareCertificationActivity) activity;
                                            appGlobal.scheduleAlarm(2131755009);
                                        } else {
                                            appGlobal.careActivity = null;
                                            appGlobal.resetSession();
                                        }
                                        appGlobal.loadDocument(activity, fileCode2, page2, 2, true);
                                        return;
                                    }
                                    appGlobal.showToast(getString(R.string.open_invalid_page));
                                }
                            }
                        };
                        new Thread(new Runnable() {
                            public void run() {
                                DocumentItem b;
                                b = appGlobal.findBook(fileCode2, true);
                                // The lookup result travels in the message's obj field;
                                // Message.obtain takes a message from the shared pool.
                                Message completeMessage = Message.obtain();
                                completeMessage.obj = b;
                                handler.sendMessage(completeMessage);
                            }
                        }).start();
                    }
                    return true;
                }
                return false;
            }
        });

        // ロングタップ封じ
        pageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Launches the vote page for the manager's current meeting; mode is the page name, "freeVote"
     * or "vote".
     */
    private void openVoteScreen(String mode) {
        Intent voteIntent = new Intent(getApplicationContext(), VoteWebViewActivity.class);
        voteIntent.putExtra("metSeq", voteManager.currentMeeting.meetingSeq);
        voteIntent.putExtra("pageName", mode);
        startActivity(voteIntent);
        overridePendingTransition(R.anim.abc_popup_enter, R.anim.abc_fade_in);
    }

    /**
     * Multiplies the WebView's current zoom by 0.1f. It is called after the page reports rendering
     * complete, when a split open starts in landscape, and after each configuration change.
     */
    public void zoomIn() {
        webView.zoomBy(0.1f);
    }

    @Override
    public void onOpenBook(DocumentItem b) {
        appGlobal.resetSession();
        appGlobal.loadDocument(activity, b.bookId, b.lastReadPage, 0, false);
    }

    @Override
    public void onFreeVoteStarted(MeetingSyncManager.MeetingInfo meeting) {
        openVoteScreen("freeVote");
    }

    @Override
    public String getCurrentFolderCode() {
        return StubHelper.getDisplayName(this);
    }

    /**
     * Joining, ending and changing a meeting need no action on this screen.
     */
    @Override
    public void onMeetingJoined(MeetingSyncManager.MeetingInfo meeting) {

    }

    @Override
    public void onMeetingEnded(MeetingSyncManager.MeetingInfo meeting) {

    }

    @Override
    public void onMeetingChanged(MeetingSyncManager.MeetingInfo meeting) {

    }

    @Override
    public void onVotePhaseChanged(MeetingSyncManager.MeetingInfo meeting) {
        openVoteScreen("vote");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result codes -10000 and -10020 open the document named in "nextOpen", at "nextPage"
        // (default 1). -10020 passes mode 2 and -10000 passes mode 0. These codes expect a
        // non-null data intent.
        if(resultCode == -10000 || resultCode == -10020) {
            String fileKey = data.getStringExtra("nextOpen");
            int page = data.getIntExtra("nextPage", 1);

            appGlobal.loadDocument(activity, fileKey, page, (resultCode == -10020) ? 2 : 0, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        final WebView pageView = findViewById(R.id.careCertificationWebView);
        // Back first walks the page's own history and only closes the activity when there is none.
        if (pageView.canGoBack()) {
            pageView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for the first layout after the change so that scrolling and zoom apply to the new
        // size. The listener removes itself, so it runs once per change.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (votePageShown) {
                    webView.scrollTo(0, 0);
                }
                zoomIn();
                webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // appGlobal and the theme are set before super.onCreate, so the theme applies to the
        // window.
        appGlobal = (AppGlobal) this.getApplication();
        setTheme(appGlobal.prefs.themeId);
        super.onCreate(savedInstanceState);
        // The title is removed before setContentView, as Android requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reapplies the app's chosen locale when the system default differs from it.
        if (!appGlobal.locale.equals(Locale.getDefault())) {
            appGlobal.setLocale(appGlobal.locale);
        }
        setContentView(R.layout.careactivity);
        activity = this;
        // Opened here and closed in onDestroy.
        session = new DocumentDatabase(this, appGlobal.databaseName);
        voteManager = new MeetingSyncManager(this);
        metSeq = getIntent().getIntExtra("metSeq", 0);
        setUpWebView();
    }

    @Override
    protected void onDestroy() {
        // Loading about:blank before destroy stops the page's activity.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }
        // The global reference is cleared, so it never points at a destroyed activity.
        appGlobal.careActivity = null;
        session.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        appGlobal.updateScreenLock(this, false);
        // Polling is always stopped on pause; onResume restarts it only when targetListShown is
        // true.
        voteManager.stopPolling();
        super.onPause();

        webView.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the state of the WebView
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is fetched again because onResume can run before setUpWebView's posted work.
        webView = findViewById(R.id.careCertificationWebView);

        appGlobal.updateScreenLock(this, true);
        // The orientation saved under "CurrentOrientation" is applied, defaulting to unspecified.
        this.setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        if (this.targetListShown) {
            voteManager.startPolling();
        } else {
            voteManager.stopPolling();
        }
        // Cookies are rewritten on each resume, so account changes made elsewhere reach the page's
        // next request.
        setCookies();
        webView.onResume();
    }

    /**
     * Clears every stored cookie and then writes six cookies for the server URL: the URL-encoded
     * user name and password, the guest flag, the device id, the encrypted and URL-encoded sku,
     * and CLIENTTYPE=1. Exceptions are swallowed, so a failure part-way leaves only the cookies
     * written before it.
     */
    public void setCookies() {
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().removeAllCookies(null);
            String domain = appGlobal.currentBook.serverUrl;
            CookieManager.getInstance().setCookie(domain, "ULOGINID=" + URLEncoder.encode(appGlobal.currentBook.userName, "UTF-8"));
            CookieManager.getInstance().setCookie(domain, "ULOGINPW=" + URLEncoder.encode(appGlobal.currentBook.userPass, "UTF-8"));
            CookieManager.getInstance().setCookie(domain, "ISGUEST=" + appGlobal.currentBook.guestFlag);
            CookieManager.getInstance().setCookie(domain, "DEVID=" + appGlobal.getDeviceIdForUrl(appGlobal.serverUrl));
            CookieManager.getInstance().setCookie(domain, "ADDONITEMSKU=" + URLEncoder.encode(DocumentViewUtils.encryptAes(appGlobal.currentBook.sku), "utf-8"));
            CookieManager.getInstance().setCookie(domain, "CLIENTTYPE=1");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the WebView
        webView.saveState(outState);
    }

    @Override
    public void onMessageReceived(MeetingSyncManager.MeetingInfo meeting, MeetingSyncManager.MeetingMessage message, DocumentItem item) {
        // スクリーンの同期除外チェック
        boolean should = voteManager.isScreenSyncReceivable(meeting, message, item);
        if (!should) return;

        onOpenBook(item);
    }

    @Override
    public boolean isBookShown(DocumentItem b) {
        return StubHelper.isShareable(this, b);
    }

    @Override
    public boolean shouldShowPopup(MeetingSyncManager.MeetingInfo meeting, MeetingSyncManager.MeetingMessage message, DocumentItem item) {
        // A popup is always allowed on this screen.
        return true;
    }

    @Override
    public boolean isBusy() {
        // Delegates to StubHelper.isHidden.
        return StubHelper.isHidden(this);
    }
}
