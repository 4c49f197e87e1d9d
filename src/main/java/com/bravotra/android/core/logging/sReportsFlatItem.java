package com.bravotra.android.core.logging;

/**
 * One analytics session as ReportsQueueDB stores it: the session's facts, its event logs and its
 * crashes (JSON arrays as text).
 */
public class sReportsFlatItem {
    /**
     * -1 marks an item without a row id.
     */
    public long rowID = -1;
    public String sessionGUID;
    public String sessionStartTime;
    public long sessionUTC;
    public String sessionAppID;
    public String sessionAppName;
    public String sessionAppVer;
    public String sessionSdkVer;
    public String sessionUserAgent;
    public String sessionPlatform;
    public String jsonArrayLogs;
    public String jsonArrayCrashes;

    /**
     * Fills what is null: "" for the texts, "[]" for the arrays.
     */
    public void validate() {
        // sessionUTC and rowID are primitives and are left as they are.
        if (sessionGUID == null) sessionGUID = "";
        if (sessionStartTime == null) sessionStartTime = "";
        if (sessionAppID == null) sessionAppID = "";
        if (sessionAppName == null) sessionAppName = "";
        if (sessionAppVer == null) sessionAppVer = "";
        if (sessionSdkVer == null) sessionSdkVer = "";
        if (sessionUserAgent == null) sessionUserAgent = "";
        if (sessionPlatform == null) sessionPlatform = "";
        // "[]" keeps both columns parseable as a JSONArray when later appends read them.
        if (jsonArrayLogs == null) jsonArrayLogs = "[]";
        if (jsonArrayCrashes == null) jsonArrayCrashes = "[]";
    }
}
