/*
 * Static entry point of an ad SDK. It keeps a lazily created singleton that, when built, stores a
 * context, resets the demographic and location preferences, may start the DMP service, and then
 * loads configuration and a JavaScript controller engine. Loading is asynchronous: configuration
 * comes first, then a controller script is chosen and the engine is created on the main thread,
 * and every queued OnLoadSdkCallback gets the shared result. Banner, interstitial and native ads
 * are thin wrappers around inner objects, driven only through the static helpers here. The release
 * calls and isReady depend on the static controller engine having been created.
 */
package com.bravotra.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.dmp.utils.DMPUtils;

import java.util.ArrayList;
import java.util.Map;

public class BravotraSDK {

    /**
     * Volatile and written only under the class lock, so the double-checked read outside the lock
     * sees a fully built object. It is assigned only after the constructor returns, so code run
     * from inside the constructor still sees null here and isInitialized() reports false.
     */
    private static volatile BravotraSDK instance = null;
    /**
     * Application context used by the static setters; each setter is a no-op while this is null,
     * that is, before the first instance is built.
     */
    private static volatile Context mAppContext = null;
    /**
     * Script chosen by startControllerJS, either the configured one or the bundled asset, and
     * later handed to the engine on the main thread.
     */
    private static String mControllerJSScript = null;
    /**
     * Null until CreateContollerJS stores an engine; isReady, the lifecycle forwarders and the ad
     * release methods check it and do nothing while it is null.
     */
    private static ControllerEngine mControllerEngine = null;

