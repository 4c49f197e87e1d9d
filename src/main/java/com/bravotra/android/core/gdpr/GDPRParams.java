package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The IAB GDPR flag that a consent tool keeps in the app's default preferences: "1", "0", or null
 * when no tool has set it.
 */
public class GDPRParams {

    public static String isSubjectToGDPR(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_SubjectToGDPR", null);
    }
}
