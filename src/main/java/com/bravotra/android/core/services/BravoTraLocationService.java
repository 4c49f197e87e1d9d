package com.bravotra.android.core.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bravotra.android.core.MFXUtils;

public class BravoTraLocationService {

    private static BravoTraLocationService instance;

    /**
     * Lazily created. synchronized so that two threads can never create two instances.
     */
    public static synchronized BravoTraLocationService getInstance() {
        if (instance == null) instance = new BravoTraLocationService();
        return instance;
    }

    /**
     * The newest last-known location of all providers, or null without a location permission or
     * when no provider knows one.
     */
    public Location getLocation(Context ctx) {
        if (!MFXUtils.hasPermissions(ctx)) return null;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location newest = null;
        // Every provider is asked, enabled or not, and a last-known fix can be arbitrarily old.
        for (String provider : lm.getAllProviders()) {
            try {
                Location loc = lm.getLastKnownLocation(provider);
                // Only the timestamp decides: a fix at 1000 ms beats one at 900 ms whatever its
                // accuracy.
                if (loc != null && (newest == null || loc.getTime() > newest.getTime())) {
                    newest = loc;
                }
            } catch (SecurityException se) {
                // this provider needs the permission we lack
            }
        }
        return newest;
    }
}
