package com.bravotra.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotra.android.BravotraSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app: one screen that calls BravotraSDK as an app would, and prints what happens.
 */
public class ExampleActivity extends Activity {

    /**
     * Fields are package-private so ExampleRun can reach the views and poll the flags and the
     * event list below.
     */
    LinearLayout layout;
    FrameLayout bannerSlot;
    BravotraSDK.MFXBanner banner;
    boolean bannerShown = false;
    BravotraSDK.MFXInterstitial interstitial;
    final List<String> interstitialEvents = new ArrayList<String>();
    BravotraSDK.MFXNative nativeAd;
    LinearLayout nativeView;
    TextView nativeTitle;
    ImageView nativeImage;
    boolean nativeClicked = false;

    static void say(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        bannerSlot = new FrameLayout(this);
        layout.addView(bannerSlot);
        nativeView = new LinearLayout(this);
        nativeTitle = new TextView(this);
        nativeImage = new ImageView(this);
        nativeView.addView(nativeTitle);
        nativeView.addView(nativeImage);
        layout.addView(nativeView);

        // Passes the application context, which lives as long as the process rather than this
        // screen.
        BravotraSDK.init(getApplicationContext());
        say("init called; initialized: " + BravotraSDK.isInitialized());

        // Targeting is set in onCreate, so it is in place before any of the load methods below can
        // be called.
        BravotraSDK.setCOPPA(false);
        BravotraSDK.setDemoAge("34");
        BravotraSDK.setDemoGender("f");
        BravotraSDK.setDemoKeywords("golf,tennis");
        BravotraSDK.setLatitude(51.5);
        BravotraSDK.setLongitude(-0.12);
        say("targeting set: age 34, gender f, keywords golf,tennis, location 51.5,-0.12");
    }

    /** A 320x50 banner, placed in the layout once loaded. */
    void loadBanner() {
        banner = BravotraSDK.createBanner(this, 320, 50, "example-banner", new BravotraSDK.MFXBannerListener() {
            public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) { say("banner load failed: " + code); }
            public void onBannerLoaded(BravotraSDK.MFXBanner ad) {
                say("banner loaded");
                // The banner goes into bannerSlot only after a successful load. A failed load
                // leaves the slot empty.
                BravotraSDK.addBannerViewTo(ad, bannerSlot);
            }
            public void onBannerShown(BravotraSDK.MFXBanner ad) {
                // ExampleRun waits on this flag before it looks inside bannerSlot.
                bannerShown = true;
                say("banner shown");
            }
            public void onBannerClosed(BravotraSDK.MFXBanner ad) { say("banner closed"); }
            public void onBannerFinished(BravotraSDK.MFXBanner ad) { say("banner finished"); }
            public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) { say("banner clicked: " + url); }
        });
        // Floor price, adapter name and the refresh interval of 30 are all set before loadBanner
        // starts the load.
        BravotraSDK.setBannerFloorPrice(banner, 0.3f);
        BravotraSDK.setBannerAdapterName(banner, "example");
        BravotraSDK.setBannerRefresh(banner, 30);
        BravotraSDK.loadBanner(banner);
    }

    /** An interstitial, shown as soon as it is loaded. */
    void loadInterstitial() {
        interstitial = BravotraSDK.createInterstitial(this, "example-interstitial", new BravotraSDK.MFXInterstitialListener() {
            public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial ad, String code) { event("load failed: " + code); }
            public void onInterstitialLoaded(BravotraSDK.MFXInterstitial ad) {
                event("loaded");
                // Shown straight from the loaded callback, so there is no separate step between
                // load and show.
                BravotraSDK.showInterstitial(ad);
            }
            public void onInterstitialShown(BravotraSDK.MFXInterstitial ad) { event("shown"); }
            public void onInterstitialClosed(BravotraSDK.MFXInterstitial ad) { event("closed"); }
            public void onInterstitialFinished(BravotraSDK.MFXInterstitial ad) { event("finished"); }
            public void onInterstitialClicked(BravotraSDK.MFXInterstitial ad, String url) { event("clicked: " + url); }
        });
        BravotraSDK.setInterstitialAdapterName(interstitial, "example");
        BravotraSDK.loadInterstitial(interstitial);
    }

    /**
     * ExampleRun polls this list for the exact words "shown", "finished" and "closed". Changing
     * these strings breaks its waits.
     */
    private void event(String what) {
        interstitialEvents.add(what);
        say("interstitial " + what);
    }

    /** A native ad drawn in the app's own views: its title, its main image, a tap on the whole. */
    void loadNative() {
        nativeAd = BravotraSDK.createNative(this, "example-native", new BravotraSDK.MFXNativeListener() {
            public void onNativeLoaded(BravotraSDK.MFXNative ad) {
                say("native loaded: texts " + BravotraSDK.getNativeTexts(ad) + ", images " + BravotraSDK.getNativeImageUrls(ad)
                        + ", link " + BravotraSDK.getNativeLink(ad));
                // The title comes from the text named "title", which setNativeAdTitle below marks
                // as required.
                nativeTitle.setText(BravotraSDK.getNativeTexts(ad).get("title"));
                // Images are fetched only after the texts have arrived. onNativeImagesReady
                // follows.
                BravotraSDK.loadNativeImages(ad);
            }
            public void onNativeImagesReady(BravotraSDK.MFXNative ad) {
                // Expects a "main" bitmap, which setNativeAdMainImage below asks for as required.
                Bitmap main = BravotraSDK.getNativeImageBitmaps(ad).get("main");
                say("native images ready: " + BravotraSDK.getNativeImageBitmaps(ad).keySet() + ", main " + main.getWidth() + "x" + main.getHeight() + " px");
                nativeImage.setImageBitmap(main);
                // Registered after the image is set, so the impression is counted once the view
                // already shows the ad. From here on, a tap on nativeView is a click.
                BravotraSDK.registerNativeForInteraction(ExampleActivity.this, ad, nativeView);
            }
            public void onNativeLoadFailed(BravotraSDK.MFXNative ad, String code) { say("native load failed: " + code); }
            public void onNativeClicked(BravotraSDK.MFXNative ad) {
                nativeClicked = true;
                say("native clicked");
            }
        });
        // All request options are set before loadNative. Sizes are 64 for the icon, 320 by 180 for
        // the main image, 40 for the title and 90 for the optional description.
        BravotraSDK.setNativeAdContext(nativeAd, BravotraSDK.MFXNative.NativeAdContext.CONTENT);
        BravotraSDK.setNativeAdPlacementType(nativeAd, BravotraSDK.MFXNative.NativeAdPlacementType.IN_FEED);
        BravotraSDK.setNativeAdIconImage(nativeAd, true, 64);
        BravotraSDK.setNativeAdMainImage(nativeAd, true, 320, 180);
        BravotraSDK.setNativeAdTitle(nativeAd, true, 40);
        BravotraSDK.setNativeAdDesc(nativeAd, false, 90);
        BravotraSDK.loadNative(nativeAd);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BravotraSDK.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BravotraSDK.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before super.onDestroy runs, while the activity is still whole.
        BravotraSDK.onDestroy(this);
        super.onDestroy();
    }
}
