/*
 * Asks the consent library whether GDPR applies, then passes ad consent to AppLovin and both
 * consent flags to a Unity object. GetUserConsent saves the activity, publisher id and object name
 * in static fields and starts the asynchronous check. Outside the EEA both flags are granted.
 * Inside it, stored choices are replayed once GDPR is completed, and otherwise a web page in a
 * dialog collects them through submitConsentToApp. The static hasShownDialog flag is shared by a
 * two-second timer, onPageFinished and onReceivedError, so only the first of these acts on the
 * dialog.
 */
package com.quanelix.unitypluginsharing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.example.gdprconsent.R;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.unity3d.player.UnityPlayer;

public class GDPRConsent {
    /**
     * Holds the activity last passed to GetUserConsent and serves as the Context for
     * ConsentInformation and AppLovin.
     */
    private static Context context;
    static boolean hasShownDialog;
    /**
     * Name of the Unity GameObject that receives both UnitySendMessage calls.
     */
    static String objectName;
    static String publisherId;

    /**
     * Exposed to the page's JavaScript as "app". It keeps the dialog so the callback can close it.
     */
    public static class WebViewJavaScriptInterface {
        Dialog dialog;

        public WebViewJavaScriptInterface(Dialog d) {
            this.dialog = d;
        }

        @JavascriptInterface
        public void submitConsentToApp(boolean analyticsFlag, boolean advertisementFlag) {
            Log.i("GDPRConsent", "submitConsentToApp was called from javascript with analyticsFlag:" + analyticsFlag + ", advertisementFlag:" + advertisementFlag);
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // GDPR counts as completed only when both flags are true. For example, (true, false)
            // stores analytics true and ads false but leaves it incomplete, so the form appears
            // again on the next EEA check.
            if (analyticsFlag && advertisementFlag) {
                AppCache.defaultCache().setCompletedGDPR();
            }
            AppCache.defaultCache().setConsentForPersonalizedAds(advertisementFlag);
            if (analyticsFlag) {
                AppCache.defaultCache().setConsentForAnalytics();
            } else {
                AppCache.defaultCache().setNoConsentForAnalytics();
            }
            // Preferences are written first, then AppLovin is updated, then Unity is told.
            GDPRConsent.setUserConsentToAllNetworks(advertisementFlag);
            GDPRConsent.sendUserConsentToApp(analyticsFlag, advertisementFlag);
        }
    }

    public static void GetUserConsent(Activity activity, String gamePublisherId, String gameObjectName) {
        Log.i("GDPRConsent", "GetUserConsent called with publisherId: " + gamePublisherId);
        Log.i("GDPRConsent", "GetUserConsent called with gameObjectName: " + gameObjectName);
        context = activity;
        AppCache.instantiate(activity);
        objectName = gameObjectName;
        publisherId = gamePublisherId;
        // hasShownDialog is reset here, clearing the value left by any earlier form.
        requestConsentInfoUpdate(activity);
        hasShownDialog = false;
    }

