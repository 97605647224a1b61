package jp.co.renvevo.SideBooks;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.HashMap;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

import app.download.BookNavigator;

class MeetingWebClient extends WebViewClient {
  final MeetingWebViewActivity activity;

  final View loadingView;

  MeetingWebClient(MeetingWebViewActivity activity, View loadingView) {
    this.activity = activity;
    this.loadingView = loadingView;
  }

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
    // Hides the panel so a failed load does not leave it showing, and shows the WebView's error
    // description as given.
    loadingView.setVisibility(View.INVISIBLE);
    MeetingWebViewActivity.getAppGlobal(activity).showToast(description);
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    loadingView.setVisibility(View.INVISIBLE);
    // Cancelling the handler stops the load instead of proceeding past the certificate error.
    handler.cancel();
    MeetingWebViewActivity.getAppGlobal(activity).showToast("SSL Certificate is not from a trusted authority.");
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Prefixes are matched with startsWith in this order. A matched action always returns true so
    // the WebView does not try to load the custom-scheme URL itself; any other URL returns false
    // and loads normally.
    if (url.startsWith("sidebooks://meeting/override/backToShelf")) {
      activity.finish();
      // overridePendingTransition is called after finish or startActivity so it applies to that
      // transition.
      activity.overridePendingTransition(R.anim.slidedown, R.anim.slideright);

      return true;
    }
    else if (url.startsWith("sidebooks://meeting/override/openVote")) {

      // Example: openVote?id=12 gives metSeq 12 and opens VoteWebViewActivity on the vote page,
      // while a missing id leaves 0 and shows url_error. A non-numeric id makes Integer.parseInt
      // throw NumberFormatException.
      HashMap params = MeetingWebViewActivity.parseUrlParams(activity, url);
      Integer metSeq = 0;
      if (params.containsKey("id")) {
        metSeq = Integer.parseInt((String) params.get("id"));
      }

      if (metSeq > 0) {
        Intent intent = new Intent(activity.getApplicationContext(), VoteWebViewActivity.class);
        intent.putExtra("metSeq", metSeq);
        intent.putExtra("pageName", "vote");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slideup, R.anim.slidedown);
      } else {
        MeetingWebViewActivity.getAppGlobal(activity).showToast(activity.getString(R.string.url_error));
      }

