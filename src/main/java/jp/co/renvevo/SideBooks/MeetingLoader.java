/*
 * Polls the server's meeting endpoint on background threads and passes the results to a
 * MeetingMsgActivity. requestMessages does a one-off load of meeting info and popup messages and
 * seeds lastMessageSeq and lastVotePhase. start then runs a loop that waits, polls and posts
 * listener callbacks through mainHandler. The identity of the running poll thread serves as a
 * token: stop clears pollThread, and every loop step and queued callback checks isCurrent, so
 * nothing from a stopped thread reaches the listener. info, lastMessageSeq and lastVotePhase are
 * shared between the worker threads and the main thread.
 */
package jp.co.renvevo.SideBooks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会議メッセージ一覧(MeetingMsgActivity)のためのローダー。
 * requestMessages で開催中の会議の情報とメッセージ一覧を読み込み、start から stop までの間は
 * getMeetingInfo を 1.5 秒ごとに問い合わせて、新しいメッセージと投票フェーズの開始をリスナにメインスレッドで知らせる。
 */
public class MeetingLoader {

    /** 問い合わせの間隔(ミリ秒) */
    private static final long POLL_INTERVAL = 1500;

    /** 一覧に載せるメッセージの種別(0: ポップアップメッセージ) */
    private static final int MESSAGE_TYPE_POPUP = 0;

    /** 開催中の会議の情報。会議がなければ既定値のまま。 */
    public Info info = new Info();

    private final AppGlobal app;
    private final MeetingListener listener;
    /**
     * Every callback sent through deliver is posted here, so those listener methods run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 受け取った最新のメッセージ番号 */
    private volatile int lastMessageSeq = 0;
    /** 直前に受け取った投票フェーズ */
    private volatile int lastVotePhase = 0;

    /**
     * Non-null while a loop runs. stop sets it to null, which ends the loop and also invalidates
     * callbacks already posted.
     */
    private Thread pollThread = null;
    /**
     * Holds a poll's request from registration until its fetch returns, so stop can report it as
     * cancelled.
     */
    private MeetingRequest currentRequest = null;

    public MeetingLoader(MeetingMsgActivity activity) {
        this.app = (AppGlobal) activity.getApplicationContext();
        this.listener = activity;
    }

