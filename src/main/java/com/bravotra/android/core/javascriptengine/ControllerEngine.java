/*
 * Connects native ad objects to a JavaScript controller running in a JavascriptEngine. One
 * process-wide engine is created through sharedInstance, and its constructor registers four JS
 * interfaces. Ads register in static maps keyed by GUID, and the load, show and deallocate methods
 * turn ad data into JS call strings; every load first evaluates init() and issues the ad-specific
 * call only from that callback. Events arriving through callControllerFunc apply native side
 * effects such as stage changes, the in-app browser or finish handling, then forward to the
 * controller API. A lazily built fair semaphore serves as a process-wide lock, and pause, resume
 * and destroy are fanned out to registered ads and reported to the controller.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Build;
import android.webkit.ValueCallback;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.JSInterface.ControllerAPI;
import com.bravotra.android.JSInterface.ListenerAPI;
import com.bravotra.android.JSInterface.StorageAPI;
import com.bravotra.android.JSInterface.SystemAPI;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Controller engine (.js + files)
public class ControllerEngine extends JavascriptEngine {

    /**
     * Holds the Context given to the constructor; it is handed to the four JS interface objects
     * registered there.
     */
    private final Context context;
    private Listener listener;

    // singleton
    private static ControllerEngine instance;
    /**
     * Stays null until the first aquireSdkLock call. The prefs lock and the SDK lock both use this
     * single semaphore.
     */
    private static Semaphore sdkMutex = null;

    public interface Listener {
        void onBravoTraControllerLoaded();

        void onError(Exception e);
    }

    // singleton
    public static ControllerEngine sharedInstance(
            Context ctx,
            String htmlToLoad,
            JavascriptEngine.OnReadyCallback cb
    ) throws JavascriptEngine.JavascriptEngineInitException {
        // Only the first call builds the engine, and its callback goes to the superclass
        // constructor. Later calls ignore ctx and htmlToLoad and invoke cb at once with the
        // existing instance, without checking isEngineReady.
        if (instance == null) {
            instance = new ControllerEngine(ctx, htmlToLoad, cb);
        } else {
            if (cb != null) {
                cb.onReady(instance);
            }
        }
        return instance;
    }

    public static ControllerEngine getInstance() {
        return instance;
    }

    /**
     * True only when an instance exists and reports ready; otherwise it logs an error and returns
     * false. Most callers below then return silently, so the listener hears nothing.
     */
    public static boolean controllerReady() {
        if (instance != null && instance.isEngineReady()) {
            return true;
        }
        DLog.e("BravotraSDK", "### Looks like you BravotraSDK is not ready yet ###");
        return false;
    }

    // api-s

    /// banner

    private static HashMap<String, BannerInner> mBannersMap = new HashMap<>();

    /**
     * Returns null for a GUID that was never added or has been removed.
     */
    public static BannerInner getBannerByGUID(String guid) {
        return mBannersMap.get(guid);
    }

    /**
     * Keyed by GUID, so adding a second banner with the same GUID replaces the first. Removal is
     * also by GUID, so it drops whichever banner currently holds that GUID.
     */
    public static void addBannerToMap(BannerInner bannerAd) {
        mBannersMap.put(bannerAd.getGuid(), bannerAd);
    }

    public static void removeBannerFromMap(BannerInner bannerAd) {
        mBannersMap.remove(bannerAd.getGuid());
    }

    /// inter

    private static HashMap<String, InterstitialInner> mIntersMap = new HashMap<>();

    public static InterstitialInner getInterstitialByGUID(String guid) {
        return mIntersMap.get(guid);
    }

    /**
     * Same GUID rules as the banner map: a duplicate GUID replaces the earlier interstitial.
     */
    public static void addInterstitialToMap(InterstitialInner interstitialAd) {
        mIntersMap.put(interstitialAd.getGuid(), interstitialAd);
    }

    public static void removeInterstitialFromMap(InterstitialInner interstitialAd) {
        mIntersMap.remove(interstitialAd.getGuid());
    }

    /// inter activity

    private static HashMap<String, InterstitialActivity> mInterActsMap = new HashMap<>();

    public static InterstitialActivity getInterstitialActivityByGUID(String guid) {
        return mInterActsMap.get(guid);
    }

    /**
     * The onPause, onResume and onDestroy methods here walk the banner, interstitial and native
     * maps, but never this one.
     */
    public static void addInterstitialActivityToMap(InterstitialActivity interstitialActivity) {
        mInterActsMap.put(interstitialActivity.getGuid(), interstitialActivity);
    }

    public static void removeInterstitialActivityFromMap(InterstitialActivity interstitialActivity) {
        mInterActsMap.remove(interstitialActivity.getGuid());
    }

    /// native

    private static HashMap<String, NativeInner> mNativesMap = new HashMap<>();

    public static NativeInner getNativeByGUID(String guid) {
        return mNativesMap.get(guid);
    }

    /**
     * Entries leave this map through callNewNativeDeallocated as well as through
     * removeNativeFromMap.
     */
    public static void addNativeToMap(NativeInner nativeAd) {
        mNativesMap.put(nativeAd.getGuid(), nativeAd);
    }

    public static void removeNativeFromMap(NativeInner nativeAd) {
        mNativesMap.remove(nativeAd.getGuid());
    }

    // c-tor
    public ControllerEngine(
            Context ctx,
            final String htmlToLoad,
            JavascriptEngine.OnReadyCallback cb
    ) throws JavascriptEngine.JavascriptEngineInitException {
        super(ctx, htmlToLoad, cb);
        context = ctx;

        // These two fields are static, so each new engine overwrites them. The static
        // callControllerFunc reaches the controller API through mControllerAPI.
        mControllerAPI = new ControllerAPI(context, this, mainHandler);
        mListenerAPI = new ListenerAPI(context, mainHandler);

        // js interfaces are not assigned automatically, so register them here
        addJSInterface(new SystemAPI(context), "MFXSystem");
        addJSInterface(new StorageAPI(context), "MFXStorage");
        addJSInterface(mControllerAPI, "MFXController");
        addJSInterface(mListenerAPI, "MFXListener");
    }

    /**
     * Delegates to the SDK lock, so prefs and SDK locking share one permit. A thread that holds
     * either lock and then asks for the other waits on itself, because a Semaphore is not
     * reentrant.
     */
    public static boolean aquirePrefsLock() {
        return aquireSdkLock();
    }

    public static boolean releasePrefsLock() {
        return releaseSdkLock();
    }

    /**
     * Creates the semaphore lazily, so locking works before any engine is built, and building an
     * engine leaves a semaphore that may be held untouched. It is fair and has one permit: one
     * holder at a time, and waiters get it in arrival order. Returns false only if the thread is
     * interrupted while waiting; in that case no permit is held.
     */
    public static boolean aquireSdkLock() {
        // Synchronizing on the class ensures that two threads racing through the first call create
        // only one semaphore. The acquire below runs outside this block, so a waiting thread does
        // not hold the class monitor.
        synchronized (ControllerEngine.class) {
            if (sdkMutex == null) {
                sdkMutex = new Semaphore(1, true);
            }
        }
        try {
            sdkMutex.acquire();
            return true;
        } catch (InterruptedException iex) {
            return false;
        }
    }

    /**
     * Returns true even when no semaphore exists yet. Semaphore.release adds a permit without
     * checking who calls it, so each release must follow a true aquireSdkLock; an unpaired release
     * would let two holders in at once.
     */
    public static boolean releaseSdkLock() {
        if (sdkMutex != null) {
            sdkMutex.release();
        }
        return true;
    }

    //// banners: call functions for banner ad

    public void callBannerLoad(final Context ctx, final BannerInner bannerAd, final BannerInner.BannerInnerListener listener) {
        // The ad's values are read now, and the init() callback below uses these captured copies
        // rather than re-reading the ad.
        final String guid = bannerAd.getGuid();
        final String invh = bannerAd.getInvh();
        final int adWidth = bannerAd.getAdWidth();
        final int adHeight = bannerAd.getAdHeight();
        // Falls back to "0" when the COPPA preference has never been stored.
        final String coppa = MFXStorage.sharedInstance(ctx).getPrefString(MFXStorage.KEY_SUBJECT_TO_COPPA, "0");

        // This version check runs before controllerReady. Below KitKat the listener always gets
        // "No fill" on the main thread, even with no engine. On newer devices an unready
        // controller makes the method return without any callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            DLog.release("BravotraSDK", "dbg: >>>> ### call Banner Load fails (KITKAT) ###");
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoadFailed(No fill) ###");
                        listener.onBannerLoadFailed(bannerAd, "No fill");
                    }
                });
            }
            return;
        }

        final ControllerEngine self = this;

        if (!controllerReady()) return;

        String function = String.format("init();");
        DLog.release("BravotraSDK", "dbg: >>>> ### call Banner Load: calling " + function + "... ###");
        // BannerLoad is built and evaluated only inside init()'s result callback, so the
        // controller's init runs before the load call. The value init() returns is ignored.
        self.evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject jsParams = new JSONObject();
                try {
                    jsParams.put("guid", guid);
                    jsParams.put("invh", invh);
                    jsParams.put("adspace_width", adWidth);
                    jsParams.put("adspace_height", adHeight);
                    jsParams.put("supportCaching", true);
                    jsParams.put("coppa", coppa);

                    float floorPrice = bannerAd.getBannerFloorPrice();
                    // A negative floor means no floor is sent. For example, -1 leaves out r_floor,
                    // while 0.5 adds "r_floor":0.5. NaN fails this test and is left out too.
                    if (floorPrice >= 0.0f) {
                        jsParams.put("r_floor", floorPrice);
                    }

                    // The JSON object's text is a valid JS object literal, so the call reads like
                    // BannerLoad({"guid":"g1","invh":"h1",...});.
                    String function = String.format("BannerLoad(%s);", jsParams);
                    DLog.release("BravotraSDK", "dbg: >>>> ### call Banner Load: calling " + function + "... ###");
                    self.evaluate(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                } catch (final JSONException e) {
                    // JSONObject.put rejects non-finite numbers. A floor of positive infinity
                    // passes the >= 0 test and then throws here, so the listener gets
                    // onBannerLoadFailed on the main thread.
                    DLog.release("BravotraSDK", "dbg: >>>> ### call Banner Load Failed(" + e.getLocalizedMessage() + ") ###");
                    if (listener != null) {
                        mainHandler.post(new BravoTraRunnable(ctx) {
                            @Override
                            public void bravoTraRun() {
                                DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoadFailed(" + e.getLocalizedMessage() + ") ###");
                                listener.onBannerLoadFailed(bannerAd, e.getLocalizedMessage());
                            }
                        });
                    }
                }
            }
        });
    }

    public void callShowBanner(final Context ctx, final BannerInner bannerAd, String renderArgs, final BannerInner.BannerInnerListener listener) {
        // The method returns silently on old devices, when the controller is not ready, or when
        // renderArgs is null or empty. The listener is used only when building the JSON fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        final String guid = bannerAd.getGuid();

        if (!controllerReady()) return;

        if (renderArgs == null || renderArgs.length() == 0) {
            return;
        }

        final ControllerEngine self = this;

        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("guid", guid);
            // renderArgs is stored as a JSON string value, so its quotes are escaped and the JS
            // side receives a string rather than a parsed object.
            jsParams.put("args", renderArgs);

            final String function = String.format("ShowBanner(%s);", jsParams);
            DLog.release("BravotraSDK", "dbg: >>>> ### call Show Banner: calling " + "ShowBanner" + "... ###");
            // The result of ShowBanner is ignored.
            self.evaluate(function, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });

        } catch (final JSONException e) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK", "dbg: >>>> ### onBannerLoadFailed(" + e.getLocalizedMessage() + ") ###");
                        listener.onBannerLoadFailed(bannerAd, e.getLocalizedMessage());
                    }
                });
            }
        }
    }

    /**
     * Only notifies the controller; the banner stays in mBannersMap unless removeBannerFromMap is
     * called.
     */
    public void releaseBanner(String guid) {
        BannerInner bannerAd = getBannerByGUID(guid);
        if (bannerAd != null) {
            callNewBannerDeallocated(bannerAd);
        }
    }

    public void callNewBannerDeallocated(BannerInner bannerAd) {
        // Here readiness is checked before the version, the reverse of the load path. Both cases
        // return with no notice.
        if (!controllerReady()) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        // guid and invh are placed between single quotes as they are, so they must not contain a
        // single quote or a backslash. For guid g1 and invh h1 this produces
        // DeallocatedBanner('g1','h1');, evaluated with no result callback.
        String function = String.format("DeallocatedBanner('%s','%s');", bannerAd.getGuid(), bannerAd.getInvh());
        evaluate(function);
    }


    //// interstitials: call functions for Interstitials ad

    public void callInterstitialLoad(final Context ctx, final InterstitialInner interstitialAd, final InterstitialInner.InterstitialInnerListener listener) {
        final String guid = interstitialAd.getGuid();
        final String invh = interstitialAd.getInvh();
        final int adWidth = interstitialAd.getAdWidth();
        final int adHeight = interstitialAd.getAdHeight();
        final boolean isRewarded = interstitialAd.getIsRewarded();

        // As with banners, devices below KitKat report "No fill" to the listener, while an unready
        // controller on newer devices returns silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            DLog.release("BravotraSDK", "dbg: >>>> ### call Interstitial/rewarded Load fails (KITKAT) ###");
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoadFailed(No fill) ###");
                        listener.onInterstitialLoadFailed(interstitialAd, "No fill");
                    }
                });
            }
            return;
        }

        if (!controllerReady()) return;

        final ControllerEngine self = this;

        String function = String.format("init();");
        DLog.release("BravotraSDK", "dbg: >>>> ### call Interstitial/rewarded Load: calling " + function + "... ###");
        // The interstitial or rewarded load call is issued only from init()'s result callback.
        self.evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject jsParams = new JSONObject();
                try {
                    jsParams.put("guid", guid);
                    jsParams.put("invh", invh);
                    jsParams.put("adspace_width", adWidth);
                    jsParams.put("adspace_height", adHeight);
                    // v_rewarded is sent as the string "1" or "0", not as a JSON boolean.
                    jsParams.put("v_rewarded", isRewarded ? "1" : "0");

                    float floorPrice = interstitialAd.getInterstitialFloorPrice();
                    if (floorPrice >= 0.0f) {
                        jsParams.put("r_floor", floorPrice);
                    }

                    String funcName = "InterstitialLoad";

                    // Rewarded ads switch the JS function and add the callback endpoint; for
                    // example, isRewarded true yields
                    // RewardedVideoLoad({...,"v_rewarded":"1","endpoint":...});. In org.json,
                    // putting a null endpoint leaves the key out.
                    if (isRewarded) {
                        funcName = "RewardedVideoLoad";
                        jsParams.put("endpoint", interstitialAd.getRewardedCallbackServer());
                    }

                    String function = String.format("%s(%s);", funcName, jsParams);
                    DLog.release("BravotraSDK", "dbg: >>>> ### call " + funcName + ": calling " + function + "... ###");
                    self.evaluate(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                } catch (final JSONException e) {
                    DLog.release("BravotraSDK", "dbg: >>>> ### call Interstitial/rewarded Load Failed(" + e.getLocalizedMessage() + ") ###");
                    if (listener != null) {
                        mainHandler.post(new BravoTraRunnable(ctx) {
                            @Override
                            public void bravoTraRun() {
                                DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoadFailed(" + e.getLocalizedMessage() + ") ###");
                                listener.onInterstitialLoadFailed(interstitialAd, e.getLocalizedMessage());
                            }
                        });
                    }
                }
            }
        });
    }

    public void releaseInterstitial(String guid) {
        InterstitialInner interAd = getInterstitialByGUID(guid);
        if (interAd != null) {
            callNewInterstitialDeallocated(interAd);
        }
    }

    /**
     * Unlike the native version, this does not remove the ad from mIntersMap.
     */
    public void callNewInterstitialDeallocated(InterstitialInner interstitialAd) {
        if (!controllerReady()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        final boolean isRewarded = interstitialAd.getIsRewarded();

        // The JS function is chosen the same way as in loading: rewarded ads get
        // DeallocatedRewardedVideo and other interstitials get DeallocatedInterstitial, both with
        // quoted guid and invh.
        String funcName = "DeallocatedInterstitial";

        if (isRewarded) {
            funcName = "DeallocatedRewardedVideo";
        }

        String function = String.format("%s('%s','%s');", funcName, interstitialAd.getGuid(), interstitialAd.getInvh());
        evaluate(function);
    }


    /**
     * No check for empty adResponse is made here, unlike callShowBanner. The response is sent as a
     * JSON string under "resp", with the same rewarded switch and endpoint as in loading.
     */
    public void callShowInterstitial(final Context ctx, final InterstitialInner interstitialAd, String adResponse, final InterstitialInner.InterstitialInnerListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        final String guid = interstitialAd.getGuid();

        final boolean isRewarded = interstitialAd.getIsRewarded();

        if (!controllerReady()) return;

        final ControllerEngine self = this;

        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("guid", guid);
            jsParams.put("resp", adResponse);
            jsParams.put("v_rewarded", isRewarded ? "1" : "0");

            String funcName = "ShowInterstitial";
            if (isRewarded) {
                funcName = "ShowRewardedVideo";
                jsParams.put("endpoint", interstitialAd.getRewardedCallbackServer());
            }

            String function = String.format("%s(%s);", funcName, jsParams);
            DLog.release("BravotraSDK", "dbg: >>>> ### call " + funcName + ": calling " + "ShowInterstitial" + "... ###");
            self.evaluate(function, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });

        } catch (final JSONException e) {
            // Building this JSON fails only on a JSONException from put, and that failure is
            // reported through the load-failed callback.
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK", "dbg: >>>> ### onInterstitialLoadFailed(" + e.getLocalizedMessage() + ") ###");
                        listener.onInterstitialLoadFailed(interstitialAd, e.getLocalizedMessage());
                    }
                });
            }
        }
    }


    //// natives ad: call functions for Natives ad

    public void callNativeLoad(final Context ctx, final NativeInner nativeAd, final JSONObject jsParams, final NativeInner.NativeInnerListener listener) {
        // Only devices below KitKat reach the listener, since no JSON is built here. The caller
        // supplies the complete parameter object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        DLog.release("BravotraSDK", "dbg: >>>> ### onNativeLoadFailed(No fill) ###");
                        listener.onNativeLoadFailed(nativeAd, "No fill");
                    }
                });
            }
            return;
        }

        if (!controllerReady()) return;

        final ControllerEngine self = this;

        String function = String.format("init();");
        self.evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                // jsParams is turned into text only when init()'s callback runs, so changes the
                // caller makes to the object before then appear in the NativeLoad call.
                final String function = String.format("NativeLoad(%s);", jsParams);
                self.evaluate(function, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });
    }

    public void releaseNative(String guid) {
        NativeInner nativeAd = getNativeByGUID(guid);
        if (nativeAd != null) {
            callNewNativeDeallocated(nativeAd);
        }
    }

    /**
     * The native is removed from the map in every case, even on old devices or with an unready
     * controller, where the controller call is skipped.
     */
    public void callNewNativeDeallocated(NativeInner nativeAd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (controllerReady()) {
                // Same single-quote rule as for banners: guid and invh are inserted unescaped.
                String function = String.format("DeallocatedNative('%s','%s');", nativeAd.getGuid(), nativeAd.getInvh());
                evaluate(function);
            }
        }
        removeNativeFromMap(nativeAd);
    }

    public void callControllerCallback(String cb_id, String error, String result) {
        // Passes the callback id, error and result straight to the superclass helper.
        callCallbackWithTwoStrings(cb_id, error, result);
    }

    public static void saveRenderArgs(String guid, String renderArgs) {
        // Does nothing for an unknown GUID; otherwise the banner keeps the render arguments.
        BannerInner bannerAd = getBannerByGUID(guid);
        if (bannerAd != null) {
            bannerAd.saveRenderArgs(renderArgs);
        }
    }

    public static void callControllerFunc(Context ctx, String guid, String name) {
        // A null JSON string becomes an empty parameter object in the main overload.
        callControllerFunc(ctx, guid, name, null);
    }

    /**
     * Builds a one-field object; for example, ("url", "x") becomes {"url":"x"}. A JSONException is
     * swallowed, and then nothing is forwarded.
     */
    public static void callControllerFunc(Context ctx, String guid, String name, String fieldName, String fieldValue) {
        JSONObject json = new JSONObject();
        try {
            json.put(fieldName, fieldValue);
            callControllerFunc(ctx, guid, name, json.toString());

        } catch (JSONException e) {

        }
    }

    /**
     * The event is dropped with no notice when ctx is null, the SDK instance is null, no engine
     * exists, or no ControllerAPI has been built.
     */
    public static void callControllerFunc(Context ctx, String guid, String name, String strJson) {
        if (ctx != null) {
            BravotraSDK sdk = BravotraSDK.sharedInstance(ctx);
            if (sdk != null) {
                ControllerEngine ctrlEngine = getInstance();
                if (ctrlEngine != null) {
                    if (mControllerAPI != null) {
                        try {
                            JSONObject jsParams = new JSONObject();
                            // The strings "null" and "undefined", in any letter case, are treated
                            // like null and give an empty object. Malformed JSON throws, and the
                            // whole event is dropped by the catch below.
                            if (strJson != null && !strJson.equalsIgnoreCase("null") && !strJson.equalsIgnoreCase("undefined")) {
                                jsParams = new JSONObject(strJson);
                            }
                            // The given guid overwrites any "guid" already present in strJson.
                            if (guid != null) {
                                jsParams.put("guid", guid);
                            }
                            // Event names are matched ignoring case. These native side effects run
                            // before the event is forwarded, and more than one branch can never
                            // match the same name.
                            if (name.equalsIgnoreCase("BannerListener.Loaded")) {
                                BannerInner bannerAd = getBannerByGUID(guid);
                                if (bannerAd != null) {
                                    bannerAd.setBannerStageLoaded();
                                }
                            }
                            if (name.equalsIgnoreCase("BannerListener.Clicked")) {
                                BannerInner bannerAd = getBannerByGUID(guid);
                                if (bannerAd != null) {
                                    // getString throws when "url" is missing. For example,
                                    // BannerListener.Clicked with "{}" for a known banner jumps to
                                    // the catch, so no browser opens and callFunc is never
                                    // reached.
                                    String url = jsParams.getString("url");
                                    InAppBrowser.OpenBrowserWithURL(ctx, url, bannerAd.getInvh());
                                }
                            }
                            if (name.equalsIgnoreCase("InterstitialListener.Clicked")) {
                                InterstitialInner interAd = getInterstitialByGUID(guid);
                                if (interAd != null) {
                                    String url = jsParams.getString("url");
                                    InAppBrowser.OpenBrowserWithURL(ctx, url, interAd.getInvh());
                                }
                            }
                            if (name.equalsIgnoreCase("InterstitialListener.Finished")) {
                                InterstitialInner interAd = getInterstitialByGUID(guid);
                                if (interAd != null) {
                                    interAd.onAdFinished();
                                }
                            }

                            // Forwards the event under the interface name "MFXController", with
                            // guid included when one was given.
                            mControllerAPI.callFunc("MFXController", name, jsParams.toString());

                        } catch (JSONException e) {

                        }
                    }
                }
            }
        }
    }


    /**
     * Pauses every banner and interstitial even when the controller is not ready; only the message
     * to JS depends on readiness. Natives and interstitial activities are not paused here.
     */
    public void onPause(Context appCtx) {
        JSONArray arrGUIDs = new JSONArray();
        Iterator it = mBannersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            BannerInner banner = (BannerInner) pair.getValue();
            banner.onPause(appCtx);
            arrGUIDs.put(banner.getGuid());
        }
        it = mIntersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            InterstitialInner inter = (InterstitialInner) pair.getValue();
            inter.onPause(appCtx);
            arrGUIDs.put(inter.getGuid());
        }

        if (!controllerReady()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The array's text is wrapped in single quotes, so JS receives a string rather than an
            // array. For example, two banners g1 and g2 give OnPause('["g1","g2"]');, with the
            // order set by HashMap iteration.
            String function = String.format("OnPause('%s');", arrGUIDs.toString());
            evaluate(function);
        }
    }

    /**
     * Mirrors onPause: it resumes every banner and interstitial, then sends their GUIDs to
     * OnResume as one quoted string if the controller is ready.
     */
    public void onResume(Context appCtx) {
        JSONArray arrGUIDs = new JSONArray();
        Iterator it = mBannersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            BannerInner banner = (BannerInner) pair.getValue();
            banner.onResume(appCtx);
            arrGUIDs.put(banner.getGuid());
        }
        it = mIntersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            InterstitialInner inter = (InterstitialInner) pair.getValue();
            inter.onResume(appCtx);
            arrGUIDs.put(inter.getGuid());
        }

        if (!controllerReady()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("OnResume('%s');", arrGUIDs.toString());
            evaluate(function);
        }
    }

    /**
     * Static, so it works through the current singleton. Each deallocate call checks readiness
     * itself. Banners and interstitials stay in their maps afterward, while natives leave theirs.
     */
    public static void onDestroy(Context appCtx) {
        ControllerEngine ctrl = ControllerEngine.getInstance();

        Iterator it = mBannersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            BannerInner bannerAd = (BannerInner) pair.getValue();
            ctrl.callNewBannerDeallocated(bannerAd);
        }
        it = mIntersMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            InterstitialInner interAd = (InterstitialInner) pair.getValue();
            ctrl.callNewInterstitialDeallocated(interAd);
        }
        // a copy, since each native leaves the map as it is deallocated
        it = new HashMap<>(mNativesMap).entrySet().iterator();
        // Walking mNativesMap itself while entries are removed would throw
        // ConcurrentModificationException.
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            NativeInner nativeAd = (NativeInner) pair.getValue();
            ctrl.callNewNativeDeallocated(nativeAd);
        }
    }

    /**
     * Static, set by each constructor run and read by the static callControllerFunc. It stays null
     * until an engine is built, which turns callControllerFunc into a no-op.
     */
    private static ControllerAPI mControllerAPI = null;
    private static ListenerAPI mListenerAPI = null;
}
