/*
 * Plays the host game by calling GetUserConsent twice on one activity, so that the second call
 * shows how the stored answer is handled. System properties choose the locale, publisher id, game
 * object and the answer given when a dialog appears. ShadowLog writes to standard output, so the
 * game object's messages and the plug-in's log appear in the console.
 */
package com.quanelix.unitypluginsharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.example.gdprconsent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part. Unity's activity asks for consent as the game starts, the
 * consent page's part is played with the given answer, and the next game start asks again.
 * mvn -q test -Dtest=UnityHostExample -Dlocale=de-rDE -DpublisherId=pub-1234567890123456
 * -DgameObject=ConsentManager -Danswer=true,false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The qualifiers are set before the activity is built, so that its resources and the
        // default locale, which the EEA check reads, follow the chosen locale.
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", "de-rDE"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        startGame(activity);
        System.out.println("--- the next game start ---");
        startGame(activity);
    }

    private void startGame(Activity activity) throws InterruptedException {
        // The property needs two comma-separated values, analytics first and then ads.
        // Boolean.parseBoolean turns anything but "true", in any case, into false.
        String[] answer = System.getProperty("answer", "true,false").split(",");
        // Comparing against the dialog from before the call tells a new dialog apart from one left
        // by an earlier start.
        Dialog before = ShadowDialog.getLatestDialog();
        GDPRConsent.GetUserConsent(activity, System.getProperty("publisherId", "pub-1234567890123456"),
                System.getProperty("gameObject", "ConsentManager"));
        // Gives the consent form's 2 s timer time to show the dialog, where there is one.
        for (int i = 0; i < 120 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // If no new dialog appeared within 120 rounds of 25 ms, about 3 s, consent was already
        // sent without one and there is nothing to answer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before) {
            WebView page = dialog.findViewById(R.id.gdpr_webview);
            ((GDPRConsent.WebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("app"))
                    .submitConsentToApp(Boolean.parseBoolean(answer[0]), Boolean.parseBoolean(answer[1]));
        }
    }
}