      return true;
    }
    else if (url.startsWith("sidebooks://meeting/override/openFreeVote")) {

      // Same handling as openVote, but the vote screen is told to show the freeVote page.
      HashMap params = MeetingWebViewActivity.parseUrlParams(activity, url);
      Integer metSeq = 0;
      if (params.containsKey("id")) {
        metSeq = Integer.parseInt((String) params.get("id"));
      }

      if (metSeq > 0) {
        Intent intent = new Intent(activity.getApplicationContext(), VoteWebViewActivity.class);
        intent.putExtra("metSeq", metSeq);
        intent.putExtra("pageName", "freeVote");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slideup, R.anim.slidedown);
      } else {
        MeetingWebViewActivity.getAppGlobal(activity).showToast(activity.getString(R.string.url_error));
      }

      return true;
    }
    else if (url.startsWith("sidebooks://meeting/override/openDocument")) {

      HashMap params = MeetingWebViewActivity.parseUrlParams(activity, url);
      String bookId = "";
      if (params.containsKey("bookID")) {
        bookId = (String) params.get("bookID");
      }

      int page = 0;
      if (params.containsKey("page")) {
        page = Integer.parseInt((String) params.get("page"));
      }

      // Both a non-empty bookID and a page of at least 1 are required, e.g. ?bookID=abc&page=3;
      // otherwise url_error is shown.
      if (!bookId.equals("") && page > 0) {

        DocumentItem item = MeetingWebViewActivity
            .getSession(activity)
            .getFileInfo(MeetingWebViewActivity.getAppGlobal(activity).shelfId, bookId);
        // If checkAccessAllowed returns false, this method shows no toast and starts no thread.
        if (BookNavigator.checkAccessAllowed(MeetingWebViewActivity.getActivity(activity), MeetingWebViewActivity.getAppGlobal(activity), item)) {
          // The dialog is non-cancelable and shown before the thread starts; DocumentOpenTask
          // dismisses it when the lookup returns.
          final ProgressDialog loadingDialog = new ProgressDialog(MeetingWebViewActivity.getActivity(activity));
          loadingDialog.setMessage(activity.getString(R.string.loading_book));
          loadingDialog.setIndeterminate(true);
          loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          loadingDialog.setCancelable(false);
          loadingDialog.show();

          new Thread(new MeetingDocumentLoader(this, bookId, page, loadingDialog)).start();
        }
      } else {
        MeetingWebViewActivity.getAppGlobal(activity).showToast(activity.getString(R.string.url_error));
      }

      return true;
    }
    else if (url.startsWith("sidebooks://meeting/override/openLink")) {

      // parseQuery splits the raw query on '&' and does not decode, so webMeetingUrl must arrive
      // percent-encoded to stay intact; it is decoded here.
      HashMap params = MeetingWebViewActivity.parseUrlParams(activity, url);
      String webMeetingUrl = "";
      if (params.containsKey("webMeetingUrl")) {
        webMeetingUrl = (String) params.get("webMeetingUrl");
      }

      if (!webMeetingUrl.equals("")) {
        String decodedUrl = null;
        try {
          decodedUrl = URLDecoder.decode(webMeetingUrl, "UTF-8");
        }
        catch(Exception e) {
          // デコードに失敗した場合はnullのまま
        }
        // Clearing the component and selector leaves only the action, category and URI, so the
        // system chooses which app handles the link.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedUrl));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setComponent(null);
        i.setSelector(null);
        MeetingWebViewActivity.getActivity(activity).startActivity(i);
      }

      return true;
    }
    else if (url.startsWith("sidebooks://meeting/override/openFolder")) {

      HashMap params = MeetingWebViewActivity.parseUrlParams(activity, url);
      String folderCode = "";
      if (params.containsKey("folCd")) {
        folderCode = (String) params.get("folCd");
      }
      String folseq = "";
      if (params.containsKey("folseq")) {
        folseq = (String) params.get("folseq");
      }

      // Both folCd and folseq must be present; otherwise the link is consumed without any
      // feedback.
      if (!folderCode.equals("") && !folseq.equals("")) {

        Intent intent = new Intent(activity.getApplicationContext(), BookShelfViewActivity.class);

        // When folseq matches the home sequence of the global current book, the shelf opens at
        // once without a folder id; any other folder is looked up in the background first.
        if (folseq.equals(MeetingWebViewActivity.getAppGlobal(activity).currentBook.homeSeqId)) {

          intent.putExtra("currentFolderPath", activity.getString(R.string.screen_title_bookshelf));
          intent.putExtra("BsJumpFromMeeting", true);
          activity.startActivityForResult(intent, 2000);
          activity.overridePendingTransition(R.anim.slideup, R.anim.hold);

        } else {

          // Clears any folder left from an earlier openFolder link before the worker stores this
          // lookup's result.
          MeetingWebViewActivity.setCurrentBook(activity, null);
          // Created here on the UI thread, so its handleMessage later runs on that thread.
          FolderOpenHandler handler = new FolderOpenHandler(this, intent);

          new Thread(new FolderLoadTask(this, folderCode, handler)).start();
        }

      }

      return true;
    }
    else if (url.startsWith("sidebooks://meeting/override/openCareCertification")) {

      HashMap params = MeetingWebViewActivity.parseUrlParams(activity, url);
      int metSeq = 0;
      if (params.containsKey("id")) {
        metSeq = Integer.parseInt((String) params.get("id"));
      }

      // Unlike the vote actions, a missing or zero id here is ignored without a toast.
      if (metSeq > 0) {
        Intent intent = new Intent(activity.getApplicationContext(), CareCertificationActivity.class);
        intent.putExtra("metSeq", metSeq);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slideup, R.anim.slidedown);
      }

      return true;
    }

    return false;
  }
}
