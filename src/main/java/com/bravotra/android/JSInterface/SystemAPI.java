/*
 * Lets the controller page log analytics events: each call hands the text and group to the
 * ReportsQueueManager singleton, tagged with the line number that getLineNumber reports.
 */
package com.bravotra.android.JSInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.logging.ReportsQueueManager;

/**
 * "MFXSystem" in the controller: its analytics events.
 */
public class SystemAPI {

    private final Context mContext;

    public SystemAPI(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void addEventLog(String eventText, String eventGroup) {
        ReportsQueueManager.getInstance().addEventLog(eventText, eventGroup, ReportsQueueManager.getLineNumber());
    }
}
