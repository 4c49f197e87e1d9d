package com.bravotra.android.Ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.tags.InterstitialVideoTag;

/**
 * Shows an interstitial: the controller has it create the InterstitialVideoTag that plays the ad.
 */
public class InterstitialActivity extends Activity {

    public static final String EXTRA_GUID = "guid";

    private String mGuid;
    private FrameLayout mLayout;
    private InterstitialVideoTag mTag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guid in the intent is how this activity finds its InterstitialInner.
        mGuid = getIntent().getStringExtra(EXTRA_GUID);
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        // Registered before the show call, so the controller's answer and InterstitialInner can
        // find this activity by guid.
        ControllerEngine.addInterstitialActivityToMap(this);

        InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(mGuid);
        ControllerEngine engine = ControllerEngine.getInstance();
        // With an unknown guid or no engine, nothing is shown and the screen stays empty.
        if (interAd != null && engine != null) {
            engine.callShowInterstitial(this, interAd, interAd.getAdResponse(), interAd.getListener());
        }
    }

    public String getGuid() {
        return mGuid;
    }

    public InterstitialVideoTag getVideoTag() {
        return mTag;
    }

    /**
     * The controller's answer to ShowInterstitial.
     */
    public void showTag(String renderScriptURL, String vastArray) {
        InterstitialInner interAd = ControllerEngine.getInterstitialByGUID(mGuid);
        if (interAd == null) return;
        try {
            mTag = new InterstitialVideoTag(this, interAd.getInterstitialAdapterName(), renderScriptURL,
                    interAd.getAdWidth(), interAd.getAdHeight(), vastArray, mGuid, interAd.getInvh(),
                    interAd.getIsRewarded(), interAd.getRewardedCallbackServer(), null);
            mLayout.addView(mTag, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            DLog.e("BravotraSDK", "dbg: ### interstitial tag failed: " + e);
            // A tag that cannot be built ends the activity, and onDestroy still reports Closed.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTag != null) {
            mTag.onPauseVideo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTag != null) {
            mTag.onResumeVideo();
        }
    }

    /**
     * The render script decides; its close finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // While a tag exists, back is passed to the script, and the activity only finishes through
        // the script's close.
        if (mTag != null) {
            mTag.notifyBackPressToJS();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ControllerEngine.removeInterstitialActivityFromMap(this);
        // Closed is sent on every destroy, whether or not a tag was ever shown.
        ControllerEngine.callControllerFunc(this, mGuid, "InterstitialListener.Closed");
        if (mTag != null) {
            mTag.destroy();
        }
        super.onDestroy();
    }
}
