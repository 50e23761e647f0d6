/*
 * Covers the withdrawal screen twice: once reached from the wallet through a full payout, and once
 * started on its own to test input checking. The full test goes from the wallet to the withdrawal
 * screen, the account dialog and the result screen, building each activity from the intent the
 * previous one started. It then reads the backend's users and wallet records to see the payout
 * booked.
 */
package com.dortevex.cloudpark.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Withdraw earnings: from the wallet the seeded driver (balance 100) asks to withdraw all of it to
 * Alipay, gives the account and name, and sees the result; the backend has paid it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PutForwardTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    @Test
    public void withdrawAllToAlipay() throws Exception {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WalletActivity.class)).setup().get();
        // A click on the profit row only starts the withdrawal screen; the test builds that screen
        // from the resulting intent.
        wallet.findViewById(R.id.profitRelativeLayout).performClick();
        PutForwardActivity putForward = Robolectric.buildActivity(PutForwardActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        Harness.settle();
        // The seeded balance of 100 is shown as 100.0, with one decimal place.
        assertEquals("可提现金额100.0元", ((TextView) putForward.findViewById(R.id.operatorMoneyRelativeLayout)).getText().toString());

        // 全部提现 fills in the whole balance, so the withdrawal that follows asks for 100.0.
        putForward.findViewById(R.id.totalTextView).performClick(); // 全部提现
        putForward.findViewById(R.id.putForwardButton).performClick();
        Harness.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.accountEdit)).setText("zhang@example.com");
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("张三");
        // The positive button submits the account and name. Settle runs before the next started
        // activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();

        Intent result = shadowOf(putForward).getNextStartedActivity();
        assertEquals(PutForwardResultActivity.class.getName(), result.getComponent().getClassName());
        PutForwardResultActivity shown = Robolectric.buildActivity(PutForwardResultActivity.class, result).setup().get();
        assertEquals("支付宝", ((TextView) shown.findViewById(R.id.putTypeTextView)).getText().toString());
        assertEquals("100.0元", ((TextView) shown.findViewById(R.id.putMoneyTextView)).getText().toString());
        // Withdrawing all of 100 leaves the balance at "0", and a wallet entry of type
        // usertransfer records the payout.
        assertEquals("0", Backend.start().records("users").getJSONObject(0).getString("balance")); // 13800000001
        assertTrue(Backend.start().records("wallet").toString().contains("\"wallettype\":\"usertransfer\""));
    }

    @Test
    public void aLoneDotIsAskedForAnAmount() {
        // WalletActivity's profit row: startActivity(new Intent(this, PutForwardActivity.class))
        PutForwardActivity putForward = Robolectric.buildActivity(PutForwardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PutForwardActivity.class)).setup().get();
        // A lone "." holds no digits, so it must count as no amount at all and bring up the toast
        // asking for one.
        Harness.settle();
        ((EditText) putForward.findViewById(R.id.moneyEditText)).setText("."); // the decimal keypad allows it
        putForward.findViewById(R.id.putForwardButton).performClick();
        assertEquals(putForward.getString(R.string.put_forward_input_money), ShadowToast.getTextOfLatestToast());
    }
}
