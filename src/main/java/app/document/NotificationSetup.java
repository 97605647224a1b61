/*
 * Reads the push channel ID string resource and stores it in ChannelFactory, which needs it before
 * create is called.
 */
package app.document;

import android.content.Context;

import app.notification.ChannelFactory;

import jp.co.renvevo.SideBooks.R;

/**
 * 通知チャンネルを作る前の準備: プッシュ通知のチャンネルIDをリソースから読んで ChannelFactory に渡す。
 */
public abstract class NotificationSetup {
    public static void prepare(Context context) {
        ChannelFactory.setChannelId(context.getString(R.string.push_notification_channel_id));
    }
}
