/*
 * A single Robolectric test that sets up a banner with refresh, an interstitial and two natives.
 * It then checks that SDK-wide pause, resume and destroy reach the shown video, the banner's
 * refresh timer and the controller.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.InterstitialVideoTag;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends SdkHarness {

    /**
     * Takes the JSON after the first line that names loadCall in the controller's received text
     * and returns its guid; bad JSON becomes a test failure.
     */
    String guidOf(String loadCall) {
        try {
            return new JSONObject(controllerReceived().split("\n" + loadCall + " ")[1].split("\n")[0]).getString("guid");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }


    @Test
    public void pauseResumeAndDestroyReachEveryAdAndTheController() throws Exception {
        startSdk(app);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "inv-b", null);
        BravotraSDK.setBannerRefresh(banner, 10);
        BravotraSDK.loadBanner(banner);
        BravotraSDK.addBannerViewTo(banner, new FrameLayout(app));
        BravotraSDK.MFXInterstitial inter = BravotraSDK.createInterstitial(app, "inv-i", null);
        BravotraSDK.loadInterstitial(inter);
        BravotraSDK.loadNative(BravotraSDK.createNative(app, "inv-n", null));
        BravotraSDK.loadNative(BravotraSDK.createNative(app, "inv-n2", null));
        // Waits until the controller's interstitial for that guid holds an ad response, so that
        // show has an ad to display.
        waitFor(() -> ControllerEngine.getInterstitialByGUID(guidOf("InterstitialLoad")).getAdResponse() != null);
        BravotraSDK.showInterstitial(inter);
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> activity.getVideoTag() != null && timesReceived("InterstitialListener.Shown") == 1);
        InterstitialVideoTag video = activity.getVideoTag();
        // guidOf takes the first match, so nativeGuid belongs to the first native loaded.
        String bannerGuid = guidOf("BannerLoad"), interGuid = guidOf("InterstitialLoad"), nativeGuid = guidOf("NativeLoad");

        BravotraSDK.onPause(app);
        waitFor(() -> inPage(video, "playing").equals("false"));
        // The OnPause list holds exactly the banner and interstitial guids in that order, with
        // neither native in it.
        assertTrue(controllerReceived().contains("OnPause [\"" + bannerGuid + "\",\"" + interGuid + "\"]"));
        // 30 paused seconds must not trigger the 10-second banner refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, timesReceived("BannerLoad "));

        BravotraSDK.onResume(app);
        waitFor(() -> inPage(video, "playing").equals("true"));
        assertTrue(controllerReceived().contains("OnResume [\"" + bannerGuid + "\",\"" + interGuid + "\"]"));
        // Once resumed, the refresh fires within 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, timesReceived("BannerLoad "));

        BravotraSDK.onDestroy(app);
        String received = controllerReceived();
        assertTrue(received.contains("DeallocatedBanner " + bannerGuid));
        assertTrue(received.contains("DeallocatedInterstitial " + interGuid));
        assertTrue(received.contains("DeallocatedNative " + nativeGuid));
        // Destroy deallocates every ad with the controller and removes the native from
        // ControllerEngine's guid lookup.
        assertNull(ControllerEngine.getNativeByGUID(nativeGuid));
    }
}
