/*
 * Shows a meeting's message list, where each row has a thumbnail, a title, book and page, and how
 * long ago it was sent. On every resume the loader is started and refreshList asks it for
 * messages. A Handler then replaces the adapter with the received list and sets the title and vote
 * button from loader.info. Row thumbnails come from local files or from a background worker that
 * downloads them and posts each view back for decoding and shadowing. Tapping a row looks the
 * document up on a worker thread and, if it is found, finishes with result code -10000 carrying
 * the document key and page.
 */
package jp.co.renvevo.SideBooks;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renvevo.SideBooks.MeetingLoader.MeetingListener;
import jp.co.renvevo.SideBooks.MeetingLoader.MeetingMessage;
import jp.co.renvevo.SideBooks.MeetingLoader.MeetingRequest;
import jp.co.renvevo.SideBooks.MeetingLoader.DownloadResult;
import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

public class MeetingMsgActivity extends ListActivity implements MeetingListener {
	
	/**
	 * Application object cast in onCreate; it supplies the prefs, the locale, findBook, toasts and
	 * the screen-lock control.
	 */
	private AppGlobal appGlobal;
	private MeetingLoader loader;
	/**
	 * Replaced by the list each refresh delivers in msg.obj.
	 */
	private List<MeetingMessage> items;
    /**
     * The empty adapter built in onCreate is swapped for a new one on every refresh, so its cached
     * default and locked thumbs are rebuilt each time.
     */
    private MeetingItemAdapter adapter;
    /**
     * Shared by openNextPage and refreshList; each dismisses a dialog that is still showing before
     * creating its own, so spinners never stack.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Display scaledDensity, handed to each adapter as density; the blur radius is (int)(density *
     * 3), e.g. 2.0 gives 6 pixels.
     */
    private float scaledDensity;
    /**
     * Made visible only when loader.info.voteEnabled is 1; nothing here hides it again.
     */
    private Button voteButton;
    
	// 次のページ表示
    private void openNextPage(final String nextOpen, final int nextPage){
 
    	// Close any spinner left by an earlier lookup or refresh before showing a new one.
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setMessage(getString(R.string.msg_please_wait));
    	progressDialog.setIndeterminate(true);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setCancelable(false);
    	progressDialog.show();
         
    	// Receives the findBook result from the worker thread below and runs on the thread that
    	// created it.
    	final Handler handler = new Handler() {
    		@Override public void handleMessage(Message msg) {
    			progressDialog.dismiss();
    			DocumentItem res = (DocumentItem)msg.obj;
    			// A found document closes this screen so the caller can open it. A null result
    			// keeps the list open and only shows the expiration toast.
    			if (res != null) {
    				Intent i = new Intent();
    				i.putExtra("nextOpen", nextOpen);
    				i.putExtra("nextPage", nextPage);
    				// Code -10000 tells the caller to open nextOpen at nextPage, unlike
    				// RESULT_CANCELED from the back button.
    				MeetingMsgActivity.this.setResult(-10000, i);
    				MeetingMsgActivity.this.finish();
    				MeetingMsgActivity.this.overridePendingTransition(R.anim.activity_noanime, R.anim.activity_noanime);
    			} else {
    				appGlobal.showToast(getString(R.string.msg_meeting_Expiration));
    			}
    		}
    	};
         
    	// findBook runs off the calling thread with false as its second argument; its result
    	// travels in msg.obj.
    	new Thread(new Runnable() {
    		public void run() {
    			Message msg = new Message();
    			msg.obj = appGlobal.findBook(nextOpen,false);
    			handler.sendMessage(msg);
    		}
    	}).start();
    }


