/*
 * Logs a user in with a phone number and an SMS verification code, then opens a main screen chosen
 * by user type. A tap on the code view checks the phone, starts a 60-second countdown on mHandler
 * and calls getCode. On success getCode stores the server's verifyid in the shared User. A tap on
 * login needs that verifyid and sends account, verifyid and code to getCertificate, which stores
 * username, user id and token and then hands off to queryUserInfo to load the user records and
 * pick the screen. The progress dialog opened at login stays up across both requests and closes on
 * every error or after routing.
 */
package com.dortevex.cloudpark.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.activity.OperatorMainActivity;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginOnCodeActivity extends BaseActivity implements View.OnClickListener {
	private EditText mPhoneEditText;
	private EditText mVerificationEditText;
	
	private TextView mGetVerificationTextView;
	
	private Button mLoginButton;
	
	/**
	 * Shared user store: getCode writes verifyid here, and onLoginClick refuses to log in while
	 * that verifyid is empty.
	 */
	private User mUser;
	
	/**
	 * 验证码用途参数，服务器返回204时改为"1"后重新获取
	 */
	private String mAim = "0";
	/**
	 * Seconds left on the code-request countdown. Positive values block new requests. Setting -1
	 * (done by onDestroy and by every failed code request) makes the next tick re-enable the code
	 * view and stop reposting.
	 */
	private int mDelay;
	
	private Handler mHandler = new Handler();
	
	private MyProgressDialog mMyProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_on_code);
		setToolBarTitle(R.string.login_on_code_title);
		mUser = User.get(this);
		mPhoneEditText = (EditText)findViewById(R.id.phoneEditText);
		mVerificationEditText = (EditText)findViewById(R.id.verificationEditText);
		mGetVerificationTextView = (TextView)findViewById(R.id.getVerificationTextView);
		mLoginButton = (Button)findViewById(R.id.loginButton);
		mGetVerificationTextView.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting -1 ends the countdown runnable: its next tick takes the re-enable branch and
		// does not post itself again.
		mDelay = -1;
		disDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getVerificationTextView:
			onGetCodeClick();
			break;
		case R.id.loginButton:
			onLoginClick();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取验证码
	 */
	private void onGetCodeClick() {
		// Ignores taps while a countdown is running.
		if (mDelay > 0) return;
		String phone = mPhoneEditText.getText().toString();
		boolean isPhone = Util.validationPhoneNumber(phone);
		if (!isPhone) {
			Toast.makeText(LoginOnCodeActivity.this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
			return;
		}

		// Countdown trace with ticks every 1000 ms: tick 1 turns 60 into 59 and shows (59), tick
		// 60 shows (0), tick 61 drops to -1 but the display is clamped to (0), and tick 62
		// re-enables the view. The view is therefore blocked for about 62 seconds unless a failure
		// sets -1 sooner.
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
		
		// The request starts at once and runs alongside the first countdown tick.
		getCode(phone);
	}
	
	/**
	 * 登录
	 */
	private void onLoginClick() {
		String phone = mPhoneEditText.getText().toString();
		boolean isPhone = Util.validationPhoneNumber(phone);
		if (!isPhone) {
			Toast.makeText(LoginOnCodeActivity.this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
			return;
		} else {
			String verification = mVerificationEditText.getText().toString();
			if (TextUtils.isEmpty(verification)) {
				Toast.makeText(LoginOnCodeActivity.this, R.string.register_verification_err, Toast.LENGTH_SHORT).show();
			} else {
				// Without a verifyid from a successful getCode, login stops here before any
				// request is sent.
				if (TextUtils.isEmpty(mUser.getVerifyid())) {
					Toast.makeText(LoginOnCodeActivity.this, R.string.register_verification_phone_err, Toast.LENGTH_SHORT).show();
				} else {
					// Only the getCertificate or queryUserInfo callbacks close this dialog, either
					// on error or after routing.
					showDialog();
					Map<String,String> params = new HashMap<>();
					params.put("account", phone);
					if (mUser.getVerifyid() != null) {
						params.put("verifyid", mUser.getVerifyid());
					}
					params.put("verifycode", verification);
					getCertificate(params,phone);
				}
			}
		}
	}
	
	/**
	 * 获取验证码
	 */
	private void getCode(final String username) {
		// OkHttp delivers these callbacks off the main thread, so each branch switches to
		// runOnUiThread before it touches fields, views or toasts. The body is read and parsed on
		// the background thread, and any exception there becomes the generic failure toast.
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
								Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
							} else if (jsonObject.optInt("code") == 204) {
								mAim = "1";
								getCode(username);
							} else {
								// Ends the countdown early so the user can ask for a new code.
								mDelay = -1;
								Toast.makeText(getApplication(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
							}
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
	 */
	private void confirmCode(String verifyid, String verifycode, final String username) {
		ServiceApi.confirmCode(verifyid, verifycode, new Callback() {
			
			@Override
			public void onResponse(Call call, Response response)throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (jsonObject.optInt("code") == 200) {
								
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
							Toast.makeText(getApplication(), R.string.login_fail_net_value, Toast.LENGTH_SHORT).show();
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
						Toast.makeText(getApplication(), R.string.login_fail_net_work, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	
	
	/**
	 * Exchanges phone, verifyid and code for a token. On code 200 it stores the user name, the
	 * user.userid field and the token, then runs queryUserInfo with the dialog still open. Any
	 * other code shows the server message, while network and parse errors show fixed messages;
	 * each of these closes the dialog.
	 */
	private void getCertificate(Map<String,String> params,final String username) {
    	ServiceApi.getCertificateOnCode(params, new Callback() {
    		
    		@Override
    		public void onFailure(Call call, IOException e) {
    			runOnUiThread(new Runnable() {
    				
    				@Override
    				public void run() {
    					disDialog();
    					Toast.makeText(getApplication(), R.string.login_fail_net_work, Toast.LENGTH_SHORT).show();
    				}
    			});
    		}
    		
    		@Override
    		public void onResponse(Call call, Response response)throws IOException {
    			try {
    				final JSONObject jsonObject = new JSONObject(response.body().string());
    				runOnUiThread(new Runnable() {
    					
    					@Override
    					public void run() {
    						if (jsonObject.optInt("code") == 200) {
    							mUser.setUsername(username);
    							mUser.setUserId(jsonObject.optJSONObject("user").optString("userid"));
    							mUser.setCertificate(jsonObject.optString("token"));
    							startMainActivity(jsonObject.optJSONObject("user").optString("userid"));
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
    						Toast.makeText(getApplication(), R.string.login_fail_net_value, Toast.LENGTH_SHORT).show();
    					}
    				});
    			}
    		}
		});
	}
	
	/**
	 * Each call creates and shows a new dialog, and disDialog reaches only the most recent one.
	 */
	private void showDialog() {
		mMyProgressDialog = null;
    	mMyProgressDialog = MyProgressDialog.show(this);
    	mMyProgressDialog.setMessage(getString(R.string.login_logining_1));
	}
	
	/**
	 * Dismisses only when a dialog exists and is showing, so onDestroy and the error paths can
	 * call it whether or not a dialog is up.
	 */
	private void disDialog() {
		if (mMyProgressDialog!=null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}

	/**
	 * Forwards to queryUserInfo; the target screen is chosen there once the user records arrive.
	 */
	public void startMainActivity(String userid) {
		queryUserInfo(userid);
	}
	
	private void queryUserInfo(String userid) {
		ServiceApi.queryUserInfo(userid,new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.login_logining_get_user_info_fail_network, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response)throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
					if (jsonObject.optInt("code") == 200) {
						// A "records" array must be present, non-null and non-empty. Its JSON text
						// is saved in User and also given to UserType to read the type id.
						if (jsonObject.has("records") && !jsonObject.isNull("records") && jsonObject.optJSONArray("records").length()>0) {
							JSONArray userInfo = jsonObject.optJSONArray("records");
							User.get(LoginOnCodeActivity.this).setUserInfo(userInfo.toString());
							// Lease users go to the normal main screen. Operator, field, property
							// and partner users go to the operator screen. Any other type id
							// is reported as no user info and this screen stays.
							if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_LEASE)) {
    							Intent intent = new Intent(LoginOnCodeActivity.this,NormalMainActivity.class);
								startActivity(intent);
								mUser.setUserType("normal");
    						} else if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_OPERATOR)
		    						|| UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_FIELD)
		    						|| UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_PROPERTY)
		    						|| UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
								Intent intent = new Intent(LoginOnCodeActivity.this,OperatorMainActivity.class);
								startActivity(intent);
								mUser.setUserType("operator");
    						} else {
								disDialog();
								Toast.makeText(getApplication(), R.string.login_logining_get_user_info_has_no, Toast.LENGTH_SHORT).show();
								return;
    						}
							// Once a main screen is started, the dialog closes, stopApp runs and
							// this screen finishes.
							disDialog();
							stopApp();
							finish();
						} else {
							// A code 200 response without usable records is reported as having no
							// user info.
							disDialog();
							Toast.makeText(getApplication(), R.string.login_logining_get_user_info_has_no, Toast.LENGTH_SHORT).show();
						}
					} else {
						// Any code other than 200 shows the server's own message.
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
							Toast.makeText(getApplication(), R.string.login_logining_get_user_info_fail_value, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
}
