/*
 * Runs the recharge flow twice from one wallet screen, first with the PayTask test switch off and
 * then with it on. pay100 taps the wallet's recharge row, builds the recharge screen from the
 * started intent, picks 100 and pays. It then polls until a toast or a started activity shows up.
 * tearDown resets the switch so the paid state does not carry into other tests.
 */
package com.dortevex.cloudpark.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Recharge the wallet with Alipay, opened from the wallet: the pay result read from PayTask.payV2
 * decides the outcome, "9000" opens the recharge result and the wallet shows the new balance,
 * anything else says the payment failed.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargePayResultTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001"); // balance 100
    }

    @After
    public void tearDown() {
        PayTask.setPaid(false);
    }

    private RechargeActivity pay100(WalletActivity wallet) throws InterruptedException {
        wallet.findViewById(R.id.rechargeRelativeLayout).performClick();
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.pay100TextView).performClick();
        activity.findViewById(R.id.payButton).performClick();
        // The pay call runs on its own thread after the order info comes back.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null
                && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            // The loop gives up after 50 rounds of settle plus 20 ms, about one second of wall
            // time, and stops sooner once a toast or a started activity is there.
            Harness.settle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void unpaidFailsAndPaidOpensTheResult() throws InterruptedException {
        ActivityController<WalletActivity> wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup();
        RechargeActivity unpaid = pay100(wallet.get());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unpaid).getNextStartedActivity());

        // The toast is cleared so the second pay100 poll does not stop at once on the first
        // round's failure toast.
        ShadowToast.reset();
        PayTask.setPaid(true);
        Intent next = shadowOf(pay100(wallet.get())).getNextStartedActivity();
        assertEquals(RechargeResultActivity.class.getName(), next.getComponent().getClassName());
        // The result intent carries true for the pay-type flag and the amount as the string "100".
        assertTrue(next.getBooleanExtra("com.dortevex.EXTRA_PAY_TYPE", false));
        assertEquals("100", next.getStringExtra("com.dortevex.EXTRA_PAY_MONEY"));
        // The wallet controller stays alive through both rounds, and pause().resume() stands in
        // for coming back to it. The balance reads 200.0: the seeded 100 plus the one paid
        // recharge, since the failed first round added nothing.
        wallet.pause().resume(); // back on the wallet
        Harness.settle();
        assertEquals("200.0", ((TextView) wallet.get().findViewById(R.id.balanceTextView)).getText().toString());
    }
}
