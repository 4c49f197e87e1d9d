package com.bravotra.android.example;

import static com.bravotra.android.example.ExampleActivity.say;
import static com.bravotra.android.SdkHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.SdkHarness;
import com.bravotra.android.core.logging.ReportsQueueDB;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;
import com.bravotra.android.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs the example app under Robolectric against the stand-in server (stubs/), as the README's
 * example command does, and drives what a user would do.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The server is started before the activity exists, so the SDK's init already reaches it.
        say("stand-in ad server at " + AdServer.start());
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = screen.get();

        // Waits for readiness before listing requests, so the startup requests are already in the
        // list.
        waitFor(BravotraSDK::isReady);
        say("SDK ready: " + BravotraSDK.isReady());
        for (String request : AdServer.requests) {
            say("the server received: " + request);
        }

        say("-- banner");
        activity.loadBanner();
        waitFor(() -> activity.bannerShown);
        // bannerSlot's first child is the banner's own FrameLayout, and that layout's first child
        // is the BannerTag. showTag keeps exactly one tag there.
        BaseTag bannerTag = (BaseTag) ((ViewGroup) activity.bannerSlot.getChildAt(0)).getChildAt(0);
        say("banner in the layout, drawing: " + bannerTag.getAd().getString("text"));
        say("a user taps the banner");
        // tap() runs in the tag's page. The click should start a browser activity, which
        // Robolectric records instead of launching.
        bannerTag.evaluateJavascript("tap()", null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        say("the browser opens: " + shadowOf(activity).getNextStartedActivity().getDataString());

        say("-- interstitial");
        activity.loadInterstitial();
        // Under Robolectric a started InterstitialActivity is only recorded, so it is built here
        // from that same intent, which carries the interstitial's guid.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<InterstitialActivity> shown =
                Robolectric.buildActivity(InterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        waitFor(() -> activity.interstitialEvents.contains("shown"));
        InterstitialVideoTag videoTag = shown.get().getVideoTag();
        say("InterstitialActivity plays " + videoTag.getClass().getSimpleName() + " with vastArray " + videoTag.getAd().get("vastArray"));
        say("the video ends");
        videoTag.evaluateJavascript("videoEnd()", null);
        waitFor(() -> activity.interstitialEvents.contains("finished"));
        say("the user presses back");
        // A tag exists, so back goes to the render script, and the script's close finishes the
        // activity.
        shown.get().onBackPressed();
        waitFor(() -> shown.get().isFinishing());
        // Destroying the activity is what reports "InterstitialListener.Closed", so "closed" can
        // only be awaited after this.
        shown.pause().stop().destroy();
        waitFor(() -> activity.interstitialEvents.contains("closed"));

        say("-- native");
        activity.loadNative();
        waitFor(() -> activity.nativeImage.getDrawable() != null);
        say("the app's views show \"" + activity.nativeTitle.getText() + "\" and its image");
        say("a user taps the native ad");
        activity.nativeView.performClick();
        // The click request is awaited first, then the flag. Both come from the same tap.
        waitFor(() -> !AdServer.requestsWith("/track/click").isEmpty());
        waitFor(() -> activity.nativeClicked);
        // get(0) is the first impression. Registering the same ad again would not add another.
        say("the server received: " + AdServer.requestsWith("/track/impression").get(0));
        say("the server received: " + AdServer.requestsWith("/track/click").get(0));
        say("the browser opens: " + shadowOf(activity).getNextStartedActivity().getDataString());

        say("-- a faulty app listener throws inside the SDK's callback");
        // The listener throws from onBannerLoaded, and the run expects the SDK to catch it rather
        // than stop.
        BravotraSDK.loadBanner(BravotraSDK.createBanner(activity, 300, 250, "example-faulty", new BravotraSDK.MFXBannerListener() {
            public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) { }
            public void onBannerLoaded(BravotraSDK.MFXBanner ad) { throw new IllegalStateException("faulty listener"); }
            public void onBannerShown(BravotraSDK.MFXBanner ad) { }
            public void onBannerClosed(BravotraSDK.MFXBanner ad) { }
            public void onBannerFinished(BravotraSDK.MFXBanner ad) { }
            public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) { }
        }));
        waitFor(() -> lastSession(activity, "crashes_array").contains("faulty listener"));
        // substring(0, 80) needs at least 80 characters in crashes_array.
        say("the SDK caught it and stored it as a crash report: " + lastSession(activity, "crashes_array").substring(0, 80) + "...");

        say("-- the app pauses, resumes and ends");
        // Two pauses around one resume, then stop and destroy. Only lines starting with "On" or
        // "Deallocated" are printed.
        screen.pause().resume().pause().stop().destroy();
        for (String call : SdkHarness.controllerReceived().split("\n")) {
            if (call.startsWith("On") || call.startsWith("Deallocated")) say("the controller received: " + call);
        }

        say("-- the app starts again");
        // Requests are cleared after the restart, so every requestsWith below sees only the second
        // run.
        SdkHarness.restartProcess();
        AdServer.requests.clear();
        ExampleActivity again = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor(BravotraSDK::isReady);
        say("SDK ready; the cached configuration names a DMP address, so the DMP record is posted");
        waitFor(() -> !AdServer.requestsWith("POST /dmp").isEmpty());
        say("the server received: " + AdServer.requestsWith("POST /dmp").get(0));
        again.loadBanner();
        waitFor(() -> again.bannerShown);
        // Moves the main looper's clock on by four seconds, so delayed tasks posted there run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> !AdServer.requestsWith("POST /api/logs").isEmpty());
        say("the earlier run's crash report is uploaded: " + AdServer.requestsWith("POST /api/logs").get(0).substring(0, 160) + "...");
        say("events the controller logged in this run, stored under their group: " + lastSession(again, "logs_array"));
    }

    /** A column of the newest analytics session the SDK stored. */
    static String lastSession(ExampleActivity activity, String column) {
        // Opens its own connection on each call. The cursor is closed before the database.
        ReportsQueueDB db = new ReportsQueueDB(activity).open();
        Cursor c = db.fetchAllReportItems();
        // The last row is the newest session. With no rows the result is an empty string.
        String value = c.moveToLast() ? c.getString(c.getColumnIndex(column)) : "";
        c.close();
        db.close();
        return value;
    }
}
