/*
 * Turns push text messages into system notifications that reopen the app when tapped.
 * addXGNotification parses the message's custom JSON into a server message object and wraps the
 * raw JSON in a params object. It cuts the body text at the first '#' and passes everything to
 * addNotification, keyed by the message's bid. addNotification stores the context and
 * NotificationManager on the shared instance, and makeBuilder then reads that stored context to
 * build a launcher intent carrying the params as JSON in its data URI. onNotificationClick parses
 * such a URI back into a params object.
 */
package com.ixlerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cslz.fentero.agentbackstage.R;
import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushTextMessage;
import com.ixlerix.vo.EBOXGNotificationParamsVO;
import com.ixlerix.vo.EBOXGServerMsgVO;

public class ABXGNotificationCtrl {
    private static ABXGNotificationCtrl INSTANCE = null;

    private NotificationManager notifiManager;
    private Context context;

    /**
     * Creates the shared instance on first call; later calls return the same object, which keeps
     * the cached manager and context.
     */
    public static ABXGNotificationCtrl getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ABXGNotificationCtrl();
        }

        return INSTANCE;
    }

    public void addXGNotification(Context pContext, XGPushTextMessage message) {
        String content = message.getCustomContent();

        // Messages with null or empty custom content produce no notification.
        if (content != null && !content.isEmpty()) {
            Log.i("agent_flutter_app", "服务器推送的数据>>>>>>>>>>>>>>" + content);
            Gson gson = new Gson();
            EBOXGServerMsgVO msgVO;
            // A payload that Gson cannot read as the message object is logged and dropped, so no
            // notification is shown.
            try {
                msgVO = gson.fromJson(content, EBOXGServerMsgVO.class);
            } catch (Exception e) {
                Log.i("agent_flutter_app", "服务器推送数据异常，无法转换json");
                return;
            }

            /* 保存服务器推送的消息数据 */
            EBOXGNotificationParamsVO notiMsgVO = new EBOXGNotificationParamsVO();
            notiMsgVO.paramObject = content;

            msgVO.getT();

            String orrString = message.getContent();
            // A limit of 2 splits only at the first '#': "Hi#a#b" gives ["Hi", "a#b"] and the body
            // is "a#b"; text with no '#' gives one element and is used whole.
            String[] contents = orrString.split("#", 2);
            String msgContent = orrString;
            if (contents.length >= 2) {
                msgContent = contents[1];
            }

            // The bid is the notification id, so a later push with the same bid replaces the
            // earlier notification; these are never ongoing and always use sound and vibration.
            addNotification(pContext, msgVO.getBid(), message.getTitle(), msgContent, notiMsgVO, false, true, true, null);
        }
    }

    public void addNotification(Context context, int notificationId, String title, String msg, EBOXGNotificationParamsVO paramsVO, boolean isOngoing, boolean enableSound, boolean enableVive, Uri customSound) {
        this.context = context;
        // The manager is looked up once and reused, but the context is replaced on every call.
        if (this.notifiManager == null) {
            this.notifiManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification.Builder builder = makeBuilder(title, msg, paramsVO, isOngoing, enableSound, enableVive, customSound);

        Notification notification = builder.build();

        notifiManager.notify(notificationId, notification);
    }

    private Notification.Builder makeBuilder(String title, String msg, EBOXGNotificationParamsVO paramsVO, boolean isOngoing, boolean enableSound, boolean enableVive, Uri customSound) {
        String pkgName = context.getPackageName();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (paramsVO != null) {
            // The params are serialized with Gson and stored as the intent data;
            // onNotificationClick does the reverse.
            Uri data = Uri.parse(new Gson().toJson(paramsVO));
            intent.setData(data);       //设置Uri的data
        }
        intent.putExtra("afbNotification", "click");
        int flags;
        // Every notification uses request code 0 for the same intent, so they share one
        // PendingIntent; the flag chooses between updating it in place and cancelling and
        // recreating it.
        if (isOngoing) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher);

        // Ongoing notifications stay after a tap and cannot be swiped away; others dismiss
        // themselves on tap.
        if (isOngoing) {
            builder.setOngoing(true).setAutoCancel(false);
        } else {
            builder.setAutoCancel(true);
        }

        if (enableSound) {
            // Without a custom sound the system default sound is used.
            if (customSound == null) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                builder.setSound(customSound);
            }
        }

        if (enableVive) {
            // Durations in milliseconds alternate off and on: wait 300, vibrate 100, wait 300,
            // vibrate 100.
            long[] vibrate = {300, 100, 300, 100};
            builder.setVibrate(vibrate);
        }

        return builder;
    }

    public void onNotificationClick(Uri uri) {
        Log.i("agent_flutter_app", "onNotificationClick:" + uri.toString());
        Gson gson = new Gson();

        EBOXGNotificationParamsVO paramsVO = gson.fromJson(uri.toString(), EBOXGNotificationParamsVO.class);
    }

}
