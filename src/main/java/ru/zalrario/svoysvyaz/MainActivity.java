/*
 * Hosts the Capacitor web app: it initializes Firebase, locks phones to portrait, and registers
 * two native plugins before the bridge starts. It also shows the activity over the lock screen
 * only when the launching intent carries the incoming-call extra. That window mode is applied
 * again for every new intent. WebView focus is restored on resume and whenever the window regains
 * focus.
 */
package ru.zalrario.svoysvyaz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    FirebaseApp.initializeApp(this);
    // A smallest width under 600dp counts as a phone: 411dp gives portrait, while 800dp leaves
    // orientation to the system.
    boolean isPhone = getResources().getConfiguration().smallestScreenWidthDp < 600;
    setRequestedOrientation(
      isPhone
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    applyIncomingCallWindowMode(getIntent());
    // Plugins are registered before super.onCreate, which builds the bridge from the registered
    // plugins.
    registerPlugin(AudioRoutePlugin.class);
    registerPlugin(CallForegroundPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls see the newest launch.
    setIntent(intent);
    applyIncomingCallWindowMode(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    refreshWebViewInput();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      refreshWebViewInput();
    }
  }

  private void refreshWebViewInput() {
    // Returns quietly while the bridge or its WebView is not available yet.
    if (getBridge() == null) {
      return;
    }
    WebView webView = getBridge().getWebView();
    if (webView == null) {
      return;
    }
    // Posting defers the focus request until after the current UI-thread work.
    webView.post(() -> {
      webView.setFocusable(true);
      webView.setFocusableInTouchMode(true);
      webView.requestFocus(View.FOCUS_DOWN);
      webView.invalidate();
    });
  }

  private void applyIncomingCallWindowMode(Intent intent) {
    boolean showOverLockScreen = intent != null && intent.getBooleanExtra("showIncomingCall", false);
    // API 27 and later use the activity methods, and older versions use window flags. In both
    // cases a missing extra turns both modes off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(showOverLockScreen);
      setTurnScreenOn(showOverLockScreen);
      return;
    }
    if (showOverLockScreen) {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    } else {
      getWindow().clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
  }
}
