/*
 * Shows the account page: it inflates the layout, fills in the user name from User, and wires each
 * menu row to one shared click handler that opens the matching screen. Every time the fragment
 * resumes it asks ServiceApi for the wallet balance. The reply arrives on a background callback,
 * is parsed as JSON, and is written to the balance label on the UI thread. The views are looked up
 * in initView, which must run before the name is set or any row is tapped.
 */
package com.dortevex.cloudpark.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.fault.FaultActivity;
import com.dortevex.cloudpark.more.IntegralActivity;
import com.dortevex.cloudpark.more.UserExplainActivity;
import com.dortevex.cloudpark.order.OrderListActivity;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.cloudpark.phoneholder.PhoneholderListActivity;
import com.dortevex.cloudpark.setting.SettingActivity;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.wallet.WalletActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

// 设置界面
public class SettingFragment extends Fragment implements View.OnClickListener {

	/**
	 * Menu rows. All of them get this fragment as click listener in initView, but the parking and
	 * feedback rows have no case in onClick, so tapping them starts nothing.
	 */
	private LinearLayout mOrderLinearLayout, mWalletLinearLayout, mParkingLinearLayout, mParkinglockLinearLayout, mIntegralLinearLayout, mPhoneHolderLinearLayout,
			mFailureLinearLayout, mInstructionsLinearLayout, mFeedbackLinearLayout, mSettingLinearLayout;
	private ImageView mUserIconImageView;
	private TextView mUserNameTextView, mBalanceTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		// initView must come first, since the next line uses mUserNameTextView, which stays null
		// until initView finds it.
		initView(rootView);
		mUserNameTextView.setText(User.get(getActivity()).getUsername());
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetched on every resume rather than once, so the balance shown is refreshed each time
		// the user comes back from another screen.
		getBalanceInfo();
	}
	
	/**
	 * Picks the target screen by the clicked view's id: each case builds an explicit Intent for
	 * one activity and starts it, and ids without a case fall to default and do nothing.
	 */
	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.orderLinearLayout:
			intent = new Intent(getActivity(), OrderListActivity.class);
			startActivity(intent);
			break;
		case R.id.walletLinearLayout:
			intent = new Intent(getActivity(), WalletActivity.class);
			startActivity(intent);
			break;
		case R.id.parkinglockLinearLayout:
			intent = new Intent(getActivity(), ParkinglockListActivity.class);
			startActivity(intent);
			break;
		case R.id.integralLinearLayout:
			intent = new Intent(getActivity(), IntegralActivity.class);
			startActivity(intent);
			break;
		case R.id.phoneHolderLinearLayout:
			intent = new Intent(getActivity(), PhoneholderListActivity.class);
			startActivity(intent);
			break;
		case R.id.failureLinearLayout:
			intent = new Intent(getActivity(), FaultActivity.class);
			startActivity(intent);
			break;
		case R.id.instructionsLinearLayout:
			intent = new Intent(getActivity(), UserExplainActivity.class);
			startActivity(intent);
			break;
		case R.id.settingLinearLayout:
			intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Finds every view in rootView by id and registers this fragment as the click listener of all
	 * ten rows, so onClick receives every row tap.
	 */
	private void initView(View rootView) {
		mUserIconImageView = (ImageView) rootView.findViewById(R.id.userIconImageView);
		mUserNameTextView = (TextView) rootView.findViewById(R.id.userNameTextView);
		mBalanceTextView = (TextView) rootView.findViewById(R.id.balanceTextView);
		mOrderLinearLayout = (LinearLayout) rootView.findViewById(R.id.orderLinearLayout);
		mWalletLinearLayout = (LinearLayout) rootView.findViewById(R.id.walletLinearLayout);
		mParkingLinearLayout = (LinearLayout) rootView.findViewById(R.id.parkingLinearLayout);
		mParkinglockLinearLayout = (LinearLayout) rootView.findViewById(R.id.parkinglockLinearLayout);
		mIntegralLinearLayout = (LinearLayout) rootView.findViewById(R.id.integralLinearLayout);
		mPhoneHolderLinearLayout = (LinearLayout) rootView.findViewById(R.id.phoneHolderLinearLayout);
		mFailureLinearLayout = (LinearLayout) rootView.findViewById(R.id.failureLinearLayout);
		mInstructionsLinearLayout = (LinearLayout) rootView.findViewById(R.id.instructionsLinearLayout);
		mFeedbackLinearLayout = (LinearLayout) rootView.findViewById(R.id.feedbackLinearLayout);
		mSettingLinearLayout = (LinearLayout) rootView.findViewById(R.id.settingLinearLayout);
		
		mOrderLinearLayout.setOnClickListener(this);
		mWalletLinearLayout.setOnClickListener(this);
		mParkingLinearLayout.setOnClickListener(this);
		mParkinglockLinearLayout.setOnClickListener(this);
		mIntegralLinearLayout.setOnClickListener(this);
		mPhoneHolderLinearLayout.setOnClickListener(this);
		mFailureLinearLayout.setOnClickListener(this);
		mInstructionsLinearLayout.setOnClickListener(this);
		mFeedbackLinearLayout.setOnClickListener(this);
		mSettingLinearLayout.setOnClickListener(this);
	}
	
	// 获取钱包余额
	private void getBalanceInfo() {
		// The request runs asynchronously. Only onResponse acts; onFailure leaves the balance
		// label as it was.
		ServiceApi.getBalanceInfo(User.get(getActivity()).getUserId(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Reads the whole body as a string and parses it. A body that isn't JSON
					// throws into the catch below, which prints and emails the error instead of
					// letting it escape the callback.
					final JSONObject json = new JSONObject(response.body().string());
					Log.e("钱包信息", "钱包信息=" + json.toString());
					// onResponse runs off the main thread, so the view update is posted to the UI
					// thread, where views may be changed.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 余额
							JSONObject record = json.optJSONObject("record");
							// A reply without a record object leaves the previous balance shown.
							if (record == null) {
								return;
							}
							// optDouble yields NaN when balance is missing or not numeric, and the
							// label then reads NaN. Through string concatenation, 12.5 shows as
							// 12.5 and 10 shows as 10.0.
							double balance = record.optDouble("balance");
							mBalanceTextView.setText(balance + "");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取钱包信息", e);
				}
			}
		});
	}
	
}
