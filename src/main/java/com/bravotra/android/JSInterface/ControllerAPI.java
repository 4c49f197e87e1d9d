/*
 * Receives calls from the controller page's JavaScript and routes them by guid to banners,
 * interstitial activities and video tags, which it finds through ControllerEngine's static
 * lookups. It also lets native code call a named function in the controller through the engine it
 * was given. Work that touches views is posted to mainHandler, while callTagFunc runs directly on
 * the thread that called it. If a guid finds nothing, the call is dropped without an error.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

/**
 * "MFXController" in the controller: it keeps render args and puts the tags into their views. The
 * work that touches views runs on the main thread.
 */
public class ControllerAPI {

    private final Context mContext;
    private final ControllerEngine mEngine;
    private final Handler mainHandler;

    public ControllerAPI(Context context, ControllerEngine engine, Handler mainHandler) {
        mContext = context;
        mEngine = engine;
        this.mainHandler = mainHandler;
    }

    /**
     * Calls name(json) in the controller.
     */
    public void callFunc(String from, String name, String json) {
        DLog.v("BravotraSDK", "dbg: ### " + from + " calls " + name + " ###");
        // The json text is pasted in as written, so it must be a valid JavaScript expression; for
        // example, name "onLoad" with json {"a":1} evaluates onLoad({"a":1});.
        mEngine.evaluate(String.format("%s(%s);", name, json));
    }

    @JavascriptInterface
    public void saveRenderArgs(final String guid, final String renderArgs) {
        // The save is posted, so it runs on the main thread after this method has already returned
        // to the page.
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                ControllerEngine.saveRenderArgs(guid, renderArgs);
            }
        });
    }

    @JavascriptInterface
    public void showBannerTag(final String guid, final String renderScriptURL, final String ad) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                BannerInner bannerAd = ControllerEngine.getBannerByGUID(guid);
                // An unknown or removed guid gives null, and the tag is not shown.
                if (bannerAd != null) {
                    bannerAd.showTag(renderScriptURL, ad);
                }
            }
        });
    }

    @JavascriptInterface
    public void showInterstitialTag(final String guid, final String renderScriptURL, final String vastArray) {
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                InterstitialActivity activity = ControllerEngine.getInterstitialActivityByGUID(guid);
                if (activity != null) {
                    activity.showTag(renderScriptURL, vastArray);
                }
            }
        });
    }

    @JavascriptInterface
    public void callTagFunc(String guid, String name, String params, String cbId) {
        // This is not posted: the lookup and the tag call run on the thread that invoked the
        // interface, and nothing happens if there is no activity or no video tag.
        InterstitialActivity activity = ControllerEngine.getInterstitialActivityByGUID(guid);
        if (activity != null && activity.getVideoTag() != null) {
            activity.getVideoTag().callTagFunc(name, params, cbId);
        }
    }
}
