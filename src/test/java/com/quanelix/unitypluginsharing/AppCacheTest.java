/*
 * Checks AppCache's singleton. defaultCache fails until instantiate is called, and a second
 * instantiate with another context does not replace the first. The consent setters write their
 * flags to the preferences file named after the first context's package. Each test first clears
 * the static instance through reflection, which GDPRConsentTest reuses.
 */
package com.quanelix.unitypluginsharing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCacheTest {
    /** Robolectric keeps static fields from one test to the next: each test starts before instantiate. */
    static void forgetInstance() throws Exception {
        // This depends on AppCache keeping its singleton in a static field named instance. If that
        // field is renamed, getDeclaredField throws NoSuchFieldException and every test that calls
        // this fails in setup.
        Field instance = AppCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetInstance();
    }

    @Test
    public void defaultCacheThrowsBeforeInstantiate() {
        assertThrows(IllegalStateException.class, AppCache::defaultCache);
    }

    @Test
    public void firstInstantiateWinsAndKeepsFlagsInPackageFile() {
        Context app = RuntimeEnvironment.getApplication();
        AppCache.instantiate(app);
        // The wrapper reports another package name. If this call replaced the cache, the writes
        // below would go to that package's file and the assertions on the first file would fail.
        AppCache.instantiate(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "other.package";
            }
        });
        AppCache cache = AppCache.defaultCache();
        assertFalse(cache.getCompletedGDPR() || cache.isConsentForAnalytics() || cache.isConsentForPersonalizedAds());
        cache.setCompletedGDPR();
        cache.setConsentForAnalytics();
        // Unlike the two setters above it, this one takes the value, so it can also store false.
        cache.setConsentForPersonalizedAds(true);
        SharedPreferences file = app.getSharedPreferences("com.example.gdprconsent", Context.MODE_PRIVATE);
        assertTrue(file.getBoolean("sr_is_completed_gdpr", false));
        assertTrue(file.getBoolean("sr_is_consent_for_analytics", false));
        assertTrue(file.getBoolean("sr_is_consent_for_personalized_ads", false));
    }
}
