/*
 * Full-text search screen for the current document, launched with a DocumentItem extra and
 * returning a chosen page number or a negative code through setResult. performSearch splits the
 * typed or spoken query into upper-cased words and starts a background Runnable. That Runnable
 * reads every page with PageTextReader and keeps pages that contain all words, with a highlighted
 * excerpt of up to 310 characters. It then posts back to the UI thread to dismiss the progress
 * dialog and reattach the adapter. The query, the result list and the scroll position are kept in
 * appGlobal.currentDocument by saveSearchState on pause, and onCreate reads them back, so
 * reopening the screen shows the previous results or reruns the stored query.
 */
package jp.co.renvevo.SideBooks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.document.BaseListActivity;
import app.document.PageTextReader;

import java.util.ArrayList;
import java.util.List;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.PageRenderer;

public class BookSearchActivity extends BaseListActivity
{
	/**
	 * Request code passed to startActivityForResult for the speech recognizer, and matched again
	 * in onActivityResult to pick out its reply.
	 */
	private static final int CODE_SPEECH_RECOGNITION = 4200;

	private AppGlobal appGlobal;
	/**
	 * Document being searched, taken from the "bookItemBean" intent extra; its totalPage bounds
	 * the page loop, and it is handed to readPageText for each page.
	 */
	private DocumentItem bookItem;
	private EditText searchField;
	// 検索語
	private String lastQuery = "";
	// 検索結果アダプタ
	private SearchResultAdapter searchAdapter;
	// 検索結果リスト
	private List<PageRenderer.TextLabel> results;
	// 進捗ダイアログ
	private ProgressDialog progressDialog;
	// 検索結果件数
	private int resultCount = 0;
	// 検索スレッド
	private Runnable searchTask = null;
	// 音声認識フラグ
	private boolean speechPending = false;

	/**
	 * 結果リストのアダプタ
	 */
	private static class SearchResultAdapter extends ArrayAdapter<PageRenderer.TextLabel>
	{
		private LayoutInflater inflater;

		public SearchResultAdapter(Context context, List<PageRenderer.TextLabel> items)
		{
			super(context, 0, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses convertView when the list recycles a row and inflates search_item only when there
		 * is none, then fills the title and the second line of the row.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			if (view == null)
			{
				// Viewのセットアップ
				view = inflater.inflate(R.layout.search_item, null);
			}

			PageRenderer.TextLabel linkItem = getItem(position);

			if (linkItem != null)
			{
				TextView t = (TextView) view.findViewById(R.id.bookmark_title);
				t.setText(linkItem.title);

				t = (TextView) view.findViewById(R.id.bookmark_page);
				// Search hits carry a SpannableString in text so the highlight spans show; entries
				// without text fall back to the plain subtitle string.
				if (linkItem.text != null)
				{
					t.setText(linkItem.text); // スパンを使用
				} else
				{
					t.setText(linkItem.subtitle); // 通常の文字列
				}
			}

			return view;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The theme must be applied before super.onCreate so that the views created afterwards
		// pick it up.
		appGlobal = (AppGlobal) this.getApplication();

		// アプリ全体のテーマ設定
		setTheme(appGlobal.prefs.themeId);

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features requested after the content is added.
		super.onCreate(savedInstanceState);

		// タイトルバーを削除
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトを設定
		if (appGlobal.prefs.layoutMode == 0)
		{
			setContentView(R.layout.book_search_dialog_with_buttons);
		} else
		{
			setContentView(R.layout.book_search_dialog);
		}

		// 登録されたBookItemを取得
		bookItem = (DocumentItem) getIntent().getSerializableExtra("bookItemBean");

		// 検索欄を取得
		searchField = (EditText) findViewById(R.id.search_text);

		// 閉じるボタン
		Button button = (Button) findViewById(R.id.back_button);
		// Close button returns result 0 and plays the exit animation for the active layout mode:
		// fade for mode 0, slide for any other mode.
		button.setOnClickListener(new OnClickListener()
		{

			public void onClick(View v)
			{
				setResult(0);
				finish();
				if (appGlobal.prefs.layoutMode == 0)
				{
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				} else
				{
					overridePendingTransition(R.anim.slideleftin, R.anim.sliderightout);
				}
			}
		});

		// クイックボタンを有効化
		if (appGlobal.prefs.layoutMode == 0)
		{
			// トップページボタン
			button = (Button) findViewById(R.id.top_button);
			// The quick buttons exist only in the mode-0 layout; each one finishes with its own
			// result code (-5, -1, -2, -3 or 0) for the caller to act on.
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(-5);
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				}
			});