    private static void requestConsentInfoUpdate(Activity activity) {
        // The library takes an array of ids, so the single stored publisher id is wrapped in a
        // one-element array.
        String[] publisherIds = new String[]{publisherId};
        Log.i("GDPRConsent", "PREPARE TO REQUEST " + publisherIds[0] + " THIS SHOULD BE SET" + publisherId);
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.i("GDPRConsent", "WELL WE ARE ON CONSENT INFO UPDATEd");
                // An unknown location is treated the same as the EEA.
                if (ConsentInformation.getInstance(GDPRConsent.context).isRequestLocationInEeaOrUnknown()) {
                    Log.i("GDPRConsent", "GDPR applies");
                    // Only a both-true answer sets this flag, so stored choices are replayed only
                    // in that case.
                    if (AppCache.defaultCache().getCompletedGDPR()) {
                        Log.i("GDPRConsent", "user already completed GDPR");
                        GDPRConsent.setUserConsentToAllNetworks(AppCache.defaultCache().isConsentForPersonalizedAds());
                        GDPRConsent.sendUserConsentToApp(AppCache.defaultCache().isConsentForAnalytics(), AppCache.defaultCache().isConsentForPersonalizedAds());
                        return;
                    }
                    Log.i("GDPRConsent", "user has not yet completed GDPR");
                    // Analytics stays off until the form is answered.
                    AppCache.defaultCache().setNoConsentForAnalytics();
                    // The dialog and WebView are built inside runOnUiThread because Android views
                    // must be created on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("GDPRConsent", "Should show");
                            GDPRConsent.showUserConsentForm(activity);
                        }
                    });
                    return;
                }
                Log.i("GDPRConsent", "GDPR not applies FFSSS");
                // Where GDPR does not apply, both consents are granted without asking.
                GDPRConsent.setUserConsentToAllNetworks(true);
                GDPRConsent.sendUserConsentToApp(true, true);
            }

            // After a failure nothing is sent to AppLovin or Unity, so the game gets no consent
            // message.
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.i("GDPRConsent", "onFailedToUpdateConsentInfo" + errorDescription);
            }
        });
    }

    /**
     * UnitySendMessage carries only strings, so each flag is sent as "true" or "false" to its own
     * method on the object.
     */
    private static void sendUserConsentToApp(boolean analyticsFlag, boolean advertisementFlag) {
        Log.i("GDPRConsent", "calling Unity submitUserConsentAnalytics with " + analyticsFlag);
        UnityPlayer.UnitySendMessage(objectName, "submitUserConsentAnalytics", Boolean.toString(analyticsFlag));
        Log.i("GDPRConsent", "calling Unity submitUserConsentAds with " + advertisementFlag);
        UnityPlayer.UnitySendMessage(objectName, "submitUserConsentAds", Boolean.toString(advertisementFlag));
    }

    private static void setUserConsentToAllNetworks(boolean flag) {
        Log.i("GDPRConsent", "setUserConsentToAllNetworks called with " + flag);
        // AppLovin is the only network set in this method.
        AppLovinPrivacySettings.setHasUserConsent(flag, context);
    }

    private static void showUserConsentForm(Activity activity) {
        Log.i("GDPRConsent", "showing GDPR webview from activity");
        Log.i("GDPRConsent", "creating dialog");
        try {
            final Dialog d = new Dialog(activity);
            // Tapping outside does not close the dialog.
            d.setCanceledOnTouchOutside(false);
            Log.i("GDPRConsent", "created dialog");
            d.setContentView(R.layout.dialog_gdpr_consent);
            WebView wv = d.findViewById(R.id.gdpr_webview);
            // JavaScript is required so the page can call app.submitConsentToApp.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.addJavascriptInterface(new WebViewJavaScriptInterface(d), "app");
            Log.i("GDPRConsent", "calling load url");
            // The app's package name is passed to the page as a query parameter.
            wv.loadUrl("https://consent.example/gdpr_consent_games.html?package_name=" + context.getPackageName());
            // Fallback: show the dialog after 2 s even if the page has not finished loading.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Log.i("GDPRConsent", "sleeping 2000 ms");
                        Thread.sleep(2000);
                        Log.i("GDPRConsent", "slept 2000 ms");
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // This runs on the UI thread, as do onPageFinished and
                                // onReceivedError, so their reads and writes of hasShownDialog do
                                // not interleave.
                                if (GDPRConsent.hasShownDialog) {
                                    Log.i("GDPRConsent", "slept 2000 ms, hasShownDialog, not calling d.show()");
                                    return;
                                }
                                Log.i("GDPRConsent", "slept 2000 ms, !hasShownDialog, now calling d.show()");
                                GDPRConsent.hasShownDialog = true;
                                d.show();
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.i("GDPRConsent", "interrupted exception from thread");
                        e.printStackTrace();
                    }
                }
            }).start();
            wv.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // If the timer or an error has already set the flag, a later page finish does
                    // nothing.
                    if (d == null || GDPRConsent.hasShownDialog) {
                        Log.i("GDPRConsent", "hasShownDialog or d==null," + GDPRConsent.hasShownDialog + "," + (d == null));
                        return;
                    }
                    Log.i("GDPRConsent", "onPageFinished, calling d.show()");
                    GDPRConsent.hasShownDialog = true;
                    d.show();
                }

                // A load error dismisses the dialog and keeps the timer and onPageFinished from
                // showing it with the error page. No consent is sent from this path.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.i("GDPRConsent", "onReceivedError, calling d.dismiss()");
                    GDPRConsent.hasShownDialog = true;
                    d.dismiss();
                }
            });
        } catch (Exception e) {
            // Any failure while building the dialog is only logged, and no consent reaches Unity
            // on this path.
            Log.i("GDPRConsent", "failed to show GDPR consent window with error:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
