/*
 * Caches the default web user agent in a static field, so only the first call looks it up.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.webkit.WebSettings;

public class BravoTraReport {

    private static String sUserAgent = null;

    /**
     * The WebView's default user agent, asked once and kept.
     */
    public static synchronized String getUserAgent(Context ctx) {
        if (sUserAgent == null) {
            try {
                sUserAgent = WebSettings.getDefaultUserAgent(ctx);
            } catch (Exception e) {
                // A failed WebView lookup falls back to the http.agent property, or an empty
                // string when that is unset.
                sUserAgent = System.getProperty("http.agent", "");
            }
        }
        return sUserAgent;
    }
}
