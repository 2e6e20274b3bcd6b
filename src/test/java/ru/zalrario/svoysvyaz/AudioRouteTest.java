/*
 * The AudioRoute plugin, called through the bridge, with Robolectric's audio manager
 * standing in for the device's audio hardware.
 */
package ru.zalrario.svoysvyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Each test launches MainActivity with a plain intent and sets the shadow's device lists itself,
 * so a test sees only the devices it lists.
 */
public class AudioRouteTest extends AppTestBase {
    /**
     * The five devices have distinct ids, so a route in a result can be matched to its device by
     * id alone, e.g. "7" is always BLUETOOTH.
     */
    private static final AudioDeviceInfo EARPIECE = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "");
    private static final AudioDeviceInfo SPEAKER = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "");
    private static final AudioDeviceInfo HEADSET = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 5, "");
    /**
     * Only this device has a product name, and the plugin's Bluetooth label includes it, as
     * "Bluetooth: Наушники" in getAudioRoutesListsOnlyCommunicationRoutes.
     */
    private static final AudioDeviceInfo BLUETOOTH = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 7, "Наушники");
    private static final AudioDeviceInfo HDMI = device(AudioDeviceInfo.TYPE_HDMI, 9, "");

    private AudioManager audioManager;
    private ShadowAudioManager audio;

    /** A device as the audio hardware reports it, with its own id and product name. */
    private static AudioDeviceInfo device(int type, int id, String name) {
        // The builder sets only the type. The id and product name are written into the device's
        // port by reflection, so the plugin reads, for example, id 2 and reports it as "2".
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        return device;
    }

    /**
     * launch must come first: activity is null until it runs, and the audio manager is taken from
     * the launched activity.
     */
    @Before
    public void setUpAudio() {
        launch(new Intent());
        audioManager = activity.getSystemService(AudioManager.class);
        audio = shadowOf(audioManager);
    }

    /**
     * Granting BLUETOOTH_CONNECT up front means startCallAudio routes at once without asking,
     * unlike in startCallAudioAsksForBluetoothFirstAndRoutesWhateverTheAnswer.
     */
    private void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void startCallAudioPrefersBluetoothThenEarpieceThenSpeaker() throws Exception {
        grantBluetooth();
        // The list puts the speaker first and Bluetooth last, so the choice of Bluetooth cannot
        // come from list order. All three devices come back as routes.
        audio.setAvailableCommunicationDevices(List.of(SPEAKER, EARPIECE, BLUETOOTH));
        call("AudioRoute", "startCallAudio", new JSObject());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertEquals(BLUETOOTH, audioManager.getCommunicationDevice());
        assertEquals("7", responses.get(0).getString("selectedDeviceId"));
        assertEquals(3, responses.get(0).getJSONArray("routes").length());

        // With Bluetooth gone, the next preference, the earpiece, is chosen; with only the speaker
        // left, the speaker is chosen.
        audio.setAvailableCommunicationDevices(List.of(SPEAKER, EARPIECE));
        call("AudioRoute", "startCallAudio", new JSObject());
        assertEquals(EARPIECE, audioManager.getCommunicationDevice());

        audio.setAvailableCommunicationDevices(List.of(SPEAKER));
        call("AudioRoute", "startCallAudio", new JSObject());
        assertEquals(SPEAKER, audioManager.getCommunicationDevice());
    }

    @Test
    public void startCallAudioAsksForBluetoothFirstAndRoutesWhateverTheAnswer() throws Exception {
        // No permission is granted here, so the call only asks. Until the answer arrives, nothing
        // reaches the page.
        audio.setAvailableCommunicationDevices(List.of(EARPIECE, SPEAKER));
        call("AudioRoute", "startCallAudio", new JSObject());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT), List.of(request.requestedPermissions));
        assertTrue(responses.isEmpty());

        // The answer goes to the activity as the system would send it. Even a denial leads to
        // communication mode on the earpiece and a single response.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        assertEquals(1, responses.size());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertEquals(EARPIECE, audioManager.getCommunicationDevice());
    }

    @Test
    public void getAudioRoutesListsOnlyCommunicationRoutes() throws Exception {
        // HDMI is available but missing from expected, so the plugin leaves it out. The speaker is
        // selected beforehand, so selectedDeviceId reports "2" without startCallAudio.
        audio.setAvailableCommunicationDevices(List.of(EARPIECE, SPEAKER, HEADSET, BLUETOOTH, HDMI));
        audioManager.setCommunicationDevice(SPEAKER);
        call("AudioRoute", "getAudioRoutes", new JSObject());

        JSObject result = responses.get(0);
        assertEquals("2", result.getString("selectedDeviceId"));
        JSONArray routes = result.getJSONArray("routes");
        // Each row is id, label, bluetooth flag and type, in the order the devices were listed.
        String[][] expected = {
            { "1", "Разговорный динамик", "false", "earpiece" },
            { "2", "Громкая связь", "false", "speaker" },
            { "5", "Подключённая гарнитура", "false", "headset" },
            { "7", "Bluetooth: Наушники", "true", "bluetooth" },
        };
        assertEquals(expected.length, routes.length());
        for (int i = 0; i < expected.length; i++) {
            JSObject route = JSObject.fromJSONObject(routes.getJSONObject(i));
            assertEquals(expected[i][0], route.getString("id"));
            assertEquals(expected[i][1], route.getString("label"));
            assertEquals(expected[i][2], String.valueOf(route.getBool("bluetooth")));
            assertEquals(expected[i][3], route.getString("type"));
        }
    }

    @Test
    public void setAudioRouteSelectsOnlyAListedDevice() throws Exception {
        audio.setAvailableCommunicationDevices(List.of(EARPIECE, SPEAKER));
        // A listed id is selected and echoed back as selectedDeviceId.
        call("AudioRoute", "setAudioRoute", new JSObject().put("deviceId", "2"));
        assertEquals(SPEAKER, audioManager.getCommunicationDevice());
        assertEquals("2", responses.get(0).getString("selectedDeviceId"));

        // An unlisted id ("42") and a missing deviceId are both rejected with the same message.
        // The selected device stays the speaker from before.
        call("AudioRoute", "setAudioRoute", new JSObject().put("deviceId", "42"));
        call("AudioRoute", "setAudioRoute", new JSObject());
        assertEquals(List.of("Audio device is no longer available", "Audio device is no longer available"), errors);
        assertEquals(SPEAKER, audioManager.getCommunicationDevice());
    }

    @Test
    public void stopCallAudioReturnsToNormal() throws Exception {
        // Bluetooth is granted, so start routes to BLUETOOTH. Stop then clears the communication
        // device and restores normal mode, and each of the two calls resolves once.
        grantBluetooth();
        audio.setAvailableCommunicationDevices(List.of(EARPIECE, BLUETOOTH));
        call("AudioRoute", "startCallAudio", new JSObject());
        call("AudioRoute", "stopCallAudio", new JSObject());
        assertNull(audioManager.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(2, responses.size());
    }

    @Test
    public void deviceChangesReachThePageUntilThePluginIsDestroyed() throws Exception {
        // The addListener call stays open, and each device change sends one event through it.
        // Adding and then removing BLUETOOTH gives two responses.
        call("AudioRoute", "addListener", new JSObject().put("eventName", "availableDevicesChanged"));
        audio.addOutputDevice(BLUETOOTH, true);
        // Device callbacks arrive on the main looper, so idle runs them before the count is
        // checked.
        idle();
        audio.removeOutputDevice(BLUETOOTH, true);
        idle();
        assertEquals(2, responses.size());

        // Once the activity, and with it the plugin, is destroyed, another device change adds
        // nothing to the two responses.
        controller.pause().stop().destroy();
        audio.addOutputDevice(BLUETOOTH, true);
        idle();
        assertEquals(2, responses.size());
    }
}
