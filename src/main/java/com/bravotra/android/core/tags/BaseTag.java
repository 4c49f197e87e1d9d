/*
 * Abstract WebView base for ad tags. It enables JavaScript, reports readiness once through
 * OnTagReadyCallback, and defers loading the render script URL. Subclasses supply the ad JSON, its
 * type name and the event hooks.
 */
package com.bravotra.android.core.tags;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * A tag draws one ad: a WebView that runs the ad's render script. The script is loaded on the next
 * turn of the main looper, after the subclass constructor has added its interfaces.
 */
public abstract class BaseTag extends WebView {

    public interface OnTagReadyCallback {
        void onTagReady(BaseTag tag);
    }

    protected final Context context;
    protected final String mGuid;
    protected final String mInvh;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the first onPageFinished counts; later page loads or redirects that finish again do not
     * report readiness twice.
     */
    private boolean mPageFinished = false;

    public BaseTag(Context context, int width, int height, final String renderScriptURL, String guid, String hash,
                   final OnTagReadyCallback cb) throws Exception {
        super(context);
        this.context = context;
        mGuid = guid;
        mInvh = hash;
        // Must be set before the posted load so that the render script can run.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mPageFinished) {
                    mPageFinished = true;
                    // With a null callback, readiness is simply not reported, though the flag is
                    // still set.
                    if (cb != null) {
                        cb.onTagReady(BaseTag.this);
                    }
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(renderScriptURL);
            }
        });
    }

    /**
     * The guid is the key the subclasses use when calling controller functions.
     */
    public String getGuid() {
        return mGuid;
    }

    public abstract JSONObject getAd();

    public abstract String getAdType();

    public abstract void onClose();

    public abstract void onSuccess();

    public abstract void onFail(String error);

    public abstract void onComplete();

    public abstract void onClick(String url);

    public abstract void onFinished();
}
