/*
 * Chains the user journeys that tests share: launch, shelf, account screen, add-account dialog,
 * picking the account, an optional terms page, the shelf and the document viewer. Each step acts
 * on a real view and then calls Device.settle, so the next step works on whatever screen is in
 * front. Every journey begins with Device.launch, which clears the list of started activities.
 */
package jp.co.renvevo.SideBooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

/** The user's steps that several tests share, taken through the app's own screens. */
public class Flows {
    /** The account screen, opened from the shelf's Accounts button. */
    public static Activity accounts(Activity shelf) throws Exception {
        shelf.findViewById(R.id.shelf_accounts).performClick();
        // Returns whatever screen is in front after the click, not necessarily the account screen.
        return Device.settle();
    }

    /**
     * From a fresh start, opens the account screen from the shelf and registers an account in its
     * dialog (a guest login when user is null).
     */
    public static Activity addAccount(String url, String user, String pass) throws Exception {
        // Starts from a fresh launch, so every call resets the activities Device has recorded.
        Activity accounts = accounts(Device.launch());
        accounts.findViewById(R.id.account_add).performClick();
        // Device.dialog returns null when nothing is showing, so a missing dialog fails at the
        // next line.
        AlertDialog dialog = (AlertDialog) Device.dialog();
        ((EditText) dialog.findViewById(R.id.server_url)).setText(url);
        // A null user ticks the guest box and leaves the name and password fields untouched, so
        // pass is ignored.
        if (user == null) {
            ((CheckBox) dialog.findViewById(R.id.guest_check)).setChecked(true);
        } else {
            ((EditText) dialog.findViewById(R.id.user_name)).setText(user);
            ((EditText) dialog.findViewById(R.id.user_pass)).setText(pass);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Device.settle();
    }

    /** Registers the account and picks it on the account screen; returns the screen in front. */
    public static Activity pickNewAccount(String url, String user, String pass) throws Exception {
        ListView list = addAccount(url, user, pass).findViewById(R.id.account_list);
        // Taps row 0, so the new account must be first in the list to be the one picked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return Device.settle();
    }

    /**
     * Registers the account, picks it on the account screen, accepts the server's terms where the
     * shelf asks for them and returns the shelf it opens.
     */
    public static Activity openServerShelf(String url, String user, String pass) throws Exception {
        Activity screen = pickNewAccount(url, user, pass);
        // The terms screen is optional. Without it, the screen returned is whatever picking the
        // account opened.
        if (screen instanceof AgreementActivity) {
            pageLoaded(screen);
            screen.findViewById(R.id.agreeButton).performClick();
            screen = Device.settle();
        }
        return screen;
    }

    /** The WebView reports the page loaded, as the device's would. */
    public static void pageLoaded(Activity activity) throws Exception {
        WebView web = activity.findViewById(R.id.webView);
        // The WebView loads nothing under Robolectric, so the app's own client is told by hand
        // that the last URL it was asked to load has finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Device.settle();
        // Runs a further 300 ms of main-looper time for work posted with a delay after the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Logs in, taps the document on the server's shelf and returns the viewer it opens. */
    public static Activity openDocument(String url, String user, String pass, String bookId) throws Exception {
        BookShelfViewActivity shelf = (BookShelfViewActivity) openServerShelf(url, user, pass);
        // Calls the shelf's item handler directly, with the book looked up by id, instead of
        // tapping a grid cell.
        shelf.onItemClick(shelf.app.findBook(bookId, true));
        return Device.settle();
    }
}
