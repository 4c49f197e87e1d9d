package com.bravotra.android.JSInterface;

import android.webkit.JavascriptInterface;

import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.BaseTag;

/**
 * "bravotra" in a tag's render script: the ad, the tag's events, and events for the controller.
 */
public class TagToAdAPI {

    private final BaseTag mTag;

    public TagToAdAPI(BaseTag tag) {
        mTag = tag;
    }

    @JavascriptInterface
    public String getAd() {
        return mTag.getAd().toString();
    }

    /**
     * Sends name(json) to the controller with the tag's guid.
     */
    @JavascriptInterface
    public void callControllerFunc(String name, String json) {
        ControllerEngine.callControllerFunc(mTag.getContext(), mTag.getGuid(), name, json);
    }

    @JavascriptInterface
    public void close() {
        mTag.onClose();
    }

    @JavascriptInterface
    public void onSuccess() {
        mTag.onSuccess();
    }

    @JavascriptInterface
    public void onFail(String error) {
        mTag.onFail(error);
    }

    @JavascriptInterface
    public void onComplete() {
        mTag.onComplete();
    }

    @JavascriptInterface
    public void onClick(String url) {
        mTag.onClick(url);
    }

    @JavascriptInterface
    public void onFinished() {
        mTag.onFinished();
    }
}
