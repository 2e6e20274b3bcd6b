/*
 * The incoming-call alert started and stopped through the CallForeground
 * plugin and by FCM messages, and the notification's buttons reaching the page.
 */
package ru.zalrario.svoysvyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class IncomingCallTest extends AppTestBase {
    /**
     * Each MediaPlayer created after setup is recorded, so players.get(0) is the ringtone the
     * alert service made in onStartCommand.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUpRingtone() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // The ringtone's resource URI is registered with the shadow player, 1200 ms long, so
        // MediaPlayer.create can open it and the player can be checked for playing and looping.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.call_ringtone),
            new ShadowMediaPlayer.MediaInfo(1200, 0));
        // The listener is set before launch, so no player made later can be missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch(new Intent());
    }

    /**
     * A call with all four extras set, so tests can check that each one reaches the notification
     * or the page unchanged.
     */
    private static JSObject fullCall() {
        return new JSObject().put("callId", "call-1").put("callerName", "Анна").put("chatId", "chat-7").put("callerId", "user-3");
    }

    @Test
    public void showIncomingCallRingsInTheForeground() throws Exception {
        // The plugin call resolves once as soon as the service is requested. The service itself
        // runs only when the test runs it.
        call("CallForeground", "showIncomingCall", fullCall());
        assertEquals(1, responses.size());

        IncomingCallAlertService service = runNextStartedService(IncomingCallAlertService.class).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification uses the same id that CallNotificationFactory.cancel later
        // removes.
        assertEquals(CallNotificationFactory.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // CallStyle shows the caller's name as the title.
        assertEquals(Notification.CallStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Анна", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Анна звонит вам", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The full-screen intent is set, since onStartCommand copies the open intent into it.
        assertNotNull(notification.fullScreenIntent);
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
    }

    @Test
    public void startIncomingCallAlertNeedsOnlyACallId() throws Exception {
        // A missing callId and an empty callId are rejected with the same message, and no service
        // is requested for either.
        call("CallForeground", "startIncomingCallAlert", new JSObject());
        call("CallForeground", "showIncomingCall", new JSObject().put("callId", ""));
        assertEquals(List.of("Call id is required", "Call id is required"), errors);
        assertNull(shadowOf(app).getNextStartedService());

        // With only a callId, the other extras are filled in: the caller name becomes "Собеседник"
        // and chatId becomes an empty string.
        call("CallForeground", "startIncomingCallAlert", new JSObject().put("callId", "call-2"));
        Intent started = nextStartedService(IncomingCallAlertService.class);
        assertEquals("call-2", started.getStringExtra("callId"));
        assertEquals("Собеседник", started.getStringExtra("callerName"));
        assertEquals("", started.getStringExtra("chatId"));
    }

    @Test
    public void stoppingTheAlertEndsRingingAndNotification() throws Exception {
        call("CallForeground", "showIncomingCall", fullCall());
        ServiceController<IncomingCallAlertService> alert = runNextStartedService(IncomingCallAlertService.class);
        // The notification is posted under NOTIFICATION_ID while the alert runs.
        assertNotNull(shadowOf(notifications).getNotification(CallNotificationFactory.NOTIFICATION_ID));

        // stopIncomingCallAlert only asks the system to stop the service. The ringing and
        // notification end in onDestroy, which the test runs: the player is stopped and released,
        // reaching END, and the notification is cancelled.
        call("CallForeground", "stopIncomingCallAlert", new JSObject());
        assertNextStoppedService(IncomingCallAlertService.class);
        alert.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertNull(shadowOf(notifications).getNotification(CallNotificationFactory.NOTIFICATION_ID));
    }

    @Test
    public void clearIncomingCallAlsoLeavesTheLockScreen() throws Exception {
        // A new intent with showIncomingCall puts the activity over the lock screen.
        // clearIncomingCall then both stops the alert service and undoes this.
        controller.newIntent(new Intent().putExtra("showIncomingCall", true));
        assertTrue(shadowOf(activity).getShowWhenLocked());

        call("CallForeground", "clearIncomingCall", new JSObject());
        assertNextStoppedService(IncomingCallAlertService.class);
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void clearIncomingCallBelowAndroid81ClearsTheWindowFlags() throws Exception {
        // With SDK_INT set to O, the activity uses the window flags rather than the activity's own
        // show-when-locked and turn-screen-on state. The mask checks that both flags are set.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        int lockScreenFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        controller.newIntent(new Intent().putExtra("showIncomingCall", true));
        idle();
        assertEquals(lockScreenFlags, activity.getWindow().getAttributes().flags & lockScreenFlags);

        // Clearing on this level rejects nothing and clears both flag bits.
        call("CallForeground", "clearIncomingCall", new JSObject());
        assertEquals(List.of(), errors);
        assertEquals(0, activity.getWindow().getAttributes().flags & lockScreenFlags);
    }

    @Test
    public void notificationTapsReachThePage() throws Exception {
        // The listener call stays open, so each notification tap that reaches the activity is sent
        // to the page as an incomingCallAction event.
        call("CallForeground", "addListener", new JSObject().put("eventName", "incomingCallAction"));
        Notification notification = CallNotificationFactory.createForegroundCallNotification(app, "call-1", "Анна", "chat-7", "user-3");
        // The answer and decline intents come from the CallStyle extras, and the open intent from
        // contentIntent. Their saved intents are delivered to the activity in that order, as taps
        // would deliver them.
        PendingIntent[] taps = {
            notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class),
            notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class),
            notification.contentIntent,
        };
        for (PendingIntent tap : taps) {
            controller.newIntent(shadowOf(tap).getSavedIntent());
        }
        // An intent without call extras sends no event, so there are still three responses.
        controller.newIntent(new Intent());

        assertEquals(3, responses.size());
        // The events come back in tap order, each with the ids of the call that built the
        // notification.
        String[] actions = { "accept", "decline", "tap" };
        for (int i = 0; i < 3; i++) {
            JSObject event = responses.get(i);
            assertEquals(actions[i], event.getString("actionId"));
            assertEquals("call-1", event.getString("callId"));
            assertEquals("chat-7", event.getString("chatId"));
            assertEquals("user-3", event.getString("callerId"));
        }
    }

    /**
     * The data alternates key and value, as "type", "incoming-call". An odd count runs past the
     * end of the array.
     */
    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    @Test
    public void incomingCallMessageStartsTheAlert() throws Exception {
        call("FirebaseMessaging", "addListener", new JSObject().put("eventName", "notificationReceived"));
        SvoyFirebaseMessagingService service = Robolectric.buildService(SvoyFirebaseMessagingService.class).create().get();

        // A message of another type, and an incoming-call message with an empty callId, start no
        // service.
        service.onMessageReceived(message("type", "chat-message", "callId", "call-1"));
        service.onMessageReceived(message("type", "incoming-call", "callId", ""));
        assertNull(shadowOf(app).getNextStartedService());

        // Missing fields are filled in: the caller name becomes "Собеседник" and callerId becomes
        // an empty string. All three messages reach the page as notificationReceived events,
        // including the two that started nothing.
        service.onMessageReceived(message("type", "incoming-call", "callId", "call-5", "chatId", "chat-2"));
        Intent started = nextStartedService(IncomingCallAlertService.class);
        assertEquals("call-5", started.getStringExtra("callId"));
        assertEquals("Собеседник", started.getStringExtra("callerName"));
        assertEquals("chat-2", started.getStringExtra("chatId"));
        assertEquals("", started.getStringExtra("callerId"));
        assertEquals(3, responses.size());
    }

    /** The system refuses to start a foreground service, as it does for an app in the background. */
    public static class RefusingMessagingService extends SvoyFirebaseMessagingService {
        /**
         * Here the refusal is thrown from startForegroundService, the call that
         * IncomingCallAlertService.start makes on Android 8 and above.
         */
        @Override
        public ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("foreground service start not allowed");
        }
    }

    @Test
    public void refusedAlertFallsBackOnAPlainNotification() {
        // Once the alert is refused, the messaging service posts a plain notification under
        // NOTIFICATION_ID with the caller's name from the message and two actions, accept first
        // and decline second.
        RefusingMessagingService service = Robolectric.buildService(RefusingMessagingService.class).create().get();
        service.onMessageReceived(message("type", "incoming-call", "callId", "call-6", "callerName", "Олег"));

        Notification notification = shadowOf(notifications).getNotification(CallNotificationFactory.NOTIFICATION_ID);
        assertEquals("Входящий звонок", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Олег звонит вам", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Принять", notification.actions[0].title);
        assertEquals("Отклонить", notification.actions[1].title);
    }
}