	// リクエスト一覧更新
    private void refreshList() {
    	// Empty the current list at once so stale rows vanish while the new request runs.
    	adapter.clear();
    	
    	if (progressDialog != null && progressDialog.isShowing()) {
    		progressDialog.dismiss();
    	}
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setMessage(getString(R.string.msg_please_wait));
    	progressDialog.setIndeterminate(true);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setCancelable(false);
    	progressDialog.show();
         
    	// Passed to loader.requestMessages. It expects msg.obj to be an ArrayList of
    	// MeetingMessage and loader.info to be filled in by the time it runs.
    	Handler handler = new Handler() {
    		@Override public void handleMessage(Message msg) {
    			// タイトル表示
    			TextView tv = (TextView)findViewById(R.id.bookShelfLocationLabel);
    			tv.setText(loader.info.title);

    			// 投票ボタン
    			if (loader.info.voteEnabled == 1) {
    				voteButton.setVisibility(View.VISIBLE);
    			}
    			
    			// The new adapter needs density and both base bitmaps before setListAdapter,
    			// because getView uses them to build the shadowed thumbnails.
    			adapter.clear();
    			items = (ArrayList<MeetingMessage>)msg.obj;
    	        adapter = new MeetingItemAdapter(MeetingMsgActivity.this.getApplicationContext(), items);
    	        adapter.density = scaledDensity;
	        	adapter.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.file_default);
	        	adapter.lockedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.file_locked);
    	        setListAdapter(adapter);
    	        
    	        progressDialog.dismiss();
    	        adapter.notifyDataSetChanged();
    		}
    	};
         
    	loader.requestMessages(handler);
		// Notifies the old, just-cleared adapter so the empty view shows until the handler
		// delivers data.
		adapter.notifyDataSetChanged();
    }
    
    // リクエスト一覧アダプタ
    private static class MeetingItemAdapter extends ArrayAdapter<MeetingMessage> {
    	
    	private LayoutInflater inflater;
    	private AppGlobal app;
    	/**
    	 * Views waiting for a thumbnail download, newest first. It is guarded by locking on
    	 * itself, together with loaderTask.
    	 */
    	private List<ImageView> pendingViews = new ArrayList<ImageView>();
        /**
         * Non-null while a worker thread is draining pendingViews, so at most one worker runs per
         * adapter.
         */
        private Runnable loaderTask = null;
    	private Paint paint;
    	public Bitmap defaultBitmap;
    	public Bitmap lockedBitmap;
    	/**
    	 * Built on first use with that call's sizes and reused for every later row of this
    	 * adapter.
    	 */
    	public Bitmap defaultThumb;
    	public Bitmap lockedThumb;
    	public float density;
    	
        public MeetingItemAdapter(Context context, List<MeetingMessage> items) {
        	super(context, 0, items);
        	
        	// Works because the activity passes getApplicationContext(), which is the AppGlobal
        	// instance.
        	app = (AppGlobal) context;
        	inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
         	paint = new Paint();
        }
        
        // 影入りビットマップ生成
        private Bitmap createShadowBitmap(Bitmap src, int width, int height, int blurRadius) {
        	
        	// A null source yields null, and getView then falls back to the default thumbnail.
        	if (src == null) {
        		return null;
        	}
        	
         	// Fits the image inside the box minus the blur on each side. E.g. with 100x120 and
         	// blur 6 the box is 88x108: a 400x300 source becomes 88x66, and a 300x400 or square
         	// source is fitted by height to 81x108.
         	final int sizeOffset = blurRadius * 2;
         	final int maxWidth = width - sizeOffset;
         	final int maxHeight = height - sizeOffset;
         	final int srcWidth = src.getWidth();
         	final int srcHeight = src.getHeight();
         	int w, h;
         	if (srcWidth > srcHeight) {
         		w = maxWidth;
         		h = srcHeight * maxWidth / srcWidth;
         	} else {
         		w = srcWidth * maxHeight / srcHeight;
         		h = maxHeight;
         	}
         	Rect dstRect = new Rect(0, 0, w, h);
         	Bitmap unsharp = Bitmap.createScaledBitmap(src, w, h, true);
         	// Plain alpha mask of the scaled image, used below as the shadow and as the grey
         	// frame.
         	Bitmap shadow = unsharp.extractAlpha();
         	paint.reset();
         	// An OUTER blur keeps only the halo outside the shape. extractAlpha enlarges the
         	// result and writes into offsetXY where the original sits inside it.
         	paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));
         	int[] offsetXY = new int[2];
         	Bitmap blur = unsharp.extractAlpha(paint, offsetXY);
         	// Canvas is the size of the blurred mask, so the halo fits around the image.
         	Bitmap bitmap = Bitmap.createBitmap(blur.getWidth(), blur.getHeight(), Bitmap.Config.ARGB_4444);
         	Canvas cv = new Canvas(bitmap);
         	paint.reset();
         	cv.drawBitmap(blur, 0, 0, paint);
         	paint.setAlpha(128 - 1);
         	// Half-opaque mask placed by the negated offset that extractAlpha reported.
         	cv.drawBitmap(shadow, -offsetXY[0], -offsetXY[1], paint);
         	paint.reset();
         	paint.setColor(Color.argb(0xff, 0x66, 0x66, 0x66));
         	// Grey mask stretched to w+2 by h+2. Because the image is drawn at (1,1), this leaves
         	// a one-pixel grey border around it.
         	cv.drawBitmap(shadow, dstRect, new Rect(0, 0, w + 2, h + 2), paint);
         	paint.reset();
         	paint.setDither(true);
         	cv.drawBitmap(unsharp, 1, 1, paint);
         	
         	return bitmap;
        }
 
         // サムネイルダウンロードキューに加える(非同期ダウンロード)
         private void queueThumbnail(ImageView iv) {
         	// Removing, then inserting at the front, keeps each view queued once and makes the
         	// most recently shown row download first. If a worker is running, it will pick this
         	// view up.
         	synchronized (pendingViews) {
         	if(pendingViews.contains(iv)) {
         		pendingViews.remove(iv);
         	}
         	pendingViews.add(0, iv);
         	if(loaderTask != null) {
         		return;
         	}
         	}
                 
         	// サムネイルダウンロード完了時ハンドラ
         	final Handler handler = new Handler() {
         		@Override public void handleMessage(Message msg) {
         			Bitmap bitmap = null;
     				ImageView iv = (ImageView)msg.obj;
     				
     				String tag = (String)iv.getTag();
     				if (tag.equals("")) return;
     	         	
     				// ローカルサムネイルから生成
         	    	final String thumbPath = app.bookCacheDir + "/thumbs/" + tag + ".jpg";
         	    	final File thumb = new File(thumbPath);
         	    	// A missing or unreadable file is only logged; the bitmap stays null and the
         	    	// view keeps its default thumb.
         	    	try {
         	    		bitmap = BitmapFactory.decodeStream(new FileInputStream(thumb));
         	    	} catch (Exception e) {
         	    		LogUtil.logError(e.getLocalizedMessage());
         	    	}
     	    		if (bitmap != null) {
 	    				// Uses the fixed layout-param size minus padding, the same calculation
 	    				// getView uses.
 	    				int shadowWidth = iv.getLayoutParams().width - iv.getPaddingLeft() - iv.getPaddingRight(); 
 	    				int shadowHeight = iv.getLayoutParams().height - iv.getPaddingTop() - iv.getPaddingBottom(); 
 	    				
     					iv.setImageBitmap(createShadowBitmap(bitmap, shadowWidth, shadowHeight, (int)(density * 3)));
     	    		}
         		}
         	};
                 
         	// 非同期ダウンロードTASK
 	    	loaderTask = new Runnable() {
 		    	public void run() {
 		    		// Pops views one at a time until the queue is empty, then ends the thread.
 		    		while (true) {
 		    			ImageView iv;
 		    			synchronized (pendingViews) {
 		    				if (pendingViews.size() == 0) {
 		    					// Cleared under the same lock as the queue, so a view added
 		    					// afterwards starts a new worker.
 		    					loaderTask = null;
 		    					break;
 		    				}
 		    				iv = pendingViews.remove(0);
 		    			}
 		    			String tag = (String)iv.getTag();
 		    			if (!tag.equals("")) {
 		    				// Tag "abc_000012" gives key "abc" and page "000012", so the URL is
 		    				// bookDataUrl + "abc/thumb/000012.jpg".
 		    				String messageKey = tag.split("_")[0];
 		    				String pageNo = tag.split("_")[1];
 		    				String url = app.currentBook.bookDataUrl + messageKey + "/thumb/" + pageNo + ".jpg";
 		    				// The thumbs directory must exist before downloadFile writes into it.
 		    				new File(app.bookCacheDir + "/thumbs/").mkdirs();
 		    				String fileName = app.bookCacheDir + "/thumbs/" + tag + ".jpg";
 		    				// A blocking download on this worker thread; the result is checked
 		    				// only through the file's existence.
 		    				app.downloadFile(url, fileName, null);
 		    				final File thumb = new File(fileName);
 		    				// Posts only if the file appeared and the view still carries the same
 		    				// tag, i.e. it was not recycled for another row meanwhile.
 		    				if (thumb.exists() && tag.equals((String)iv.getTag())) {
	 		    				Message msg = new Message();
	 		    				msg.obj = iv;
	 		    				handler.sendMessage(msg);
 		    				}
 		    			}
 		    		}
 		    	}
 	    	};
 	    	new Thread(loaderTask).start();
         }
 
         // デフォルトサムネイル取得(キャッシュされる)
         private Bitmap getDefaultThumb(int shadowWidth, int shadowHeight, int blurRadius) {
        	 // Cached per adapter; later calls ignore their size arguments.
        	 if (defaultThumb == null) {
        		 defaultThumb = createShadowBitmap(defaultBitmap, shadowWidth, shadowHeight, blurRadius);
        	 }
        	 return defaultThumb;
         }

         // ロックサムネイル取得(キャッシュされる)
         private Bitmap getLockedThumb(int shadowWidth, int shadowHeight, int blurRadius) {
        	 if (lockedThumb == null) {
        		 lockedThumb = createShadowBitmap(lockedBitmap, shadowWidth, shadowHeight, blurRadius);
        	 }
        	 return lockedThumb;
         }
 
         // リストアイテムの生成(AdapterView.Adaptorのメソッド)
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             
        	View row;
         	// Inflate only when the list has no recycled row to reuse.
         	if (null == convertView) {
         		// 必要に応じて新規生成
         		row = inflater.inflate(R.layout.meetingitem, null);
         	} else {
         		// レイアウトが生成済みであれば再使用(キャッシュ)
         		row = convertView;
         	}
                           
             //  各コンポーネント取得
         	ImageView iv = (ImageView)row.findViewById(R.id.listItemRowImageView);
         	TextView titleLabel = (TextView)row.findViewById(R.id.listItemRow_TitleLabel);
         	TextView bookInfo = (TextView)row.findViewById(R.id.listItemRow_InfoLabel);
         	TextView pageNo = (TextView)row.findViewById(R.id.listItemRow_PageLabel);

         	// デフォルトのサムネイルタグ(キャッシュ防止の為ブランクを設定)
         	iv.setTag("");
         	
         	// The tag reset above detaches a recycled view from any queued download, because both
         	// the worker and the handler check the tag.
         	MeetingMessage item = this.getItem(position);
         	if (item != null) {
         		// 経過時間を求める(今の時間-メッセージ送出時間)
         		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         		long messageTime = item.time;
        		Date currentTime = Calendar.getInstance().getTime();
    			// item.time is compared with milliseconds since the epoch. A future time is
    			// clamped to 0, which shows 0 seconds.
    			long elapsed = currentTime.getTime() - messageTime;
    			if (elapsed < 0) {
    				elapsed = 0;
    			}
        		String elapseStr = ""; 
         		// E.g. 45,000 ms gives "45" in SecAgo and 600,000 ms gives "10" in MinAgo. From
         		// 3,600,000 ms on, the send time is shown as yyyy-MM-dd HH:mm:ss.
         		if (elapsed < 1000 * 60) {
         			// 1分まで秒を表示
         			elapseStr = getContext().getString(R.string.name_meeting_SecAgo);
         			elapseStr = elapseStr.replace("$TIME$", String.valueOf(elapsed / 1000));
         		} else if (elapsed < 1000 * 60 * 60) {
         			// 1時間までは分を表示
         			elapseStr = getContext().getString(R.string.name_meeting_MinAgo);
         			elapseStr = elapseStr.replace("$TIME$", String.valueOf(elapsed / 1000 / 60));
         		} else {
         			// それ以上は時分秒を表示
         			elapseStr = sdf.format(messageTime);
         		}

        		int shadowWidth = iv.getLayoutParams().width - iv.getPaddingLeft() - iv.getPaddingRight(); 
        		int shadowHeight = iv.getLayoutParams().height - iv.getPaddingTop() - iv.getPaddingBottom(); 
				int blurRadius = (int)(density * 3);
        		
        		// サムネイルを探す
        		Bitmap bitmap = null;
        		// Status below 200 shows the shared locked icon, and no file lookup or download is
        		// made.
        		if (item.status < 200) {
        			// ロックされている
        			bitmap = getLockedThumb(shadowWidth, shadowHeight, blurRadius);
        		} else {
        			// まずは.dataの下を探す
	        		File thumb = new File(app.dataPath + "/.data/" + item.documentKey + "/thumbs/" + String.format("%1$06d",item.page) + ".jpg");
    	    		// The page is padded to six digits, e.g. 12 becomes 000012. The .data folder
    	    		// is checked first, then the download cache.
    	    		if (!thumb.exists()) {
		         			// なければキャッシュのサムネイルを探す
    	        			thumb = new File(app.bookCacheDir + "/thumbs/" + item.documentKey + "_" + String.format("%1$06d",item.page) + ".jpg");
    	    		}
    	        	if (thumb.exists()) {
    	        		// サムネイルがある場合
    	    	    	try {
    	    	    		// Decoding and shadowing run synchronously here. A null decode makes
    	    	    		// createShadowBitmap return null, so the default icon is used.
    	    	    		bitmap = BitmapFactory.decodeStream(new FileInputStream(thumb));
    	    	    		// 影つきビットマップ作成
    	        	    	bitmap = createShadowBitmap(bitmap, shadowWidth, shadowHeight, blurRadius);
    	    	    	} catch (IOException e) {
    	    	    		LogUtil.logError(e.getLocalizedMessage());
    	    	    	}
    	        	} else {
    	        		// ダウンロードキューに入れてサムネイルつきのアイテムは後ほど非同期で取得
    	        		iv.setTag(item.documentKey + "_" + String.format("%1$06d", item.page));
    	        		// The row shows the default icon now; the worker replaces it once the file
    	        		// is downloaded.
    	        		queueThumbnail(iv);
    	        	}
        		}
    	        // デフォルトアイコンのビットマップ作成
        		if (bitmap == null) {
        			bitmap = getDefaultThumb(shadowWidth, shadowHeight, blurRadius);
        		}
        		iv.setImageBitmap(bitmap);

             	titleLabel.setText(item.title);
         		// Book name in 「」 and the page number on a second line.
         		bookInfo.setText("「" + item.bookName + "」\npage " + item.page);
         		pageNo.setText(elapseStr);
         	}
             
             return row;
         }
 
    }

    // 戻るボタン
    @Override
  	public void onBackPressed() {
      	// The superclass finishes the activity with its default result; only the close animation
      	// is added.
      	super.onBackPressed();
      	
      	// アクティビティ切り替えアニメ(閉じる)
      	overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

  	// 投票フォームオープン
	private void openVoteView() {
		// Used by the vote button and by onVoteViewRequested; passes the meeting sequence and the
		// "vote" page name.
		final Intent i = new Intent(getApplicationContext(), VoteWebViewActivity.class);
		i.putExtra("metSeq", loader.info.meetingSeq);
		i.putExtra("pageName", "vote");
		startActivity(i);
     	
     	// アクティビティ切り替えアニメ(開く)
     	overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_state_nochange);
	}

	// リクエスト一覧画面生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	final MeetingMsgActivity self = this;
    	appGlobal = (AppGlobal) getApplication();
         
    	// Set before super.onCreate so the window is built with the user's theme.
    	setTheme(appGlobal.prefs.themeId);
		
        super.onCreate(savedInstanceState);
      
        // タイトル非表示
 		requestWindowFeature(Window.FEATURE_NO_TITLE);

    	
		// DPI取得
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        scaledDensity = dm.scaledDensity;

    	// When the saved locale differs from the system default, it is reapplied before the layout
    	// is inflated, so strings load in that language.
    	if (!appGlobal.locale.equals(Locale.getDefault())) {
    		// 旧システムと言語設定が異なる場合システム再読み込み
    		appGlobal.setLocale(appGlobal.locale);    		
    	}

    	// Comes after requestWindowFeature, which must precede setContentView.
    	setContentView(R.layout.meeting_msglist);
        
        // 戻るボタン
        Button backButton = (Button) findViewById(R.id.bookShelfBackButton);
		backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
            	// RESULT_CANCELED tells the caller nothing should be opened.
            	self.setResult(RESULT_CANCELED);
            	self.finish();
             	
             	// アクティビティ切り替えアニメ(閉じる)
             	self.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
		});
        
		// 投票ボタン
		voteButton = (Button) findViewById(R.id.voteViewButton);
		voteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
            	openVoteView();
            }
		});
		
        // 項目のリスト表示
        items = new ArrayList<MeetingMessage>();
        // An empty adapter makes the empty view and fast scroll work before the first refresh
        // replaces it.
        adapter = new MeetingItemAdapter(getApplicationContext(), items);
        setListAdapter(adapter);
        final ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setDividerHeight(0);
        listView.setEmptyView(findViewById(R.id.empty_Message));

    	// 項目クリック処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Opens the tapped message's document at its page through openNextPage.
            	MeetingMessage item = (MeetingMessage)listView.getItemAtPosition(position);
            	openNextPage(item.documentKey, item.page);
            }
        });
  
        // meetingリスナ指定
        loader = new MeetingLoader(this);
    }
     
    // 中断時
    @Override
    protected void onPause()
    {
      	appGlobal.updateScreenLock(this, false);
  	
      	// Stops the loader so no updates or refreshes arrive while the screen is paused.
      	loader.stop();
  	
      	super.onPause();
    }
     
    // 再開時
    @Override
    public void onResume()
    {
        super.onResume();
        // Saved orientation; the default -1 is SCREEN_ORIENTATION_UNSPECIFIED.
        setRequestedOrientation(appGlobal.prefs.getInt("CurrentOrientation", -1));
        
        appGlobal.updateScreenLock(this, true);

    	// ディスプレイのステータスバーの表示・非表示の設定
    	if (appGlobal.prefs.getBoolean("StatusbarVisible", false)) {
    		// ステータスバー表示
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
    		// ステータスバー非表示
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    		
    	}
        
    	// リクエスト一覧取得
    	loader.start();
        // Runs on every resume, so the list is reloaded each time the screen returns.
        refreshList();
    }
      
	// リクエスト開始
	@Override
	public void onRequestStarted(MeetingRequest reqInfo) {
	}

	// 接続完了
	@Override
	public void onConnectionResult(DownloadResult res) {
	}

	// 受信リクエストアップデート
	@Override
	public boolean onItemUpdated(MeetingRequest reqInfo,
			MeetingMessage item, DownloadResult res) {
		// Any item update reloads the whole list rather than patching one row.
		refreshList();
		return false;
	}

	// リクエストキャンセル
	@Override
	public void onRequestCancelled(MeetingRequest reqInfo) {
	}

	// 投票フォーム出力
	@Override
	public void onVoteViewRequested(MeetingRequest reqInfo) {
		// A loader request for the vote form opens the same screen as the button.
		openVoteView();
	}
}
