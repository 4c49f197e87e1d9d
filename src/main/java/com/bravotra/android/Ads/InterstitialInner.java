package com.bravotra.android.Ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.InterstitialVideoTag;

import java.util.UUID;

/**
 * An interstitial: it keeps the ad response "loaded" carried, and show opens InterstitialActivity,
 * whose video tag draws the ad over the whole screen.
 */
public class InterstitialInner {

    public interface InterstitialInnerListener {
        void onInterstitialLoaded(InterstitialInner interstitial);

        void onInterstitialLoadFailed(InterstitialInner interstitial, String code);

        void onInterstitialClosed(InterstitialInner interstitial);

        void onInterstitialClicked(InterstitialInner interstitial, String trackingUrl);

        void onInterstitialShown(InterstitialInner interstitial);

        void onInterstitialFinished(InterstitialInner interstitial);
    }

    private final Context mContext;
    private final String mGuid = UUID.randomUUID().toString();
    private final String mInvh;
    private final boolean mIsRewarded;
    /**
     * Always null here; the video tag receives it as is.
     */
    private final String mRewardedCallbackServer = null;
    private final int mWidth;
    private final int mHeight;
    private InterstitialInnerListener mListener;
    private float mFloorPrice = -1;
    private String mAdapterName = "";
    private String mAdResponse = null;

    public InterstitialInner(Context context, String hash, boolean isRewarded, InterstitialInnerListener listener) {
        mContext = context;
        mInvh = hash;
        mIsRewarded = isRewarded;
        mListener = listener;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Screen size in dp, truncated: 1080 px at density 2.625 gives 411.
        mWidth = (int) (dm.widthPixels / dm.density);
        mHeight = (int) (dm.heightPixels / dm.density);
        // Registered at construction so InterstitialActivity can look it up by guid.
        ControllerEngine.addInterstitialToMap(this);
    }

    public void load() {
        ReportsQueueManager.getInstance().initAnalyticsSession(mContext, mInvh, "interstitial");
        ControllerEngine engine = ControllerEngine.getInstance();
        if (engine != null) {
            engine.callInterstitialLoad(mContext, this, mListener);
        } else {
            DLog.e("BravotraSDK", "dbg: ### interstitial load: the SDK is not started ###");
        }
    }

    public void show() {
        Intent intent = new Intent(mContext, InterstitialActivity.class);
        intent.putExtra(InterstitialActivity.EXTRA_GUID, mGuid);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    private InterstitialVideoTag getVideoTag() {
        // The tag lives in the activity, found by guid. Before the activity registers or after it
        // is destroyed this is null, and pause, resume and finish do nothing.
        InterstitialActivity activity = ControllerEngine.getInterstitialActivityByGUID(mGuid);
        return (activity == null) ? null : activity.getVideoTag();
    }

    /**
     * The video ended: a later resume leaves it stopped.
     */
    public void onAdFinished() {
        InterstitialVideoTag tag = getVideoTag();
        if (tag != null) {
            tag.onInterstitialFinished();
        }
    }

    public void onPause(Context appCtx) {
        InterstitialVideoTag tag = getVideoTag();
        if (tag != null) {
            tag.onPauseVideo();
        }
    }

    public void onResume(Context appCtx) {
        InterstitialVideoTag tag = getVideoTag();
        if (tag != null) {
            tag.onResumeVideo();
        }
    }

    /**
     * Held until InterstitialActivity passes it to callShowInterstitial.
     */
    public void setAdResponse(String adResponse) {
        mAdResponse = adResponse;
    }

    public String getAdResponse() {
        return mAdResponse;
    }

    public void setListener(InterstitialInnerListener listener) {
        mListener = listener;
    }

    public InterstitialInnerListener getListener() {
        return mListener;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public int getAdWidth() {
        return mWidth;
    }

    public int getAdHeight() {
        return mHeight;
    }

    public boolean getIsRewarded() {
        return mIsRewarded;
    }

    public String getRewardedCallbackServer() {
        return mRewardedCallbackServer;
    }

    public void setInterstitialFloorPrice(float floorPrice) {
        mFloorPrice = floorPrice;
    }

    public float getInterstitialFloorPrice() {
        return mFloorPrice;
    }

    public void setInterstitialAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    public String getInterstitialAdapterName() {
        return mAdapterName;
    }
}
