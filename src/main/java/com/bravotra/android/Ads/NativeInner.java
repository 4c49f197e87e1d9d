package com.bravotra.android.Ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.BravoTraRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A native ad: the app draws it from its texts and images. load sends the request options to the
 * controller; the native ad that comes back holds texts, image URLs, a link and trackers.
 */
public class NativeInner {

    public interface NativeInnerListener {
        void onNativeLoaded(NativeInner aNative, Map<String, String> textItems);

        void onNativeImagesReady(NativeInner aNative, Map<String, String> textItems, Map<String, Bitmap> imageItems);

        void onNativeLoadFailed(NativeInner aNative, String code);

        void onNativeClicked(NativeInner aNative);
    }

    private final Context mContext;
    private final String mGuid = UUID.randomUUID().toString();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setInvh is called. A null value is left out of the load parameters, since
     * JSONObject.put with null removes the key.
     */
    private String mInvh;
    private NativeInnerListener mListener;
    private float mFloorPrice = -1;
    private String mAdapterName = "";
    private BravotraSDK.MFXNative.NativeAdContext mAdContext = null;
    private BravotraSDK.MFXNative.NativeAdPlacementType mPlacementType = null;
    private final JSONObject mAssets = new JSONObject();

    private String mLink = null;
    private Map<String, String> mTexts = new HashMap<String, String>();
    private Map<String, String> mImageUrls = new HashMap<String, String>();
    private Map<String, Bitmap> mImageBitmaps = new HashMap<String, Bitmap>();
    private List<BravotraSDK.MFXNative.Tracker> mTrackers = new ArrayList<BravotraSDK.MFXNative.Tracker>();
    private boolean mImpressionSent = false;

    public NativeInner(Context context) {
        mContext = context;
        ControllerEngine.addNativeToMap(this);
    }