    /**
     * 会議情報とメッセージ一覧をバックグラウンドで取得し、handler に msg.obj =
     * ArrayList&lt;MeetingMessage&gt;(新しい順)で返す。info も更新する。
     */
    public void requestMessages(final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                // Always sent to the handler, and left empty when the fetch fails, so the caller
                // gets exactly one reply per call.
                ArrayList<MeetingMessage> list = new ArrayList<MeetingMessage>();
                // Passes 0 as the message number, whereas poll passes lastMessageSeq.
                JSONObject jo = fetchMeetingInfo(1, 0);
                if (jo != null) {
                    try {
                        Info newInfo = Info.fromJson(jo.getJSONObject("METINFO"));
                        if (newInfo != null) {
                            info = newInfo;
                            // Seeding the phase here means a meeting already in phase 2 at load
                            // time does not trigger onVoteViewRequested on the first poll.
                            lastVotePhase = newInfo.votePhase;
                        }
                        JSONArray msgs = jo.getJSONArray("MSGLIST");
                        for (int i = 0; i < msgs.length(); i++) {
                            MeetingSyncManager.MeetingMessage mt = MeetingSyncManager.MeetingMessage.fromJson(msgs.getJSONObject(i));
                            if (mt == null) continue;
                            // The first entry is taken as the newest and sets the sequence even
                            // when it is not a popup message.
                            if (i == 0 && mt.messageSeq > lastMessageSeq) lastMessageSeq = mt.messageSeq;
                            if (mt.messageType == MESSAGE_TYPE_POPUP) list.add(new MeetingMessage(mt));
                        }
                    } catch (Exception ex) {
                        // A parse error keeps the entries added before it, so a partial list can
                        // still be sent.
                        LogUtil.logDebugWithTag("Meeting", "会議メッセージ一覧を読めない:" + ex);
                    }
                }
                Message msg = handler.obtainMessage();
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /** 新着メッセージの問い合わせを始める。すでに動いていれば何もしない。 */
    public synchronized void start() {
        // A second start while a loop is running is ignored, so only one loop polls at a time.
        if (pollThread != null) return;
        final Thread thread = new Thread() {
            public void run() {
                while (isCurrent(this)) {
                    try {
                        // Waits before each poll, so the first request goes out 1.5 s after start.
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException ex) {
                        // stop interrupts this sleep, which ends the loop at once.
                        break;
                    }
                    // Checked again after the sleep, so a stop that lands just as the sleep ends
                    // still prevents one more request.
                    if (!isCurrent(this)) break;
                    poll(this);
                }
            }
        };
        pollThread = thread;
        thread.start();
    }

    /** 問い合わせを止める。問い合わせ中のリクエストはキャンセルとして知らせる。 */
    public void stop() {
        MeetingRequest request;
        synchronized (this) {
            if (pollThread == null) return;
            // The interrupt wakes the sleep, and setting pollThread to null makes isCurrent false
            // for the old thread and its queued callbacks.
            pollThread.interrupt();
            pollThread = null;
            request = currentRequest;
            currentRequest = null;
        }
        // Runs outside the lock on the thread that called stop; a request whose fetch already
        // finished was cleared and is not reported.
        if (request != null) listener.onRequestCancelled(request);
    }

    private synchronized boolean isCurrent(Thread thread) {
        return pollThread == thread;
    }

    // 1回分の問い合わせ
    private void poll(final Thread thread) {
        // Carries lastMessageSeq, so each poll sends the newest message number already received.
        final MeetingRequest request = new MeetingRequest(1, lastMessageSeq);
        synchronized (this) {
            // If stop ran after the loop's check, the request is dropped before it is registered
            // or announced.
            if (pollThread != thread) return;
            currentRequest = request;
        }
        deliver(thread, new Runnable() {
            public void run() {
                listener.onRequestStarted(request);
            }
        });

        JSONObject jo = fetchMeetingInfo(request.type, request.messageSeq);
        // A null response is wrapped too, so onConnectionResult fires for failures as well.
        final DownloadResult result = new DownloadResult(jo);
        synchronized (this) {
            // Clears only its own request; after stop the field is already null, and deliver drops
            // the remaining callbacks.
            if (currentRequest == request) currentRequest = null;
        }
        deliver(thread, new Runnable() {
            public void run() {
                listener.onConnectionResult(result);
            }
        });
        // With no response, info, the phase and the sequence keep their values.
        if (jo == null) return;

        try {
            Info newInfo = Info.fromJson(jo.getJSONObject("METINFO"));
            if (newInfo != null) {
                info = newInfo;
                // 投票フェーズに入ったときに一度だけ投票画面を求める
                if (newInfo.voteEnabled != 0 && newInfo.votePhase == 2 && lastVotePhase != 2) {
                    deliver(thread, new Runnable() {
                        public void run() {
                            listener.onVoteViewRequested(request);
                        }
                    });
                }
                lastVotePhase = newInfo.votePhase;
            }

            JSONArray msgs = jo.getJSONArray("MSGLIST");
            if (msgs.length() == 0) return;
            MeetingSyncManager.MeetingMessage top = MeetingSyncManager.MeetingMessage.fromJson(msgs.getJSONObject(0));
            // If the newest entry is not above lastMessageSeq, this poll reports no item.
            if (top == null || top.messageSeq <= lastMessageSeq) return;
            int previousSeq = lastMessageSeq;
            lastMessageSeq = top.messageSeq;

            // 新着のうち最新の一覧対象メッセージを知らせる
            for (int i = 0; i < msgs.length(); i++) {
                MeetingSyncManager.MeetingMessage mt = MeetingSyncManager.MeetingMessage.fromJson(msgs.getJSONObject(i));
                // For example, previousSeq 10 with entries 13 (not popup), 12 (popup) and 11
                // (popup) reports only 12; at most one item is reported per poll.
                if (mt == null || mt.messageSeq <= previousSeq) continue;
                if (mt.messageType != MESSAGE_TYPE_POPUP) continue;
                final MeetingMessage item = new MeetingMessage(mt);
                deliver(thread, new Runnable() {
                    public void run() {
                        listener.onItemUpdated(request, item, result);
                    }
                });
                break;
            }
        } catch (Exception ex) {
            // A parse error ends only this poll; the loop goes on, and info or lastMessageSeq may
            // already have changed.
            LogUtil.logDebugWithTag("Meeting", "会議情報を読めない:" + ex);
        }
    }

    // 止められていなければメインスレッドでリスナを呼ぶ
    private void deliver(final Thread thread, final Runnable task) {
        // The check runs on the main thread at delivery time, so tasks posted before stop are
        // dropped once pollThread changes.
        mainHandler.post(new Runnable() {
            public void run() {
                if (isCurrent(thread)) task.run();
            }
        });
    }

    // 会議情報の取得(応答がJSONでなければnull)
    private JSONObject fetchMeetingInfo(int typ, int mseq) {
        // Every failure ends in null: an encoding exception leaves sret null, and a body that is
        // not JSON is caught below.
        String sret = null;
        try {
            // Dereferences app.currentBook, so a current book must be set before any fetch; the
            // sku goes through encryptAes before URL encoding.
            sret = app.requestWithRetry(app.serverUrl + "json/getMeetingInfo.php?usr=" + URLEncoder.encode(app.userName, "utf-8")
                + "&psw=" + URLEncoder.encode(app.password, "utf-8") + "&gst=" + app.currentSection
                + "&api=" + app.apiVersion
                + "&did=" + app.getDeviceIdForUrl(app.serverUrl)
                + "&typ=" + typ + "&mseq=" + mseq
                + "&sku=" + URLEncoder.encode(DocumentViewUtils.encryptAes(app.currentBook.sku), "utf-8")
                + "&sig=" + app.prefs.lastSearch, 1);
        } catch (UnsupportedEncodingException ex) {}

        JSONObject jo = null;
        if (sret != null) {
            try {
                jo = new JSONObject(sret);
            } catch (Exception ex) {}
        }
        return jo;
    }

    /** 会議の一覧表示に使う情報 */
    public static class Info {
        /**
         * These defaults stay in place until a response parses: sequence 0, empty title, voting
         * off and phase 0.
         */
        public int meetingSeq = 0;
        public String title = "";
        /** 投票を使う会議なら1 */
        public int voteEnabled = 0;
        public int votePhase = 0;

        /**
         * Returns null when MeetingSyncManager cannot parse the object, and callers then keep the
         * previous info.
         */
        static Info fromJson(JSONObject json) {
            MeetingSyncManager.MeetingInfo mt = MeetingSyncManager.MeetingInfo.fromJson(json);
            if (mt == null) return null;
            Info info = new Info();
            info.meetingSeq = mt.meetingSeq;
            info.title = mt.title;
            info.voteEnabled = mt.useVote;
            info.votePhase = mt.votePhase;
            return info;
        }
    }

    /** 一覧の1行: 送信者、文書、ページと送信時刻 */
    public static class MeetingMessage {
        /** 送信時刻(ミリ秒) */
        public long time;
        /** ファイルの権限モード(200未満はロック) */
        public int status;
        public String documentKey;
        public int page;
        /** 送信者名 */
        public String title;
        /** 文書名 */
        public String bookName;

        /**
         * Copies postTime, fileMode, fileCode and filePage into time, status, documentKey and
         * page.
         */
        MeetingMessage(MeetingSyncManager.MeetingMessage mt) {
            time = mt.postTime;
            status = mt.fileMode;
            documentKey = mt.fileCode;
            page = mt.filePage;
            title = mt.userName;
            bookName = mt.messageTitle;
        }
    }

    /** 1回分の問い合わせ: 種別と、どのメッセージ番号より新しいものを求めたか */
    public static class MeetingRequest {
        public final int type;
        public final int messageSeq;

        MeetingRequest(int type, int messageSeq) {
            this.type = type;
            this.messageSeq = messageSeq;
        }
    }

    /** 問い合わせの応答。会議がないか通信に失敗したときは json が null。 */
    public static class DownloadResult {
        public final JSONObject json;

        DownloadResult(JSONObject json) {
            this.json = json;
        }
    }

    /**
     * Callbacks sent through deliver run on the main thread, and only while their poll thread is
     * current; onRequestCancelled runs on whichever thread calls stop.
     */
    public interface MeetingListener {
        void onRequestStarted(MeetingRequest reqInfo);
        void onConnectionResult(DownloadResult res);
        boolean onItemUpdated(MeetingRequest reqInfo, MeetingMessage item, DownloadResult res);
        void onRequestCancelled(MeetingRequest reqInfo);
        void onVoteViewRequested(MeetingRequest reqInfo);
    }
}
