/*
 * Turns controller events into callbacks on the app's listeners. The banner and interstitial
 * methods each pass a fixed event word to a helper. The helper posts to the main thread, finds the
 * ad by guid and picks the listener method in a switch. Events for an unknown guid, or for an ad
 * with no listener, are dropped. A loaded interstitial or native ad first has its response passed
 * to ReportsQueueManager.updateFlags. A native load goes to the ad object itself, not to a
 * listener.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

/**
 * "MFXListener" in the controller: the app listener events, found by guid and called on the main
 * thread.
 */
public class ListenerAPI {

    private final Context mContext;
    private final Handler mainHandler;

    public ListenerAPI(Context context, Handler mainHandler) {
        mContext = context;
        this.mainHandler = mainHandler;
    }

    /**
     * arg holds the failure code for "failed" and the url for "clicked", and is null for every
     * other event; a word that matches no case does nothing.
     */
    private void banner(final String guid, final String event, final String arg) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                BannerInner ad = ControllerEngine.getBannerByGUID(guid);
                // The ad is looked up on the main thread, so it must still be registered when the
                // posted task runs, not when the event arrived.
                BannerInner.BannerInnerListener l = (ad == null) ? null : ad.getListener();
                if (l == null) return;
                // event is never null, because only the public methods below call this helper,
                // each with a literal word.
                switch (event) {
                    case "loaded": l.onBannerLoaded(ad); break;
                    case "failed": l.onBannerLoadFailed(ad, arg); break;
                    case "shown": l.onBannerShown(ad); break;
                    case "closed": l.onBannerClosed(ad); break;
                    case "finished": l.onBannerFinished(ad); break;
                    case "clicked": l.onBannerClicked(ad, arg); break;
                }
            }
        });
    }

    private void interstitial(final String guid, final String event, final String arg) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                InterstitialInner ad = ControllerEngine.getInterstitialByGUID(guid);
                // This runs before the listener check, so the response is stored and the flags
                // updated even when the app set no listener.
                if (ad != null && event.equals("loaded")) {
                    ad.setAdResponse(arg);
                    ReportsQueueManager.getInstance().updateFlags(arg);
                }
                InterstitialInner.InterstitialInnerListener l = (ad == null) ? null : ad.getListener();
                if (l == null) return;
                switch (event) {
                    // The listener receives only the ad; the response is read back from the ad,
                    // which was set just above.
                    case "loaded": l.onInterstitialLoaded(ad); break;
                    case "failed": l.onInterstitialLoadFailed(ad, arg); break;
                    case "shown": l.onInterstitialShown(ad); break;
                    case "closed": l.onInterstitialClosed(ad); break;
                    case "finished": l.onInterstitialFinished(ad); break;
                    case "clicked": l.onInterstitialClicked(ad, arg); break;
                }
            }
        });
    }

    @JavascriptInterface public void onBannerLoaded(String guid) { banner(guid, "loaded", null); }
    @JavascriptInterface public void onBannerLoadFailed(String guid, String code) { banner(guid, "failed", code); }
    @JavascriptInterface public void onBannerShown(String guid) { banner(guid, "shown", null); }
    @JavascriptInterface public void onBannerClosed(String guid) { banner(guid, "closed", null); }
    @JavascriptInterface public void onBannerFinished(String guid) { banner(guid, "finished", null); }
    @JavascriptInterface public void onBannerClicked(String guid, String url) { banner(guid, "clicked", url); }

    /**
     * adResponse serves both as the ad's stored response and as the input to the analytics flags.
     */
    @JavascriptInterface public void onInterstitialLoaded(String guid, String adResponse) { interstitial(guid, "loaded", adResponse); }
    @JavascriptInterface public void onInterstitialLoadFailed(String guid, String code) { interstitial(guid, "failed", code); }
    @JavascriptInterface public void onInterstitialShown(String guid) { interstitial(guid, "shown", null); }
    @JavascriptInterface public void onInterstitialClosed(String guid) { interstitial(guid, "closed", null); }
    @JavascriptInterface public void onInterstitialFinished(String guid) { interstitial(guid, "finished", null); }
    @JavascriptInterface public void onInterstitialClicked(String guid, String url) { interstitial(guid, "clicked", url); }

    @JavascriptInterface
    public void onNativeLoaded(final String guid, final String nativeAd) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                NativeInner ad = ControllerEngine.getNativeByGUID(guid);
                if (ad != null) {
                    // The flags are updated before the ad handles the response; for an unknown
                    // guid both steps are skipped.
                    ReportsQueueManager.getInstance().updateFlags(nativeAd);
                    ad.onNativeLoaded(nativeAd);
                }
            }
        });
    }

    @JavascriptInterface
    public void onNativeLoadFailed(final String guid, final String code) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                NativeInner ad = ControllerEngine.getNativeByGUID(guid);
                // A native failure goes straight to the listener, unlike a load; it is skipped if
                // either the ad or its listener is null.
                if (ad != null && ad.getListener() != null) {
                    ad.getListener().onNativeLoadFailed(ad, code);
                }
            }
        });
    }
}
