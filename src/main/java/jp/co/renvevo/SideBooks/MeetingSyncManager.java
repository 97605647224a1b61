/*
 * Polls a meeting server on a background thread and turns its replies into callbacks on the
 * hosting activity, which must implement MeetingCallback. startPolling runs a loop that calls
 * fetchMeetingInfo every 1.5 seconds and parses MeetingInfo and MeetingMessage from the JSON. It
 * posts join, change, end, vote and message events through a Handler bound to the thread that
 * started polling, and stops when stopPolling clears pollTask or a reply reports no meeting. Other
 * methods check the session before running a task, send messages or screen-sync positions on
 * short-lived threads, and show a slide-in popup window with a shadowed thumbnail for incoming
 * file messages. currentMeeting, joined, pollTask and the volatile flags are shared between the
 * polling thread and the UI thread.
 */
package jp.co.renvevo.SideBooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.AccountRecord;
import app.account.DocumentDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import jp.TorviVex.SideBooks.DocumentView.DocumentItem;
import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingSyncManager {
  
  private AlertDialog dialog = null;
  /**
   * Set by stopPolling, or by the poll loop when a reply reports no meeting; the loop checks it
   * after each round and resets it only when it exits as the current task.
   */
  private volatile boolean stopRequested = false;
  // 直前の会議情報の取得に応答がなかった（通信エラー）
  private volatile boolean fetchFailed = false;
  /**
   * Last meeting parsed by the poll loop, replaced on every reply that carries METINFO. Most
   * posted callbacks read this field when they run, not when they were posted, so they see the
   * newest value.
   */
  public MeetingInfo currentMeeting = null;
  /**
   * Decides between onMeetingJoined (first meeting reply) and onMeetingChanged (later ones);
   * startPolling, stopPolling and a meeting end reset it to false.
   */
  public boolean joined = false;

  
  
  /**
   * Identifies the live poll loop. A loop keeps running only while this refers to itself, so
   * clearing it makes that loop exit after its current round, and startPolling refuses to start
   * while it is non-null.
   */
  private volatile Runnable pollTask;
  
  private Activity activity;
  /**
   * Supplies credentials, server URL, preferences and the current book used to build every
   * request.
   */
  AppGlobal app;
  /**
   * Opened by each startPolling; the poll loop closes it through a local copy when it exits.
   */
  private DocumentDatabase meetingDb;
  private MeetingCallback listener;
  /**
   * Scaled density, used to turn dp sizes into pixels: the 320x240 popup, the 3 dp shadow border
   * and the 300 dp slide distance.
   */
  float density;
  /**
   * One Paint reused by createShadowBitmap, which resets it before each drawing step so settings
   * from one step don't carry into the next.
   */
  private Paint paint;
  
  
  
  /**
   * Root of the popup window currently added to the window manager, or null. Each close path
   * removes it before nulling it.
   */
  View popupView;
  
  /**
   * The context must be an Activity that implements MeetingCallback, and its application must be
   * an AppGlobal, or the casts throw ClassCastException.
   */
  public MeetingSyncManager(Context context)
  {
    activity = (Activity)context;
    listener = (MeetingCallback)context;
    app = (AppGlobal)context.getApplicationContext();			//アプリケーショングローバルにアクセス

    paint = new Paint();
    
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    density = dm.scaledDensity;
  }
  
  
  /**
   * Fits src inside the box less borderSize on each side, keeping its aspect ratio, then draws it
   * over an outer blur of its own alpha mask on a new ARGB_4444 bitmap. For example, a 400x300 src
   * with a 200x200 box and border 6 leaves 188x188; the width is longer, so the height becomes
   * 188*300/400 = 141 and the image is scaled to 188x141. Returns null for a null src.
   */
  Bitmap createShadowBitmap(Bitmap src, int newWidth, int newHeight, int borderSize)
  {
    if(src==null)return(null);
    
    newWidth = newWidth - borderSize*2;
    newHeight = newHeight - borderSize*2;
    
    int ws = src.getWidth(); int hs = src.getHeight();
    // Only the shorter side shrinks, by integer division. A square source keeps both sizes, since
    // newWidth*ws/hs equals newWidth.
    if(ws>hs){newHeight = newHeight*hs/ws;}else{newWidth = newWidth*ws/hs;}
    
    Bitmap small = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    int[] off = new int[2];
    Rect smallRect = new Rect(0,0,newWidth,newHeight);
    Bitmap alpha = small.extractAlpha();
    
    paint.reset();
    paint.setMaskFilter(new BlurMaskFilter(borderSize, BlurMaskFilter.Blur.OUTER));  
    
    // With the blur mask set, extractAlpha returns the blurred halo around the shape and writes
    // into off where the halo starts relative to the image. The result bitmap takes the halo's
    // size.
    Bitmap dst = small.extractAlpha(paint, off);
    Bitmap result = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_4444);
    Canvas can = new Canvas(result);    
    
    paint.reset();
    can.drawBitmap(dst, 0, 0, paint);
    
    // A half-transparent copy of the mask is drawn at the negated offset, so it lines up with the
    // shape inside the halo.
    paint.setAlpha(127);
    can.drawBitmap(alpha, -off[0], -off[1], paint);
    

    paint.reset();
    // A grey copy of the mask, stretched two pixels wider and taller, is drawn at the origin; the
    // image drawn at (1,1) on top leaves a one-pixel grey edge on each side.
    paint.setColor(0xff666666);
    can.drawBitmap(alpha,smallRect,new Rect(0,0,newWidth+2,newHeight+2),paint); 
    paint.reset();
    paint.setDither(true);
    can.drawBitmap(small, 1, 1, paint);     
    
    return(result);
  }
  
  /**
   * Starts ThumbnailLoader on a new thread, passing the target view and a Handler bound to the
   * calling thread. showPopup calls this only when neither thumbnail file exists.
   */
  private void loadThumbnailAsync(ImageView target, MeetingMessage message)
  {
    Handler hdl = new Handler();
    Thread loader = new Thread(new ThumbnailLoader(this, message, hdl, target));
    loader.start();    
  }

  
  
  
  
  //セッションが有効かどうか確認する
  // 処理概要
  // 1.会議情報を取得してSTATUSを確認する
  // 2.STATUSが0以外のとき、ログイン画面を開く
  // 3.それ以外のとき、引数のonSuccessのタスクを実行する
  public void verifySessionThen(Activity activity, Runnable onSuccess)
  {
    // Runs on the main thread. A message carrying error text shows it as a toast and opens
    // AccountActivity with noBack and request code 5000. onSuccess is also posted here, so it runs
    // on the main thread too.
    final Handler msgHandler = new Handler(Looper.getMainLooper()){
      public void handleMessage(Message msg){
      String err = (String)msg.obj;
      app.showToast(err);
      
      Intent i = new Intent(
          activity.getApplicationContext(),
          AccountActivity.class);
      
      i.putExtra("noBack", true);
      activity.startActivityForResult(i, 5000);
      activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out); // 画面遷移アニメーション
      }
    };
    
    Runnable task = new Runnable(){
      public void run(){
        // Type 0 and sequence 0 are used only for this check; the poll loop asks with type 1 and
        // its last message sequence.
        JSONObject jo = fetchMeetingInfo(0, 0);
        // A null reply (network failure or text that is not JSON) or a reply without STATUS falls
        // through and runs onSuccess, the same as status 0.
        if(jo != null && jo.has("STATUS")){
          try{
            int status = jo.getInt("STATUS");
            if(status != 0){
              // Falls back to a string resource when the server sends no MESSAGE.
              String msg = activity.getString(R.string.s854);
              if(jo.has("MESSAGE")){
                msg = jo.getString("MESSAGE");
              }
              Message m = new Message();
              m.obj = msg;
              msgHandler.sendMessage(m);
              return;
            }
          }catch(Exception ex){
            // パースエラーの場合はonSuccessを実行する
          }
        }
        if(onSuccess != null){
          msgHandler.post(onSuccess);
        }
      }
    };
    Thread t = new Thread(task);
    t.start();
  }
  
  
  /**
   * Returns 0 when there is no meeting or no sync user (sequence 0 or less), or when this user is
   * the sync user but the book has withoutServerUpload set. It returns 1 when this user is the
   * sync user and 2 for anyone else. Example: sync user 12 and own seq 12 give 1; sync user 12 and
   * own seq 7 give 2. Requires app.currentBook to be non-null.
   */
  public int getSyncState(MeetingInfo mt)
  {
    if(mt == null) return 0;
    int usrseq = mt.screenSyncUserSeq;
    AccountRecord ac = app.currentBook;
    int myseq = ac.userSeqId;
    if(usrseq <= 0) return 0;
    if(usrseq == myseq){
      if(ac.withoutServerUpload != 0) return 0;
      return 1;
    }
    return 2;
  }
  
  
  /**
   * Makes a blocking request, so this class calls it only from background threads. Returns the
   * parsed reply, or null when the request fails or the text is not JSON. Only the first case sets
   * fetchFailed, so the poll loop treats unparsable text as "no meeting" but a failed request as
   * "wait and retry".
   */
  public JSONObject fetchMeetingInfo(int typ, int mseq){
    String sret = null;
    try{
      sret = app.requestWithRetry(app.serverUrl + "json/getMeetingInfo.php?usr=" + URLEncoder.encode(app.userName,"utf-8")
          + "&psw=" + URLEncoder.encode(app.password,"utf-8") + "&gst=" + app.currentSection
          + "&api=" + app.apiVersion
          + "&did=" + app.getDeviceIdForUrl(app.serverUrl)
          + "&typ=" + typ + "&mseq=" + mseq
          + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8")
          + "&sig=" + app.prefs.lastSearch, 1);
    }catch(UnsupportedEncodingException ex){}      
    fetchFailed = sret == null;
    
    JSONObject jo = null;
    if(sret != null){
      try{
        jo = new JSONObject(sret);
      }catch(Exception ex){}
    }
    
    return jo;
  }
  
  /**
   * Sends msg, appended as given after "data=", on a new thread. h receives 0 when the reply is
   * "OK" and -1 for any other reply; it receives nothing when postText returns null.
   */
  public void sendMeetingMessage(String msg, Handler h)
  {
    Runnable task = new Runnable(){
      public void run(){
        String url = null;
        try{
          url = app.serverUrl + "json/postMetMessage.php?usr=" + URLEncoder.encode(app.userName,"utf-8")
          + "&psw=" + URLEncoder.encode(app.password,"utf-8") + "&gst=" + app.currentSection 
          + "&api=" + app.apiVersion
          + "&did=" + app.getDeviceIdForUrl(app.serverUrl)                                              
          + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8")
          + "&sig=" + app.prefs.lastSearch;
        }catch(UnsupportedEncodingException ex){}      
        
        String req = "data=" + msg;
        String res = app.postText(url, req);
        if(res != null){
          if(res.equals("OK")){
            LogUtil.logDebugWithTag("Meeting", "通知完了");
            h.sendEmptyMessage(0);
          }else{
            LogUtil.logDebugWithTag("Meeting", "通知失敗");
            h.sendEmptyMessage(-1);
          }
        }                
      }
    };
    
    Thread t = new Thread(task);
    t.start();
  }

  
  
  /**
   * Posts the meeting, file and page as JSON with msgtype=3, the type the poll loop handles as
   * screen sync. onComplete runs on the main thread only after an "OK" reply; any other result is
   * only logged.
   */
  public void sendScreenSync(int metSeq, int filSeq, int filPag, Runnable onComplete)
  {
    Runnable task = new Runnable(){
      public void run(){
        String url = null;
        try{
          url = app.serverUrl + "json/postMetMessage.php?usr=" + URLEncoder.encode(app.userName,"utf-8")
          + "&psw=" + URLEncoder.encode(app.password,"utf-8") + "&gst=" + app.currentSection
          + "&api=" + app.apiVersion
          + "&did=" + app.getDeviceIdForUrl(app.serverUrl)
          + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8")
          + "&sig=" + app.prefs.lastSearch
          + "&msgtype=3";
        }catch(UnsupportedEncodingException ex){}        
        
        JSONObject jo = new JSONObject();
        try{
          jo.put("METSEQ", metSeq);
          jo.put("FILSEQ", filSeq);
          jo.put("FILPG", filPag);
        }catch(Exception ex){}
        String req = "data=" + jo.toString();
        String res = app.postText(url, req);
        if(res != null && res.equals("OK")){
          LogUtil.logDebugWithTag("Meeting", "画面同期送信完了");
          if(onComplete != null){
            new Handler(Looper.getMainLooper()).post(onComplete);
          }
        }else{
          LogUtil.logDebugWithTag("Meeting", "画面同期送信失敗");
        }
      }
    };
    
    Thread t = new Thread(task);
    t.start();
  }

  
  //このMessageを受け取って画面同期を行うかどうかをかえす。
  public boolean isScreenSyncReceivable(MeetingInfo meeting, MeetingMessage message, DocumentItem target){
    //画面を開けないファイルの場合は受信しない。
    if(target == null) return false;
    // One switch per meeting, e.g. meeting 42 gives "screenSyncReceive42". It defaults to true, so
    // receiving stays on until turned off.
    String key = String.format("screenSyncReceive%d", meeting.meetingSeq);
    if(!app.prefs.getBoolean(key, true)) return false; // 画面同期受信OFFなら受け取らない
    return (message.fileMode >= 200); // モード200以上のものだけ受信する
  }

  /**
   * Set on each showPopup and read when the slide-out animation starts; any nonzero value opens
   * the book automatically.
   */
  private int screenSyncMode;
  int screenSyncDelay;
  
  /**
   * Adds a window, so it must run on the UI thread. Any earlier popup is removed first, so at most
   * one popup is shown at a time.
   */
  public void showPopup(MeetingInfo meeting, MeetingMessage message, DocumentItem book)
  {
    String bTitle = "";
    String bInfo = "";

    if(meeting.forceTransition == 1){
      screenSyncMode = 1; // 強制画面遷移On: 常に表示
      screenSyncDelay = 0;
    }else{
      screenSyncMode = app.currentBook.msgAutoView; // 画面遷移設定の値 On/Off
      screenSyncDelay = app.currentBook.msgInterval;
    }

    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);    

    // すでに開いているPopUpを閉じる
    if(popupView != null){
      // The view is removed only if it is still attached, since the close button or the slide-out
      // may already have taken it off.
      if(popupView.getParent()!=null) activity.getWindowManager().removeView(popupView);
      popupView = null;
    }
    
    popupView = activity.getLayoutInflater().inflate(R.layout.notification, null);
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;  
    lp.x = 0;
    // Lifts the popup above the bottom edge by the title bar height.
    lp.y = activity.getResources().getDimensionPixelSize(R.dimen.titleBarHeight);
    lp.width = (int)(320*density);
    lp.height = (int)(240*density);
    lp.alpha = 1.0f;  
    lp.dimAmount = 0.0f;  
    // FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the activity underneath.
    lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;  
    lp.format = PixelFormat.TRANSLUCENT;
    
    
    View popView = (View) popupView.findViewById(R.id.popView_small);
    final ImageView popImage = (ImageView) popupView.findViewById(R.id.popImage);
    final TextView popText = (TextView) popupView.findViewById(R.id.popText);
    final TextView popHead = (TextView) popupView.findViewById(R.id.popHead);

    Button act = (Button) popupView.findViewById(R.id.popClose);  
    act.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v){
        activity.getWindowManager().removeView(popupView);
        popupView = null;
      }
    });

    popupView.setClickable(false);

    // The popup body becomes tappable only when the message resolved to a book; a tap closes it
    // and opens that book.
    if(book != null){
      popupView.setClickable(true);
      popupView.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
          LogUtil.logDebugWithTag("Meeting","表示:bookID"+book.bookId);
          activity.getWindowManager().removeView(popupView);
          popupView = null;
          listener.onOpenBook(book);
        }
      });
    }

    // アイコン変更
    Bitmap bm = null;
    // Uses the same 200 threshold as isScreenSyncReceivable to separate file messages from others.
    if(message.fileMode < 200){
      //ファイル以外のメッセージはデフォルトアイコンを使用
      bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_msgview_s);
    }else{
      // Looks for the page thumbnail in the book's data folder first, then in the cache folder,
      // with the page zero-padded to six digits (page 7 gives 000007.jpg).
      String thumbPath = app.dataPath + "/.data/" + message.fileCode + "/thumbs/" + String.format("%1$06d",message.filePage) + ".jpg";
      File tf = new File(thumbPath);
      if(!tf.exists()){                                                                  //なければ
        thumbPath = app.bookCacheDir + "/thumbs/" + message.fileCode + "_" + String.format("%1$06d",message.filePage) + ".jpg";
        tf = new File(thumbPath);
      }
      
      if(tf.exists()){
        try{
          bm = BitmapFactory.decodeStream(new FileInputStream(tf));
        }catch(Exception ex){
          LogUtil.logError(ex.getLocalizedMessage()); 
        }
      }else{
        // サムネイルをスレッドで読み込み。
        loadThumbnailAsync(popImage, message);
      }
    }
    // Covers a failed decode and the async case, so a default image shows until the loader
    // finishes.
    if(bm == null)
      bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_msgview_small);
    
    // テキスト変更
    try{
      bTitle = meeting.title;
      // Fills the $USER$, $BOOK$ and $PAGE$ placeholders of the template. On any exception, both
      // texts stay empty.
      String message2 = activity.getString(R.string.s852);
      message2=message2.replace("$USER$", ""+message.userName);     
      message2=message2.replace("$BOOK$", ""+message.messageTitle);
      message2=message2.replace("$PAGE$", ""+message.filePage);
      bInfo=message2;
    }catch(Exception ex){}
    
    // イメージ置き換え
    popImage.setImageBitmap(createShadowBitmap(bm, 
        popImage.getLayoutParams().width - popImage.getPaddingLeft() - popImage.getPaddingRight(),
        popImage.getLayoutParams().height - popImage.getPaddingTop() - popImage.getPaddingBottom(),
        (int)(3 * density)));
    
    popText.setText(bTitle);
    popHead.setText(bInfo);
    
    if(activity instanceof DocumentViewActivity){
      // Sets immersive flags on the popup only in the document viewer and only when the navigation
      // bar preference is off.
      if(!app.prefs.getBoolean("navigationbarVisible", true)){
        popupView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
    }
    activity.getWindowManager().addView(popupView, lp);
    
    
    // ポップアップ非表示
    int slideOut = (int)(300 * density);
    // Built here but not started; it is handed to PopupHideTask together with popView.
    Animation anim_out =
        new TranslateAnimation(0, slideOut, 0, 0);
    anim_out.setFillAfter(true);
    anim_out.setDuration(200);
    anim_out.setAnimationListener(new Animation.AnimationListener(){
      // Removal is posted to a Handler rather than done inside the callback.
      @Override
      public void onAnimationEnd(Animation animation) {
        // 閉じる
        new Handler().post(new Runnable(){
          public void run(){
            activity.getWindowManager().removeView(popupView);
            popupView = null; 
          }
        });
      };
      @Override
      public void onAnimationRepeat(Animation animation) {};
      // The automatic transition happens as the popup starts to slide out: when the mode is
      // nonzero and a book is known, it is opened unless the listener reports it is already shown.
      @Override
      public void onAnimationStart(Animation animation) {
        if(screenSyncMode != 0 && book != null){
          LogUtil.logDebugWithTag("Meeting","表示:bookID"+book.bookId);
          if(!listener.isBookShown(book)){
            listener.onOpenBook(book);
          }
        }
      };
    });
    
    // ポップアップ表示
    int slideIn = (int)(300 * density);
    // Slides in from 300 dp to the right over 200 ms and stays in place through setFillAfter.
    Animation anim_in =
        new TranslateAnimation(slideIn, 0, 0, 0);
    anim_in.setFillAfter(true);
    anim_in.setDuration(200);
    popView.startAnimation(anim_in);

    Handler hdl = new Handler();
    Thread th = new Thread(new PopupHideTask(this, hdl, popView, (TranslateAnimation)anim_out));
    th.start();
  }
  
  
  
  
  // ミーティングポーリングを開始
  public void startPolling()
  {
    // Without a shelf nothing is polled. A running loop is never doubled, because a non-null
    // pollTask returns early.
    if(app.shelfId == 0) return;
    if(pollTask != null) return;
    joined = false;
    Handler hdl = new Handler();
    meetingDb = new DocumentDatabase(activity.getApplicationContext(), app.databaseName);
    final DocumentDatabase db = meetingDb;
    // The account row for the shelf is loaded once; the loop updates and saves its
    // lastMetReceiveMsgId.
    final AccountRecord ac = meetingDb.getAccount(app.shelfId);
    pollTask = new Runnable(){
      
      private int lastMetReceiveMsgId;
      
      {
        // Seeds the last received sequence from the saved account, so after a restart the first
        // request continues from the stored value.
        lastMetReceiveMsgId = ac.lastMetReceiveMsgId;
        
      }
      
      public void run(){
        while(true){
          LogUtil.logDebugWithTag("Meeting", "CheckMeeting:lstRecv=" + lastMetReceiveMsgId);
          JSONObject jo = fetchMeetingInfo(1, lastMetReceiveMsgId);
          if(jo != null){
            // ミーティング開催中
            try{
              final MeetingInfo previous = currentMeeting;
              currentMeeting = MeetingInfo.fromJson(jo.getJSONObject("METINFO"));
              final MeetingInfo meeting = currentMeeting;
              
              // 投票受信
              if(currentMeeting.useVote!=0 && currentMeeting.votePhase == 2){
                if(previous == null || previous.votePhase != 2) hdl.post(() -> listener.onVotePhaseChanged(meeting));
              }else if(currentMeeting.useFreeVote!=0 && currentMeeting.freeVotePhase.equals("voting")){
                if(previous == null || !previous.freeVotePhase.equals("voting")) hdl.post(() -> listener.onFreeVoteStarted(meeting));
              }else{
                // 参加していなかったら(最初だったら)通知
                if(!joined){
                  joined = true;
                  hdl.post(new Runnable(){
                    public void run(){
                      LogUtil.logDebugWithTag("Meeting", "会議に参加しました");
                      listener.onMeetingJoined(currentMeeting);
                    }
                  });
                }else{
                  joined = true;
                  hdl.post(new Runnable(){
                    public void run(){
                      listener.onMeetingChanged(currentMeeting);
                    }
                  });
                }
                
                // isBusy and getCurrentFolderCode are read on the handler's thread. The poll
                // thread posts a task and blocks on the latch until it has run, and does so only
                // when messages arrived. If interrupted, the defaults false and null are used.
                boolean busy = false;
                JSONArray msgs = jo.getJSONArray("MSGLIST");
                int msgc = msgs.length();
                
                String currentFolder = null;
                // busyフラグとフォルダコードを取得
                if(msgc>0){
                  final boolean[] busy2 = new boolean[1];
                  final String[] currentFolder2 = new String[1];
                  final CountDownLatch latch = new CountDownLatch(1);
                  hdl.post(new Runnable(){
                    public void run(){
                      busy2[0] = listener.isBusy();
                      currentFolder2[0] = listener.getCurrentFolderCode();
                      latch.countDown();
                    }
                  });
                  try {
                    latch.await();
                  } catch(InterruptedException e) {
                  }
                  busy = busy2[0];
                  currentFolder = currentFolder2[0];
                }
                
                // While the listener is busy, nothing is consumed and the saved sequence doesn't
                // advance, so the same messages are requested again next round.
                if(msgc>0 && !busy){
                  // Entry 0 is treated as the newest. Its sequence is stored and saved to the
                  // database before any message is handled.
                  MeetingMessage lastMsg = MeetingMessage.fromJson(msgs.getJSONObject(0));
                  lastMetReceiveMsgId = lastMsg.messageSeq;
                  
                  ac.lastMetReceiveMsgId = lastMetReceiveMsgId;
                  meetingDb.saveMessageIds(ac);
        
                  long did = app.getDeviceIdForUrl(app.serverUrl);
                  for(int i=0;i<msgc;i++){
                    JSONObject jo2 = msgs.getJSONObject(i);
                    MeetingMessage mt = MeetingMessage.fromJson(jo2);
                    // Messages from this device are skipped; the loop handles only the first
                    // message from another device.
                    if(mt.deviceId != did){
                      long pd = mt.postTime;
                      long cur = Calendar.getInstance().getTime().getTime();
                      // Only messages posted less than 120000 ms ago are acted on, comparing the
                      // server time in Tokyo time with the device clock. One posted 90 s earlier
                      // is handled; one posted 3 minutes earlier is dropped.
                      if(cur - pd < 2 * 60 * 1000){
                        LogUtil.logDebugWithTag("Meeting", "新規メッセージ受信");
                        if(mt.messageType == 3){
                          // 画面同期のメッセージ
                          int state = getSyncState(currentMeeting);
                          // The sync sender (state 1) ignores sync messages. The others resolve
                          // the file as a document in the current folder when the codes match, and
                          // otherwise search all books.
                          if(state != 1){
                            DocumentItem target = null;
                            if(mt.fileCode != null && mt.fileCode.equals(currentFolder))
                              target = app.getDocumentByName(mt.fileCode);
                            if(target==null){
                              target = app.findBook(mt.fileCode, false);
                            }
                            if(target != null){
                              // The target's lastReadPage is set to the message page before the
                              // listener receives it.
                              target.lastReadPage = mt.filePage;
                            }
                            final MeetingMessage message = mt;
                            final DocumentItem tg = target;
                            hdl.post(new Runnable(){
                              public void run(){
                                listener.onMessageReceived(currentMeeting, message, tg);
                              }
                            });
                          }
                        }else if(mt.messageType == 0){
                          DocumentItem tg = app.findBook(mt.fileCode, false);
                          if(tg != null){
                            tg.lastReadPage = mt.filePage;
                          }
                          final MeetingMessage message = mt;
                          final DocumentItem book = tg;
                          //メッセージを受け取った時
                          hdl.post(new Runnable(){
                            public void run(){
                              // Any showing dialog is dismissed first. The listener then decides,
                              // per message, whether the popup appears.
                              if(dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                              }
                              boolean showPopup = listener.shouldShowPopup(currentMeeting, message, book);
                                if(showPopup)
                                  showPopup(currentMeeting, message, book);
                              }
                            });
                        }else if(mt.messageType == 1){
                          //投票フェーズ変更受信
                          hdl.post(() -> listener.onVotePhaseChanged(meeting));
                        }else if(mt.messageType == 2){
                          //自由選択投票開始受信
                          hdl.post(() -> listener.onFreeVoteStarted(meeting));
                        }
                      }
                      // Breaks after the first message from another device, whether or not it was
                      // recent or of a known type, so each round acts on at most one such message.
                      break;
                    }
                  }
                }
              }
            }catch(Exception ex){}
          }else if(!fetchFailed){
            
            // ミーティング終了（応答がなかったときは次の問い合わせを待つ）
            if(joined){
              joined = false;
              hdl.post(new Runnable(){
                public void run(){
                  LogUtil.logDebugWithTag("Meeting", "会議が終了しました");
                  // onMeetingEnded receives currentMeeting as it is when the task runs; the field
                  // is cleared only after the callback.
                  listener.onMeetingEnded(currentMeeting);
                  currentMeeting = null;

                }
              });
            }else{
              LogUtil.logDebugWithTag("Meeting", "開催中会議はありません");
              joined=false;
              currentMeeting = null;
            }
            // Stops polling when no meeting is open, but only if this loop is still the current
            // one.
            if(pollTask == this) stopRequested = true;
          }
          
          // Exits on a stop request or when another task has replaced this one. Only the current
          // task clears the shared fields, so a newer loop's state is left alone.
          if(stopRequested || pollTask != this){
            if(pollTask == this){
              pollTask=null;
              stopRequested=false;
            }
            db.close();
            break;
          }
          
          try{
            // The 1.5 s pause comes after the exit check, so a stop during the pause still allows
            // one more fetch and its callbacks.
            Thread.sleep(1500);
          }catch(Exception ex){}
        }
      }
    };
    
    // Cleared before the thread starts, so a flag left by an earlier stop cannot end the new loop
    // at once.
    stopRequested = false;
    Thread t = new Thread(pollTask);
    t.start();
  }
  
  /**
   * Doesn't wait for the thread. The loop exits at its next check, and the database is closed
   * there.
   */
  public void stopPolling()
  {
    if(pollTask != null){
      stopRequested = true;
      pollTask = null;
    }
    if(popupView != null){
      if(popupView.getParent()!=null) activity.getWindowManager().removeView(popupView);
      popupView = null;
    }
    joined=false;
  }
  
  /**
   * One entry of MSGLIST. fromJson returns null if any required key is missing or the post date
   * cannot be parsed; FILMODE alone is optional and defaults to 0.
   */
  public static class MeetingMessage{
    public int messageSeq = 0;
    public int meetingSeq = 0;
    public int senderSeq = 0;
    public int messageType = 0;
    public int folderSeq = 0;
    public int fileSeq = 0;
    public int filePage = 0;
    public int fileMode = 0;
    public String fileCode = "";
    public String userName = "";
    public String messageTitle = "";
    public long postTime = 0;
    public long deviceId = 0;
    
    public MeetingMessage(){};
    
    public static MeetingMessage fromJson(JSONObject json)
    {
      MeetingMessage mt = new MeetingMessage();
      DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      dfmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
      try{
        mt.messageSeq = json.getInt("MSGSEQ");
        mt.meetingSeq = json.getInt("METSEQ");
        mt.senderSeq = json.getInt("USRSEQFR");
        mt.messageType = json.getInt("MSGTYPE");
        mt.folderSeq = json.getInt("FOLSEQ");
        mt.fileSeq = json.getInt("FILSEQ");
        mt.filePage = json.getInt("FILPG");
        mt.fileMode = json.has("FILMODE") ? json.getInt("FILMODE") : 0;
        mt.fileCode = json.getString("FxxCD");
        mt.userName = json.getString("USRNM");
        mt.messageTitle = json.getString("MSGTITLE");
        // Dates are read as Tokyo time and stored as epoch milliseconds, the form the poll loop
        // compares against the device clock.
        mt.postTime = dfmt.parse(json.getString("MSGPOSTDATE")).getTime();
        mt.deviceId = json.getLong("DEVID");
      }catch(Exception ex){
        return(null);
      }
      return(mt);
    }
  }
  
  /**
   * The METINFO object. SCREEN_SYNC_USRSEQ, CAN_SEND_MSG and CERTIFICATION_TYPE may be absent
   * (defaults 0, 1 and 0); any other missing key or bad date makes fromJson return null.
   */
  public static class MeetingInfo{
    public int meetingSeq = 0;
    public int screenSyncUserSeq = 0;
    public int canSendMsg = 1;
    public int userSeq = 0;
    public int folderSeq = 0;
    public String folderCode = "";
    public String title = "";
    public String detail = "";
    public int forceTransition = 0;
    public int useVote = 0;
    public int useFreeVote = 0;
    public int votePhase = 0;
    public String freeVotePhase = "";
    public String webMeetingUrl = "";
    public int certificationType = 0;
    public long dateFrom = 0;
    public long dateTo = 0;
    public long postDate = 0;
    
    public MeetingInfo(){};
    
    public static MeetingInfo fromJson(JSONObject json)
    {
      MeetingInfo mt = new MeetingInfo();
      DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      dfmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
      try{
        mt.meetingSeq = json.getInt("METSEQ");
        mt.screenSyncUserSeq = json.optInt("SCREEN_SYNC_USRSEQ",0);
        mt.canSendMsg = json.optInt("CAN_SEND_MSG",1);
        mt.userSeq = json.getInt("USRSEQ");
        mt.folderSeq = json.getInt("FOLSEQ");
        mt.folderCode = json.getString("FOLCD");
        mt.title = json.getString("METTITLE");
        mt.detail = json.getString("METDETAIL");
        mt.forceTransition = json.getInt("FORCE_SCREEN_TRANSITION");
        mt.useVote = json.getInt("USE_VOTE");
        mt.useFreeVote = json.getInt("USE_FREE_VOTE");
        mt.votePhase = json.getInt("VOTE_FASE");
        mt.freeVotePhase = json.getString("FREE_VOTE_FASE");
        mt.webMeetingUrl = json.getString("WEB_MEETING_URL");
        mt.certificationType = json.optInt("CERTIFICATION_TYPE");
        mt.dateFrom = dfmt.parse(json.getString("METDATEFR")).getTime();
        mt.dateTo = dfmt.parse(json.getString("METDATETO")).getTime();
        mt.postDate = dfmt.parse(json.getString("METPOSTDATE")).getTime();
      }catch(Exception ex){
        return(null);
      }
      return(mt);
    }
  }
  
  /**
   * Implemented by the hosting activity. isBusy and getCurrentFolderCode run on the handler's
   * thread while the poll thread waits for them. The other events are posted from the poll loop or
   * called from showPopup.
   */
  public interface MeetingCallback{
    void onOpenBook(DocumentItem book);
    String getCurrentFolderCode();
    boolean isBusy();
    boolean isBookShown(DocumentItem book);
    void onMessageReceived(MeetingInfo meeting, MeetingMessage message, DocumentItem book);
    void onFreeVoteStarted(MeetingInfo meeting);
    void onVotePhaseChanged(MeetingInfo meeting);
    void onMeetingJoined(MeetingInfo meeting);
    void onMeetingChanged(MeetingInfo meeting);
    void onMeetingEnded(MeetingInfo oldMeeting);
    boolean shouldShowPopup(MeetingInfo meeting, MeetingMessage message, DocumentItem book);
  }
  
}
