package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The IAB consent string from the app's default preferences, "" when none is set.
 */
public class GDPRConsentString {

    private final String consentString;

    public GDPRConsentString(Context context) {
        consentString = PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_ConsentString", "");
    }

    @Override
    public String toString() {
        return consentString;
    }
}
