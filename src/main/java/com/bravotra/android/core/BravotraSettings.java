package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's own settings, kept in the "BravotraSettings" preferences file. No advertising-id
 * service is asked, so do-not-track and the advertising id keep their stored values or defaults.
 * The analytics flags are what the ad server last said (ReportsQueueManager.updateFlags).
 */
public class BravotraSettings {

    private static final String PREFS_NAME = "BravotraSettings";
    private static final String DO_NOT_TRACK = "do_not_track";
    private static final String ADVERTISING_ID = "o_andadvid";
    private static final String REPORT_EVENT_GROUPS = "analytics_event_groups";
    private static final String REPORT_CRASH_EVENTS = "analytics_crash_events";
    private static final String REPORT_DMP_EVENTS = "analytics_dmp_events";

    private static BravotraSettings instance;
    private final SharedPreferences mPrefs;

    private BravotraSettings(Context ctx) {
        mPrefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized BravotraSettings getInstance(Context ctx) {
        if (instance == null) instance = new BravotraSettings(ctx);
        return instance;
    }

    public boolean get_doNotTrack() {
        return mPrefs.getBoolean(DO_NOT_TRACK, false);
    }

    public String get_oAndadvid() {
        return mPrefs.getString(ADVERTISING_ID, "");
    }

    /**
     * A copy, so a caller may change it and hand it back to the setter. Empty until the server
     * turns a group on.
     */
    public Set<String> getAnalyticsPrefReportEventGroups(Context ctx) {
        return new HashSet<String>(mPrefs.getStringSet(REPORT_EVENT_GROUPS, new HashSet<String>()));
    }

    public void setAnalyticsPrefReportEventGroups(Context ctx, Set<String> groups) {
        mPrefs.edit().putStringSet(REPORT_EVENT_GROUPS, new HashSet<String>(groups)).apply();
    }

    public boolean getAnalyticsPrefReportCrashEvents(Context ctx) {
        return mPrefs.getBoolean(REPORT_CRASH_EVENTS, true);
    }

    public void setAnalyticsPrefReportCrashEvents(Context ctx, boolean report) {
        mPrefs.edit().putBoolean(REPORT_CRASH_EVENTS, report).apply();
    }

    public boolean getAnalyticsPrefReportDMPEvents(Context ctx) {
        return mPrefs.getBoolean(REPORT_DMP_EVENTS, true);
    }

    public void setAnalyticsPrefReportDMPEvents(Context ctx, boolean report) {
        mPrefs.edit().putBoolean(REPORT_DMP_EVENTS, report).apply();
    }
}
