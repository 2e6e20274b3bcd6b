/*
 * Builds the incoming-call notification with accept, decline and open actions. show posts it
 * directly. createForegroundCallNotification returns a CallStyle version for a service to post.
 * cancel removes it by the shared id. Every notification first makes sure its channel exists. Each
 * action is a PendingIntent to MainActivity that carries the call's ids and the action name.
 */
package ru.zalrario.svoysvyaz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

public final class CallNotificationFactory {
    /**
     * ensureChannel skips creation when a channel with this id already exists, so its settings
     * apply only the first time it runs.
     */
    public static final String CHANNEL_ID = "calls-fcm-v2";
    /**
     * show and cancel share this id, and it is also the base for the three PendingIntent request
     * codes.
     */
    public static final int NOTIFICATION_ID = 7402;

    private CallNotificationFactory() {}

    public static void show(
        Context context,
        String callId,
        String callerName,
        String chatId,
        String callerId
    ) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without a NotificationManager, show does nothing.
        if (manager == null) return;

        Notification notification = createNotification(context, callId, callerName, chatId, callerId, false);
        if (notification != null) manager.notify(NOTIFICATION_ID, notification);
    }

    public static Notification createForegroundCallNotification(
        Context context,
        String callId,
        String callerName,
        String chatId,
        String callerId
    ) {
        // Only this entry point asks for CallStyle; show always uses plain action buttons.
        return createNotification(context, callId, callerName, chatId, callerId, true);
    }

    private static Notification createNotification(
        Context context,
        String callId,
        String callerName,
        String chatId,
        String callerId,
        boolean useCallStyle
    ) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return null;
        ensureChannel(context, manager);

        // Request codes 7402, 7403 and 7404 keep the three PendingIntents separate, and
        // FLAG_UPDATE_CURRENT refreshes their extras for each new call.
        PendingIntent openIntent = createIntent(context, callId, callerName, chatId, callerId, "tap", NOTIFICATION_ID);
        PendingIntent declineIntent = createIntent(context, callId, callerName, chatId, callerId, "decline", NOTIFICATION_ID + 1);
        PendingIntent acceptIntent = createIntent(context, callId, callerName, chatId, callerId, "accept", NOTIFICATION_ID + 2);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);

        // Maximum priority matters before O; from O onward the high-importance channel decides.
        // Ongoing keeps the user from swiping it away.
        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Входящий звонок")
            .setContentText(callerName + " звонит вам")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openIntent);

        // CallStyle adds its own answer and decline buttons from the same two intents; otherwise
        // two explicit actions carry them.
        if (useCallStyle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person caller = new Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .build();
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller, declineIntent, acceptIntent));
        } else {
            builder
                .addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.sym_action_call),
                    "Принять",
                    acceptIntent
                ).build())
                .addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel),
                    "Отклонить",
                    declineIntent
                ).build());
        }

        return builder.build();
    }

    public static void cancel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    private static void ensureChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Входящий звонок с действиями ответа и отклонения");
        channel.enableVibration(true);
        // The pattern starts at once, vibrates 900 ms, pauses 450 ms, then vibrates 900 ms.
        channel.setVibrationPattern(new long[] { 0, 900, 450, 900 });
        // The notification's content is shown on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private static PendingIntent createIntent(
        Context context,
        String callId,
        String callerName,
        String chatId,
        String callerId,
        String actionId,
        int requestCode
    ) {
        // The action string includes actionId, so the three intents differ. CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity, and CallForegroundPlugin reads
        // incomingCallAction, callId, chatId and callerId from the intent.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(context.getPackageName() + ".FCM_CALL_" + actionId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("showIncomingCall", true);
        intent.putExtra("incomingCallAction", actionId);
        intent.putExtra("callId", callId);
        intent.putExtra("callerName", callerName);
        intent.putExtra("chatId", chatId);
        intent.putExtra("callerId", callerId);
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
