/*
 * Drives the wallet screens through Robolectric for one signed-in driver: it builds
 * WalletActivity, follows its details click into WalletDetailedActivity, and checks the balance,
 * the totals, the first statement row and the row count after a pull-to-refresh. Each screen is
 * checked only after Harness.settle(), so the values must have arrived by then.
 */
package com.dortevex.cloudpark.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * See balance and statement: the seeded driver (balance 100, one Alipay recharge of 100) opens
 * the wallet from "Me", sees the balance, opens the statement and pulls it down to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletStatementTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test begins with a fresh Harness start followed by
        // sign-in, always in that order.
        Harness.start();
        Harness.signIn("13800000001");
    }

    private static TextView text(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View view) {
        // The finger goes down at y 10, moves to 40, 50 and 1000 at event times 1 to 3, and lifts
        // at 1000 at time 4: a drag of 990 px downward, all at x 100.
        float[] ys = {10, 40, 50, 1000};
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, ys.length, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
    }

    @Test
    public void balanceAndStatement() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
        Harness.settle();
        assertEquals("100.0", text(wallet.getWindow().getDecorView(), R.id.balanceTextView).getText().toString());

        wallet.findViewById(R.id.detailsTextView).performClick();
        // The click only records the intent; the shadow hands it back, so the statement screen is
        // built with whatever extras the wallet put in it.
        WalletDetailedActivity detailed = Robolectric.buildActivity(WalletDetailedActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        Harness.settle();
        assertEquals("100.0", text(detailed.getWindow().getDecorView(), R.id.incomeTextView).getText().toString());
        assertEquals("0.0", text(detailed.getWindow().getDecorView(), R.id.expenditureTextView).getText().toString());
        PullToRefreshListView pull = (PullToRefreshListView) detailed.findViewById(R.id.listview);
        ListView list = pull.getRefreshableView();
        // Skips the header views the pull-to-refresh list adds, so the child at the header count
        // is the first statement row, the seeded recharge.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("充值", text(row, R.id.typeTipTextView).getText().toString());
        assertEquals("支付宝", text(row, R.id.typeTextView).getText().toString());
        assertEquals("+100", text(row, R.id.moneyTextView).getText().toString());

        pullDown(pull); // page 1 again, in place of what was shown
        Harness.settle();
        // The adapter count includes header and footer views; subtracting both leaves only
        // statement rows, which must stay 1 for the one seeded recharge after the refresh.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}
