/*
 * Confirms a finished recharge by showing the payment type and amount read from the launching
 * Intent's extras, and closes itself when its one button is tapped.
 */
package com.dortevex.cloudpark.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

public class RechargeResultActivity extends BaseActivity {
    private TextView mPayTypeTextView;
    private TextView mPayMoneyTextView;
    private Button mParkingButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_result);
        setToolBarTitle(R.string.recharge_result_title);
        // Defaults to false when the extra is absent, which selects the weixin text;
        // RechargeActivity's success path passes true.
        boolean type = getIntent().getBooleanExtra("com.dortevex.EXTRA_PAY_TYPE", false);
        String money = getIntent().getStringExtra("com.dortevex.EXTRA_PAY_MONEY");
        mPayTypeTextView = (TextView) findViewById(R.id.payTypeTextView);
        mPayMoneyTextView = (TextView) findViewById(R.id.payMoneyTextView);
        mParkingButton = (Button) findViewById(R.id.parkingButton);
        mPayTypeTextView.setText(type ? getString(R.string.recharge_result_zhifubao) : getString(R.string.recharge_result_weixin));
        // Shows the amount string exactly as passed, followed by the recharge_result_yuan string.
        mPayMoneyTextView.setText(money + getString(R.string.recharge_result_yuan));
        mParkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever activity lies below in the back stack.
                finish();
            }
        });
    }
}
