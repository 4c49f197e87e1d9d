/*
 * Fetches the configuration and then the controller page, one after the other, using
 * BravoTraRequest. Each good body is stored in MFXStorage, and the result is reported once through
 * finish on the main thread, together with the server host. When a fetch fails, failUnlessCached
 * falls back to a copy stored earlier. A configuration failure with a cached copy still goes on to
 * fetch the controller. The getters read only these cached values.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.BravoTraRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's configuration and controller page. Both are cached in MFXStorage, so a start
 * without network goes on with what an earlier start loaded.
 */
public class MFXConfiguration {

    /**
     * These are the MFXStorage keys holding the last good configuration body and controller page.
     */
    private static final String CONFIG_KEY = "mfx_configuration";
    private static final String CONTROLLER_KEY = "mfx_controller_script";

    private static MFXConfiguration instance;
    /**
     * Callbacks are posted to the main looper, so cb runs on the main thread whatever thread the
     * request finished on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnConfigCallback {
        void onConfigResult(String error, String hostname);
    }

    /**
     * ctx is not used here; one instance serves every context.
     */
    public static synchronized MFXConfiguration sharedInstance(Context ctx) {
        if (instance == null) instance = new MFXConfiguration();
        return instance;
    }

    /**
     * Loads the configuration, then the controller page, and calls cb on the main thread: error is
     * null on success, or when the cache holds what could not be loaded.
     */
    public void makeSureConfigsAreLoaded(final Context ctx, final OnConfigCallback cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("bundle_id", MFXUtils.getBundleId(ctx));
        params.put("sdk_version", Constants.BRAVOTRA_SDK_VERSION);
        String url = Constants.SERVER_URL + Constants.CONFIG_PATH + "?" + MFXStorage.toQuery(params);
        new BravoTraRequest(url).get(new AsyncCallback() {
            @Override
            public void onComplete(int code, Object response, Map<String, List<String>> headers) {
                // The body is decoded with the platform default charset.
                String body = new String((byte[]) response);
                try {
                    // A non-200 status is thrown as a JSONException so it takes the same cache
                    // fallback as a body that will not parse.
                    if (code != 200) throw new JSONException("Configuration request failed (" + code + ")");
                    // The body is parsed only to check it; the raw text is cached, so a malformed
                    // body never replaces a good cached configuration.
                    new JSONObject(body);
                    MFXStorage.sharedInstance(ctx).setPrefString(CONFIG_KEY, body);
                    loadController(ctx, cb);
                } catch (JSONException e) {
                    failUnlessCached(ctx, CONFIG_KEY, e.getMessage(), cb, true);
                }
            }

            @Override
            public void onError(Exception e) {
                failUnlessCached(ctx, CONFIG_KEY, "Configuration request failed: " + e, cb, true);
            }
        });
    }

    private void loadController(final Context ctx, final OnConfigCallback cb) {
        new BravoTraRequest(Constants.SERVER_URL + Constants.SCRIPTS_PATH).get(new AsyncCallback() {
            @Override
            public void onComplete(int code, Object response, Map<String, List<String>> headers) {
                // Any 200 body is cached and counted as success without being checked, even an
                // empty one, which makes getControllerScript return "".
                if (code == 200) {
                    MFXStorage.sharedInstance(ctx).setPrefString(CONTROLLER_KEY, new String((byte[]) response));
                    finish(cb, null);
                } else {
                    failUnlessCached(ctx, CONTROLLER_KEY, "Controller request failed (" + code + ")", cb, false);
                }
            }

            @Override
            public void onError(Exception e) {
                failUnlessCached(ctx, CONTROLLER_KEY, "Controller request failed: " + e, cb, false);
            }
        });
    }

    /**
     * The cache counts only if it is non-empty. If thenController is true, we are at the
     * configuration step and go on to the controller. If false, we are at the controller step and
     * report success. For example, a configuration 500 with a cached copy logs the error and
     * fetches the controller; if that fails with no cache, cb gets "Controller request failed
     * (...)".
     */
    private void failUnlessCached(Context ctx, String key, String error, OnConfigCallback cb, boolean thenController) {
        if (MFXStorage.sharedInstance(ctx).getPrefString(key, "").length() == 0) {
            finish(cb, error);
        } else if (thenController) {
            DLog.d("BravotraSDK", "dbg: ### " + error + ", using the cached configuration ###");
            loadController(ctx, cb);
        } else {
            DLog.d("BravotraSDK", "dbg: ### " + error + ", using the cached controller ###");
            finish(cb, null);
        }
    }

    private void finish(final OnConfigCallback cb, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The host is taken from SERVER_URL each time; the error is null on success.
                cb.onConfigResult(error, Uri.parse(Constants.SERVER_URL).getHost());
            }
        });
    }

    /**
     * The cached controller page, "" when none was ever loaded.
     */
    public String getControllerScript(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONTROLLER_KEY, "");
    }

    /**
     * The DMP address of the cached configuration, "" when it names none.
     */
    public String getDMPAddress(Context ctx) {
        try {
            // With no stored configuration, "{}" yields ""; stored text that will not parse is
            // caught and also gives "".
            return new JSONObject(MFXStorage.sharedInstance(ctx).getPrefString(CONFIG_KEY, "{}")).optString("dmp", "");
        } catch (JSONException e) {
            return "";
        }
    }

    public boolean needToStartDMP(Context ctx) {
        // DMP starts only if the configuration names an address and the server's DMP analytics
        // flag, which defaults to true, is on.
        return getDMPAddress(ctx).length() > 0 && BravotraSettings.getInstance(ctx).getAnalyticsPrefReportDMPEvents(ctx);
    }
}
