/*
 * Rings for an incoming call: started with the call's ids and caller name, it runs in the
 * foreground with the CallStyle notification from CallNotificationFactory, whose open intent is
 * also its full-screen intent, and plays the call ringtone in a loop. Destroyed, it stops the
 * ringing and removes the notification. start lets a failure reach the caller, which falls back on
 * a plain notification.
 */
package ru.zalrario.svoysvyaz;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class IncomingCallAlertService extends Service {
    private MediaPlayer ringtone;

    public static void start(Context context, String callId, String callerName, String chatId, String callerId) {
        Intent intent = new Intent(context, IncomingCallAlertService.class)
            .putExtra("callId", callId)
            .putExtra("callerName", callerName)
            .putExtra("chatId", chatId)
            .putExtra("callerId", callerId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, IncomingCallAlertService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = CallNotificationFactory.createForegroundCallNotification(
            this,
            intent.getStringExtra("callId"),
            intent.getStringExtra("callerName"),
            intent.getStringExtra("chatId"),
            intent.getStringExtra("callerId")
        );
        // The open intent doubles as the full-screen intent, which shows MainActivity over the lock
        // screen.
        notification.fullScreenIntent = notification.contentIntent;
        startForeground(CallNotificationFactory.NOTIFICATION_ID, notification);
        if (ringtone == null) {
            ringtone = MediaPlayer.create(this, R.raw.call_ringtone);
            if (ringtone != null) {
                ringtone.setLooping(true);
                ringtone.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone.release();
            ringtone = null;
        }
        CallNotificationFactory.cancel(this);
        super.onDestroy();
    }
}
