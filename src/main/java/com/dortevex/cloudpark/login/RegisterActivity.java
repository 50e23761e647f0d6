/*
 * Registers a new account with a phone number, an SMS verification code and a password. A tap on
 * the code view checks the phone, runs the same 60-second countdown as the login screen and
 * requests a code whose verifyid is stored in the shared User. The register button acts only while
 * the agreement check box is ticked: it validates the inputs, opens a progress dialog and chains
 * confirmCode into registeUser. On success registeUser saves the credentials and opens the result
 * screen. The dialog stays open across both requests and is closed by every final outcome.
 */
package com.dortevex.cloudpark.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private EditText mPhoneEditText;
	private EditText mVerificationEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordAgainEditText;
	
	private TextView mGetVerificationTextView;
	private TextView mTipTextView;
	
	private Button mRegisterButton;
	
	private CheckBox mTipCheckBox;
	
	/**
	 * Mirrors the agreement check box; onClick silently ignores the register button while this is
	 * false.
	 */
	private boolean mIsTipCheck;
	
	private User mUser;
	
	/**
	 * 获取验证码时传给服务器的用途参数
	 */
	private String mAim = "0";
	/**
	 * Countdown seconds, as on the login screen: a positive value blocks new code requests, and -1
	 * makes the next tick re-enable the view.
	 */
	private int mDelay;
	
	private Handler mHandler = new Handler();
	
	private MyProgressDialog mMyProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle(R.string.register_title);
		setContentView(R.layout.activity_register);
		mUser = User.get(this);
		mIsTipCheck = false;
		mPhoneEditText = (EditText)findViewById(R.id.phoneEditText);
		mVerificationEditText = (EditText)findViewById(R.id.verificationEditText);
		mGetVerificationTextView = (TextView)findViewById(R.id.getVerificationTextView);
		mPasswordEditText = (EditText)findViewById(R.id.passwordEditText);
		mPasswordAgainEditText = (EditText)findViewById(R.id.passwordAgainEditText);
		mRegisterButton = (Button)findViewById(R.id.registerButton);
		mTipCheckBox = (CheckBox)findViewById(R.id.tipCheckBox);
		mTipTextView = (TextView)findViewById(R.id.tipTextView);
		mGetVerificationTextView.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		mTipTextView.setOnClickListener(this);
		mTipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mIsTipCheck = isChecked;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting -1 stops the countdown loop at its next tick.
		mDelay = -1;
		disDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tipTextView:
			// Opens the agreement screen; this does not tick the check box.
			Intent intent = new Intent(RegisterActivity.this,AgreementActivity.class);
			startActivity(intent);
			break;
		case R.id.getVerificationTextView:
			onGetCodeClick();
			break;
		case R.id.registerButton:
			// With the box unticked, the tap does nothing and shows no message.
			if (mIsTipCheck) {
				onRegisterClick();
			} 
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取验证码
	 */
	private void onGetCodeClick() {
		if (mDelay > 0) return;
		String phone = mPhoneEditText.getText().toString();
		boolean isPhone = Util.validationPhoneNumber(phone);
		if (!isPhone) {
			Toast.makeText(RegisterActivity.this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
			return;
		}

		// Example: starting from 60, the view shows (59) after one second and (0) after sixty and
		// after sixty-one seconds, and it becomes clickable again after sixty-two, sooner if a
		// failure sets mDelay to -1.
		mDelay = 60;
		mGetVerificationTextView.setClickable(false);
		mGetVerificationTextView.setText(getString(R.string.register_acquire));
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mDelay < 0) {
					mGetVerificationTextView.setClickable(true);
					mGetVerificationTextView.setText(R.string.register_acquire);
				} else {
					mDelay--;
					mGetVerificationTextView.setText(getString(R.string.register_reset_get_verification_code) + "(" + (mDelay < 0 ? 0 : mDelay) + ")");
					mHandler.postDelayed(this, 1000);
				}
			}
		}, 1000);
		
		getCode(phone);
	}
	
	/**
	 * 注册
	 */
	private void onRegisterClick() {
		String phone = mPhoneEditText.getText().toString();
		boolean isPhone = Util.validationPhoneNumber(phone);

		// Checks run in this order: phone, password, repeated password, match, code. The first
		// failure shows its toast and returns, so later fields are not checked.
		if (!isPhone) {
			Toast.makeText(RegisterActivity.this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String password = mPasswordEditText.getText().toString();
		boolean isPassword = Util.validationPassword(password);

		if (!isPassword) {
			Toast.makeText(RegisterActivity.this, R.string.register_password_error, Toast.LENGTH_LONG).show();
			return;
		}
		
		String passwordAgain = mPasswordAgainEditText.getText().toString();
		boolean isPasswordAgain = Util.validationPassword(passwordAgain);

		if (!isPasswordAgain) {
			Toast.makeText(RegisterActivity.this, R.string.register_password_error, Toast.LENGTH_LONG).show();
			return;
		}

		// Both entries have already passed validationPassword, so this only compares them.
		if (!passwordAgain.equals(password)) {
			Toast.makeText(getApplication(), R.string.register_password_difference, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String verification = mVerificationEditText.getText().toString();
		if (TextUtils.isEmpty(verification)) {
			Toast.makeText(RegisterActivity.this, R.string.register_verification_err, Toast.LENGTH_SHORT).show();
			return;
		}
		
		showDialog();
		// The verifyid is whatever the last successful getCode stored; this screen sends it
		// without checking it first.
		confirmCode(mUser.getVerifyid(), verification, phone,password);
	}
	
	/**
	 * 获取验证码
	 */
	private void getCode(final String username) {
		// Unlike the login screen, there is no 204 retry and mAim is never changed here, so it is
		// always sent as "0". Any code other than 200 ends the countdown, and the server message
		// is shown in both cases.
		ServiceApi.getCode("mobile", username, mAim, "zh",new Callback() {
		@Override
		public void onResponse(Call call, Response response)throws IOException {
			try {
				final JSONObject jsonObject = new JSONObject(response.body().string());
				
				runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (jsonObject.optInt("code") == 200) {
								mUser.setVerifyid(jsonObject.optString("verifyid"));
							} else {
								mDelay = -1;
							}
							Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mDelay = -1;
							Toast.makeText(getApplication(), R.string.register_get_verification_code_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mDelay = -1;
						Toast.makeText(getApplication(), R.string.register_get_verification_code_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	/**
	 * 验证码确认
	 * @param verifyid
	 * @param verifycode
	 * @param username
	 * @param password
	 */
	private void confirmCode(String verifyid, String verifycode, final String username,
			final String password) {
		// Only code 200 continues to registeUser, with the dialog left open. Other codes, parse
		// errors and network failures close the dialog and show a toast.
		ServiceApi.confirmCode(verifyid, verifycode, new Callback() {
	
			@Override
			public void onResponse(Call call, Response response)throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (jsonObject.optInt("code") == 200) {
								registeUser(username, password);
							} else {
								disDialog();
								Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), R.string.register_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.register_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	/**
	 * 注册用户
	 * @param username
	 * @param password
	 */
	private void registeUser(final String username, final String password) {
		ServiceApi.rgister("mobile", username, password, "name", new Callback() {
			
			@Override
			public void onResponse(Call call, Response response)throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The dialog closes before the code is checked, so it is dismissed on
							// every parsed response.
							disDialog();
							if (jsonObject.optInt("code") == 200) {
								mUser.setUsername(username);
								mUser.setPassword(password);
								// On success this screen finishes and the result screen starts;
								// the server message is shown as a toast either way.
								finish();
								startActivity(new Intent(RegisterActivity.this, RegisterResultActivity.class));
							}
							Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), R.string.register_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.register_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		
	}
	
	/**
	 * Same dialog pattern as the login screen, but with the registering message.
	 */
	private void showDialog() {
		mMyProgressDialog = null;
    	mMyProgressDialog = MyProgressDialog.show(this);
    	mMyProgressDialog.setMessage(getString(R.string.register_registing_1));
	}
	
	private void disDialog() {
		if (mMyProgressDialog!=null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}
}
