/*
 * Turns notification data, either an FCM data message map or the extras of a tapped notification's
 * Intent, into a deep-link Uri built on the configured endpoint. buildPushUri checks type, server,
 * code and page in turn and returns null at the first hard failure. It then takes the user name
 * from the stored push registration when that server matches, otherwise from the newest local
 * account for the server. PushExtras puts both data sources behind one getString that never
 * returns null, so the checks only need to test for empty strings.
 */
package jp.co.renvevo.SideBooks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.account.AccountRecord;
import app.account.DocumentDatabase;
import app.document.NotificationSetup;
import app.notification.ChannelFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.TorviVex.SideBooks.DocumentView.LogUtil;

/**
 * FCMデータメッセージや通知タップ時のIntent Extrasから、設定済みのエンドポイント、アカウント、対象コードを使って
 * ディープリンクへ変換するための共通ロジック。
 *
 * 期待する通知Extras:
 * - server: サーバーURL
 * - type: folder / file
 * - cd: フォルダコードまたはファイルコード
 * - page: 表示ページ
 *
 * 生成するURL形式:
 * endpoint?server=&user=&plainid=true&add=true&(folder|file)=cd&page=page
 */

public abstract class PushLinkBuilder {

    /**
     * 通知データから遷移用Uriを生成します。通知データが不正な場合はnullを返します。
     */
    public static Uri buildPushUri(AppGlobal global, PushExtras data) {
        if (global == null || data == null) return null;
        String server = data.getString("server");
        String type = data.getString("type");
        String cd = data.getString("cd");
        String page = data.getString("page");
        // getString never returns null, so this equals cannot throw; anything other than "folder"
        // or "file", including an empty value, is rejected just below.
        boolean isFolder = type.equals("folder");
        if (!isFolder && !type.equals("file")) {
            LogUtil.logDebugWithTag(
                "Push",
                "通知の遷移なし：対象の種別が不正(" + type + ")"
            );
            return null;
        }

        if (server.isEmpty()) {
            LogUtil.logDebugWithTag(
                "Push",
                "通知の遷移なし：サーバーの指定がない"
            );
            return null;
        }
        if(!server.endsWith("/"))server=server+"/";

        // Only ASCII letters and digits pass, and containsOnly is false for empty input, so a
        // missing cd also aborts here.
        if (!containsOnly(cd, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz")) {
            LogUtil.logDebugWithTag(
                "Push",
                "通知の遷移なし：対象のコードが不正(" + cd + ")"
            );
            return null;
        }
        // A bad page is dropped instead of aborting; nine digits at most means the largest
        // accepted value, 999999999, still fits in an int, while "1234567890" is ignored.
        if (!page.isEmpty() && (!containsOnly(page, "0123456789") || page.length() > 9)) {
            LogUtil.logDebugWithTag(
                "Push",
                "通知のページ指定を無視：ページ番号が不正(" + page + ")"
            );
            page = "";
        }

        String userName = "";

        // sameServer ignores the scheme, letter case and the trailing slash; on a match the stored
        // URL replaces the notification's, so the link uses the exact form the account was
        // registered with.
        PushTokenManager.PushRegistration registration = PushTokenManager.loadValidRegistration(global);
        if (registration != null && sameServer(registration.serverUrl, server)) {
            server = registration.serverUrl;
            userName = registration.userName;
        } else {
            // The database is closed in finally even if a lookup throws; a negative account ID
            // means no account for this server and leaves userName empty.
            DocumentDatabase db = new DocumentDatabase(global, global.databaseName);
            try {
                int accountId = db.findLatestAccountID(server);
                if (accountId >= 0) {
                    AccountRecord account = db.getAccount(accountId);
                    if (account != null) {
                        server = account.serverUrl;
                        userName = account.userName;
                    }
                }
            } finally {
                db.close();
            }
        }

        if (userName.isEmpty()) {
            LogUtil.logDebugWithTag(
                "Push",
                "通知の遷移なし：サーバー(" + server + ")のアカウントが端末にない"
            );
            return null;
        }

        String url;
        try {
            url = global.prefs.endpoint
                + "?server=" + URLEncoder.encode(server, "utf-8")
                + "&user=" + URLEncoder.encode(userName, "utf-8")
                + "&plainid=true"
                + "&add=true"
                + "&" + (isFolder ? "folder" : "file") + "=" + URLEncoder.encode(cd, "utf-8");
            if (!page.isEmpty())
                url += "&page=" + URLEncoder.encode(page, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Android ではUTF-8がサポートされるため発生しにくい。
            return null;
        }

        Uri uri = Uri.parse(url);
        // A URL without a host, such as one built on an empty or relative endpoint, is treated as
        // unusable.
        if (uri == null || uri.getHost() == null) {
            LogUtil.logDebugWithTag(
                "Push",
                "通知の遷移なし：URLを合成できない(" + url + ")"
            );
            return null;
        }
        return uri;
    }

    /**
     * システム通知チャンネルを作成します。API 26未満では何もしません。
     */
    public static void createNotificationChannel(Context ctx) {
        // Notification channels exist only from API 26, so older versions return before touching
        // NotificationManager.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationSetup.prepare(ctx);
        nm.createNotificationChannel(ChannelFactory.create(
            ctx.getString(R.string.NotificationChannelName),
            ctx.getString(R.string.NotificationChannelDescription),
            NotificationManager.IMPORTANCE_HIGH
        ));
    }

    private static String normalizeServer(String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) return "";
        String url = serverUrl.replaceFirst("(http://|https://)", "");
        if (!url.endsWith("/")) url += "/";
        return url;
    }

    /**
     * False for null or empty input, so it doubles as a presence check; otherwise every character
     * must appear in chars.
     */
    private static boolean containsOnly(String value, String chars) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (chars.indexOf(value.charAt(i)) < 0) return false;
        }
        return true;
    }

    /**
     * Two empty or missing URLs never count as the same server.
     */
    private static boolean sameServer(String left, String right) {
        String normalizedLeft = normalizeServer(left);
        String normalizedRight = normalizeServer(right);
        return !normalizedLeft.isEmpty() && !normalizedRight.isEmpty() && normalizedLeft.equalsIgnoreCase(normalizedRight);
    }

    /**
     * Exactly one of bundle and values is set, chosen by the constructor used.
     */
    public static class PushExtras {
        private final Bundle bundle;
        private final Map values;

        public PushExtras(Map valuesIn) {
            values = valuesIn;
            bundle = null;
        }

        public PushExtras(Bundle bundleIn) {
            values = null;
            bundle = bundleIn;
        }

        /**
         * Map values are cast straight to String; a missing key, or a Bundle value of another
         * type, reads as "".
         */
        public String getString(String key) {
            if (values != null) {
                String value = (String)values.get(key);
                return value != null ? value : "";
            }
            if (bundle == null) return "";
            Object value = bundle.get(key);
            return value instanceof String ? (String)value : "";
        }

        /**
         * page is optional and is not checked.
         */
        public boolean isValid() {
            return !getString("server").isEmpty()
                && !getString("type").isEmpty()
                && !getString("cd").isEmpty();
        }

        /**
         * Copies all four keys as strings, with missing ones written as "", so the receiving
         * Intent's extras can be read back through PushExtras(Bundle).
         */
        public void fillIntent(Intent intent) {
            intent.putExtra("server", getString("server"));
            intent.putExtra("type", getString("type"));
            intent.putExtra("cd", getString("cd"));
            intent.putExtra("page", getString("page"));
        }
    }
}
