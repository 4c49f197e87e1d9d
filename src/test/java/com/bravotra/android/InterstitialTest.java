/*
 * Robolectric tests of interstitials through the public SDK API. shown() loads an interstitial,
 * shows it, builds the InterstitialActivity from the started intent and waits for the shown
 * callback. The tests then drive the activity's video tag with page script. They check listener
 * events and their order, browser intents, the load parameters the controller gets, a
 * controller-to-tag call, and how pause and resume reach video playback.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.core.tags.InterstitialVideoTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends SdkHarness {

    final List<String> events = new CopyOnWriteArrayList<>();

    final BravotraSDK.MFXInterstitialListener listener = new BravotraSDK.MFXInterstitialListener() {
        public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial ad, String code) { events.add("failed " + code); }
        public void onInterstitialLoaded(BravotraSDK.MFXInterstitial ad) { events.add("loaded"); }
        public void onInterstitialShown(BravotraSDK.MFXInterstitial ad) { events.add("shown"); }
        public void onInterstitialClosed(BravotraSDK.MFXInterstitial ad) { events.add("closed"); }
        public void onInterstitialFinished(BravotraSDK.MFXInterstitial ad) { events.add("finished"); }
        public void onInterstitialClicked(BravotraSDK.MFXInterstitial ad, String url) { events.add("clicked " + url); }
    };

    /** Starts the SDK, loads an interstitial and shows it in its activity. */
    ActivityController<InterstitialActivity> shown(float floor) throws Exception {
        startSdk(app);
        BravotraSDK.MFXInterstitial inter = BravotraSDK.createInterstitial(app, "inv-i", listener);
        // A negative floor means no floor price is set.
        if (floor >= 0) BravotraSDK.setInterstitialFloorPrice(inter, floor);
        BravotraSDK.loadInterstitial(inter);
        waitFor(() -> events.contains("loaded"));
        BravotraSDK.showInterstitial(inter);
        // Robolectric does not launch activities, so the started intent is checked and then used
        // to build the activity by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InterstitialActivity> activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        waitFor(() -> events.contains("shown"));
        return activity;
    }

    @Test
    public void interstitialShowsItsVideoTagFinishesAndCloses() throws Exception {
        ActivityController<InterstitialActivity> activity = shown(-1);
        InterstitialVideoTag tag = activity.get().getVideoTag();
        assertEquals("Interstitial", tag.getAdType());
        // The ad must carry a vastArray whose first media URL ends with this inventory hash's
        // video path.
        assertTrue(tag.getAd().getJSONArray("vastArray").getJSONObject(0).getString("media").endsWith("/video/inv-i.mp4"));

        tag.evaluateJavascript("videoEnd()", null);
        waitFor(() -> events.contains("finished"));
        // Back press first, then the finishing activity is torn down, and closed is awaited after
        // destroy.
        activity.get().onBackPressed();
        waitFor(() -> activity.get().isFinishing());
        activity.pause().stop().destroy();
        waitFor(() -> events.contains("closed"));
        // Exact order and count, so no click or extra event may appear anywhere in the run.
        assertEquals(List.of("loaded", "shown", "finished", "closed"), events);
    }

    @Test
    public void loadRequestCarriesRewardedFlagAndFloor() throws Exception {
        shown(1.5f);
        // The JSON of the first InterstitialLoad line; an interstitial created this way must send
        // v_rewarded as the string "0".
        String load = controllerReceived().split("\nInterstitialLoad ")[1].split("\n")[0];
        JSONObject params = new JSONObject(load);
        assertEquals("0", params.getString("v_rewarded"));
        assertEquals(1.5, params.getDouble("r_floor"), 1e-6);
        assertEquals("inv-i", params.getString("invh"));
    }

    @Test
    public void aTapOpensTheAdUrl() throws Exception {
        InterstitialVideoTag tag = shown(-1).get().getVideoTag();
        tag.evaluateJavascript("tap()", null);
        // loaded, shown, then the click at index 2.
        waitFor(() -> events.size() == 3);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("clicked " + browser.getDataString(), events.get(2));
    }

    @Test
    public void aTagCallIsAnsweredThroughTheControllersCallback() throws Exception {
        InterstitialActivity activity = shown(-1).get();
        // The id returned from the controller script, with its quotes stripped, must show up in a
        // callback line ending null ok.
        String id = inController("askTag('" + activity.getGuid() + "', 'setMuted', {muted: true})");
        // The page's muted value shows that the setMuted call reached the tag.
        assertEquals("true", inPage(activity.getVideoTag(), "muted"));
        assertTrue(controllerReceived().contains("callback " + id.replace("\"", "") + " null ok"));
    }

    @Test
    public void pauseAndResumeReachTheVideoUntilItFinished() throws Exception {
        ActivityController<InterstitialActivity> activity = shown(-1);
        InterstitialVideoTag tag = activity.get().getVideoTag();
        activity.pause();
        // Pausing the activity must stop playback, and resuming must restart it.
        waitFor(() -> inPage(tag, "playing").equals("false"));
        activity.resume();
        waitFor(() -> inPage(tag, "playing").equals("true"));

        tag.evaluateJavascript("videoEnd()", null);
        waitFor(() -> events.contains("finished"));
        // Once the video has finished, a pause and resume must not restart playback.
        activity.pause().resume();
        // An always-true wait only lets pending work run before the page is read.
        waitFor(() -> true);
        assertFalse(Boolean.parseBoolean(inPage(tag, "playing")));
    }
}
