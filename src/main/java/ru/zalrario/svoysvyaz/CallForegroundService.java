/*
 * Keeps an audio call alive in the background: when started, it posts an ongoing "active call"
 * notification as a foreground service and holds a partial wake lock. Its notification channel is
 * created once in onCreate. Every start command rebuilds the notification with the partner name
 * from the intent. The wake lock is released only when the service is destroyed.
 */
package ru.zalrario.svoysvyaz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class CallForegroundService extends Service {
    private static final String CHANNEL_ID = "active-call";
    /**
     * This id differs from the one in CallNotificationFactory, so the ongoing-call and
     * incoming-call notifications never replace each other.
     */
    private static final int NOTIFICATION_ID = 7401;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra both end up as the placeholder name, because
        // createNotification also replaces null and empty names.
        String partnerName = intent == null ? "Собеседник" : intent.getStringExtra("partnerName");
        Notification notification = createNotification(partnerName);
        // From Q onward the foreground types are declared explicitly, here microphone and media
        // playback for call audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Every start command calls acquireWakeLock again; its guard keeps this to one held lock.
        acquireWakeLock();
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Активный звонок",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Показывается, пока продолжается аудиозвонок");
        // Low importance with no sound keeps this notification silent during the call.
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private Notification createNotification(String partnerName) {
        String name = partnerName == null || partnerName.isEmpty() ? "Собеседник" : partnerName;
        // Tapping the notification opens the app's launch activity; without one, the notification
        // has no tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = launchIntent == null
            ? null
            : PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);

        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Звонок с " + name)
            .setContentText("Аудиозвонок продолжается")
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true);

        if (contentIntent != null) builder.setContentIntent(contentIntent);
        return builder.build();
    }

    private void acquireWakeLock() {
        // This guard avoids creating a second lock. Because the lock is not reference-counted, the
        // single release in onDestroy frees it however many times acquire ran.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "svoysvyaz:CallAudio");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        // The held check keeps release from running on a lock that was never acquired or is
        // already freed.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
