/*
 * Drives GDPRConsent.GetUserConsent under Robolectric, where the consent SDK answers on the main
 * looper and the EEA check follows the locale qualifier. The tests observe results through the
 * "Unity" log, the applovin_privacy preferences and the dialog shadows. Outside the EEA, or once a
 * form is completed, consent is expected at once without a dialog. Otherwise a dialog with a
 * WebView page is expected, shown by a 2 s timer or by onPageFinished, whichever comes first. The
 * page's "app" JavaScript interface carries the answer back. Each test clears AppCache and builds
 * a fresh activity first.
 */
package com.quanelix.unitypluginsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.gdprconsent.R;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Germany places every test inside the EEA unless a test overrides the qualifier, as the en-rUS
 * test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class GDPRConsentTest {
    /**
     * This is the URL the dialog's WebView is expected to load, with the app's package as query
     * parameter; the tests also hand it to the client callbacks.
     */
    private static final String PAGE = "https://consent.example/gdpr_consent_games.html?package_name=com.example.gdprconsent";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppCacheTest.forgetInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void getUserConsent(String publisherId) {
        GDPRConsent.GetUserConsent(activity, publisherId, "ConsentManager");
        // The consent answer is posted to the main looper, so nothing happens until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the dialog's 2 s timer has fired. */
    private void awaitTimer() throws InterruptedException {
        // This polls up to 200 times 25 ms, about 5 s, because the timer waits in real time rather
        // than on the paused looper. Idling after each sleep runs what the timer posted back. If
        // the log wording changes, the loop just runs out and the later assertions fail.
        for (int i = 0; i < 200 && !logged("slept 2000 ms, "); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("GDPRConsent").stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    private List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private List<String> sent(String analytics, String ads) {
        return Arrays.asList("ConsentManager.submitUserConsentAnalytics(" + analytics + ")",
                "ConsentManager.submitUserConsentAds(" + ads + ")");
    }

    private SharedPreferences appLovin() {
        return activity.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE);
    }

    private WebView shownWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.gdpr_webview);
    }

    /**
     * Calls the interface registered under "app" directly, as the page's script would, using the
     * dialog's WebView.
     */
    private void answer(boolean analytics, boolean ads) {
        ((GDPRConsent.WebViewJavaScriptInterface) shadowOf(shownWebView()).getJavascriptInterface("app")).submitConsentToApp(analytics, ads);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void outsideEeaSendsFullConsentWithoutDialog() {
        getUserConsent("pub-1");
        assertEquals(sent("true", "true"), unityMessages());
        assertTrue(appLovin().getBoolean("has_user_consent", false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void insideEeaStoresNoAnalyticsAndShowsConsentPageOnce() throws Exception {
        AppCache.instantiate(activity);
        AppCache.defaultCache().setConsentForAnalytics();
        getUserConsent("pub-1");
        // Analytics consent stored before the call is expected to be cleared once the EEA answer
        // arrives, before any dialog appears.
        assertFalse(AppCache.defaultCache().isConsentForAnalytics());
        awaitTimer();
        WebView webView = shownWebView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ShadowWebView page = shadowOf(webView);
        assertEquals(PAGE, page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("app"));
        // The dialog is already up from the timer here, so a finished page must not show a second
        // one: the count stays 1.
        page.getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Nothing is sent to the game object until the user answers.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void timerLeavesDialogShownByPageFinished() throws Exception {
        getUserConsent("pub-1");
        GDPRConsent.hasShownDialog = true; // as onPageFinished sets it when it shows the dialog first
        awaitTimer();
        // The list stays empty only if the timer checks hasShownDialog before it shows the dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void answerIsStoredAndSentAndOnlyFullConsentCompletesForm() throws Exception {
        getUserConsent("pub-1");
        awaitTimer();
        answer(true, false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppCache.defaultCache().getCompletedGDPR());
        assertTrue(AppCache.defaultCache().isConsentForAnalytics());
        assertFalse(AppCache.defaultCache().isConsentForPersonalizedAds());
        assertFalse(appLovin().getBoolean("has_user_consent", true));
        assertEquals(sent("true", "false"), unityMessages());
        // Without the reset, the first round's "slept 2000 ms" line would make awaitTimer return
        // at once, and unityMessages would still hold the first round's messages.
        ShadowLog.reset();
        getUserConsent("pub-1");
        awaitTimer();
        // Only the answer (true, true) marks the form completed; (true, false) above left it open.
        answer(true, true);
        assertTrue(AppCache.defaultCache().getCompletedGDPR());
        assertTrue(appLovin().getBoolean("has_user_consent", false));
        assertEquals(sent("true", "true"), unityMessages());
    }

    @Test
    public void completedAnswerIsSentAgainWithoutDialog() {
        AppCache.instantiate(activity);
        AppCache.defaultCache().setCompletedGDPR();
        AppCache.defaultCache().setConsentForAnalytics();
        AppCache.defaultCache().setConsentForPersonalizedAds(false);
        getUserConsent("pub-1");
        // Stored answers are resent as they were, here analytics true and ads false.
        assertEquals(sent("true", "false"), unityMessages());
        assertFalse(appLovin().getBoolean("has_user_consent", true));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedConsentRequestIsLoggedAndSendsNothing() {
        // An empty publisher id makes the consent request fail, so neither the game nor AppLovin
        // is told anything.
        getUserConsent("");
        assertTrue(logged("onFailedToUpdateConsentInfo"));
        assertTrue(unityMessages().isEmpty());
        assertFalse(appLovin().contains("has_user_consent"));
    }

    /** Keeps the WebView whose client was set last, so a test reaches it before its dialog shows. */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * This field is static, so it holds the shadow from the latest setWebViewClient call in
         * any test run with this shadow. Only the error test reads it, right after GetUserConsent
         * and before the timer shows the dialog.
         */
        static ShadowWebView last;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            last = this;
        }
    }

    @Test
    @Config(shadows = LastWebView.class)
    public void pageErrorKeepsDialogClosedOrClosesItAndSendsNothing() throws Exception {
        getUserConsent("pub-1");
        WebViewClient client = LastWebView.last.getWebViewClient();
        // Passing null as the view works only while the client ignores its view argument on these
        // calls.
        client.onReceivedError(null, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        client.onPageFinished(null, PAGE); // a WebView still finishes the page after a load error
        awaitTimer();
        // An error before the dialog appears is expected to keep both onPageFinished and the timer
        // from showing it.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // This reset clears the first round's timer log, so that awaitTimer waits for the second
        // round.
        ShadowLog.reset();
        getUserConsent("pub-1");
        awaitTimer();
        WebView webView = shownWebView();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        // An error after the dialog is shown is expected to close it without sending any consent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(unityMessages().isEmpty());
        assertFalse(appLovin().contains("has_user_consent"));
    }
}
