/*
 * Holds fixed values shared across the SDK: its version tag, the server base URL, the API paths, a
 * conversion tracker URL, and name strings used elsewhere.
 */
package com.bravotra.android.core;

public class Constants {

    public static final String BRAVOTRA_SDK_VERSION = "Core_4.1.6";
    // The system property bravotra.server.url points the SDK at another server.
    public static final String SERVER_URL = System.getProperty("bravotra.server.url", "https://sdk.adserver.example/");
    public static final String LOGS_AND_ERRORS_PATH = "api/logs/errors/native";
    public static final String CONFIG_PATH = "api/init";
    public static final String PUBLICATIONS_PATH = "api/publications";
    public static final String SCRIPTS_PATH = "api/scripts";
    public static final double DMP_JSON_VERSION = 1.006;
    public static final String BRAVOTRA_CONVERSION_URL = "https://tracker.adtracker.example/tracker/conversion";
    public static final String BRAVOTRA_DMP = "BravoTraDMP";
    public static final String BRAVOTRA_ANALYTICS = "BravoTraAnalytics";
    public static final String BRAVOTRA_GRAYLOG = "BravoTraGraylog";
    public static final String BRAVOTRA_NETWORK = "BravoTraNetwork";

}
