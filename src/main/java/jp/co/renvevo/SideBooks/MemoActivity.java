/*
 * Shows one sticky memo attached to a document and, when the memo is editable, lets the user
 * change its name, note text and share flag. onCreate reads the document and the memo from the
 * intent and keeps a clone of the memo as the unchanged baseline. It then decides from the current
 * book and the memo's share user whether inputs or read-only labels appear, and whether the share
 * switch appears. Back, close and save all call saveMemo first, which writes to the database only
 * when a field differs from the baseline. Save also runs a worker thread that marks the memo
 * edited, queries the account, and reports the result to a main-thread Handler.
 */
package jp.co.renvevo.SideBooks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.account.AccountRecord;
import app.account.DocumentDatabase;
import app.account.SharedViewRecord;
import app.document.BaseActivity;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;

import java.util.Locale;
import java.util.Map;

/**
 * 付箋メモ表示用アクティビティ。
 */
public class MemoActivity extends BaseActivity {
    //オブジェクト
    private AppGlobal appGlobal; //アプリ共通情報

    //ウィジェット
    private RelativeLayout rootLayout; //ルートレイアウト
    private DocumentItem bookItem; //表示対象の文書データ
    /**
     * Snapshot cloned in onCreate before any edit; saveMemo compares against it to decide whether
     * anything needs writing.
     */
    private SharedViewRecord originalScenarioItem; //元のメモデータ
    private SharedViewRecord scenarioItem; //表示対象のメモデータ
    /**
     * True when the current book has rowId 0 or the memo's shareUserId is 0; it picks inputs over
     * labels and gates saveMemo.
     */
    private Boolean editable; //編集可能フラグ
    /**
     * Also decides whether the send layout with the save button is shown.
     */
    private Boolean switchVisible; //共有可否スイッチ表示フラグ
    private TextView memoText; //メモテキスト
    private EditText memoInput; //メモ入力欄
    private LinearLayout switchLayout; //共有可否スイッチを持つレイアウト
    private Switch statusSwitch; //共有可否スイッチ
    private LinearLayout sendLayout; //送信に関するレイアウト
    private TextView statusText; //ステータス表示テキスト
    private Button saveButton; //保存ボタン
    private EditText noteInput; //テキスト欄
    private TextView noteText; //テキストラベル
    private ScrollView scrollView; //スクロールビュー

    //データベース
    DocumentDatabase database; //データベースハンドラ

    //その他
    private Runnable workerTask = null; //バックグラウンドタスク
    private ProgressDialog progressDialog; //処理中を表示するダイアログ
    InputMethodManager inputMethodManager; //キーボード操作などのためのマネージャ

    /**
     * 編集された情報をデータベースに保存する。
     */
    private void saveMemo() {
        // 編集可能な付箋のみ
        if(editable) {

            // Blank names are ignored: the test strips leading and trailing horizontal whitespace,
            // so an input of "   " keeps the previous viewName.
            if (!memoInput.getText().toString().replaceFirst("^[\\h]+","").replaceFirst("[\\h]+$","").equals("")) {
                scenarioItem.viewName = memoInput.getText().toString().trim();
            }

            // 共有可否スイッチ
            if (switchVisible) {
                // isShare is only updated when the switch was shown; otherwise the value read from
                // the intent stays.
                scenarioItem.isShare = statusSwitch.isChecked() ? 1 : 0;
            }

            scenarioItem.subject = noteInput.getText().toString();

            // 変更があった場合のみ
            if (!TextUtils.equals(originalScenarioItem.viewName, scenarioItem.viewName)
                || !TextUtils.equals(originalScenarioItem.subject, scenarioItem.subject)
                || originalScenarioItem.isShare != scenarioItem.isShare) {

                // The pair of calls runs only on a real change; reopening and closing without
                // edits writes nothing. The second call passes -1L, whereas the upload task passes
                // the memo's own rowId.
                database.saveScenario(scenarioItem, true);
                database.markScenarioEdited(scenarioItem.sectionId, -1L);
            }
        }
    }

