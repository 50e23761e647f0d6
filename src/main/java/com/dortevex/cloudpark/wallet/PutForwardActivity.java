/*
 * Withdrawal screen that loads the wallet balance on every resume, lets the user pick one of two
 * payout options, and checks the typed amount against that balance. Only when isZhifubao is set
 * does a dialog collect an account and a name and call putForwardMoney. A response with code 200
 * opens PutForwardResultActivity. OkHttp callbacks arrive off the UI thread, so every view change
 * and every write of mBalance goes through runOnUiThread. mBalance stays 0.0 until a fetch
 * succeeds, so until then every positive amount is rejected as insufficient.
 */
package com.dortevex.cloudpark.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PutForwardActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_put_forward);
		setToolBarTitle(R.string.put_forward_title);
		mZhifubaoLineatLayout = (LinearLayout) findViewById(R.id.zhifubaoLineatLayout);
		mWeixinLinearLayout = (LinearLayout) findViewById(R.id.weixinLinearLayout);
		mMoneyEditText = (EditText) findViewById(R.id.moneyEditText);
		mOperatorMoneyTextView = (TextView) findViewById(R.id.operatorMoneyRelativeLayout);
		mZhifubaoLineatLayout.setOnClickListener(mPayTypeSelectorClickListener);
		mWeixinLinearLayout.setOnClickListener(mPayTypeSelectorClickListener);
		// The starting state matches a click on the first option: it is highlighted and isZhifubao
		// is true.
		mZhifubaoLineatLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_selector);
		mMoneyEditText.addTextChangedListener(mTextWatcher);
		isZhifubao = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The balance is fetched again on each resume, so it refreshes when the user comes back
		// from the result screen.
		getBalanceInfo();
	}

	private void getBalanceInfo() {
		//获取钱包信息
		ServiceApi.getBalanceInfo(User.get(this).getUserId(), new Callback() {
			@Override
			public void onFailure(final Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					// getJSONObject throws if "record" is missing; the catch below reports this
					// through EmailUtil and leaves the UI unchanged.
					final JSONObject record = json.getJSONObject("record");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBalance = record.optDouble("balance");
							// Concatenating with "" formats the balance with Double.toString, so
							// 100 is shown as "100.0".
							mOperatorMoneyTextView.setText(String
									.format(getResources().getString(R.string.put_forward_total_operator), ""+mBalance));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取钱包信息", e);
				}
			}
		});
	}

	private View.OnClickListener mPayTypeSelectorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both options are reset before the clicked one is highlighted, so exactly one
			// highlight remains.
			mZhifubaoLineatLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_normal);
			mWeixinLinearLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_normal);
			switch (v.getId()) {
			case R.id.zhifubaoLineatLayout:
				isZhifubao = true;
				mZhifubaoLineatLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_selector);
				break;
			case R.id.weixinLinearLayout:
				isZhifubao = false;
				mWeixinLinearLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_selector);
				break;
			}
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				// getDimension already returns pixels, which is why the unit is COMPLEX_UNIT_PX;
				// the size changes whenever the field switches between empty and non-empty.
				mMoneyEditText
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.put_forward_change_size));
			} else {
				mMoneyEditText
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.put_forward_normal_size));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	public void onTotalClick(View v) {
		// Uses the same Double.toString text, for example "100.0", which Double.valueOf in
		// onPutForwardClick parses back to the full balance.
		mMoneyEditText.setText(""+mBalance);
	}

	public void onPutForwardClick(View v) {
		String money = mMoneyEditText.getText().toString().trim();
		// Checks run in this order: empty text, unparsable text, a value of zero or less, then a
		// value above mBalance. With a balance of 50.0, "abc" gives the input toast, "0" the
		// greater-than-zero toast and "60" the insufficient-balance toast. When isZhifubao is
		// false, a valid amount does nothing.
		if (TextUtils.isEmpty(money)) {
			Toast.makeText(getApplication(), R.string.put_forward_input_money, Toast.LENGTH_SHORT).show();
		} else {
			double moneyValue;
			try {
				moneyValue = Double.valueOf(money);
			} catch (NumberFormatException e) {
				Toast.makeText(getApplication(), R.string.put_forward_input_money, Toast.LENGTH_SHORT).show();
				return;
			}
			if(moneyValue <= 0){
				Toast.makeText(getApplication(), R.string.put_forward_input_money_max_0, Toast.LENGTH_SHORT).show();
			}else if(moneyValue > mBalance){
				Toast.makeText(getApplication(), R.string.put_forward_balance_insufficient, Toast.LENGTH_SHORT).show();
			}else if (isZhifubao){
				// The trimmed text is passed on as typed, for example "12.50", so the request and
				// the result screen both see that exact string.
				showDialog(money);
			}
		}
	}

	private void showDialog(final String money) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_put_forward_edit, null);
		final EditText accountEdit = (EditText) dialogView.findViewById(R.id.accountEdit);
		final EditText nameEdit = (EditText) dialogView.findViewById(R.id.nameEdit);
		// The buttons get null listeners here, and the real ones are attached in onShow, because
		// the buttons only exist once the dialog is shown. A listener set directly on a button
		// also stops AlertDialog from dismissing on click, so empty fields keep the dialog open.
		final AlertDialog mDialog = new AlertDialog.Builder(this).setTitle("提现").setView(dialogView)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// BUTTON1 and BUTTON2 are the older names for the positive and negative buttons.
				Button positionButton = mDialog.getButton(AlertDialog.BUTTON1);
				Button negativeButton = mDialog.getButton(AlertDialog.BUTTON2);
				positionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String account = accountEdit.getText().toString().trim();
						String name = nameEdit.getText().toString().trim();
						if(TextUtils.isEmpty(account)) {
							Toast.makeText(getApplication(), R.string.put_forward_input_money_account, Toast.LENGTH_SHORT).show();
						}else if(TextUtils.isEmpty(name)) {
							Toast.makeText(getApplication(), R.string.put_forward_input_name, Toast.LENGTH_SHORT).show();
						}else {
							// Dismissing before the request prevents a second press from sending
							// the withdrawal again.
							mDialog.dismiss();
							putForwardMoney(account, money, name);
						}
					}
				});
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			}
		});
		mDialog.show();

	}

	private void putForwardMoney(String account, final String money, String name) {
		ServiceApi.putForwardMoney(User.get(this).getUserId(), account, money, name, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// onFailure runs on an OkHttp thread, so the toast is posted to the UI thread;
				// "101" marks a network failure and "102" below marks a response that could not be
				// handled.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplication(), "提现失败101", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (json.optInt("code") == 200) {
								Intent intent = new Intent(PutForwardActivity.this, PutForwardResultActivity.class);
								// These extra keys must match the ones PutForwardResultActivity
								// reads.
								intent.putExtra("com.dortevex.EXTRA_PAY_TYPE", isZhifubao);
								intent.putExtra("com.dortevex.EXTRA_PAY_MONEY", money);
								startActivity(intent);
							} else {
								// optString returns "" for a missing key, so a reply with only a
								// message shows as "message,".
								Toast.makeText(getApplication(), json.optString("message") + "," + json.optString("alipaysubmsg"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("提现收益", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplication(), "提现失败102", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * True selects the first payout option, the only one that leads to the account dialog.
	 */
	private boolean isZhifubao;
	private LinearLayout mZhifubaoLineatLayout;
	private LinearLayout mWeixinLinearLayout;
	private EditText mMoneyEditText;
	private TextView mOperatorMoneyTextView;
	/**
	 * Written on the UI thread in getBalanceInfo and read by the click handlers; it is 0.0 until
	 * the first successful fetch.
	 */
	private double mBalance;
}
