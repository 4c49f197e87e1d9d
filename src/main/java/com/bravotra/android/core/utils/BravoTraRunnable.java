package com.bravotra.android.core.utils;

import android.content.Context;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.logging.ReportsQueueManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's runnable: what bravoTraRun throws is caught and stored as a crash report.
 */
public abstract class BravoTraRunnable implements Runnable {

    /**
     * ctx is the context the work is for; a crash goes to ReportsQueueManager's own context.
     */
    public BravoTraRunnable(Context ctx) {
    }

    public abstract void bravoTraRun();

    @Override
    public void run() {
        try {
            bravoTraRun();
        } catch (Throwable t) {
            DLog.e("BravotraSDK", "dbg: ### runnable crashed: " + t);
            try {
                JSONArray stack = new JSONArray();
                // Each frame as its toString, innermost call first.
                for (StackTraceElement el : t.getStackTrace()) {
                    stack.put(el.toString());
                }
                JSONObject crash = new JSONObject();
                crash.put("cause", t.toString());
                // String.valueOf turns a null message into the text "null", so the key is never
                // left out.
                crash.put("error_message", String.valueOf(t.getMessage()));
                crash.put("stack", stack);
                ReportsQueueManager.getInstance().addCrashLog(crash);
            } catch (JSONException e) {
                // nothing to report with
            }
        }
    }
}
