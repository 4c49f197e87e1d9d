package com.bravotra.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bravotra.android.BravotraSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app: one screen that calls BravotraSDK as an app would, and prints what happens.
 */
public class ExampleActivity extends Activity {

    LinearLayout layout;
    FrameLayout bannerSlot;
    BravotraSDK.MFXBanner banner;
    boolean bannerShown = false;
    BravotraSDK.MFXInterstitial interstitial;
    final List<String> interstitialEvents = new ArrayList<String>();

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

        BravotraSDK.init(getApplicationContext());
        say("init called; initialized: " + BravotraSDK.isInitialized());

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
                BravotraSDK.addBannerViewTo(ad, bannerSlot);
            }
            public void onBannerShown(BravotraSDK.MFXBanner ad) {
                bannerShown = true;
                say("banner shown");
            }
            public void onBannerClosed(BravotraSDK.MFXBanner ad) { say("banner closed"); }
            public void onBannerFinished(BravotraSDK.MFXBanner ad) { say("banner finished"); }
            public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) { say("banner clicked: " + url); }
        });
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

    private void event(String what) {
        interstitialEvents.add(what);
        say("interstitial " + what);
    }
}
