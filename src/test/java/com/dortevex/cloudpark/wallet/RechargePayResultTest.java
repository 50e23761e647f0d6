package com.dortevex.cloudpark.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.life.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J24 Recharge the wallet with Alipay: the pay result read from PayTask.payV2 decides the outcome,
 * "9000" opens the recharge result, anything else says the payment failed.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargePayResultTest {

    @Before
    public void setUp() {
        Harness.start();
        User.get(RuntimeEnvironment.getApplication()).setUserId("10001"); // signed in, as from the wallet
    }

    @After
    public void tearDown() {
        PayTask.setPaid(false);
    }

    private RechargeActivity pay100() throws InterruptedException {
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        activity.findViewById(R.id.pay100TextView).performClick();
        activity.findViewById(R.id.payButton).performClick();
        // The pay call runs on its own thread after the order info comes back.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null
                && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Harness.settle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void unpaidFailsAndPaidOpensTheResult() throws InterruptedException {
        RechargeActivity unpaid = pay100();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unpaid).getNextStartedActivity());

        ShadowToast.reset();
        PayTask.setPaid(true);
        Intent next = shadowOf(pay100()).getNextStartedActivity();
        assertEquals(RechargeResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.dortevex.EXTRA_PAY_TYPE", false));
        assertEquals("100", next.getStringExtra("com.dortevex.EXTRA_PAY_MONEY"));
    }
}
