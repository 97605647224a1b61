/*
 * Builds an app information screen that shows the installed version name and offers buttons for a
 * tutorial notice, an external FAQ page, an agreement screen and an extra page opened through the
 * application object. Shared state comes from the AppGlobal application object: preferences,
 * locale, tutorial mode and the current book's settings. onCreate must apply the theme and request
 * the action bar before the layout is set. The screen lock is enabled in onResume and released in
 * onPause. Back, the up arrow and the layout's own back button all close with the same exit
 * animation.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import app.document.StorageFile;

public class AppInfoActivity extends Activity {
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate from getApplication(), so every later callback depends on onCreate having
     * run first.
     */
    private AppGlobal appGlobal;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super so this exit animation replaces the default one.
        overridePendingTransition(R.anim.activity_state_nochange, R.anim.activity_close_exit);
    }

    @Override
    protected void onPause() {
        // Pairs with the true call in onResume, so the lock is only held while this screen is in
        // the foreground.
        appGlobal.updateScreenLock( this, false);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        appGlobal.updateScreenLock(this, true);

        // Reapplies the saved orientation on each resume; if nothing is saved, the system chooses.
        setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Has no branch on the item, so every menu item, including the up arrow enabled in onCreate,
     * closes the screen.
     */
    public boolean onOptionsItemSelected (MenuItem item) {
        finish();
        overridePendingTransition( R.anim.activity_state_nochange, R.anim.activity_close_exit);

        return super.onOptionsItemSelected(item);
    }

    private void openFaqSite() {
        Uri uri = Uri.parse("https://tools.faq-site.example/faqManager/public/faq/index?is_minimum=0&destination%5B0%5D=1");
        // ACTION_VIEW hands the link to whatever app handles it; startActivity throws
        // ActivityNotFoundException if none does.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        startActivity(intent);
    }

    private void openAnniversary() {
        appGlobal.openAgreement(this, 0);
    }

    private void openAgreement() {
        Intent intent;

        intent = new Intent(this.getApplicationContext(), AgreementActivity.class);
        intent.putExtra("isAgreementView", true);
        startActivity(intent);
        // This screen stays in place while the agreement screen animates in over it.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_state_nochange);
    }

    private void showTutorialDialog() {
        String strUrl;

        // Closes any progress dialog that is still showing, so the tutorial dialog does not stack
        // with it.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            strUrl = appGlobal.localHomePath;
            progressDialog.dismiss();
        } else {
            strUrl = appGlobal.localHomePath;
        }

        // The stored location may be a content Uri that needs converting into a readable path
        if (appGlobal.isOfflineMode) {
            Uri   rUrl = Uri.parse(strUrl);
            strUrl = StorageFile.resolvePath(rUrl, this);
        }

        AlertDialog.Builder dialog_tutorial = new AlertDialog.Builder(this);

        dialog_tutorial.setTitle(R.string.msg_Tutorial_intLocal_title);
        // Replaces the %@ placeholder with the path; the + "" turns a null path into the text
        // "null" instead of letting replace throw.
        dialog_tutorial.setMessage(getString(R.string.msg_Tutorial_intLocal_msg).replace("%@", strUrl + ""));
        // The listener is null, so the button only dismisses the dialog.
        dialog_tutorial.setNegativeButton(getString(R.string.btn_ok), null);
        dialog_tutorial.setCancelable(true);
        dialog_tutorial.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TextView versionView;
        PackageInfo packageInfo;

        appGlobal = (AppGlobal)getApplication();
        // The theme and window feature must be set before super.onCreate and setContentView;
        // requesting a feature after the content is set throws.
        setTheme(appGlobal.prefs.themeId);

        if (appGlobal.prefs.hideActionBar) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            // The bar is requested and then hidden, so the layout's own title bar stays visible
            // instead (see the end of onCreate).
            getActionBar().hide();
        } else {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            getActionBar().setTitle(R.string.app_InfoTitle);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        super.onCreate(savedInstanceState);

        // Reapplies the app's chosen locale before the layout is inflated, so its strings load in
        // that language.
        if (!appGlobal.locale.equals(Locale.getDefault())) {
            appGlobal.setLocale(appGlobal.locale);
        }

        setContentView(R.layout.appinfo);

        appGlobal.eventLogger.logEvent(appGlobal.currentBook.googleAnalyticsId, "BsOpenAppInfo", "BsOpenAppInfo()", (long) 1);

        Button appInfoBackButton;

        appInfoBackButton = (Button)findViewById(R.id.appInfoBackButton);
        appInfoBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_state_nochange, R.anim.activity_close_exit);
            }
        });

        versionView = (TextView)findViewById(R.id.appInfoVersion);

        // Remains on screen if the package lookup fails, because the exception is swallowed.
        String strVersionName = "x.x.xx";

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The tutorial button is shown and wired only when tutorialMode is 0; otherwise it keeps
        // the layout's default visibility.
        if (appGlobal.tutorialMode == 0) {
            Button tutorialButton;
            tutorialButton = (Button)findViewById(R.id.appInfoTutorial);
            tutorialButton.setVisibility(View.VISIBLE);
            tutorialButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showTutorialDialog();
                }
            });
        }

        Button faqSiteButton;
        faqSiteButton = (Button)findViewById(R.id.appInfoFaqSite);
        faqSiteButton.setVisibility(View.VISIBLE);
        faqSiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFaqSite();
            }
        });

        Button anniversary;

        anniversary = (Button)findViewById(R.id.appInfo10thAniversary);
        anniversary.setVisibility(View.VISIBLE);
        anniversary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAnniversary();
            }
        });

        // The agreement button gets a click listener only when the current book has an agreement
        // URL set.
        if (!appGlobal.currentBook.agreementUrl.equals("")) {
            Button licenceButton;
            licenceButton = (Button)findViewById(R.id.appInfoAgreement);
            licenceButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openAgreement();
                }
            });
        }

        versionView.setText(strVersionName);

        // When the action bar is showing, the layout's title bar is removed so that only one title
        // appears.
        if (!appGlobal.prefs.hideActionBar) {
            View titleLayout;

            titleLayout = findViewById(R.id.appInfoTitleBar);
            titleLayout.setVisibility(View.GONE);
        }
    }
}
