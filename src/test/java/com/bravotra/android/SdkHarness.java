package com.bravotra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server, and gives each test a process of its own: the SDK's singletons are
 * dropped as a new run of the app would have them.
 */
public abstract class SdkHarness {

    protected Application app;

    @Before
    public void newRun() throws Exception {
        // Runs first, because the server URL property must be set before the SDK's Constants class
        // is first used. Later calls return the running server.
        AdServer.start();
        AdServer.failing = false;
        AdServer.emptyController = false;
        app = RuntimeEnvironment.getApplication();
        restartProcess();
        // Cleared after the reset, so requests from an earlier test's leftover work are not
        // counted.
        AdServer.requests.clear();
    }

    /** Drops the SDK's static state and pending work, as a new start of the app would; stored data stays. */
    public static void restartProcess() throws Exception {
        // Drops messages still queued on the main looper, so delayed work from the last run cannot
        // fire in this one.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        for (Class<?> c : new Class<?>[]{BravotraSDK.class, ControllerEngine.class, MFXStorage.class,
                MFXConfiguration.class, BravotraSettings.class, ReportsQueueManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Final fields cannot be reset this way and primitives cannot take null, so static
                // finals and primitive flags keep their values across runs.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                // Maps are emptied rather than nulled.
                if (f.get(null) instanceof Map) {
                    ((Map<?, ?>) f.get(null)).clear();
                } else {
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until cond holds, while the background threads work. */
    public static void waitFor(BooleanSupplier cond) {
        // Gives up after 15 s. The 5 ms sleep lets background threads progress between idle
        // passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked only after an idle pass, so even a condition that is
            // already true runs due main-looper work once.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static void startSdk(Application app) {
        BravotraSDK.init(app);
        waitFor(BravotraSDK::isReady);
    }

    /** What the controller page evaluates js to, as JSON. */
    public static String inController(String js) {
        AtomicReference<String> result = new AtomicReference<>();
        ControllerEngine.getInstance().evaluate(js, result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** What a tag's page evaluates js to, as JSON. */
    public static String inPage(WebView page, String js) {
        AtomicReference<String> result = new AtomicReference<>();
        page.evaluateJavascript(js, result::set);
        // Not awaited: this relies on RhinoWebView calling the callback before evaluateJavascript
        // returns.
        return result.get();
    }

    /** The calls the controller stand-in received, one a line. */
    public static String controllerReceived() {
        try {
            // The result is a JSON string literal. Wrapping it in [] and reading element 0 decodes
            // its escapes.
            return new JSONArray("[" + inController("received.join('\\n')") + "]").getString(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** How often the controller stand-in received call. */
    public static int timesReceived(String call) {
        // split takes a regex. With -1, trailing empty pieces are kept, so "a X b X" split on "X"
        // gives 3 pieces, counted as 2.
        return controllerReceived().split(call, -1).length - 1;
    }
}
