/*
 * Keeps three consent flags in the app's private SharedPreferences, in a file named after the
 * package, and reads any absent key as false. It is a process-wide singleton: instantiate must run
 * before defaultCache, which otherwise throws, and later instantiate calls keep the first
 * instance. Writes use apply, which updates memory at once and writes to disk in the background.
 */
package com.quanelix.unitypluginsharing;

import android.content.Context;
import android.content.SharedPreferences;

public class AppCache {
    /**
     * Set only by instantiate and never cleared.
     */
    private static AppCache instance = null;
    private SharedPreferences keyValues;

    private AppCache(Context ctx) {
        this.keyValues = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public static AppCache defaultCache() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("Call instantiate first");
    }

    public static void instantiate(Context ctx) {
        if (instance == null) {
            instance = new AppCache(ctx);
        }
    }

    public boolean getCompletedGDPR() {
        return this.keyValues.getBoolean("sr_is_completed_gdpr", false);
    }

    public boolean isConsentForAnalytics() {
        return this.keyValues.getBoolean("sr_is_consent_for_analytics", false);
    }

    /**
     * Only ever writes true; nothing here resets the completed flag.
     */
    public void setCompletedGDPR() {
        this.keyValues.edit().putBoolean("sr_is_completed_gdpr", true).apply();
    }

    public void setConsentForAnalytics() {
        this.keyValues.edit().putBoolean("sr_is_consent_for_analytics", true).apply();
    }

    public boolean isConsentForPersonalizedAds() {
        return this.keyValues.getBoolean("sr_is_consent_for_personalized_ads", false);
    }

    /**
     * Unlike the analytics flag, which has separate setters, this one stores whichever value is
     * passed.
     */
    public void setConsentForPersonalizedAds(boolean consent) {
        this.keyValues.edit().putBoolean("sr_is_consent_for_personalized_ads", consent).apply();
    }

    public void setNoConsentForAnalytics() {
        this.keyValues.edit().putBoolean("sr_is_consent_for_analytics", false).apply();
    }
}
