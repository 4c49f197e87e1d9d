/*
 * Plays an interstitial video ad in a web-view tag, built from the VAST JSON text passed as res.
 * The constructor registers a script bridge and stores basic, interstitial and GDPR parameters in
 * shared storage. Controller calls run as script on the main thread through mainHandler, followed
 * by an "ok" callback. Pause, resume and close post their work to that thread, and
 * onInterstitialFinished sets a flag that blocks later resumes.
 */
package com.bravotra.android.core.tags;

import android.app.Activity;

import com.bravotra.android.JSInterface.TagToAdAPI;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialVideoTag extends BaseTag {
    String vastArray;
    Activity activity;
    /**
     * Starts false and is set only by onInterstitialFinished; once true, onResumeVideo no longer
     * resumes playback.
     */
    Boolean isFinished = false;

    public InterstitialVideoTag(final Activity activity, String adapter, String renderScriptURL,
                            int width, int height, final String res, String guid, String hash,
                            boolean isRewarded, String rewardedCallbackServer, OnTagReadyCallback cb) throws Exception {
        super(activity, width, height, renderScriptURL, guid, hash, cb);
        this.activity = activity;
        vastArray = res;

        // Page script reaches this tag through a TagToAdAPI wrapper registered under a fixed name.
        addJavascriptInterface(new TagToAdAPI(this), "bravotra");
        MFXStorage.sharedInstance(context).setBasicParams(context,adapter);
        MFXStorage.sharedInstance(context).setInterstitialParams(width, height,this.mInvh,
                isRewarded, rewardedCallbackServer);
        MFXStorage.sharedInstance(context).setGDPRParams(context);

    }

    //No need to load anything
    public void load() {}

    // Close Tag
    public void closeTagAd() {
        onClose();
    }

    public void callTagFunc(final String name, final String params, final String cb_id) {
        // Params are inserted raw, so they must already be valid script; for example, name "play"
        // with params {"a":1} gives play({"a":1}).
        final String cbStr = String.format("%s(%s)", name, params);

        DLog.v("BravotraSDK", "dbg: ### ==> InterstitialVideoTag calls " + cbStr);

        // check if we are on UI thread, to run the call directly
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            evaluateJavascript(cbStr, null);
            // The callback fires as soon as evaluation is started, with no result callback, so
            // "ok" does not mean the script finished or succeeded.
            if (cb_id != null) {
                DLog.v("BravotraSDK", "dbg: ### <== InterstitialVideoTag calls callCallback for " + name + " ###");
                ControllerEngine.getInstance().callControllerCallback(cb_id,null,"ok");
            }
        } else { // push call into Ui Queue
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(cbStr, null);
                    if (cb_id != null) {
                        DLog.v("BravotraSDK", "dbg: ### <== InterstitialVideoTag calls callCallback for " + name + " ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id,null,"ok");
                    }
                }
            });
        }
    }

    @Override
    public JSONObject getAd() {
        JSONObject ad = new JSONObject();

        try {
            // If vastArray is not JSON array text, the exception is printed and an empty object is
            // returned.
            ad.put("vastArray", new JSONArray(vastArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ad;
    }

    @Override
    public String getAdType(){
        return "Interstitial";
    }

    @Override public void onClose(){
        mainHandler.post(new BravoTraRunnable(context){
            @Override
            public void bravoTraRun() {
                // Closing the ad finishes the hosting activity, posted so it runs on the main
                // thread.
                activity.finish();
            }
        });
    }
    @Override
    public void onSuccess() {
    }

    @Override
    public void onFail(String error) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onClick(final String url) {
    }

    @Override
    public void onFinished() {
    }

    public void onPauseVideo() {
        // onPause runs immediately on the caller's thread, while the script pause is queued for
        // the main thread.
        onPause();
        mainHandler.post(new BravoTraRunnable(context){
            @Override
            public void bravoTraRun() {
                loadUrl("javascript:if(window.pause) window.pause();");
            }
        });
    }
    public void onResumeVideo() {

        DLog.d("BravotraSDK", "onResumeVideo");

        if (!isFinished) {
            mainHandler.post(new BravoTraRunnable(context) {
                @Override
                public void bravoTraRun() {
                    // The window.resume guard keeps pages without that function from throwing, and
                    // onResume follows in the same posted step.
                    loadUrl("javascript:if(window.resume) window.resume();");
                    onResume();
                }
            });
        } else {
            DLog.d("BravotraSDK", "Interstitial Ad finished, not resuming video playback");

        }
    }

    public void notifyBackPressToJS(){
        // Unlike pause and resume, this runs on the caller's thread with no guard, so
        // window.OnBack must exist in the page.
        loadUrl("javascript:window.OnBack();");
    }

    public void onInterstitialFinished () {
        isFinished = true;
        DLog.d("BravotraSDK", "onInterstitialFinished");
    }

}
