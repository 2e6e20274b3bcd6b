/*
 * App start, the incoming-call window mode and WebView focus.
 */
package ru.zalrario.svoysvyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Each test launches the activity itself, so it can set the launch intent or a screen size first.
 */
public class MainActivityTest extends AppTestBase {
    /**
     * A smallest width of 411dp counts as a phone and locks the app in portrait. 800dp, in the
     * next test, leaves the orientation to the system.
     */
    @Test
    @Config(qualifiers = "sw411dp")
    public void appStartsWithPluginsAndPortraitOnPhones() {
        launch(new Intent());
        // Starting the app also initialises Firebase and registers the three plugins the page
        // calls.
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        assertNotNull(activity.getBridge().getPlugin("AudioRoute"));
        assertNotNull(activity.getBridge().getPlugin("CallForeground"));
        assertNotNull(activity.getBridge().getPlugin("FirebaseMessaging"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw800dp")
    public void tabletsKeepTheSystemOrientation() {
        launch(new Intent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /**
     * Each new intent decides the lock-screen mode again: with the extra, both states are on;
     * without it, both are off.
     */
    @Test
    public void incomingCallExtraShowsOverTheLockScreen() {
        launch(new Intent().putExtra("showIncomingCall", true));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        controller.newIntent(new Intent());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());

        controller.newIntent(new Intent().putExtra("showIncomingCall", true));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    /**
     * The WebView can really take focus here only because AppTestBase's ShadowRenderedWebView
     * passes requestFocus through to ViewGroup.
     */
    @Test
    public void webViewRegainsFocusOnResumeAndWindowFocus() {
        launch(new Intent());
        WebView webView = activity.getBridge().getWebView();
        // Another view takes the focus away, as a native view over the page would.
        EditText other = new EditText(activity);
        ((ViewGroup) webView.getParent()).addView(other);
        // Taking the focus away before the activity resumes shows that resuming gives the focus
        // back to the WebView.
        other.requestFocus();
        controller.pause().resume();
        // idle runs whatever the activity posted to the main looper before focus is checked.
        idle();
        assertTrue(webView.isFocused());

        // The same check is made again, this time for a window regaining focus.
        other.requestFocus();
        controller.windowFocusChanged(true);
        idle();
        assertTrue(webView.isFocused());
    }
}
