package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.tags.BannerTag;

import java.util.UUID;

/**
 * A banner: its layout holds the BannerTag the controller has put in. While its tag is loaded, a
 * refresh interval reloads it that often.
 */
public class BannerInner {

    public interface BannerInnerListener {
        void onBannerLoadFailed(BannerInner banner, String code);

        void onBannerLoaded(BannerInner banner);

        void onBannerShown(BannerInner banner);

        void onBannerClosed(BannerInner banner);

        void onBannerFinished(BannerInner banner);

        void onBannerClicked(BannerInner banner, String trackingURL);
    }

    private final Context mContext;
    /**
     * Each banner gets a fresh guid. The controller finds the banner by it once the constructor
     * has added it to the engine's map.
     */
    private final String mGuid = UUID.randomUUID().toString();
    private final int mWidth;
    private final int mHeight;
    private final String mInvh;
    private final FrameLayout mLayout;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerInnerListener mListener;
    private float mFloorPrice = -1;
    private String mAdapterName = "";
    private String mRenderArgs = null;
    private BannerTag mTag = null;
    private boolean mStageLoaded = false;
    private boolean mPaused = false;
    private int mRefreshRate = 0;

    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            DLog.d("BravotraSDK", "dbg: ### banner refresh ###");
            // Clearing the flag stops scheduleRefresh from queuing again until the new tag reports
            // its stage loaded.
            mStageLoaded = false;
            load();
        }
    };

    public BannerInner(Context context, int width, int height, String invh, BannerInnerListener listener) {
        mContext = context;
        mWidth = width;
        mHeight = height;
        mInvh = invh;
        mListener = listener;
        mLayout = new FrameLayout(context);
        ControllerEngine.addBannerToMap(this);
    }

    public void load() {
        // The analytics session is started even when the engine is missing.
        ReportsQueueManager.getInstance().initAnalyticsSession(mContext, mInvh, "banner");
        ControllerEngine engine = ControllerEngine.getInstance();
        if (engine != null) {
            engine.callBannerLoad(mContext, this, mListener);
        } else {
            DLog.e("BravotraSDK", "dbg: ### banner load: the SDK is not started ###");
        }
    }

    /**
     * Puts the banner's layout into targetView and shows the ad once its render args are there.
     */
    public void addBannerViewTo(ViewGroup targetView) {
        // A view can have only one parent, and addView throws for a layout still attached
        // elsewhere, so it is taken out of its old parent first.
        if (mLayout.getParent() != null) {
            ((ViewGroup) mLayout.getParent()).removeView(mLayout);
        }
        // Sizes are in dp and scaled to pixels: 320 x 50 at density 2.0 gives 640 x 100 px. The
        // cast drops any fraction.
        float density = mContext.getResources().getDisplayMetrics().density;
        targetView.addView(mLayout, new ViewGroup.LayoutParams((int) (mWidth * density), (int) (mHeight * density)));
        show();
    }

    private void show() {
        ControllerEngine engine = ControllerEngine.getInstance();
        // Needs the engine, the render args and an attached layout. addBannerViewTo and
        // saveRenderArgs both call this, so either may come first.
        if (engine != null && mRenderArgs != null && mLayout.getParent() != null) {
            engine.callShowBanner(mContext, this, mRenderArgs, mListener);
        }
    }

    public void saveRenderArgs(String renderArgs) {
        mRenderArgs = renderArgs;
        ReportsQueueManager.getInstance().updateFlags(renderArgs);
        show();
    }

    /**
     * The controller's answer to ShowBanner: a new tag takes the old one's place in the layout.
     */
    public void showTag(String renderScriptURL, String ad) {
        try {
            // The new tag is built before the old one is removed. A constructor that throws leaves
            // the old tag in place and reports a load failure.
            BannerTag tag = new BannerTag(mContext, mAdapterName, renderScriptURL, mWidth, mHeight, ad, mGuid, mInvh, null);
            mLayout.removeAllViews();
            if (mTag != null) {
                mTag.destroy();
            }
            mTag = tag;
            mLayout.addView(tag, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onBannerLoadFailed(this, e.getMessage());
            }
        }
    }

    public void setBannerStageLoaded() {
        mStageLoaded = true;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Cancelling first keeps at most one refresh pending.
        mainHandler.removeCallbacks(mRefreshTask);
        // A rate of 0 or less never refreshes. Neither does a paused banner, nor one whose tag has
        // not loaded.
        if (mRefreshRate > 0 && mStageLoaded && !mPaused) {
            // Seconds become milliseconds as a long: 30 gives 30000 ms.
            mainHandler.postDelayed(mRefreshTask, mRefreshRate * 1000L);
        }
    }

    public void setAppRefreshRate(int intervalInSeconds) {
        mRefreshRate = intervalInSeconds;
        scheduleRefresh();
    }

    public void onPause(Context appCtx) {
        mPaused = true;
        mainHandler.removeCallbacks(mRefreshTask);
    }

    public void onResume(Context appCtx) {
        // Resuming schedules a full interval again, not the time that was left.
        mPaused = false;
        scheduleRefresh();
    }

    public void setListener(BannerInnerListener listener) {
        mListener = listener;
    }

    public BannerInnerListener getListener() {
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

    public void setBannerFloorPrice(float floorPrice) {
        mFloorPrice = floorPrice;
    }

    public float getBannerFloorPrice() {
        return mFloorPrice;
    }

    public void setBannerAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }
}
