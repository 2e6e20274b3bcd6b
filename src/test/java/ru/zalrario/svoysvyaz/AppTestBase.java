/*
 * Starts MainActivity under Robolectric as the host would, with the host's parts the bridge needs
 * (a WebView package, a ServiceWorkerController and the renderer's part of WebView), and calls plugin methods through the bridge
 * as the web page would, recording what each call sends back to the page.
 */
package ru.zalrario.svoysvyaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.ShadowServiceWorkerController.class, AppTestBase.ShadowRenderedWebView.class })
public abstract class AppTestBase {
    /** What the page got back: the data of a resolve, or the error of a reject. */
    protected final List<JSObject> responses = new ArrayList<>();
    protected final List<String> errors = new ArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @After
    public void tearDownFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app asked the system to start, which must be of this class. */
    protected Intent nextStartedService(Class<? extends Service> service) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next service the app asked to start, of this class, as the system would. */
    protected <T extends Service> ServiceController<T> runNextStartedService(Class<T> service) {
        return Robolectric.buildService(service, nextStartedService(service)).create().startCommand(0, 1);
    }

    protected void assertNextStoppedService(Class<? extends Service> service) {
        assertEquals(service.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** Calls a plugin method on the plugin thread as the page would; the call stays open for events. */
    protected void call(String plugin, String method, JSObject data) throws Exception {
        MessageHandler page = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                try {
                    if (error != null) {
                        errors.add(new JSObject(error.toString()).getString("message"));
                    } else {
                        responses.add(new JSObject(success == null ? "{}" : success.toString()));
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        };
        PluginCall call = new PluginCall(page, plugin, "callback-" + method, method, data);
        activity.getBridge().callPluginMethod(plugin, method, call);
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    /** The renderer's part of a WebView: it takes its frame and focus as any view would. */
    @Implements(WebView.class)
    public static class ShadowRenderedWebView extends ShadowWebView {
        @RealObject
        private WebView webView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return reflector(ViewGroupReflector.class, webView).requestFocus(direction, previouslyFocusedRect);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupReflector {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
