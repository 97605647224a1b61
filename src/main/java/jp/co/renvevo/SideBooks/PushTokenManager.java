/*
 * Keeps the device's FCM token registered with the single account last synced, and records that
 * registration as JSON in a private SharedPreferences file. The public entry points only queue
 * work on one background thread, so the stored record and pendingToken are read and rewritten by
 * one task at a time, in call order. Each task compares the stored record with the new account or
 * token, posts a deletion for an old token or server and a registration for the new one through
 * postToken, then saves the outcome. After a successful registration a one-time permission
 * explanation is posted to the main thread.
 */
package jp.co.renvevo.SideBooks;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.AccountRecord;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.TorviVex.SideBooks.DocumentView.DocumentViewUtils;
import jp.TorviVex.SideBooks.DocumentView.LogUtil;

import org.json.JSONObject;

public abstract class PushTokenManager {
    /** 端末に保存するプッシュトークンの登録記録 */
    public static class PushRegistration {
        /**
         * Fields start as "" and this class only fills them through nonNullString, optString
         * defaults or copies of such records, so the equals calls here never meet null.
         */
        public String serverUrl = "";
        public String userName = "";
        public String userPass = "";
        public String sku = "";
        public String versionInfo = "";
        public String token = "";

        /**
         * sku is kept as DocumentViewUtils.encryptAes returns it, and token stays empty until
         * withToken sets one.
         */
        public static PushRegistration fromServerRecord(AccountRecord server, String versionInfo) {
            PushRegistration record = new PushRegistration();
            record.serverUrl = nonNullString(server.serverUrl);
            record.userName = nonNullString(server.userName);
            record.userPass = nonNullString(server.userPass);
            record.sku = nonNullString(DocumentViewUtils.encryptAes(server.sku));
            record.versionInfo = nonNullString(versionInfo);
            return record;
        }

        /**
         * scheduleSync takes this copy so that later changes to the caller's object cannot reach
         * the queued task.
         */
        PushRegistration withStoredToken() {
            return withToken(token);
        }

        /**
         * Returns a new record and leaves this one unchanged, so a record read from storage is
         * never modified in place.
         */
        PushRegistration withToken(String tokenIn) {
            PushRegistration record = new PushRegistration();
            record.serverUrl = serverUrl;
            record.userName = userName;
            record.userPass = userPass;
            record.sku = sku;
            record.versionInfo = versionInfo;
            record.token = nonNullString(tokenIn);
            return record;
        }

        /**
         * Compares every field; syncRegistration uses it to skip rewriting preferences when
         * nothing changed.
         */
        boolean isSameAs(PushRegistration other) {
            return other != null
                && serverUrl.equals(other.serverUrl)
                && userName.equals(other.userName)
                && userPass.equals(other.userPass)
                && sku.equals(other.sku)
                && versionInfo.equals(other.versionInfo)
                && token.equals(other.token);
        }
    }
    /**
     * This file holds only the registration JSON; the prompt flag lives in global.prefs instead.
     */
    private static final String prefName = "prefPushToken";
    // 登録状態を保持するキー。tokenもアカウント情報と一緒に保存します。
    private static final String keyRegistration = "PushTokenRegistration";
    // 通知許可の説明を表示済みかを記録するキー
    private static final String keyAuthPromptVersion = "PushAuthPromptShownVersion";
    // 通知許可の説明を一度だけ表示するためのフラグ
    private static boolean authPromptShown = false;
    // FCMから受け取った最新トークンの一時保持
    private static String pendingToken = "";
    /**
     * One worker runs every sync, unregister and token task in submission order, so they never
     * overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 現在のアカウント情報を保存し、サーバーへトークン登録を試みます。
     */
    public static void scheduleSync(AppGlobal global, PushRegistration record) {
        if (global == null || record == null) return;
        // 登録処理は専用スレッドで行う。
        final PushRegistration snapshot = record.withStoredToken();
        executor.execute(() -> syncRegistration(global, snapshot));
    }

