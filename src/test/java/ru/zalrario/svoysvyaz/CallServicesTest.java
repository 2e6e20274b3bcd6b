/*
 * canShowFullScreenCall, the ongoing-call service started and stopped through
 * CallForeground, and a new FCM token reaching the page.
 */
package ru.zalrario.svoysvyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * A plain launch is enough here: every test reaches the services only through plugin calls or by
 * building the messaging service itself.
 */
public class CallServicesTest extends AppTestBase {
    @Before
    public void start() {
        launch(new Intent());
    }

    @Test
    public void canShowFullScreenCallAsksTheNotificationManager() throws Exception {
        call("CallForeground", "canShowFullScreenCall", new JSObject());
        // Robolectric's notification manager grants no full-screen intents; below Android 14 the
        // plugin would answer true without asking.
        assertFalse(responses.get(0).getBool("allowed"));
    }

    /**
     * The title of the notification the service last put in the foreground, where the partner's
     * name appears.
     */
    private static String title(CallForegroundService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void ongoingCallHoldsForegroundAndWakeLockUntilStopped() throws Exception {
        // partnerName flows into the ongoing-call notification title as "Звонок с Анна". The
        // service runs only when runNextStartedService runs it.
        call("CallForeground", "start", new JSObject().put("partnerName", "Анна"));
        ServiceController<CallForegroundService> ongoing = runNextStartedService(CallForegroundService.class);
        assertEquals("Звонок с Анна", title(ongoing.get()));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            ongoing.get().getForegroundServiceType());
        // The latest wake lock is the one the service acquired while starting, and it stays held
        // while the call goes on.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // stop only asks the system to stop the service. The test then destroys it as the system
        // would, and the wake lock is released only then.
        call("CallForeground", "stop", new JSObject());
        assertNextStoppedService(CallForegroundService.class);
        ongoing.destroy();
        assertFalse(wakeLock.isHeld());

        // Without partnerName, the title falls back on "Собеседник".
        call("CallForeground", "start", new JSObject());
        assertEquals("Звонок с Собеседник", title(runNextStartedService(CallForegroundService.class).get()));
    }

    @Test
    public void newTokenReachesThePage() throws Exception {
        call("FirebaseMessaging", "addListener", new JSObject().put("eventName", "tokenReceived"));
        // A token from the messaging service goes to the page as a tokenReceived event carrying
        // the token.
        Robolectric.buildService(SvoyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", responses.get(0).getString("token"));
    }
}