    /**
     * 付箋の編集可否を共有サーバにアップロードする。
     */
    public void startSaving() {
        // Disabled before the upload starts so a second tap cannot launch another thread while
        // this one runs.
        saveButton.setEnabled(false);

        //データを保存
        saveMemo();

        //プログレスダイアログを表示
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Any dialog still showing was dismissed above, so only one progress dialog is on screen.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_now_saving));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        //結果処理用ハンドラ
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                //プログレスダイアログを消去
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                //エラーメッセージを表示
                if (message.arg1 == -1) {
                    appGlobal.showToast(getString(R.string.msg_server_error));
                }

                //サーバにアップロードしたか否かでステータス表示を変える
                else if (message.arg1 == 1) {
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        };

        //保存タスクを実行
        workerTask = new Runnable() {
            @Override
            public void run() {
                Message message;
                // Stays -1 unless the server reply meets the success test below; a null reply also
                // leaves it -1.
                int messageType = -1;

                database.markScenarioEdited(scenarioItem.sectionId, scenarioItem.rowId); //編集フラグを設定

                AccountRecord accountRecord = database.getAccount(scenarioItem.sectionId);
                Map result = appGlobal.fetchAccountInfo(accountRecord);

                //サーバの応答を確認
                if (result != null) {

                    //サーバにアップロードしたか
                    if (Integer.parseInt((String) result.get("STATUS")) != 0 || !"usedHistory".equals(result.get("MESSAGE"))) {

                        if (Integer.parseInt((String) result.get("STATUS")) == 0) {
                            messageType = 1;
                        }
                    }

                }

                //結果をハンドラに通知
                message = new Message();
                message.arg1 = messageType;
                handler.sendMessage(message);

                workerTask = null;
            }
        };
        // The database and network calls run off the UI thread; only the Handler touches views.
        new Thread(workerTask).start();
    }

    @Override
    public void onBackPressed() {
        //データを保存
        saveMemo();

        // saveMemo runs before super so the edits are stored before the activity finishes.
        super.onBackPressed();

        overridePendingTransition(R.anim.modal_in, R.anim.modal_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //アプリ枠を構成する
        appGlobal = (AppGlobal) getApplication();
        // The theme must be set before super.onCreate and before setContentView, or the layout
        // inflates with the default theme.
        setTheme(appGlobal.prefs.themeId);
        super.onCreate(savedInstanceState);
        // Requesting the no-title feature must happen before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        database = new DocumentDatabase(this, appGlobal.databaseName);
        bookItem = (DocumentItem) getIntent().getSerializableExtra("bookItemBean");
        scenarioItem = (SharedViewRecord) getIntent().getSerializableExtra("scenarioItemBean");
        // Cloned before the widgets fill in values, so the baseline holds the values as they came
        // from the intent.
        originalScenarioItem = scenarioItem.clone();

        //言語設定
        if (!appGlobal.locale.equals(Locale.getDefault())) {
            appGlobal.setLocale(appGlobal.locale);
        }

        //表示項目を決定
        setContentView(R.layout.activity_memo);

        //ウィジェットを構成する
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rootLayout = (RelativeLayout) findViewById(R.id.memo_root_layout);
        // Example: an unsaved book (rowId 0) makes any memo editable; in a saved book only memos
        // with shareUserId 0 are editable.
        editable = (appGlobal.currentBook.rowId == 0 || scenarioItem.shareUserId == 0);
        switchVisible = (appGlobal.currentBook.rowId != 0 && scenarioItem.shareUserId == 0);
        if (switchVisible) {
            // Even for an editable memo in a saved book, the share switch is hidden when the book
            // requires login.
            switchVisible = !appGlobal.currentBook.isLoginRequired();
        }
        TextView bottomText = (TextView) findViewById(R.id.bottom_text);
        // Built as "Count : n", an optional "User : ..." line for read-only memos, then "Date :
        // ...", each separated by a newline.
        String str = "Count : " + database.countBookMarks(originalScenarioItem.sectionId, originalScenarioItem.rowId) + "\n";
        if (!editable) {
            str += "User : ";
            // A non-zero book version shows the dropped message in place of the sharing user's
            // name.
            if (appGlobal.currentBook.version != 0) {
                str += getString(R.string.msg_dropped) + "\n";
            } else {
                str += originalScenarioItem.shareUser + "\n";
            }
        }
        str += "Date : " + originalScenarioItem.editDate;
        bottomText.setText(str);

        memoText = (TextView) findViewById(R.id.memo_align_text);
        memoInput = (EditText) findViewById(R.id.memo_input_text);

        switchLayout = (LinearLayout) findViewById(R.id.switch_layout);
        if (switchVisible) {
            switchLayout.setVisibility(View.VISIBLE);
        } else {
            switchLayout.setVisibility(View.GONE);
        }

        statusSwitch = (Switch) findViewById(R.id.status_switch);
        // 書籍が保存済みの場合
        if (appGlobal.currentBook.rowId > 0) {
            if (switchVisible) {
                statusSwitch.setChecked(scenarioItem.isShare != 0);
            }
        }

        sendLayout = (LinearLayout) findViewById(R.id.send_layout);
        statusText = (TextView) findViewById(R.id.save_status_text);
        // INVISIBLE rather than GONE keeps its space, so the layout does not shift when the
        // Handler reveals it.
        statusText.setVisibility(View.INVISIBLE);
        if (switchVisible) {
            sendLayout.setVisibility(View.VISIBLE);
        } else {
            sendLayout.setVisibility(View.GONE);
        }
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSaving();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        noteInput = (EditText) findViewById(R.id.note_input_text);
        noteText = (TextView) findViewById(R.id.note_align_text);

        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                //データを保存
                saveMemo();

                //アクティビティを終了
                setResult(RESULT_CANCELED);
                finish();

                //アニメーションを設定
                overridePendingTransition(R.anim.modal_in, R.anim.modal_out);
            }
        });

        if (editable) {
            //テキストをセット
            memoInput.setText(scenarioItem.viewName);
            // The hint shows the old name when the field is cleared, which matches saveMemo
            // keeping that name for blank input.
            memoInput.setHint(scenarioItem.viewName); //プレースホルダを設定
            noteInput.setText(scenarioItem.subject);

            //テキストボックスを有効化
            memoText.setVisibility(View.GONE);
            memoInput.setVisibility(View.VISIBLE);

            scrollView.setVisibility(View.GONE);
            noteInput.setVisibility(View.VISIBLE);
        } else {
            //テキストをセット
            memoText.setText(scenarioItem.viewName);
            noteText.setText(scenarioItem.subject);

            //ラベルを表示
            memoText.setVisibility(View.VISIBLE);
            memoInput.setVisibility(View.GONE);

            // 書籍が保存済みの場合、共有付箋かどうかで背景色を変える
            if (appGlobal.currentBook.rowId > 0) {
                if (scenarioItem.shareUserId == 0) {
                    scrollView.setBackgroundColor(Color.argb(255, 255, 255, 255));
                } else {
                    scrollView.setBackgroundColor(Color.argb(255, 230, 255, 230));
                }
            }

            scrollView.setVisibility(View.VISIBLE);
            noteInput.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        //リソース解放
        database.close();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Screen-lock handling is switched off while paused and back on in onResume, so the two
        // calls stay paired.
        appGlobal.updateScreenLock(this,false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        appGlobal.updateScreenLock(this, true);

        //向きを設定
        setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

        //ステータスバーの表示状態を設定
        if (!appGlobal.prefs.getBoolean("StatusbarVisible", false) && bookItem != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Tapping outside the inputs hides the keyboard and moves focus to the root layout, which
        // takes focus away from the text fields.
        inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        rootLayout.requestFocus();
        // Returns false so the touch is not consumed.
        return false;
    }
}
