/*
 * Sends the DMP record and starts the service that repeats it. postDMPFromDMP builds a JSON record
 * of format version, bundle id, SDK version and user agent, then POSTs it asynchronously and only
 * logs the outcome. startBravoTraServiceFromDMP passes its flag to BravoTraService, whose daily
 * task calls postDMPFromDMP.
 */
package com.bravotra.android.dmp.utils;

import android.content.Context;
import android.content.Intent;

import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Constants;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.BravoTraRequest;
import com.bravotra.android.core.services.BravoTraService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class DMPUtils {

    /**
     * Posts one DMP record to the address the cached configuration gives. The advertising id goes
     * only when private info may be sent.
     */
    public static void postDMPFromDMP(Context ctx) {
        String dmpUrl = MFXConfiguration.sharedInstance(ctx).getDMPAddress(ctx);
        // An empty DMP address means nothing is posted at all.
        if (dmpUrl.length() == 0) return;
        JSONObject rec = new JSONObject();
        try {
            rec.put("version", Constants.DMP_JSON_VERSION);
            rec.put("bundle_id", MFXUtils.getBundleId(ctx));
            rec.put("sdk_version", Constants.BRAVOTRA_SDK_VERSION);
            rec.put("ua", BravoTraReport.getUserAgent(ctx));
            if (MFXStorage.sharedInstance(ctx).canWeSendPrivateInfo(ctx)) {
                rec.put("advertising_id", BravotraSettings.getInstance(ctx).get_oAndadvid());
            }
        } catch (JSONException e) {
            // If any field cannot be put, nothing is sent.
            return;
        }
        BravoTraRequest req = new BravoTraRequest(dmpUrl);
        // setData sends the record's text as UTF-8, and the header marks it as JSON.
        req.setHeader("Content-Type", "application/json");
        req.setData(rec);
        req.post(new AsyncCallback() {
            @Override
            public void onComplete(int code, Object response, Map<String, List<String>> headers) {
                // Every status, 4xx and 5xx included, arrives here and is only logged; the next
                // attempt is the service's next daily run.
                DLog.v(Constants.BRAVOTRA_DMP, "dbg: ### DMP sent: " + code);
            }

            @Override
            public void onError(Exception e) {
                DLog.v(Constants.BRAVOTRA_DMP, "dbg: ### DMP not sent: " + e.getMessage());
            }
        });
    }

    /**
     * Starts BravoTraService, which posts the record daily; bAlreadyPosted makes it wait a day
     * before its first post.
     */
    public static void startBravoTraServiceFromDMP(Context ctx, boolean bAlreadyPosted) {
        Intent intent = new Intent(ctx, BravoTraService.class);
        // true delays the service's first post by DMP_INTERVAL_MS; false lets it post as soon as
        // the service starts.
        intent.putExtra(BravoTraService.EXTRA_ALREADY_POSTED, bAlreadyPosted);
        ctx.startService(intent);
    }
}