			// ナビボタン
			button = (Button) findViewById(R.id.navigation_button);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(-1);
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				}
			});

			// ジャンプボタン
			button = (Button) findViewById(R.id.jump_button);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(-2);
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				}
			});

			// 余白削除ボタン
			button = (Button) findViewById(R.id.cropmargin_button);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(-3);
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				}
			});

			// プレビューサムネイルボタン
			button = (Button) findViewById(R.id.thumbnailpreview_button);
			button.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					setResult(0);
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				}
			});
		}

		// 前回検索値
		lastQuery = appGlobal.currentDocument.searchText;
		searchField.setText(lastQuery);

		// 復元されるかチェック
		boolean bNewSearch = false;
		// The adapter wraps this list object itself, so clearing the adapter also empties it, and
		// rows appended to it by the search thread appear once notifyDataSetChanged runs.
		results = appGlobal.currentDocument.links;

		// No stored results but a non-empty stored query means the earlier search left no saved
		// list, so it is rerun at the end of onCreate; an empty query just shows the empty view.
		if (results == null)
		{
			bNewSearch = !lastQuery.equals("");
			results = new ArrayList<PageRenderer.TextLabel>();
		}

		searchAdapter = new SearchResultAdapter(getApplicationContext(), results);
		setListAdapter(searchAdapter);

		// listviewを初期化
		final ListView listView = getListView();
		listView.setDividerHeight(0);
		listView.setEmptyView(findViewById(R.id.emptyView));

		listView.setFastScrollEnabled(true);

		// Restores the scroll position saved as the first visible row in saveSearchState.
		listView.setSelection(appGlobal.currentDocument.searchHit);
		listView.setOnItemClickListener(new OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// クリックされたアイテムを取得
				ListView listView = (ListView) parent;
				PageRenderer.TextLabel linkItem = (PageRenderer.TextLabel) listView.getItemAtPosition(position);

				// Each result's level holds its 1-based page number, so the caller receives the
				// page to open as the result code.
				setResult(linkItem.level);
				finish();
				overridePendingTransition(R.anim.fadein, R.anim.fadein);
			}
		});

		// 消去ボタン
		ImageButton imageButton = (ImageButton) findViewById(R.id.reset_button);
		imageButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				resetSearch();
			}
		});

		// 検索ボタン
		imageButton = (ImageButton) findViewById(R.id.search_button);
		imageButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				performSearch();
			}
		});

		// 音声認識ボタン
		imageButton = (ImageButton) findViewById(R.id.speech_button);
		imageButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				startVoiceRecognition();
			}
		});

		// Runs after every listener and the adapter are set up, because performSearch uses the
		// search field, the adapter and the list.
		if (bNewSearch)
		{
			// 新規検索
			performSearch();
		}
	}

	/**
	 * 検索リセット
	 */
	private void resetSearch()
	{
		// Clears both the field and the stored query, and detaches the adapter so the empty view
		// shows. With no adapter, saveSearchState stores nothing on the next pause.
		searchField.setText("");
		appGlobal.currentDocument.searchText = "";

		searchAdapter.clear();
		results.clear();
		setListAdapter(null);
	}

	/**
	 * 検索実行
	 */
	private void performSearch()
	{
		// 検索値を取得
		final String rawQuery = searchField.getText().toString().trim().toUpperCase()
									.replace("\u3000", " ");

		// 空白で区切って単語をリスト化
		String[] queryArray = rawQuery.split(" ");

		List<String> queryList = new ArrayList<String>();
		for (int i = 0; i < queryArray.length; i++)
		{
			if (!queryArray[i].equals(""))
			{
				queryList.add(queryArray[i]);
			}
		}

		// 検索語が無いようであれば何もしない
		if (queryList.size() == 0)
		{
			return;
		}

		// 単一キーワードで検索
		final String query = queryList.get(0);

		if (query.length() == 0)
		{
			return;
		}

		// 検索を実行中であればそのまま続行
		if (searchTask != null)
		{
			return;
		}

		// 入力メソッドを閉じる
		InputMethodManager inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

		// 結果をクリア
		searchAdapter.clear();
		results.clear();

		// Detaching the adapter while the thread fills the list keeps the ListView from drawing
		// the half-built results; the adapter is set again in the posted callback.
		setListAdapter(null);

		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}

		// 検索中ダイアログを表示
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.prompt_search));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		// The dialog cannot be cancelled by back or an outside touch, so this button is the only
		// way to stop; cancelling hides the dialog, and the loop checks isShowing to stop.
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.msg_cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						progressDialog.cancel();
					}
				});

		progressDialog.show();

		// Created on the UI thread, so runnables posted to it run there after the page loop ends.
		final Handler viewHandler = new Handler();

		// 検索実行スレッド
		searchTask = new Runnable()
		{
			public void run()
			{
				// 作業用テキストリーダ
				PageTextReader textReader = new PageTextReader();
				// 途中でキャンセルされたか
				boolean cancelled = false;
				progressDialog.setMax(bookItem.totalPage);

				// ページループ
				for (int i = 1; i <= bookItem.totalPage; i++)
				{
					// ページ文字列を取得
					String pageText = textReader.readPageText(bookItem, i);

					// 改行は空白に置換
					pageText = pageText.replace("\n", " ");

					// 大文字で比較
					String upperPageText = pageText.toUpperCase();
					Boolean bHit = true;

					// キーワードの存在確認
					for (String key : queryList)
					{
						// Comparison is case-insensitive because the keys were upper-cased in
						// performSearch and the page text is upper-cased here; any missing word
						// clears bHit.
						if (upperPageText.indexOf(key) < 0)
						{
							bHit = false;
						}
					}

					// 先頭キーワードの位置
					int rawIndex = upperPageText.indexOf(query.toUpperCase());

					// ヒットした場合、前後を含んで文字列を抜き出す
					if (bHit)
					{
						// The excerpt starts 10 characters before the first word and ends 300
						// after it, clamped to the page. For example, a hit at index 50 on a
						// 200-character page gives the range 40 to 200, and a hit at index 4
						// starts at 0.
						int begin = rawIndex - 10;
						if (begin < 0)
						{
							begin = 0;
						}

						int end = rawIndex + 300;
						if (end > pageText.length())
						{
							end = pageText.length();
						}

						// 抜き出し後の文字列を大文字化
						String spanText = pageText.substring(begin, end);
						upperPageText = spanText.toUpperCase();

						// スパンの色付け
						SpannableString span = new SpannableString(spanText);
						for (String key : queryList)
						{
							// Marks every occurrence of each word inside the excerpt, not just the
							// first one; the search restarts at idxEnd so matches never overlap.
							int idx = upperPageText.indexOf(key);
							while (idx >= 0)
							{
								int idxEnd = idx + key.length();
								span.setSpan(new BackgroundColorSpan(0xFFFFFF44), idx, idxEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								idx = upperPageText.indexOf(key, idxEnd);
							}
						}

						// 検索結果に追加
						PageRenderer.TextLabel textLabel = new PageRenderer.TextLabel();
						textLabel.title = "page:" + i;
						textLabel.text = span;
						textLabel.level = i;
						results.add(textLabel);
					}

					// キャンセルされた場合は途中で止める
					if (!progressDialog.isShowing())
					{
						cancelled = true;
						break;
					}

					// 進捗を表示
					progressDialog.setProgress(i);
				}

				// 最後の検索語と、件数を取得して保持
				lastQuery = searchField.getText().toString().trim();
				resultCount = results.size();

				// The no-hits toast is skipped after a cancel, when an empty list does not mean
				// the words are absent.
				if (resultCount == 0 && !cancelled)
				{
					appGlobal.showToast(getString(R.string.msg_search_notsearche));
				}

				// GUIスレッドに戻す
				viewHandler.post(new Runnable()
				{
					public void run()
					{
						// UIを設定
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}

						setListAdapter(searchAdapter);
						searchAdapter.notifyDataSetChanged();
						searchTask = null;
					}
				});
			}
		};
		// 検索スレッド実行
		Thread thread = new Thread(searchTask);
		thread.start();
	}

	/**
	 * Activity終了時に保存
	 */
	private void saveSearchState()
	{
		// アイテムを取得
		final ListAdapter adapter = getListAdapter();

		// アダプター設定されていない場合は終了
		if (adapter == null)
		{
			return;
		}

		// Copies the adapter's rows into a new list so the stored links do not share the adapter's
		// list. The first visible row and the last query are saved beside it for onCreate to
		// restore.
		List<PageRenderer.TextLabel> items = new ArrayList<PageRenderer.TextLabel>();

		for (int i = 0; i < adapter.getCount(); i++)
		{
			items.add((PageRenderer.TextLabel) adapter.getItem(i));
		}

		appGlobal.currentDocument.links = new ArrayList<PageRenderer.TextLabel>(items);
		appGlobal.currentDocument.searchHit = getListView().getFirstVisiblePosition();
		appGlobal.currentDocument.searchText = lastQuery;
	}

	/**
	 * onResume
	 */
	public void onResume()
	{
		super.onResume();

		// Cleared on every resume, since coming back from the recognizer ends the pause that the
		// flag was covering.
		speechPending = false;

		// 画面の向きを復元
		setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		// 画面ロックを設定
		appGlobal.updateScreenLock(this, true);

		// 全画面表示の復元
		if (appGlobal.prefs.getBoolean("StatusbarVisible", false) == true)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * onPause
	 */
	protected void onPause()
	{
		// 画面ロックを解除
		if (!speechPending)
		{
			appGlobal.updateScreenLock(this, false);
		}

		// 検索状態を保存
		saveSearchState();

		super.onPause();
	}

	/**
	 * 戻るボタン
	 */
	public void onBackPressed()
	{
		// Plays the same exit animation as the close button, chosen after super.onBackPressed has
		// begun finishing the activity.
		super.onBackPressed();
		if (appGlobal.prefs.layoutMode == 0)
		{
			overridePendingTransition(R.anim.fadein, R.anim.fadein);
		} else
		{
			overridePendingTransition(R.anim.slideleftin, R.anim.sliderightout);
		}
	}

	/**
	 * キーイベント
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the key-up of Enter starts a search and is consumed; its key-down and every other
		// key go to the normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			// 検索実行
			performSearch();

			return (true);
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * 音声認識
	 */
	private void startVoiceRecognition()
	{
		try
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.msg_input_query));

			// Set before launching so that the onPause this launch triggers sees it; reset in the
			// catch when no recognizer app is installed.
			speechPending = true;

			startActivityForResult(intent, CODE_SPEECH_RECOGNITION);
		} catch (ActivityNotFoundException exception)
		{
			speechPending = false;
			Toast.makeText(getApplicationContext(), getString(R.string.msg_search_speech_invalid),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((requestCode == CODE_SPEECH_RECOGNITION) && (resultCode == RESULT_OK))
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// A single candidate is searched at once; with more, the user picks one from a dialog,
			// and the same performSearch runs on the choice.
			if (matches.size() == 1)
			{
				// 候補が一つの時は即実行
				searchField.setText(matches.get(0));
				performSearch();
			} else
			{
				// 候補が複数の場合は選択ダイアログを表示
				// 候補をArray化
				final CharSequence[] choices = matches.toArray(new CharSequence[matches.size()]);

				// ダイアログ
				new AlertDialog.Builder(this).setTitle(R.string.prompt_search_query)
						.setItems(choices, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// 選択値をセットして検索
								searchField.setText(choices[which]);
								performSearch();
							}
						}).show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
