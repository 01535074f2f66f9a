// Stand-in for the AppLovin ad SDK: the real class comes with the game.
// The consent flag is kept in a SharedPreferences file of its own, where it can be read back.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE).edit().putBoolean("has_user_consent", hasUserConsent).apply();
    }
}
