package com.bravotra.android.example;

import static com.bravotra.android.example.ExampleActivity.say;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.ViewGroup;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;
import com.bravotra.android.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric against the stand-in server (stubs/), as the README's
 * example command does, and drives what a user would do.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        say("stand-in ad server at " + AdServer.start());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        waitFor("the SDK to be ready", BravotraSDK::isReady);
        say("SDK ready: " + BravotraSDK.isReady());
        for (String request : AdServer.requests) {
            say("the server received: " + request);
        }

        say("-- banner");
        activity.loadBanner();
        waitFor("the banner to show", () -> activity.bannerShown);
        BaseTag bannerTag = (BaseTag) ((ViewGroup) activity.bannerSlot.getChildAt(0)).getChildAt(0);
        say("banner in the layout, drawing: " + bannerTag.getAd().getString("text"));
        say("a user taps the banner");
        bannerTag.evaluateJavascript("tap()", null);
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        say("the browser opens: " + shadowOf(activity).getNextStartedActivity().getDataString());

        say("-- interstitial");
        activity.loadInterstitial();
        waitFor("the interstitial's activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<InterstitialActivity> shown =
                Robolectric.buildActivity(InterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitFor("the interstitial to show", () -> activity.interstitialEvents.contains("shown"));
        InterstitialVideoTag videoTag = shown.get().getVideoTag();
        say("InterstitialActivity plays " + videoTag.getClass().getSimpleName() + " with vastArray " + videoTag.getAd().get("vastArray"));
        say("the video ends");
        videoTag.evaluateJavascript("videoEnd()", null);
        waitFor("finished", () -> activity.interstitialEvents.contains("finished"));
        say("the user presses back");
        shown.get().onBackPressed();
        waitFor("the activity to finish", () -> shown.get().isFinishing());
        shown.pause().stop().destroy();
        waitFor("closed", () -> activity.interstitialEvents.contains("closed"));

        say("-- native");
        activity.loadNative();
        waitFor("the native image", () -> activity.nativeImage.getDrawable() != null);
        say("the app's views show \"" + activity.nativeTitle.getText() + "\" and its image");
        say("a user taps the native ad");
        activity.nativeView.performClick();
        waitFor("the click tracker", () -> !AdServer.requestsWith("/track/click").isEmpty());
        waitFor("clicked", () -> activity.nativeClicked);
        say("the server received: " + AdServer.requestsWith("/track/impression").get(0));
        say("the server received: " + AdServer.requestsWith("/track/click").get(0));
        say("the browser opens: " + shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