    /**
     * Returns the singleton and builds it on first use with double-checked locking; the context
     * passed on later calls is ignored.
     */
    public static BravotraSDK sharedInstance(Context ctx) {
        if (instance == null) {
            synchronized (BravotraSDK.class) {
                if (instance == null) {
                    instance = new BravotraSDK(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Same lazy creation as sharedInstance but returns nothing, so calling it again is harmless.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            synchronized (BravotraSDK.class) {
                if (instance == null) {
                    instance = new BravotraSDK(ctx);
                }
            }
        }
        // Logged on every call, whether or not this call created the instance.
        DLog.d("BravotraSDK", "dbg: ### inited SDK ###");
    }

    /**
     * Order matters here: the application context must be stored before the demographic and
     * location setters, which otherwise skip their work, and the settings and networking
     * singletons are created before any load reaches them.
     */
    private BravotraSDK(Context ctx) {
        // Refuses a second construction once the singleton exists; both creators already check
        // this under the lock.
        if (instance != null) {
            throw new RuntimeException("Use sharedInstance() method to get the single instance of this class.");
        }

        // Only the application context is kept in the static field; the original ctx is what
        // reaches startControllerJS below, where an Activity chooses the runOnUiThread route.
        mAppContext = ctx.getApplicationContext();

        // Resets demographics and location on every start: with private info allowed they become
        // empty strings or 0.0, otherwise age, gender and coordinates are deleted; keywords are
        // always written as empty.
        setDemoAge("");
        setDemoGender("");
        setDemoKeywords("");
        setLongitude(0.0d);
        setLatitude(0.0d);

        // make sure settings are inited.
        BravotraSettings.getInstance(ctx);
        // make sure (unified) data networking object is inited.
        Networking.sharedInstance(ctx);

        // When the configuration asks for it, DMP data is posted and the DMP service started
        // before the SDK load begins.
        if (MFXConfiguration.sharedInstance(ctx).needToStartDMP(ctx)) {
            DMPUtils.postDMPFromDMP(ctx);
            DMPUtils.startBravoTraServiceFromDMP(ctx, true);
        }

        DLog.release("BravotraSDK", "dbg: ###");
        DLog.release("BravotraSDK", "dbg: ### new instance SDK(4.1.6) ###");
        DLog.release("BravotraSDK", "dbg: ###");

        // Starts the first load; this callback only logs, and other callers can join the same load
        // through performSdkLoadWithCompletion.
        this.performSdkLoadWithCompletion(ctx, "SDKConstructor", new OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                if (error == null) {
                    DLog.release("BravotraSDK", "dbg: ### SDK loaded OK ###");
                } else {
                    DLog.release("BravotraSDK", "dbg: ### SDK load error: " + error);
                }
            }
        });
    }

    /**
     * Logs a block of error lines instead of throwing, so callers must act on the returned false
     * themselves.
     */
    public static boolean isInitialized() {
        if (instance == null) {
            DLog.e("BravotraSDK", "######################################################");
            DLog.e("BravotraSDK", "###                                                ###");
            DLog.e("BravotraSDK", "### Looks like you did not initialize BravotraSDK    ###");
            DLog.e("BravotraSDK", "###                                                ###");
            DLog.e("BravotraSDK", "### Please add a call to 'BravotraSDK.init(context)' ###");
            DLog.e("BravotraSDK", "### in your app 'Application' object, or at any    ###");
            DLog.e("BravotraSDK", "### point in your app BEFORE starting to use the   ###");
            DLog.e("BravotraSDK", "### Bravotra SDK                                     ###");
            DLog.e("BravotraSDK", "###                                                ###");
            DLog.e("BravotraSDK", "######################################################");
            return false;
        }
        return true;
    }

    /**
     * Ready needs three things in turn: the singleton exists, an engine was stored, and that
     * engine reports ready; any missing step gives false.
     */
    public static boolean isReady() {
        if (!isInitialized()) {
            return false;
        }
        if (mControllerEngine == null) {
            return false;
        }
        return mControllerEngine.isEngineReady();
    }

    /**
     * Deprecated and empty: the value is ignored and nothing is stored.
     */
    @Deprecated
    public static void setGDPR(boolean subjectToGDPR) {}

    /**
     * Deprecated and empty like setGDPR; the consent string is discarded.
     */
    @Deprecated
    public static void setGDPRConsentString(String consentString) {}

    /**
     * Stores the flag as the string "1" or "0"; does nothing before the SDK has a context.
     */
    public static void setCOPPA(boolean subjectToCOPPA) {
        if (mAppContext != null) {
            DLog.release("BravotraSDK", "dbg: ### setCOPPA(" + subjectToCOPPA + ") ###");
            MFXStorage.sharedInstance(mAppContext).setPrefString(MFXStorage.KEY_SUBJECT_TO_COPPA, subjectToCOPPA ? "1" : "0");
        }
    }

    /**
     * Age is stored only when MFXStorage allows private info; otherwise any stored age is deleted
     * and the argument is discarded.
     */
    public static void setDemoAge(String demoAge) {
        if (mAppContext != null) {
            DLog.release("BravotraSDK", "dbg: ### setDemoAge(" + demoAge + ") ###");
            if (MFXStorage.sharedInstance(mAppContext).canWeSendPrivateInfo(mAppContext)) {
                MFXStorage.sharedInstance(mAppContext).setPrefString(MFXStorage.DEMO_AGE, demoAge);
            } else {
                MFXStorage.sharedInstance(mAppContext).deletePrefString(MFXStorage.DEMO_AGE);
            }
        }
    }

    /**
     * Same rule as setDemoAge, applied to gender.
     */
    public static void setDemoGender(String demoGender) {
        if (mAppContext != null) {
            DLog.release("BravotraSDK", "dbg: ### setDemoGender(" + demoGender + ") ###");
            if (MFXStorage.sharedInstance(mAppContext).canWeSendPrivateInfo(mAppContext)) {
                MFXStorage.sharedInstance(mAppContext).setPrefString(MFXStorage.DEMO_GENDER, demoGender);
            } else {
                MFXStorage.sharedInstance(mAppContext).deletePrefString(MFXStorage.DEMO_GENDER);
            }
        }
    }

    /**
     * Unlike age, gender and coordinates, keywords are stored without the private-info check.
     */
    public static void setDemoKeywords(String demoKeywords) {
        if (mAppContext != null) {
            DLog.release("BravotraSDK", "dbg: ### setDemoKeywords(" + demoKeywords + ") ###");
            MFXStorage.sharedInstance(mAppContext).setPrefString(MFXStorage.DEMO_KEYWORDS, demoKeywords);
        }
    }

    /**
     * Coordinates follow the private-info rule: stored as a double when allowed, deleted
     * otherwise.
     */
    public static void setLatitude(double latitude) {
        if (mAppContext != null) {
            DLog.release("BravotraSDK", "dbg: ### setLatitude(" + latitude + ") ###");
            if (MFXStorage.sharedInstance(mAppContext).canWeSendPrivateInfo(mAppContext)) {
                MFXStorage.sharedInstance(mAppContext).setPrefDouble(MFXStorage.ADAPTER_LATITUDE, latitude);
            } else {
                MFXStorage.sharedInstance(mAppContext).deletePrefDouble(MFXStorage.ADAPTER_LATITUDE);
            }
        }
    }

    public static void setLongitude(double longitude) {
        if (mAppContext != null) {
            DLog.release("BravotraSDK", "dbg: ### setLongitude(" + longitude + ") ###");
            if (MFXStorage.sharedInstance(mAppContext).canWeSendPrivateInfo(mAppContext)) {
                MFXStorage.sharedInstance(mAppContext).setPrefDouble(MFXStorage.ADAPTER_LONGITUDE, longitude);
            } else {
                MFXStorage.sharedInstance(mAppContext).deletePrefDouble(MFXStorage.ADAPTER_LONGITUDE);
            }
        }
    }

    /**
     * Lifecycle events are forwarded only after an engine exists; calls made earlier are dropped,
     * not replayed later.
     */
    public static void onPause(Context appCtx) {
        if (mControllerEngine != null) {
            mControllerEngine.onPause(appCtx);
        }
    }

    public static void onResume(Context appCtx) {
        if (mControllerEngine != null) {
            mControllerEngine.onResume(appCtx);
        }
    }

    /**
     * Calls the static ControllerEngine.onDestroy, but only once an engine instance has been
     * stored here.
     */
    public static void onDestroy(Context appCtx) {
        if (mControllerEngine != null) {
            ControllerEngine.onDestroy(appCtx);
        }
    }

    /**
     * Callbacks waiting for the current load, guarded by the SDK lock and created on first use. A
     * size of one right after an add means no load is running, which is how
     * performSdkLoadWithCompletion decides who starts it.
     */
    private ArrayList<OnLoadSdkCallback> mArrLoadCompletions = null;
    /**
     * Snapshots and empties the waiting callbacks under the SDK lock, then calls them with the lock
     * released, so a callback can queue a new load without running inside the lock; a callback
     * queued from here on starts a new batch. Null entries are skipped.
     */
    private void sendAllCompletions(final String error) {
        // Null only if no load was ever requested, in which case there is nobody to notify.
        if (mArrLoadCompletions != null) {
            ControllerEngine.aquireSdkLock();
            ArrayList<OnLoadSdkCallback> currCompletions = new ArrayList<OnLoadSdkCallback>(mArrLoadCompletions);
            mArrLoadCompletions.clear();
            ControllerEngine.releaseSdkLock();

            OnLoadSdkCallback completion;
            // Index 0 is read and then removed, so each callback in the snapshot runs once, in the
            // order it was queued.
            while (currCompletions.size() > 0) {
                completion = currCompletions.get(0);
                if (completion != null) {
                    completion.onLoadResult(error);
                }
                currCompletions.remove(0);
            }
        }
    }

    /**
     * Merges concurrent callers into one load. Example: A calls with the list empty, the size
     * becomes 1 and A starts the load; B calls before it ends, the size becomes 2 and B only
     * waits; when the load ends both get the same error or null and the list is cleared, so a
     * later caller C sees size 1 and starts a fresh load. A null completion still counts toward
     * the size and is skipped when results are sent.
     */
    public void performSdkLoadWithCompletion(final Context ctx, final String calledFrom, OnLoadSdkCallback completion) {

        DLog.d("BravotraSDK", "dbg: ### perform Sdk Load (" + calledFrom + ") ###");

        // The add and the size check happen under one lock, so two threads cannot both see size 1
        // and start two loads.
        ControllerEngine.aquireSdkLock();
        if (mArrLoadCompletions == null) {
            mArrLoadCompletions = new ArrayList<OnLoadSdkCallback>();
        }
        mArrLoadCompletions.add(completion);
        final boolean startsTheLoad = mArrLoadCompletions.size() == 1;
        ControllerEngine.releaseSdkLock();

        // Callers that only joined return at once; they are called back when the starter's load
        // ends.
        if (startsTheLoad) {

            DLog.d("BravotraSDK", "dbg: ### perform Sdk Load - initing ###");
            // Step one is configuration: an error here ends the load and goes to every waiting
            // callback; the hostname is not used.
            MFXConfiguration.sharedInstance(ctx).makeSureConfigsAreLoaded(ctx, new MFXConfiguration.OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String hostname) {
                    if (error != null) {
                        DLog.d("BravotraSDK", "dbg: ### make Sure Configs Loaded - error: " + error);
                        sendAllCompletions(error);
                        return;
                    }

                        // configurations are loaded at this point
                        // load our controller content
                        DLog.d("BravotraSDK", "dbg: ### make Sure Configs Loaded - OK ###");
                        // Step two is the controller engine; its result, error or null, is passed
                        // to every waiting callback through sendAllCompletions.
                        startControllerJS(ctx, new OnLoadSdkCallback() {
                            @Override
                            public void onLoadResult(String error) {
                                if (error != null) {
                                    DLog.d("BravotraSDK", "dbg: ### start controller js - error: " + error);
                                    sendAllCompletions(error);
                                    return;
                                }

                                DLog.d("BravotraSDK", "dbg: ### start controller js - OK ###");
                                sendAllCompletions(null);
                            }
                        });
                }
            });
        }
    }

    /**
     * Picks the script and creates the engine on the main thread. It reports "No controller
     * script" for an empty script, success at once when the engine is already ready, and otherwise
     * whatever CreateContollerJS reports.
     */
    private void startControllerJS(final Context ctx, final OnLoadSdkCallback completion) {

        DLog.d("BravotraSDK", "dbg: ### start controller js... ###");

        mControllerJSScript = MFXConfiguration.sharedInstance(ctx).getControllerScript(ctx);

        // The empty check runs on the configured script before the asset fallback, so a bundled
        // controller.html is used only when configuration supplies a non-empty script.
        if (mControllerJSScript.length() == 0) {
            DLog.e("BravotraSDK", "dbg: ### start controller js: no script ###");
            if (completion != null) {
                completion.onLoadResult("No controller script");
            }
            return;
        }
        // A ready engine short-circuits: no asset read, no user agent lookup and no new engine.
        if (ControllerEngine.controllerReady()) {
            // no need to load again.
            DLog.d("BravotraSDK", "dbg: ### start controller js - already loaded and ready ###");
            if (completion != null) {
                completion.onLoadResult(null);
            }
            return;
        }

        // a controller bundled in the assets folder replaces the configured one
        final String fallbackController = MFXUtils.readFileContentFromAssetsFolder(ctx, "controller.html");
        // A null result keeps the configured script.
        if (fallbackController != null) {
            mControllerJSScript = fallbackController;
        }

        // init UA before creating the webview !
        final String ua = BravoTraReport.getUserAgent(ctx);
        DLog.release("BravotraSDK", "dbg: ### UA=" + ua);

        // The cast chooses the main-thread route: an Activity uses runOnUiThread, which runs the
        // task at once when already on the UI thread; any other Context throws ClassCastException
        // and the task is posted to the main looper instead.
        Activity ctxForUse = null;
        try {
            ctxForUse = (Activity) ctx;
            ctxForUse.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    CreateContollerJS(ctx, completion);

                }

            });

        } catch (ClassCastException cce) {
            // Application and service contexts end up here; the engine is still created on the
            // main thread, but always asynchronously.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CreateContollerJS(ctx, completion);
                }
            });
        }
    }

    /**
     * Stores the engine returned by ControllerEngine.sharedInstance and reports success from its
     * ready callback; an init exception is reported with its message as the error text.
     */
    private void CreateContollerJS(final Context ctx, final OnLoadSdkCallback completion) {
        try {
            mControllerEngine = ControllerEngine.sharedInstance(ctx, mControllerJSScript, new JavascriptEngine.OnReadyCallback() {
                @Override
                public void onReady(JavascriptEngine engine) {
                    if (completion != null) {
                        completion.onLoadResult(null);
                    }
                }
            });
        } catch (JavascriptEngine.JavascriptEngineInitException e) {
            if (completion != null) {
                completion.onLoadResult((e != null) ? e.getMessage() : "Controller unknown error");
            }
        }
    }

    /**
     * Only logs, nothing is rethrown; protected, so the ad classes in this package can call these
     * reporters too.
     */
    protected static void ReportBannerCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXBanner crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }
    protected static void ReportRewardedCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXRewarded crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }
    protected static void ReportInterstitialCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXInterstitial crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }
    protected static void ReportNativeCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXNative crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }

    //region BANNER ###################################################################

    public static interface MFXBannerListener {
        /**
         * Every callback receives the public MFXBanner wrapper, never the inner object; a click
         * also passes the tracking URL.
         */
        public void onBannerLoadFailed(MFXBanner ad, String code);
        public void onBannerLoaded(MFXBanner ad);
        public void onBannerShown(MFXBanner ad);
        public void onBannerClosed(MFXBanner ad);
        public void onBannerFinished(MFXBanner ad);
        public void onBannerClicked(MFXBanner ad, String trackingURL);
    }

    /**
     * Public wrapper around BannerInner that forwards inner events to the app listener, passing
     * itself as the ad. Its instance methods are private, so apps drive it only through the static
     * BravotraSDK helpers, which can call them as the enclosing class.
     */
    public static class MFXBanner {

        /**
         * Self-reference for the anonymous inner listener, where this would mean the listener
         * rather than the wrapper.
         */
        private MFXBanner mBanner;
        private BannerInner mBannerInner;
        private MFXBannerListener mBannerListener;

        /**
         * With a null listener the inner banner gets no listener at all, so no events are
         * forwarded until setBannerListener supplies one.
         */
        public MFXBanner(Context context, int width, int height, String invh, MFXBannerListener listener) {
            mBanner = this;
            mBannerListener = listener;
            if (listener == null) {
                mBannerInner = new BannerInner(context, width, height, invh, null);
            } else {
                // mBannerInnerListener is a field initializer, which Java runs before this
                // constructor body, so it is already non-null here even though it is declared
                // below.
                mBannerInner = new BannerInner(context, width, height, invh, mBannerInnerListener);
            }
        }

        /**
         * Adapter from BannerInner events to MFXBannerListener; each method rechecks
         * mBannerListener because the app listener can be replaced or cleared later.
         */
        private BannerInner.BannerInnerListener mBannerInnerListener = new BannerInner.BannerInnerListener() {
            @Override
            public void onBannerLoadFailed(BannerInner banner, String code) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerLoadFailed(mBanner, code);
                }
            }

            @Override
            public void onBannerLoaded(BannerInner banner) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerLoaded(mBanner);
                }
            }

            @Override
            public void onBannerShown(BannerInner banner) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerShown(mBanner);
                }
            }

            @Override
            public void onBannerClosed(BannerInner banner) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerClosed(mBanner);
                }
            }

            @Override
            public void onBannerFinished(BannerInner banner) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerFinished(mBanner);
                }
            }

            @Override
            public void onBannerClicked(BannerInner banner, String trackingURL) {
                if (mBannerListener != null) {
                    mBannerListener.onBannerClicked(mBanner, trackingURL);
                }
            }
        };

        private void loadBanner() {
            if (mBannerInner != null) {
                mBannerInner.load();
            }
        }

        private void addBannerViewTo(ViewGroup targetView) {
            if (mBannerInner != null) {
                mBannerInner.addBannerViewTo(targetView);
            }
        }

        /**
         * Keeps the wrapper and the inner banner in step: a null app listener detaches the
         * adapter, a non-null one attaches it.
         */
        private void setBannerListener(MFXBannerListener listener) {
            if (mBannerInner != null) {
                mBannerListener = listener;
                if (listener == null) {
                    mBannerInner.setListener(null);
                } else {
                    mBannerInner.setListener(mBannerInnerListener);
                }
            }
        }

        /**
         * Accepts 0 or at least 10 seconds and ignores everything else. Example: 30 and 0 are
         * passed on, while 5 and -1 change nothing.
         */
        private void setBannerRefresh(int intervalInSeconds) {
            if (mBannerInner != null) {
                if (intervalInSeconds == 0 || intervalInSeconds >= 10) {
                    mBannerInner.setAppRefreshRate(intervalInSeconds);
                }
            }
        }

        /**
         * Release goes through the controller engine by the banner's guid; before an engine exists
         * this does nothing.
         */
        private void releaseBanner() {
            if (mBannerInner != null) {
                if (mControllerEngine != null) {
                    mControllerEngine.releaseBanner(mBannerInner.getGuid());
                }
            }
        }

        /**
         * Floor price and adapter name are handed to BannerInner without any checks here.
         */
        private void setBannerFloorPrice(float floorPrice) {
            if (mBannerInner != null) {
                mBannerInner.setBannerFloorPrice(floorPrice);
            }
        }


        private void setBannerAdapterName(String adapterName) {
            if (mBannerInner != null) {
                mBannerInner.setBannerAdapterName(adapterName);
            }
        }

    }


    /**
     * Creates the ad object only: nothing is loaded and no initialization check is made.
     */
    public static MFXBanner createBanner(Context ctx, int width, int height, String invh, MFXBannerListener listener) {
        DLog.release("BravotraSDK", "dbg: ### createBanner(" + width + ", " + height + ", " + invh + ") ###");
        return new MFXBanner(ctx, width, height, invh, listener);
    }

    /**
     * The static helpers below share one pattern: a null ad is ignored without error, otherwise
     * the call is forwarded to the wrapper's private method, and most of them log it first.
     */
    public static void loadBanner(MFXBanner mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### loadBanner() ###");
            mAd.loadBanner();
        }
    }

    public static void addBannerViewTo(MFXBanner mAd, ViewGroup targetView) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### addBannerViewTo() ###");
            mAd.addBannerViewTo(targetView);
        }
    }

    public static void setBannerListener(MFXBanner mAd, MFXBannerListener listener) {
        if (mAd != null) {
            mAd.setBannerListener(listener);
        }
    }

    /**
     * The interval's range rule lives in MFXBanner.setBannerRefresh; values it rejects are still
     * logged here.
     */
    public static void setBannerRefresh(MFXBanner mAd, int intervalInSeconds) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setBannerRefresh(" + intervalInSeconds + ") ###");
            mAd.setBannerRefresh(intervalInSeconds);
        }
    }

    public static void releaseBanner(MFXBanner mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### releaseBanner() ###");
            mAd.releaseBanner();
        }
    }

    public static void setBannerFloorPrice(MFXBanner mAd, float floorPrice) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setBannerFloorPrice(" + floorPrice + ") ###");
            mAd.setBannerFloorPrice(floorPrice);
        }
    }

    public static void setBannerAdapterName(MFXBanner mAd, String adapterName) {
        if (mAd != null) {
            mAd.setBannerAdapterName(adapterName);
        }
    }

    //endregion

    //region INTERSTITIAL #############################################################

    public static interface MFXInterstitialListener {
        /**
         * Same shape as the banner listener: callbacks get the public wrapper, and a click carries
         * the tracking URL.
         */
        public void onInterstitialLoadFailed(MFXInterstitial ad, String code);
        public void onInterstitialLoaded(MFXInterstitial ad);
        public void onInterstitialShown(MFXInterstitial ad);
        public void onInterstitialClosed(MFXInterstitial ad);
        public void onInterstitialFinished(MFXInterstitial ad);
        public void onInterstitialClicked(MFXInterstitial ad, String trackingUrl);
    }

    /**
     * Same wrapper design as MFXBanner, around InterstitialInner, with load and show as separate
     * steps.
     */
    public static class MFXInterstitial {

        private MFXInterstitial mInterstitial;
        private InterstitialInner mInterstitialInner;
        private MFXInterstitialListener mInterstitialListener;

        /**
         * The boolean handed to InterstitialInner is always false here; the hash argument passes
         * through unchanged.
         */
        public MFXInterstitial(Context context, String hash, MFXInterstitialListener listener) {
            mInterstitial = this;
            mInterstitialListener = listener;
            if (listener == null) {
                mInterstitialInner = new InterstitialInner(context, hash, false, null);
            } else {
                mInterstitialInner = new InterstitialInner(context, hash, false, mInterstitialInnerListener);
            }
        }

        /**
         * Adapter as in MFXBanner; mInterstitialListener is read when each event fires, so
         * replacing it later redirects future events.
         */
        private InterstitialInner.InterstitialInnerListener mInterstitialInnerListener = new InterstitialInner.InterstitialInnerListener() {
            @Override
            public void onInterstitialLoaded(InterstitialInner interstitial) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded(mInterstitial);
                }
            }

            @Override
            public void onInterstitialLoadFailed(InterstitialInner interstitial, String code) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoadFailed(mInterstitial, code);
                }
            }

            @Override
            public void onInterstitialClosed(InterstitialInner interstitial) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialClosed(mInterstitial);
                }
            }

            @Override
            public void onInterstitialClicked(InterstitialInner interstitial, String trackingUrl) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialClicked(mInterstitial, trackingUrl);
                }
            }

            @Override
            public void onInterstitialShown(InterstitialInner interstitial) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialShown(mInterstitial);
                }
            }

            @Override
            public void onInterstitialFinished(InterstitialInner interstitial) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFinished(mInterstitial);
                }
            }
        };

        private void loadInterstitial() {
            if (mInterstitialInner != null) {
                mInterstitialInner.load();
            }
        }

        private void showInterstitial() {
            if (mInterstitialInner != null) {
                mInterstitialInner.show();
            }
        }

        /**
         * A null listener detaches the adapter from the inner interstitial; a non-null one
         * attaches it.
         */
        private void setInterstitialListener(MFXInterstitialListener listener) {
            if (mInterstitialInner != null) {
                mInterstitialListener = listener;
                if (listener == null) {
                    mInterstitialInner.setListener(null);
                } else {
                    mInterstitialInner.setListener(mInterstitialInnerListener);
                }
            }
        }

        /**
         * Like releaseBanner, this depends on the controller engine having been created.
         */
        private void releaseInterstitial() {
            if (mInterstitialInner != null) {
                if (mControllerEngine != null) {
                    mControllerEngine.releaseInterstitial(mInterstitialInner.getGuid());
                }
            }
        }

        private void setInterstitialFloorPrice(float floorPrice) {
            if (mInterstitialInner != null) {
                mInterstitialInner.setInterstitialFloorPrice(floorPrice);
            }
        }

        private void setInterstitialAdapterName(String adapterName) {
            if (mInterstitialInner != null) {
                mInterstitialInner.setInterstitialAdapterName(adapterName);
            }
        }

    }

    /**
     * The invh argument becomes the wrapper's hash parameter; nothing is loaded yet.
     */
    public static MFXInterstitial createInterstitial(Context ctx, String invh, MFXInterstitialListener listener) {
        DLog.release("BravotraSDK", "dbg: ### createInterstitial(" + invh + ") ###");
        return new MFXInterstitial(ctx, invh, listener);
    }

    public static void loadInterstitial(MFXInterstitial mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### loadInterstitial() ###");
            mAd.loadInterstitial();
        }
    }

    /**
     * Show is forwarded without checking that a load finished.
     */
    public static void showInterstitial(MFXInterstitial mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### showInterstitial() ###");
            mAd.showInterstitial();
        }
    }

    public static void setInterstitialListener(MFXInterstitial mAd, MFXInterstitialListener listener) {
        if (mAd != null) {
            mAd.setInterstitialListener(listener);
        }
    }

    public static void releaseInterstitial(MFXInterstitial mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### releaseInterstitial() ###");
            mAd.releaseInterstitial();
        }
    }

    public static void setInterstitialFloorPrice(MFXInterstitial mAd, float floorPrice) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setInterstitialFloorPrice(" + floorPrice + ") ###");
            mAd.setInterstitialFloorPrice(floorPrice);
        }
    }

    public static void setInterstitialAdapterName(MFXInterstitial mAd, String adapterName) {
        if (mAd != null) {
            mAd.setInterstitialAdapterName(adapterName);
        }
    }

    //endregion

    //region NATIVE ###################################################################

    public static interface MFXNativeListener {
        /**
         * Unlike the inner listener, these callbacks receive only the wrapper; texts and images
         * are read afterward through the getter helpers.
         */
        public void onNativeLoaded(MFXNative ad);
        public void onNativeImagesReady(MFXNative ad);
        public void onNativeLoadFailed(MFXNative ad, String code);
        public void onNativeClicked(MFXNative ad);
    }

    /**
     * Wrapper around NativeInner. Besides loading and events it exposes texts, image URLs and
     * bitmaps, and it forwards request options such as context, placement type, image sizes and
     * text lengths.
     */
    public static class MFXNative {

        private MFXNative mNative;
        private NativeInner mNativeInner;
        private MFXNativeListener mNativeListener;

        /**
         * Unlike the other wrappers, the inner object is built from the context alone; invh is set
         * afterward and the listener is attached through setNativeListener, which works because
         * mNativeInnerListener, a field initializer, has already run.
         */
        public MFXNative(Context context, String invh, MFXNativeListener listener) {
            mNative = this;
            mNativeInner = new NativeInner(context);
            if (mNativeInner != null) {
                mNativeInner.setInvh(invh);
                setNativeListener(listener);
            }
        }

        /**
         * The maps delivered with each inner event are not forwarded; apps read texts and images
         * through the getters instead.
         */
        private NativeInner.NativeInnerListener mNativeInnerListener = new NativeInner.NativeInnerListener() {
            @Override
            public void onNativeLoaded(NativeInner aNative, Map<String, String> textItems) {
                if (mNativeListener != null) {
                    mNativeListener.onNativeLoaded(mNative);
                }
            }

            @Override
            public void onNativeImagesReady(NativeInner aNative, Map<String, String> textItems, Map<String, Bitmap> imageItems) {
                if (mNativeListener != null) {
                    mNativeListener.onNativeImagesReady(mNative);
                }
            }

            @Override
            public void onNativeLoadFailed(NativeInner aNative, String code) {
                if (mNativeListener != null) {
                    mNativeListener.onNativeLoadFailed(mNative, code);
                }
            }

            @Override
            public void onNativeClicked(NativeInner aNative) {
                if (mNativeListener != null) {
                    mNativeListener.onNativeClicked(mNative);
                }
            }
        };


        private void loadNative() {
            if (mNativeInner != null) {
                mNativeInner.load();
            }
        }

        /**
         * Image loading is a separate request from loadNative.
         */
        private void loadImages() {
            if (mNativeInner != null) {
                mNativeInner.loadImages();
            }
        }

        private void registerNativeForInteraction(Context c, View layout) {
            if (mNativeInner != null) {
                mNativeInner.registerViewForInteraction(c, layout);
            }
        }

        /**
         * A null listener detaches the adapter from NativeInner; a non-null one attaches it.
         */
        private void setNativeListener(MFXNativeListener listener) {
            if (mNativeInner != null) {
                mNativeListener = listener;
                if (listener == null) {
                    mNativeInner.setListener(null);
                } else {
                    mNativeInner.setListener(mNativeInnerListener);
                }
            }
        }

        private void callToActionClicked() {
            if (mNativeInner != null) {
                mNativeInner.callToActionClicked();
            }
        }

        /**
         * The getters return null only when there is no inner object; otherwise they return what
         * NativeInner returns.
         */
        private String getLink() {
            if (mNativeInner != null) {
                return mNativeInner.getLink();
            }
            return null;
        }

        private Map<String, String> getTexts() {
            if (mNativeInner != null) {
                return mNativeInner.getTexts();
            }
            return null;
        }

        private Map<String, String> getImageUrls() {
            if (mNativeInner != null) {
                return mNativeInner.getImageUrls();
            }
            return null;
        }

        private Map<String, Bitmap> getImageBitmaps() {
            if (mNativeInner != null) {
                return mNativeInner.getImageBitmaps();
            }
            return null;
        }

        private void setNativeAdContext(NativeAdContext context) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdContext(context);
            }
        }
        private void setNativeAdPlacementType(NativeAdPlacementType type) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdPlacementType(type);
            }
        }
        /**
         * Request options go straight to NativeInner with no range checks here.
         */
        private void setNativeAdIconImage(boolean bRequired, int size) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdIconImage(bRequired, size);
            }
        }
        private void setNativeAdMainImage(boolean bRequired, int width, int height) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdMainImage(bRequired, width, height);
            }
        }
        private void setNativeAdTitle(boolean bRequired, int length) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdTitle(bRequired, length);
            }
        }
        private void setNativeAdDesc(boolean bRequired, int length) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdDesc(bRequired, length);
            }
        }

        private void releaseNative() {
            if (mNativeInner != null) {
                if (mControllerEngine != null) {
                    mControllerEngine.releaseNative(mNativeInner.getGuid());
                }
            }
        }

        private void setNativeFloorPrice(float floorPrice) {
            if (mNativeInner != null) {
                mNativeInner.setNativeFloorPrice(floorPrice);
            }
        }


        private void setNativeAdapterName(String adapterName) {
            if (mNativeInner != null) {
                mNativeInner.setNativeAdapterName(adapterName);
            }
        }

        /**
         * Values passed through setNativeAdContext to NativeInner.
         */
        public static enum NativeAdContext {
            CONTENT,
            SOCIAL,
            PRODUCT
        }
        /**
         * Values passed through setNativeAdPlacementType; the trailing comma after the last
         * constant is legal Java.
         */
        public static enum NativeAdPlacementType {
            IN_FEED,
            ATOMIC,
            OUTSIDE,
            RECOMMENDATION,

        }

        /**
         * Mutable pair of a type string and a URL with plain getters and setters.
         */
        public static class Tracker {
            private String type;
            private String url;

            public Tracker(String type, String url) {
                this.type = type;
                this.url = url;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }

    }

    /**
     * Builds the native wrapper; loading, images and interaction registration are separate later
     * calls.
     */
    public static MFXNative createNative(Context ctx, String invh, MFXNativeListener listener) {
        DLog.release("BravotraSDK", "dbg: ### createNative(" + invh + ") ###");
        return new MFXNative(ctx, invh, listener);
    }

    public static void loadNative(MFXNative mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### loadNative() ###");
            mAd.loadNative();
        }
    }

    public static void loadNativeImages(MFXNative mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### loadNativeImages() ###");
            mAd.loadImages();
        }
    }

    /**
     * Context comes first, then the ad and the layout to register.
     */
    public static void registerNativeForInteraction(Context c, MFXNative mAd, View layout) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### registerNativeForInteraction() ###");
            mAd.registerNativeForInteraction(c, layout);
        }
    }

    public static void setNativeListener(MFXNative mAd, MFXNativeListener listener) {
        if (mAd != null) {
            mAd.setNativeListener(listener);
        }
    }

    public static void callToActionClicked(MFXNative mAd) {
        if (mAd != null) {
            mAd.callToActionClicked();
        }
    }

    /**
     * A null ad gives null, as with the other native getter helpers.
     */
    public static String getNativeLink(MFXNative mAd) {
        if (mAd != null) {
            return mAd.getLink();
        }
        return null;
    }

    public static Map<String, String> getNativeTexts(MFXNative mAd) {
        if (mAd != null) {
            return mAd.getTexts();
        }
        return null;
    }

    public static Map<String, String> getNativeImageUrls(MFXNative mAd) {
        if (mAd != null) {
            return mAd.getImageUrls();
        }
        return null;
    }

    public static Map<String, Bitmap> getNativeImageBitmaps(MFXNative mAd) {
        if (mAd != null) {
            return mAd.getImageBitmaps();
        }
        return null;
    }

    public static void setNativeAdContext(MFXNative mAd, MFXNative.NativeAdContext context) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeAdContext(" + context + ") ###");
            mAd.setNativeAdContext(context);
        }
    }
    public static void setNativeAdPlacementType(MFXNative mAd, MFXNative.NativeAdPlacementType type) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeAdPlacementType(" + type + ") ###");
            mAd.setNativeAdPlacementType(type);
        }
    }
    /**
     * The option helpers log their arguments and then forward them unchanged.
     */
    public static void setNativeAdIconImage(MFXNative mAd, boolean bRequired, int size) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeAdIconImage(" + bRequired + ", " + size + ") ###");
            mAd.setNativeAdIconImage(bRequired, size);
        }
    }
    public static void setNativeAdMainImage(MFXNative mAd, boolean bRequired, int width, int height) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeAdMainImage(" + bRequired + ", " + width + ", " + height + ") ###");
            mAd.setNativeAdMainImage(bRequired, width, height);
        }
    }
    public static void setNativeAdTitle(MFXNative mAd, boolean bRequired, int length) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeAdTitle(" + bRequired + ", " + length + ") ###");
            mAd.setNativeAdTitle(bRequired, length);
        }
    }
    public static void setNativeAdDesc(MFXNative mAd, boolean bRequired, int length) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeAdDesc(" + bRequired + ", " + length + ") ###");
            mAd.setNativeAdDesc(bRequired, length);
        }
    }

    /**
     * Same engine dependency as the other release methods.
     */
    public static void releaseNative(MFXNative mAd) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### releaseNative() ###");
            mAd.releaseNative();
        }
    }

    public static void setNativeFloorPrice(MFXNative mAd, float floorPrice) {
        if (mAd != null) {
            DLog.release("BravotraSDK", "dbg: ### setNativeFloorPrice(" + floorPrice + ") ###");
            mAd.setNativeFloorPrice(floorPrice);
        }
    }

    public static void setNativeAdapterName(MFXNative mAd, String adapterName) {
        if (mAd != null) {
            mAd.setNativeAdapterName(adapterName);
        }
    }

    //endregion

    //region ON LOAD SDK CALLBACK #####################################################

    public interface OnLoadSdkCallback {
        /**
         * Receives null on success or an error message on failure; every caller in one load batch
         * gets the same value.
         */
        public void onLoadResult(String error);
    }

    //endregion

}
