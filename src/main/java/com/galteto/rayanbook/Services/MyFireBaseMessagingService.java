/*
 * Handles Firebase Cloud Messaging callbacks for incoming data messages and token refreshes. For
 * each message it first prepares a notification builder, tied to a high-importance channel on API
 * 26 and later and built the legacy way below that. It then acts only when the data map's "status"
 * is "support". In that case it stores "content" as a SupportTable row with type 2, sends the
 * MY_CUSTOM_INTENT broadcast and posts a notification that opens SupportActivity. A refreshed
 * token is stored through SessionManager.
 */
package com.galteto.rayanbook.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galteto.rayanbook.Activities.SupportActivity;
import com.galteto.rayanbook.DBOs.SupportTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.SessionManager;

import java.lang.ref.WeakReference;

public class MyFireBaseMessagingService extends FirebaseMessagingService {

    /**
     * Both fields are reassigned on every received message; nothing from an earlier message is
     * reused.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Action of the broadcast sent after a support message is saved; a receiver must register for
     * this exact string.
     */
    public static String  MY_CUSTOM_INTENT = "com.galteto.rayanbook.custom_support_intent";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.e("rayanbook", "message recieved : " + message.getData().toString());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating a channel with an id that already exists does
        // not add a duplicate.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("rayan_fcm_channel", "my_rayan_channel", importance);
            notificationManager.createNotificationChannel(mChannel);

            notificationBuilder = new NotificationCompat.Builder(this, mChannel.getId());
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        // Messages without a "status" key are dropped after the builder is prepared: nothing is
        // stored or shown.
        if( message.getData() != null && message.getData().containsKey("status"))
        {
            // Any status other than "support" also falls through without effect.
            if(message.getData().get("status").equals("support")){

                // The row is saved before the broadcast, so a receiver that reads SupportTable
                // when the broadcast arrives already finds the new message.
                SupportTable supportTable = new SupportTable();
                supportTable.type = 2;
                supportTable.text = message.getData().get("content");
                supportTable.save();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(MY_CUSTOM_INTENT);
                sendBroadcast(broadcastIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT makes every support notification share
                // one PendingIntent for SupportActivity.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), SupportActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

                // Chooses the value passed to setPriority according to the SDK level.
                int priority;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    priority = NotificationManager.IMPORTANCE_HIGH;
                }
                else {
                    priority = Notification.PRIORITY_MAX;
                }

                notificationBuilder
                        .setContentTitle("پیام جدید از سمت پشتیبانی")
                        .setContentText(message.getData().get("content"))
                        .setSmallIcon(R.drawable.notif_icon)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setAutoCancel(true)
                        .setPriority(priority)
                ;

                // The fixed id 2 makes each new support notification replace the previous one
                // instead of stacking.
                notificationManager.notify(2, notificationBuilder.build());
            }
        }
    }
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        // The service itself, wrapped in a weak reference, serves as SessionManager's context for
        // saving the new token.
        SessionManager sessionManager = new SessionManager(new WeakReference<>(this));
        sessionManager.setFcmId(refreshedToken);
    }
}
