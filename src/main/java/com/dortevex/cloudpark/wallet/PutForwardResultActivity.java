/*
 * Shows the outcome of a withdrawal from the two extras that PutForwardActivity writes: a label
 * for the payout option and the amount followed by a unit string. Its single button closes the
 * screen.
 */
package com.dortevex.cloudpark.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

public class PutForwardResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_put_forward_result);
		setToolBarTitle(R.string.put_forward_result_title);
		// A missing flag defaults to false, which selects the second label.
		boolean type = getIntent().getBooleanExtra("com.dortevex.EXTRA_PAY_TYPE", false);
		String money = getIntent().getStringExtra("com.dortevex.EXTRA_PAY_MONEY");
		mPutTypeTextView = (TextView) findViewById(R.id.putTypeTextView);
		mPutMoneyTextView = (TextView) findViewById(R.id.putMoneyTextView);
		mCheckOperatorButton = (Button) findViewById(R.id.checkOperatorButton);

		mPutTypeTextView.setText(type ? getString(R.string.put_forward_result_zhifubao) : getString(R.string.put_forward_result_weixin));
		// The amount is the string as typed on the previous screen, so "12.50" is shown unchanged
		// before the unit; a missing extra would show "null".
		mPutMoneyTextView.setText(money + getString(R.string.put_forward_result_yuan));
		mCheckOperatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PutForwardActivity is not finished when it starts this screen, so finishing
				// returns there and its onResume fetches the balance again.
				finish();
			}
		});
	}

	private TextView mPutTypeTextView;
	private TextView mPutMoneyTextView;
	private Button mCheckOperatorButton;
}
