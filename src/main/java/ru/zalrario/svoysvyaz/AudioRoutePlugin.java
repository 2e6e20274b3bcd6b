/*
 * Exposes call audio routing to the web layer as the "AudioRoute" Capacitor plugin: it switches
 * the system into communication mode, lists the usable output devices, lets the page pick one, and
 * restores normal mode afterwards. On Android 12 (S) and later it works with communication devices
 * chosen by numeric id. On older versions it uses the speakerphone and Bluetooth SCO switches,
 * with the fixed ids "earpiece", "speaker" and "bluetooth"; so does S and later for the built-in
 * pair that stands in when no device can be listed. Every method that changes routing
 * resolves with the same route list built by getRoutesResult. A device callback registered in load
 * tells the page when that list may have changed.
 */
package ru.zalrario.svoysvyaz;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

@CapacitorPlugin(
    name = "AudioRoute",
    permissions = {
        @Permission(
            alias = "bluetoothConnect",
            strings = { Manifest.permission.BLUETOOTH_CONNECT }
        )
    }
)
public class AudioRoutePlugin extends Plugin {
    private AudioManager audioManager;
    private AudioDeviceCallback deviceCallback;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Both events send an empty payload, so listeners must call getAudioRoutes to read the new
        // list.
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                notifyListeners("availableDevicesChanged", new JSObject());
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                notifyListeners("availableDevicesChanged", new JSObject());
            }
        };
        // The callback runs on the main thread and stays registered until handleOnDestroy removes
        // it.
        audioManager.registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
    }

    @PluginMethod
    public void startCallAudio(PluginCall call) {
        // The Bluetooth connect runtime permission exists only on S and later, so older versions
        // go straight on to routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetoothConnect") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetoothConnect", call, "startCallAudioPermissionCallback");
            return;
        }

        startCallAudioAfterPermission(call);
    }

    // This runs whether the user granted or denied the permission; a denial is absorbed by the
    // SecurityException branch of startCallAudioAfterPermission.
    @PermissionCallback
    private void startCallAudioPermissionCallback(PluginCall call) {
        startCallAudioAfterPermission(call);
    }

    private void startCallAudioAfterPermission(PluginCall call) {
        try {
            // Communication mode is set before any device is chosen, because the device selection
            // applies to this mode.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Selection order is Bluetooth first, then earpiece, then speaker; if none is
                // found, the system keeps its own choice.
                AudioDeviceInfo preferred = findPreferredDevice(audioManager.getAvailableCommunicationDevices());
                if (preferred != null) {
                    audioManager.setCommunicationDevice(preferred);
                }
            } else {
                audioManager.setSpeakerphoneOn(false);
            }

            call.resolve(getRoutesResult());
        } catch (SecurityException e) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            call.resolve(getRoutesResult());
        } catch (Exception e) {
            call.reject("Could not start call audio routing", e);
        }
    }

    @PluginMethod
    public void getAudioRoutes(PluginCall call) {
        call.resolve(getRoutesResult());
    }

    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        // On S and later the id is the decimal text of AudioDeviceInfo.getId(), or a fixed id of
        // the built-in pair; on older versions it is one of the fixed ids, and a missing value
        // becomes "".
        String deviceId = call.getString("deviceId", "");

        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !"earpiece".equals(deviceId) && !"speaker".equals(deviceId)) {
                AudioDeviceInfo selected = null;
                // The loop never stops early, so if two devices share an id the last one wins; for
                // example "12" selects the device whose getId() returns 12.
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (String.valueOf(device.getId()).equals(deviceId)) {
                        selected = device;
                    }
                }
                // This rejects both when the id matches nothing, including the empty default, and
                // when the platform refuses the device.
                if (selected == null || !audioManager.setCommunicationDevice(selected)) {
                    call.reject("Audio device is no longer available");
                    return;
                }
            } else {
                setLegacyRoute(deviceId);
            }

            call.resolve(getRoutesResult());
        } catch (SecurityException e) {
            call.reject("Bluetooth permission is required to select this device", e);
        } catch (Exception e) {
            call.reject("Could not change audio device", e);
        }
    }

    @PluginMethod
    public void stopCallAudio(PluginCall call) {
        try {
            // Undoes whatever startCallAudio or setAudioRoute chose before the mode goes back to
            // normal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not reset audio routing", e);
        }
    }

    // Builds {routes: [{id, label, bluetooth, type}], selectedDeviceId}, the shape every routing
    // method resolves with.
    private JSObject getRoutesResult() {
        JSArray routes = new JSArray();
        String selectedId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AudioDeviceInfo selected = audioManager.getCommunicationDevice();
                if (selected != null) selectedId = String.valueOf(selected.getId());
                // Only types accepted by isCommunicationRoute are listed; other outputs are left
                // out.
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (isCommunicationRoute(device)) routes.put(toRoute(device));
                }
            } catch (SecurityException e) {
                addBuiltInRoutes(routes);
            }
        } else {
            addBuiltInRoutes(routes);
            // On older versions the selection comes only from the speakerphone flag, so an active
            // Bluetooth route is reported as "earpiece".
            selectedId = audioManager.isSpeakerphoneOn() ? "speaker" : "earpiece";
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    JSObject route = toRoute(device);
                    // The numeric id is replaced by "bluetooth" so that setLegacyRoute recognises
                    // it; several SCO outputs would all share this id.
                    route.put("id", "bluetooth");
                    routes.put(route);
                }
            }
        }

        // The list is never empty: it falls back to the built-in pair even when selectedDeviceId
        // names something else.
        if (routes.length() == 0) addBuiltInRoutes(routes);
        JSObject result = new JSObject();
        result.put("routes", routes);
        result.put("selectedDeviceId", selectedId);
        return result;
    }

    // Three separate passes make priority depend on type, not on list order; for example [speaker,
    // earpiece, SCO] yields the SCO device.
    private AudioDeviceInfo findPreferredDevice(List<AudioDeviceInfo> devices) {
        for (AudioDeviceInfo device : devices) if (isBluetooth(device)) return device;
        for (AudioDeviceInfo device : devices) if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return device;
        for (AudioDeviceInfo device : devices) if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return device;
        return null;
    }

    private boolean isCommunicationRoute(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return true;
            default:
                return false;
        }
    }

    private boolean isBluetooth(AudioDeviceInfo device) {
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
    }

    // Any type that is not earpiece, speaker or Bluetooth is labelled a wired headset; Bluetooth
    // labels add the product name.
    private JSObject toRoute(AudioDeviceInfo device) {
        int type = device.getType();
        String routeType = type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "earpiece" :
            type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "speaker" :
            isBluetooth(device) ? "bluetooth" : "headset";
        String label = type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "Разговорный динамик" :
            type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "Громкая связь" :
            isBluetooth(device) ? "Bluetooth: " + device.getProductName() : "Подключённая гарнитура";

        JSObject route = new JSObject();
        route.put("id", String.valueOf(device.getId()));
        route.put("label", label);
        route.put("bluetooth", isBluetooth(device));
        route.put("type", routeType);
        return route;
    }

    // Uses the fixed ids that setLegacyRoute and the legacy selectedDeviceId understand.
    private void addBuiltInRoutes(JSArray routes) {
        JSObject earpiece = new JSObject();
        earpiece.put("id", "earpiece");
        earpiece.put("label", "Разговорный динамик");
        earpiece.put("bluetooth", false);
        earpiece.put("type", "earpiece");
        routes.put(earpiece);

        JSObject speaker = new JSObject();
        speaker.put("id", "speaker");
        speaker.put("label", "Громкая связь");
        speaker.put("bluetooth", false);
        speaker.put("type", "speaker");
        routes.put(speaker);
    }

    @SuppressWarnings("deprecation")
    private void setLegacyRoute(String deviceId) {
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn("bluetooth".equals(deviceId));
        audioManager.setSpeakerphoneOn("speaker".equals(deviceId));
        if ("bluetooth".equals(deviceId)) audioManager.startBluetoothSco();
    }

    @Override
    protected void handleOnDestroy() {
        // Removes the callback registered in load so that no events are sent after the plugin is
        // destroyed.
        if (deviceCallback != null) audioManager.unregisterAudioDeviceCallback(deviceCallback);
        super.handleOnDestroy();
    }
}
