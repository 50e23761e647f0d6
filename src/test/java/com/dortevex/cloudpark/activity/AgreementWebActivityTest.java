/*
 * Checks that the two agreement pages open from their entry points. The agreement dialog shown
 * over the driver's map has a clickable span that opens AgreementWebActivity on the privacy page,
 * and the login screen's agreement text opens it on the user agreement. Each started intent is
 * built into a real activity, so the check covers both the title shown and the URL the WebView
 * loaded.
 */
package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.login.LoginActivity;
import com.dortevex.cloudpark.widget.AgreementDialog;
import com.dortevex.life.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Read the user agreement and the privacy policy: the map's agreement dialog links to the
 * privacy policy and stays until "同意"; the login screen links to the user agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementWebActivityTest {

    /**
     * Returns the first AgreementDialog that is still showing among all dialogs Robolectric
     * recorded, skipping ones already dismissed; returns null if there is none.
     */
    private static AgreementDialog agreementDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AgreementDialog && dialog.isShowing()) return (AgreementDialog) dialog;
        }
        return null;
    }

    /**
     * Builds the page from the intent and joins its title with the WebView's last loaded URL,
     * separated by one space, so a single assertEquals checks both.
     */
    private static String open(Intent intent) {
        AgreementWebActivity page = Robolectric.buildActivity(AgreementWebActivity.class, intent).setup().get();
        return ((TextView) page.findViewById(R.id.title)).getText() + " "
                + shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void theDialogAndTheLoginScreenOpenThePolicyAndTheAgreement() {
        Harness.start();
        Harness.signIn("13800000001");
        NormalMainActivity map = Robolectric.buildActivity(NormalMainActivity.class).setup().get();
        Harness.settle();
        AgreementDialog dialog = agreementDialog();
        Spanned tip = (Spanned) ((TextView) dialog.findViewById(R.id.tipText)).getText();
        // links[0] is the first clickable span in the tip text; the assertion below shows it
        // starts the privacy page.
        ClickableSpan[] links = tip.getSpans(0, tip.length(), ClickableSpan.class);
        links[0].onClick(dialog.findViewById(R.id.tipText));
        assertEquals("隐私政策 file:///android_asset/privacy.html", open(shadowOf(map).getNextStartedActivity()));

        // Tapping the confirm area is what dismisses the dialog; the link click before it left the
        // dialog showing.
        dialog.findViewById(R.id.sureRelativeLayout).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(User.get(map).getIsFirstLogin());

        // Built in the same session right after agreeing, with no further sign-in step.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agreementTextView).performClick();
        assertEquals("用户协议 file:///android_asset/agreement.html", open(shadowOf(login).getNextStartedActivity()));
    }
}