    public void load() {
        // The analytics session starts even when the engine is missing.
        ReportsQueueManager.getInstance().initAnalyticsSession(mContext, mInvh, "native");
        ControllerEngine engine = ControllerEngine.getInstance();
        if (engine == null) {
            DLog.e("BravotraSDK", "dbg: ### native load: the SDK is not started ###");
            return;
        }
        // Storage params are set just before each request, so they reflect the adapter name, GDPR
        // and location at load time.
        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("guid", mGuid);
            jsParams.put("invh", mInvh);
            if (mAdContext != null) {
                // Enum names are sent in lowercase: IN_FEED as "in_feed", CONTENT as "content".
                jsParams.put("context", mAdContext.name().toLowerCase());
            }
            if (mPlacementType != null) {
                jsParams.put("placement_type", mPlacementType.name().toLowerCase());
            }
            // Assets hold only what the setters below have put in. If none was set, an empty
            // object is sent.
            jsParams.put("assets", mAssets);
            // The default of -1 keeps r_floor out, while 0 is sent.
            if (mFloorPrice >= 0.0f) {
                jsParams.put("r_floor", mFloorPrice);
            }
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onNativeLoadFailed(this, e.getLocalizedMessage());
            }
            return;
        }
        engine.callNativeLoad(mContext, this, jsParams, mListener);
    }

    /**
     * The controller's native ad: texts, images (name to URL), link and trackers ({type, url}).
     */
    public void onNativeLoaded(String nativeAd) {
        try {
            JSONObject ad = new JSONObject(nativeAd);
            // A missing "texts" or "images" object gives an empty map, not an error.
            mTexts = toMap(ad.optJSONObject("texts"));
            mImageUrls = toMap(ad.optJSONObject("images"));
            // Without a link, a click fires the trackers and the listener but opens no browser.
            mLink = ad.optString("link", null);
            // Trackers are replaced, not added to, on each load.
            mTrackers = new ArrayList<BravotraSDK.MFXNative.Tracker>();
            JSONArray trackers = ad.optJSONArray("trackers");
            for (int i = 0; trackers != null && i < trackers.length(); i++) {
                JSONObject t = trackers.getJSONObject(i);
                mTrackers.add(new BravotraSDK.MFXNative.Tracker(t.optString("type"), t.optString("url")));
            }
            // A newly loaded ad may fire its impression trackers again.
            mImpressionSent = false;
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onNativeLoadFailed(this, e.getLocalizedMessage());
            }
            return;
        }
        if (mListener != null) {
            mListener.onNativeLoaded(this, mTexts);
        }
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        }
        return map;
    }

    /**
     * Downloads the images off the main thread, then reports them on it; an image that fails is
     * left out.
     */
    public void loadImages() {
        final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        // One count per image plus one for the call after the loop, so the report cannot fire
        // while requests are still being started. With 2 images the count is 3. With none, the
        // final call alone reaches 0 and reports an empty map.
        final AtomicInteger left = new AtomicInteger(mImageUrls.size() + 1);
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                if (left.decrementAndGet() > 0) return;
                // Completions may arrive on another thread, so the listener is called on the main
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The whole map is replaced, so images from an earlier load do not linger.
                        mImageBitmaps = bitmaps;
                        if (mListener != null) {
                            mListener.onNativeImagesReady(NativeInner.this, mTexts, bitmaps);
                        }
                    }
                });
            }
        };
        for (final Map.Entry<String, String> image : mImageUrls.entrySet()) {
            new BravoTraRequest(image.getValue()).get(new AsyncCallback() {
                @Override
                public void onComplete(int code, Object response, Map<String, List<String>> headers) {
                    byte[] data = (byte[]) response;
                    // A non-200 answer gives no bitmap, and BitmapFactory returns null for data it
                    // cannot decode. Either way the image is left out.
                    Bitmap bitmap = (code == 200) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                    if (bitmap != null) {
                        // Several downloads may finish at once, so writes to the shared map are
                        // locked.
                        synchronized (bitmaps) {
                            bitmaps.put(image.getKey(), bitmap);
                        }
                    }
                    // Every outcome, success or not, counts down exactly once.
                    done.run();
                }

                @Override
                public void onError(Exception e) {
                    done.run();
                }
            });
        }
        done.run();
    }

    /**
     * The impression trackers fire once per loaded ad; a tap on the view is a click.
     */
    public void registerViewForInteraction(Context c, View layout) {
        // Impression trackers fire once per loaded ad. Registering again only swaps the click
        // listener.
        if (!mImpressionSent) {
            mImpressionSent = true;
            fireTrackers("impression");
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callToActionClicked();
            }
        });
    }

    public void callToActionClicked() {
        // Click trackers fire on every tap, not only the first.
        fireTrackers("click");
        if (mLink != null) {
            InAppBrowser.OpenBrowserWithURL(mContext, mLink, mInvh);
        }
        if (mListener != null) {
            mListener.onNativeClicked(this);
        }
    }

    private void fireTrackers(String type) {
        for (BravotraSDK.MFXNative.Tracker tracker : mTrackers) {
            // Tracker types match case-insensitively.
            if (type.equalsIgnoreCase(tracker.getType()) && tracker.getUrl() != null) {
                // Fired with no callback, so the result is never looked at.
                new BravoTraRequest(tracker.getUrl()).get(null);
            }
        }
    }

    private void putAsset(String name, boolean bRequired, String key1, int value1, String key2, int value2) {
        try {
            JSONObject asset = new JSONObject();
            asset.put("required", bRequired);
            asset.put(key1, value1);
            // Without key2 only one dimension is stored, as for icon, title and desc.
            if (key2 != null) {
                asset.put(key2, value2);
            }
            // A second call with the same name replaces the earlier asset.
            mAssets.put(name, asset);
        } catch (JSONException e) {
            // names are never null
        }
    }

    public void setNativeAdContext(BravotraSDK.MFXNative.NativeAdContext context) {
        mAdContext = context;
    }

    public void setNativeAdPlacementType(BravotraSDK.MFXNative.NativeAdPlacementType type) {
        mPlacementType = type;
    }

    public void setNativeAdIconImage(boolean bRequired, int size) {
        putAsset("icon", bRequired, "size", size, null, 0);
    }

    public void setNativeAdMainImage(boolean bRequired, int width, int height) {
        putAsset("main", bRequired, "width", width, "height", height);
    }

    public void setNativeAdTitle(boolean bRequired, int length) {
        putAsset("title", bRequired, "length", length, null, 0);
    }

    public void setNativeAdDesc(boolean bRequired, int length) {
        putAsset("desc", bRequired, "length", length, null, 0);
    }

    public void setNativeFloorPrice(float floorPrice) {
        mFloorPrice = floorPrice;
    }

    public void setNativeAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    public void setListener(NativeInnerListener listener) {
        mListener = listener;
    }

    public NativeInnerListener getListener() {
        return mListener;
    }

    public void setInvh(String invh) {
        mInvh = invh;
    }

    public String getInvh() {
        return mInvh;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getLink() {
        return mLink;
    }

    public Map<String, String> getTexts() {
        return mTexts;
    }

    public Map<String, String> getImageUrls() {
        return mImageUrls;
    }

    public Map<String, Bitmap> getImageBitmaps() {
        return mImageBitmaps;
    }
}
