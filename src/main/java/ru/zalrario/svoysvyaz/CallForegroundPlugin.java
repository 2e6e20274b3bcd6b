/*
 * Bridges the web layer to the native call services as the "CallForeground" Capacitor plugin. The
 * incoming-call methods start or stop IncomingCallAlertService with the call's ids and caller
 * name, and clearIncomingCall also undoes the activity's lock-screen display. The start and stop
 * methods control CallForegroundService for an ongoing call. Notification button taps come back
 * through handleOnNewIntent as "incomingCallAction" events.
 */
package ru.zalrario.svoysvyaz;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CallForeground")
public class CallForegroundPlugin extends Plugin {
    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        String callId = call.getString("callId", "");
        String callerName = call.getString("callerName", "Собеседник");
        String chatId = call.getString("chatId", "");
        String callerId = call.getString("callerId", "");
        // Only the call id is required; the other fields fall back to defaults, with a placeholder
        // for the caller name.
        if (callId.isEmpty()) {
            call.reject("Call id is required");
            return;
        }
        try {
            IncomingCallAlertService.start(getContext(), callId, callerName, chatId, callerId);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not show incoming call screen", e);
        }
    }

    /**
     * Starts the same service with the same arguments as showIncomingCall; only the rejection text
     * differs.
     */
    @PluginMethod
    public void startIncomingCallAlert(PluginCall call) {
        String callId = call.getString("callId", "");
        if (callId.isEmpty()) {
            call.reject("Call id is required");
            return;
        }
        try {
            IncomingCallAlertService.start(
                getContext(),
                callId,
                call.getString("callerName", "Собеседник"),
                call.getString("chatId", ""),
                call.getString("callerId", "")
            );
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not start incoming call alert", e);
        }
    }

    @PluginMethod
    public void stopIncomingCallAlert(PluginCall call) {
        // This stops the service without checking whether it is running and always resolves.
        IncomingCallAlertService.stop(getContext());
        call.resolve();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Only intents carrying an incomingCallAction extra, such as those built by
        // CallNotificationFactory, are relayed. The final true keeps the event until a listener is
        // attached.
        if (intent == null) return;
        String actionId = intent.getStringExtra("incomingCallAction");
        if (actionId == null) return;
        JSObject data = new JSObject();
        data.put("actionId", actionId);
        data.put("callId", intent.getStringExtra("callId"));
        data.put("chatId", intent.getStringExtra("chatId"));
        data.put("callerId", intent.getStringExtra("callerId"));
        notifyListeners("incomingCallAction", data, true);
    }

    @PluginMethod
    public void clearIncomingCall(PluginCall call) {
        try {
            IncomingCallAlertService.stop(getContext());
            // Turns off the activity's show-when-locked and turn-screen-on settings, using the
            // method calls from O_MR1 onward and the window flags before that, on the UI thread
            // that owns the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                getActivity().setShowWhenLocked(false);
                getActivity().setTurnScreenOn(false);
            } else {
                getActivity().runOnUiThread(() -> getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                ));
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not dismiss incoming call screen", e);
        }
    }

    @PluginMethod
    public void canShowFullScreenCall(PluginCall call) {
        // Below Android 14 this reports true without asking; from 14 on it asks
        // NotificationManager whether full-screen intents are permitted.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            getContext().getSystemService(NotificationManager.class).canUseFullScreenIntent();
        JSObject result = new JSObject();
        result.put("allowed", allowed);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        Intent intent = new Intent(getContext(), CallForegroundService.class);
        // CallForegroundService puts this name in its ongoing notification title.
        intent.putExtra("partnerName", call.getString("partnerName", "Собеседник"));
        try {
            // From O onward startForegroundService is used, which the service satisfies by calling
            // startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not start background call service", e);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Stopping the service runs its onDestroy, which releases its wake lock.
            getContext().stopService(new Intent(getContext(), CallForegroundService.class));
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not stop background call service", e);
        }
    }
}
