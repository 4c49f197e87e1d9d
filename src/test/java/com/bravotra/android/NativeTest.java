/*
 * Robolectric tests of a native ad's life. loaded() starts the SDK, builds a native ad with fixed
 * request options and loads it, and each test then checks what followed. Listener callbacks append
 * short tags to events, so a test can assert which callbacks came and in what order.
 * AdServer.requestsWith shows the tracking requests, and controllerReceived shows the calls the
 * controller page got.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bravotra.android.BravotraSDK.MFXNative;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.stubs.AdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativeTest extends SdkHarness {

    /**
     * A thread-safe list, because waitFor polls it on the test thread while the SDK appends from
     * its callbacks on whatever thread it uses.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    final BravotraSDK.MFXNativeListener listener = new BravotraSDK.MFXNativeListener() {
        public void onNativeLoaded(MFXNative ad) { events.add("loaded"); }
        public void onNativeImagesReady(MFXNative ad) { events.add("images"); }
        public void onNativeLoadFailed(MFXNative ad, String code) { events.add("failed " + code); }
        public void onNativeClicked(MFXNative ad) { events.add("clicked"); }
    };

    /**
     * Returns as soon as any callback has fired, success or failure, so callers must check events
     * themselves.
     */
    MFXNative loaded(String invh) throws Exception {
        startSdk(app);
        BravotraSDK.setDemoKeywords("golf");
        MFXNative ad = BravotraSDK.createNative(app, invh, listener);
        BravotraSDK.setNativeAdContext(ad, MFXNative.NativeAdContext.SOCIAL);
        BravotraSDK.setNativeAdPlacementType(ad, MFXNative.NativeAdPlacementType.IN_FEED);
        BravotraSDK.setNativeAdIconImage(ad, true, 50);
        BravotraSDK.setNativeAdMainImage(ad, false, 300, 200);
        BravotraSDK.setNativeAdTitle(ad, true, 20);
        BravotraSDK.setNativeAdDesc(ad, false, 80);
        BravotraSDK.setNativeFloorPrice(ad, 0.75f);
        BravotraSDK.loadNative(ad);
        waitFor(() -> !events.isEmpty());
        return ad;
    }

    @Test
    public void nativeLoadsItsTextsAndImagesAndCountsImpressionAndClick() throws Exception {
        MFXNative ad = loaded("inv-n");
        // The expected title is exactly 20 characters long, which is the title length requested in
        // loaded().
        assertEquals("A social ad about go", BravotraSDK.getNativeTexts(ad).get("title"));
        assertTrue(BravotraSDK.getNativeImageUrls(ad).get("main").endsWith("/img/main-300x200.png"));

        BravotraSDK.loadNativeImages(ad);
        waitFor(() -> events.contains("images"));
        // AdServer serves every /img/ path as the same 8 by 8 PNG, so a width of 8 shows the icon
        // bitmap is that image and was not resized to the requested size of 50.
        assertEquals(8, BravotraSDK.getNativeImageBitmaps(ad).get("icon").getWidth());
        assertNotNull(BravotraSDK.getNativeImageBitmaps(ad).get("main"));

        View view = new View(app);
        BravotraSDK.registerNativeForInteraction(app, ad, view);
        // Registering the same view twice must still count only one impression, which the
        // impression-request check below enforces.
        BravotraSDK.registerNativeForInteraction(app, ad, view);
        view.performClick();
        waitFor(() -> AdServer.requestsWith("/track/click?invh=inv-n").size() == 1);
        assertEquals(1, AdServer.requestsWith("/track/impression?invh=inv-n").size());
        assertEquals(List.of("loaded", "images", "clicked"), events);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BravotraSDK.getNativeLink(ad), browser.getDataString());
    }

    @Test
    public void requestOptionsReachTheControllerAndReleaseRemovesTheAd() throws Exception {
        MFXNative ad = loaded("inv-o");
        // Takes the text after the first received line that starts with NativeLoad, up to the end
        // of that line, and parses it as the request's JSON options. The split needs a newline
        // before NativeLoad, so it cannot match the very first line.
        JSONObject params = new JSONObject(controllerReceived().split("\nNativeLoad ")[1].split("\n")[0]);
        assertEquals("social", params.getString("context"));
        assertEquals("in_feed", params.getString("placement_type"));
        assertEquals(0.75, params.getDouble("r_floor"), 1e-6);
        JSONObject assets = params.getJSONObject("assets");
        assertEquals(50, assets.getJSONObject("icon").getInt("size"));
        assertEquals(200, assets.getJSONObject("main").getInt("height"));
        assertFalse(assets.getJSONObject("main").getBoolean("required"));
        assertEquals(80, assets.getJSONObject("desc").getInt("length"));

        String guid = params.getString("guid");
        assertNotNull(ControllerEngine.getNativeByGUID(guid));
        // Releasing drops the ad from the controller engine's GUID lookup and sends the controller
        // a DeallocatedNative call with the same GUID.
        BravotraSDK.releaseNative(ad);
        assertNull(ControllerEngine.getNativeByGUID(guid));
        assertTrue(controllerReceived().contains("DeallocatedNative " + guid));
    }

    @Test
    public void emptyInvhFails() throws Exception {
        loaded("");
        // loaded() returns on the first callback, so the list holds only that one failure.
        assertEquals(List.of("failed No fill"), events);
    }
}
