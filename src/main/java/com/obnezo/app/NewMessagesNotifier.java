/*
 * onNewMessagesReceived posts one notification under a fixed id, so each new post replaces the one
 * before. It reads the total unread count from the conversation manager and creates the channel
 * first on Android 8.0 and later. cancel removes the notification by the same id.
 */
package com.obnezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obnezo.sdk.app.AppEventListener;
import com.obnezo.sdk.app.AppManager;

/**
 * The app's AppEventListener (meta-data idtm_eventlistener_class): when messages from others
 * arrive outside the open chat, it posts a notification that opens the home screen. The home
 * screen takes it away.
 */
public class NewMessagesNotifier extends AppEventListener {
    private static final String TAG = "app_NewMessagesNotifier";

    /**
     * The same id is used by notify and cancel, so there is never more than one of these
     * notifications.
     */
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "messages";

    /**
     * Created by the SDK's service, by name.
     */
    public NewMessagesNotifier() {
    }

    @Override
    public void onNewMessagesReceived() {
        Context context = getContext();
        // AppManager is initialised before the conversation manager is read.
        AppManager.getInstance().init(context.getApplicationContext());
        int unread = AppManager.getConversationManager().getTotalUnreadMessageCount();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android 8.0; creating an existing channel again leaves
            // the user's settings for it unchanged.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes any screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused for every
        // post.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_notification_title))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        // With 0 unread only the title shows; with 3, the text carries the count and the
        // notification number is 3.
        if (unread > 0) {
            builder.setContentText(context.getResources().getString(R.string.app_notification_unread, unread))
                    .setNumber(unread);
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Takes the notification away.
     */
    static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }
    }
}
