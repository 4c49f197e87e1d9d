/*
 * Robolectric tests that drive banners through the public SDK API on the inherited SdkHarness,
 * which provides app, startSdk, waitFor and controllerReceived. The listener records each callback
 * as a string in arrival order, so tests can assert sequences by index. The cases cover load, show
 * and tap-to-open, the load parameters the controller gets, an empty inventory hash, timed refresh
 * pausing with the app, and release reaching the controller.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravotra.android.core.tags.BannerTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends SdkHarness {

    /**
     * A thread-safe list, so waitFor can read it while callbacks append from any thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    final BravotraSDK.MFXBannerListener listener = new BravotraSDK.MFXBannerListener() {
        public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) { events.add("failed " + code); }
        public void onBannerLoaded(BravotraSDK.MFXBanner ad) { events.add("loaded"); }
        public void onBannerShown(BravotraSDK.MFXBanner ad) { events.add("shown"); }
        public void onBannerClosed(BravotraSDK.MFXBanner ad) { events.add("closed"); }
        public void onBannerFinished(BravotraSDK.MFXBanner ad) { events.add("finished"); }
        public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) { events.add("clicked " + url); }
    };

    static BannerTag tagIn(FrameLayout target) {
        // Expects addBannerViewTo to put one container as the target's first child, with the
        // BannerTag as that container's first child; any other layout fails the cast.
        return (BannerTag) ((ViewGroup) target.getChildAt(0)).getChildAt(0);
    }


    @Test
    public void bannerLoadsShowsAndOpensItsUrlOnATap() throws Exception {
        startSdk(app);
        BravotraSDK.setDemoKeywords("golf");
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "inv-b", listener);
        BravotraSDK.loadBanner(banner);
        waitFor(() -> events.contains("loaded"));

        FrameLayout target = new FrameLayout(app);
        BravotraSDK.addBannerViewTo(banner, target);
        waitFor(() -> events.contains("shown"));
        BannerTag tag = tagIn(target);
        // The chosen ad must reflect the requested 320x50 size and the demo keyword set above.
        assertTrue(tag.getAd().getString("text").contains("320x50 banner about golf"));

        tag.evaluateJavascript("tap()", null);
        // Three events are loaded, shown and then the click, hence index 2.
        waitFor(() -> events.size() == 3);
        String url = tag.getAd().getString("url");
        assertEquals("clicked " + url, events.get(2));
        // The tap must also start a VIEW intent on the same URL that the listener got.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void loadRequestCarriesSizeInvhCoppaAndFloorOnlyWhenSet() throws Exception {
        startSdk(app);
        BravotraSDK.setCOPPA(true);
        BravotraSDK.MFXBanner floored = BravotraSDK.createBanner(app, 300, 250, "inv-f", listener);
        BravotraSDK.setBannerFloorPrice(floored, 0.25f);
        BravotraSDK.loadBanner(floored);
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, "inv-n", listener));
        waitFor(() -> events.size() == 2);

        // Splitting on the newline-prefixed call name leaves the preamble at index 0, so [1] and
        // [2] are the two loads in call order. The second is cut at its newline because more lines
        // follow it.
        String[] loads = controllerReceived().split("\nBannerLoad ");
        JSONObject first = new JSONObject(loads[1]);
        JSONObject second = new JSONObject(loads[2].split("\n")[0]);
        assertEquals("inv-f", first.getString("invh"));
        assertEquals(300, first.getInt("adspace_width"));
        assertEquals(250, first.getInt("adspace_height"));
        // COPPA set to true travels as the string "1".
        assertEquals("1", first.getString("coppa"));
        assertEquals(0.25, first.getDouble("r_floor"), 1e-6);
        // Only the banner that was given a floor price carries r_floor.
        assertFalse(second.has("r_floor"));
    }

    @Test
    public void emptyInvhFails() throws Exception {
        startSdk(app);
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, "", listener));
        waitFor(() -> !events.isEmpty());
        // An empty inventory hash must report No fill as the first event.
        assertEquals("failed No fill", events.get(0));
    }

    @Test
    public void refreshReloadsWhileLoadedAndStopsOnPause() throws Exception {
        startSdk(app);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "inv-r", listener);
        BravotraSDK.setBannerRefresh(banner, 10);
        BravotraSDK.loadBanner(banner);
        BravotraSDK.addBannerViewTo(banner, new FrameLayout(app));
        waitFor(() -> events.contains("shown"));
        // One load so far, because the 10-second refresh is not yet due.
        assertEquals(1, timesReceived("BannerLoad "));

        // Advancing the main looper's clock by 10 seconds fires the refresh, which gives a second
        // load and a second shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> events.stream().filter("shown"::equals).count() == 2);
        assertEquals(2, timesReceived("BannerLoad "));

        BravotraSDK.onPause(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // 30 paused seconds, three refresh periods, send no further load.
        assertEquals(2, timesReceived("BannerLoad "));
        BravotraSDK.onResume(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After resume the refresh runs again, adding one load within 10 seconds.
        assertEquals(3, timesReceived("BannerLoad "));
    }

    @Test
    public void releaseReachesTheController() throws Exception {
        startSdk(app);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "inv-x", listener);
        // Releasing a banner that was never loaded still sends exactly one dealloc to the
        // controller.
        BravotraSDK.releaseBanner(banner);
        assertEquals(1, timesReceived("DeallocatedBanner "));
    }
}