    private static void syncRegistration(AppGlobal global, PushRegistration record) {
        // A record without server or user is never registered, and the stored state is left as it
        // was.
        if (record.serverUrl.isEmpty() || record.userName.isEmpty()) return;

        // The token comes from onTokenChanged, not from the caller's record, and is "" until a
        // token has arrived in this process.
        String token = pendingToken;
        PushRegistration old = readRegistration(global);
        if (old != null) {
            boolean sameServer = old.serverUrl.equals(record.serverUrl);
            boolean sameUser = old.userName.equals(record.userName);
            boolean sameToken = old.token.equals(token);

            // Nothing is posted when server, user and token all match, but the record is still
            // re-saved if the password, sku or version info changed.
            if (sameServer && sameUser && sameToken) {
                PushRegistration toSave = record.withToken(token);
                if (!toSave.isSameAs(old)) {
                    saveRegistration(global, toSave);
                }
                if (!token.isEmpty()) showAuthPrompt(global);
                return;
            }

            // サーバーが変わったときは、古い登録を解除する。
            if (!sameServer)
                postToken(global, old, old.token, true);
        }

        // With no token yet the account is saved with an empty token; when one arrives,
        // onTokenChanged's deletion of "" is a no-op and it registers the new token for this
        // account.
        if (token.isEmpty()) {
            saveRegistration(global, record.withToken(""));
            return;
        }

        // The record is saved only when the server answered ok; on failure the previous record
        // stays, so the next sync sees a mismatch and posts again.
        if (postToken(global, record, token, false)) {
            saveRegistration(global, record.withToken(token));
            showAuthPrompt(global);
        }
    }

    /**
     * 指定したサーバーとユーザーの登録を解除します。
     */
    public static void unregister(AppGlobal global, String serverUrl, String userName) {
        if (global == null) return;

        // Nulls become "" so the equals calls in removeIfMatches cannot throw.
        String targetServer = nonNullString(serverUrl);
        String targetUser = nonNullString(userName);
        executor.execute(() -> removeIfMatches(global, targetServer, targetUser));
    }

    /**
     * 最新のFCMトークンを受け取り、登録中のアカウントがあればサーバーへ反映します。
     */
    public static void updateToken(AppGlobal global, String token) {
        if (global == null) return;

        final String newToken = nonNullString(token);
        executor.execute(() -> onTokenChanged(global, newToken));
    }

    private static void removeIfMatches(AppGlobal global, String serverUrl, String userName) {
        PushRegistration old = readRegistration(global);
        // Only the currently stored server and user can be unregistered; any other request is
        // ignored.
        if (old == null|| !old.serverUrl.equals(serverUrl)|| !old.userName.equals(userName)) {
            return;
        }
        // The record is cleared whatever the server answers; with an empty stored token postToken
        // sends nothing.
        postToken(global, old, old.token, true);
        clearRegistration(global);
    }

    private static void onTokenChanged(AppGlobal global, String newToken) {
        // Kept even when no account is stored, so a later syncRegistration can register with it.
        pendingToken = newToken;
        PushRegistration old = readRegistration(global);
        if (old == null) return;
        String oldToken = old.token;
        if (oldToken.equals(newToken)) return;
        // The old token is deleted first, which is a no-op when it is empty, then the new one is
        // posted; on failure the record is saved with an empty token so the next sync tries again.
        postToken(global, old, oldToken, true);
        boolean registered = postToken(global, old, newToken, false);
        saveRegistration(global, old.withToken(registered ? newToken : ""));
        if (registered) showAuthPrompt(global);
    }

    private static void showAuthPrompt(AppGlobal global) {
        // 通知許可の説明ダイアログをメインスレッドで一度だけ表示する。
        global.postToMain(
            () -> {
                // Both the in-memory flag and the value 1 written by markPromptShown must be
                // unset; the in-memory flag alone stops repeats within this process.
                if(!authPromptShown&& global.prefs.getInt(keyAuthPromptVersion,0) != 1) {
                    authPromptShown=true;
                    global.isFirstRun = true;
                    global.showPushPermissionDialog();
                }
            }
        );
    }
    /** 説明ダイアログの表示済みフラグを戻す。 */
    public static void resetPromptShown() {
        // The prompt can then appear again in this process, but only while markPromptShown has not
        // stored 1.
        authPromptShown = false;
    }

    /** 説明ダイアログを表示済みとして記録する。 */
    public static void markPromptShown(AppGlobal global) {
        global.prefs.putInt(keyAuthPromptVersion, 1);
    }

