/*
 * Wraps a banner ad in BaseTag's WebView. The constructor exposes a TagToAdAPI to page script
 * under the name bravotra and calls MFXStorage's setters for basic, banner, GDPR and location
 * parameters. getAd parses the ad JSON text given at construction. The event hooks forward each
 * event to the controller under this banner's guid, except onComplete, which does nothing.
 */
package com.bravotra.android.core.tags;

import android.content.Context;

import com.bravotra.android.JSInterface.TagToAdAPI;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner's tag: the ad is the render args the controller chose, and the render script's events
 * go to the controller as BannerListener.*.
 */
public class BannerTag extends BaseTag {
    private final String mAd;

    public BannerTag(Context context, String adapter, String renderScriptURL, int width, int height, String ad,
                     String guid, String hash, OnTagReadyCallback cb) throws Exception {
        super(context, width, height, renderScriptURL, guid, hash, cb);
        mAd = ad;

        // Added inside the constructor, before BaseTag's posted loadUrl runs, so the render script
        // finds the interface.
        addJavascriptInterface(new TagToAdAPI(this), "bravotra");
        MFXStorage.sharedInstance(context).setBasicParams(context, adapter);
        // mInvh is the hash handed to BaseTag, set by super before this line.
        MFXStorage.sharedInstance(context).setBannerParams(width, height, this.mInvh);
        MFXStorage.sharedInstance(context).setGDPRParams(context);
        MFXStorage.sharedInstance(context).setLocationParams(context);
    }

    @Override
    public JSONObject getAd() {
        try {
            // Parsed anew on each call, so every caller gets its own object; malformed ad text
            // yields an empty object instead of throwing.
            return new JSONObject(mAd);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String getAdType() {
        return "Banner";
    }

    @Override
    public void onClose() {
        ControllerEngine.callControllerFunc(context, mGuid, "BannerListener.Closed");
    }

    @Override
    public void onSuccess() {
        ControllerEngine.callControllerFunc(context, mGuid, "BannerListener.Loaded");
    }

    @Override
    public void onFail(String error) {
        ControllerEngine.callControllerFunc(context, mGuid, "BannerListener.LoadFailed", "error", error);
    }

    /**
     * Banners send no controller event on completion.
     */
    @Override
    public void onComplete() {
    }

    @Override
    public void onClick(String url) {
        ControllerEngine.callControllerFunc(context, mGuid, "BannerListener.Clicked", "url", url);
    }

    @Override
    public void onFinished() {
        ControllerEngine.callControllerFunc(context, mGuid, "BannerListener.Finished");
    }
}
