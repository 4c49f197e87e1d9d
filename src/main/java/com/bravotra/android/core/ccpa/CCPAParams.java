package com.bravotra.android.core.ccpa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The IAB CCPA string that a consent tool keeps in the app's default preferences.
 */
public class CCPAParams {

    public static String getCCPAString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABUSPrivacy_String", null);
    }
}
