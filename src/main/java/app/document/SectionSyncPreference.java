/*
 * A settings row with a sync button that rebuilds one account section from the server. Tapping the
 * button asks for confirmation if a saved section is set; confirming disables the button and calls
 * syncSection. syncSection checks connectivity, shows a blocking progress dialog, and then works
 * on a background thread. That thread deletes the local record, logs in again with the same
 * credentials, and gives the new record the old sort position. A Handler created on the calling
 * thread updates the status text and closes the dialog.
 */
package app.document;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import java.util.Map;

import jp.co.renvevo.SideBooks.AppGlobal;

public class SectionSyncPreference extends Preference {
    private AppGlobal app;
    /**
     * Set from the worker thread when the current shelf's record gets a new id, so the owner can
     * refresh after the sync.
     */
    public boolean changed;
    private Context context;
    private AccountRecord book;

    public SectionSyncPreference(Context context, AttributeSet attrs, AppGlobal app, AccountRecord book) {
        super(context, attrs);
        this.changed = false;
        this.context = context;
        this.app = app;
        this.book = book;
    }

    private void syncSection(TextView textView) {
        // With no active network, the error text is shown in its color and no dialog or thread is
        // started.
        if((((ConnectivityManager)this.context.getSystemService("connectivity")).getActiveNetworkInfo()) == null) {
            textView.setText(this.context.getString(2131558630));
            textView.setTextColor(ContextCompat.getColor(this.context, 2131034236));
            textView.setVisibility(View.VISIBLE);
            return;
        }
        ProgressDialog progress = new ProgressDialog(this.context);
        progress.setMessage(this.context.getString(2131558677));
        progress.setIndeterminate(true);
        progress.setProgressStyle(0);
        progress.setCancelable(false);
        progress.show();
        // arg1 is 1 when the section was recreated on the server, 0 otherwise.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // On a 1 the status view is simply shown with whatever text it already held.
                if(message.arg1 == 0) {
                    textView.setText(context.getString(2131558630));
                    textView.setTextColor(ContextCompat.getColor(context, 2131034236));
                }
                textView.setVisibility(View.VISIBLE);
                if(progress.isShowing()) {
                    progress.dismiss();
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                DocumentDatabase db = new DocumentDatabase(context, app.databaseName);
                // Captured before the record is deleted, because the current shelf must be moved
                // to the new id afterwards.
                boolean isCurrentShelf = app.shelfId == book.rowId;
                int sortOrder = book.sortId;
                // Renumber every section from 2 when this one has sort id 0 or 99999.
                if(sortOrder == 0 || sortOrder == 99999) {
                    Cursor dbCursor = db.getAccountCursor(0);
                    boolean hasNext = dbCursor.moveToFirst();
                    // sectionId starts at the old value so sortOrder is unchanged if the book is
                    // not among the rows; for example, with three rows and the book second, they
                    // get 2, 3, 4 and sortOrder becomes 3.
                    int sectionId = sortOrder;
                    int sortId = 2;
                    while(hasNext) {
                        AccountRecord record = new AccountRecord(dbCursor);
                        record.sortId = sortId;
                        db.setAccountSortID(record.rowId, sortId);
                        if(book.rowId == record.rowId) {
                            sectionId = sortId;
                        }

                        hasNext = dbCursor.moveToNext();
                        ++sortId;
                    }

                    dbCursor.close();
                    sortOrder = sectionId;
                }

                // The old row is selected and then deleted before the server call, so the section
                // exists only on the server until a new row is written.
                app.selectBook(book.rowId);
                db.deleteAccount(book.rowId);
                // Only the connection details and guest flag carry over, and forceLogin makes the
                // server call log in again.
                AccountRecord request = new AccountRecord();
                request.serverUrl = book.serverUrl;
                request.userName = book.userName;
                request.userPass = book.userPass;
                request.guestFlag = book.guestFlag;
                request.forceLogin = true;
                Map sectionSettings = app.fetchAccountInfo(request);
                Message message = new Message();
                if(sectionSettings == null) {
                    message.arg1 = 0;
                }
                else {
                    // A STATUS of 0 means success, and the returned SectionID becomes the new row,
                    // which gets the saved sort position.
                    if(Integer.parseInt((String)sectionSettings.get("STATUS")) == 0) {
                        int newSectionId = Integer.parseInt((String)sectionSettings.get("SectionID"));
                        db.setAccountSortID(newSectionId, sortOrder);
                        // Only when this section was the open shelf are the app's current book,
                        // shelf id and selection moved to the new id.
                        if(isCurrentShelf) {
                            SectionSyncPreference.this.changed = true;
                            SectionSyncPreference.this.app.currentBook.rowId = newSectionId;
                            SectionSyncPreference.this.app.shelfId = newSectionId;
                            SectionSyncPreference.this.app.selectBook(newSectionId);
                        }

                        message.arg1 = 1;
                    }
                    else {
                        message.arg1 = 0;
                    }
                }

                // Both outcomes send a message, so the progress dialog is dismissed after success
                // or failure.
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    protected View onCreateView(ViewGroup viewParent) {
        View view = super.onCreateView(viewParent);
        this.setTitle(this.context.getString(2131558720));
        View titleView = view.findViewById(16908310);
        if(titleView != null) {
            ViewParent parent = titleView.getParent();
            if(parent instanceof ViewGroup) {
                LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
                ViewGroup parentGroup = (ViewGroup)parent;
                // inflate with a root attaches the layout and returns that root, so the lookups
                // search the whole parent group.
                View inflated = inflater.inflate(2131427358, parentGroup);
                TextView statusView = (TextView)inflated.findViewById(2131231280);
                Button syncButton = (Button)inflated.findViewById(2131231079);
                syncButton.setOnClickListener(new SyncConfirmListener(this, syncButton, statusView));
            }
        }

        return view;
    }

    static class SyncConfirmListener implements View.OnClickListener {
        final SectionSyncPreference preference;
        final Button button;
        final TextView statusView;

        SyncConfirmListener(SectionSyncPreference preference, Button button, TextView statusView) {
            this.preference = preference;
            this.button = button;
            this.statusView = statusView;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder;
            // Without a saved section, meaning a null book or a row id of 0, the tap does nothing.
            if(this.preference.book != null && this.preference.book.rowId != 0) {
                builder = new AlertDialog.Builder(this.preference.context);
                builder.setMessage(this.preference.context.getString(2131558629));
                builder.setPositiveButton(2131558546, new ConfirmClickListener(this));
                builder.setNegativeButton(2131558505, new CancelClickListener(this));
                builder.show();
            }
        }

        static class CancelClickListener implements DialogInterface.OnClickListener {
            final SyncConfirmListener listener;

            CancelClickListener(SyncConfirmListener listener) {
                this.listener = listener;
            }

            /**
             * Cancelling only lets the dialog close and leaves the button enabled.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }

        static class ConfirmClickListener implements DialogInterface.OnClickListener {
            final SyncConfirmListener listener;

            ConfirmClickListener(SyncConfirmListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The button stays disabled after the sync, which prevents a second sync starting
                // from this row.
                this.listener.button.setEnabled(false);
                SyncConfirmListener confirmListener = this.listener;
                confirmListener.preference.syncSection(this.listener.statusView);
            }
        }
    }
}