    private static void clearRegistration(Context ctx) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next readRegistration already sees the removal.
        prefs(ctx).edit().remove(keyRegistration).apply();
    }

    /**
     * The JSON keys, including "serverURL", must match those readRegistration reads.
     */
    private static void saveRegistration(Context ctx, PushRegistration record) {
        try {
            JSONObject data = new JSONObject();
            data.put("serverURL", record.serverUrl);
            data.put("userName", record.userName);
            data.put("userPass", record.userPass);
            data.put("sku", record.sku);
            data.put("versionInfo", record.versionInfo);
            data.put("token", record.token);
            prefs(ctx).edit().putString(keyRegistration, data.toString()).apply();
        } catch (Exception e) {
            // If saving fails, the previously saved record stays in place.
            LogUtil.logError("PushToken 登録記録を保存できませんでした："+e.getLocalizedMessage());
        }
    }

    private static PushRegistration readRegistration(Context ctx) {
        String saved = prefs(ctx).getString(keyRegistration, "");
        // An empty value means nothing is registered; unreadable JSON is logged and treated the
        // same way.
        if (saved.isEmpty()) return null;
        try {
            JSONObject data = new JSONObject(saved);
            PushRegistration record = new PushRegistration();
            record.serverUrl = data.optString("serverURL", "");
            record.userName = data.optString("userName", "");
            record.userPass = data.optString("userPass", "");
            record.sku = data.optString("sku", "");
            record.versionInfo = data.optString("versionInfo", "");
            record.token = data.optString("token", "");
            return record;
        } catch (Exception e) {
            LogUtil.logError("PushToken 登録記録を読み込めませんでした："+e.getLocalizedMessage());
            return null;
        }
    }

    /** 保存済みの登録からサーバーURLとユーザー名だけを取り出します。 */
    public static PushRegistration loadValidRegistration(Context ctx) {
        PushRegistration record = readRegistration(ctx);
        if (record == null) return null;

        if (record.serverUrl.isEmpty()|| record.userName.isEmpty()) return null;

        // Only server URL and user name are copied, so callers such as buildPushUri never receive
        // the password, sku or token.
        PushRegistration normalized = new PushRegistration();
        normalized.serverUrl = record.serverUrl;
        normalized.userName = record.userName;
        return normalized;
    }

    private static boolean postToken(AppGlobal global, PushRegistration record, String token, boolean invalidate) {
        // An empty server or token counts as failure without any request, which makes deleting an
        // empty old token a no-op.
        if (record.serverUrl.isEmpty()|| token.isEmpty()) return false;

        String query;
        String body;
        try {
            // Account credentials go in the query string and the token in the form body, and
            // "&del=1" turns a registration into a deletion.
            query = record.serverUrl
                + "json/postPushToken.php?usr=" + URLEncoder.encode(record.userName, "utf-8")
                + "&psw=" + URLEncoder.encode(record.userPass, "utf-8")
                + "&gst=0"
                + "&sku=" + URLEncoder.encode(record.sku, "utf-8")
                + "&versionInfo=" + URLEncoder.encode(record.versionInfo, "utf-8");
            body = "tkn=" + URLEncoder.encode(token, "utf-8")
                + "&pf=" + 2
                + (invalidate ? "&del=1" : "");
        } catch (UnsupportedEncodingException ignored) {
            return false;
        }

        LogUtil.logDebugWithTag("PushToken", "postPushToken(" + (invalidate ? "del":"add") + ")");
        String text = null;
        // At most two attempts, retrying only when postText returns null; a reply that is not "ok"
        // is not retried.
        for (int i = 0; i < 2; i++) {
            text = global.postText(query, body);
            if (text != null) break;
        }
        if (text == null) return false;

        try {
            // Success requires a JSON reply whose result is exactly "ok"; a reply that is not JSON
            // counts as failure.
            String result = new JSONObject(text).optString("result", "");
            LogUtil.logDebugWithTag("PushToken", "postPushToken result: " + result);
            return result.equals("ok");
        } catch (Exception ignored) {}
        return false;
    }

    /** FCM登録トークンを取得して反映します。 */
    public static void fetchFcmToken(AppGlobal global) {
        if (global == null) return;
        // The Tasks listener added without an executor runs on the main thread, and updateToken
        // then moves the work onto the worker thread.
        FirebaseMessaging.getInstance()
            .getToken()
            .addOnCompleteListener(
                task -> {
                    if (!task.isSuccessful()) {
                        LogUtil.logDebugWithTag("PushToken",
                                "FCM登録トークンを取得できませんでした：" + task.getException());
                        return;
                    }
                    updateToken(global, task.getResult());
                }
            );
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private static String nonNullString(String value) {
        return value != null ? value : "";
    }
}
