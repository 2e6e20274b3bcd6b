/*
 * Receives FCM token and message events and forwards each one to the Capacitor messaging plugin.
 * It then handles incoming-call data messages natively: a message typed "incoming-call" with a
 * non-empty callId starts the alert service. If starting it throws, a call notification is shown
 * instead.
 */
package ru.zalrario.svoysvyaz;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.FirebaseMessagingPlugin;

import java.util.Map;

public class SvoyFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onCreate() {
    super.onCreate();
    FirebaseApp.initializeApp(this);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Forwarding failures are logged, not rethrown, so the service keeps running.
    try {
      FirebaseMessagingPlugin.onNewToken(token);
    } catch (Exception error) {
      Log.e("SvoyFirebaseMessaging", "Could not dispatch refreshed FCM token", error);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    try {
      // A plugin failure here still lets the incoming-call handling below run.
      FirebaseMessagingPlugin.onMessageReceived(message);
    } catch (Exception error) {
      Log.e("SvoyFirebaseMessaging", "Could not dispatch FCM message to Capacitor", error);
    }
    Map<String, String> data = message.getData();
    if (!"incoming-call".equals(data.get("type"))) {
      return;
    }
    String callId = data.get("callId");
    if (callId == null || callId.isEmpty()) {
      return;
    }
    // Missing fields get defaults, with chatId and callerId becoming empty strings.
    String callerName = data.getOrDefault("callerName", "Собеседник");
    String chatId = data.getOrDefault("chatId", "");
    String callerId = data.getOrDefault("callerId", "");
    try {
      IncomingCallAlertService.start(this, callId, callerName, chatId, callerId);
    } catch (Exception error) {
      Log.e("SvoyFirebaseMessaging", "Could not display incoming call", error);
      // Falls back to a plain notification when the alert service cannot be started.
      CallNotificationFactory.show(this, callId, callerName, chatId, callerId);
    }
  }
}
