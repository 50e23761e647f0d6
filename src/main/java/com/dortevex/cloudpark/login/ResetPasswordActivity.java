/*
 * Resets a password for a phone number through three chained requests: getCode requests a
 * verification code and saves the returned verifyid in User, confirmCode checks the typed code
 * against that verifyid, and only on success does resPassword send the new password. mDelay drives
 * a countdown on the get-code label through repeated mHandler posts; setting it to -1 stops the
 * countdown on its next tick, which the error handlers and onDestroy use. The progress dialog
 * opened by onConfirmClick stays up across confirmCode and resPassword; on success it turns into a
 * success notice, and a second later the stored password and type are cleared, Bluetooth is torn
 * down if a service exists, stopApp runs and LoginActivity opens.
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
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText mPhoneEditText;
    private EditText mVerificationEditText;
    private TextView mGetVerificationTextView;
    private EditText mPasswordEditText;
    private EditText mPasswordAgainEditText;
    private Button mConfirmButton;
    /**
     * Fixed aim value sent with every code request; nothing in this class changes it.
     */
    private String mAim = "1";
    private MyProgressDialog mMyProgressDialog;
    /**
     * Seconds left on the get-code countdown: 0 before any request, counts down from 60, and -1
     * means cancel, so the next tick restores the label and stops reposting.
     */
    private int mDelay;
    /**
     * Created with the activity, so its posted runnables run on the main thread and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setToolBarTitle(R.string.reset_password_title);

        mUser = User.get(this);

        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mVerificationEditText = (EditText) findViewById(R.id.verificationEditText);
        mGetVerificationTextView = (TextView) findViewById(R.id.getVerificationTextView);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mPasswordAgainEditText = (EditText) findViewById(R.id.passwordAgainEditText);
        mConfirmButton = (Button) findViewById(R.id.confirmButton);

        mGetVerificationTextView.setOnClickListener(this);
        mConfirmButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
        // Cancels a running countdown: its next tick sees -1, restores the label and stops
        // reposting itself.
        mDelay = -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getVerificationTextView:
                onGetCodeClick();
                break;
            case R.id.confirmButton:
                onConfirmClick();
                break;
        }
    }

    //点击获取验证码
    private void onGetCodeClick() {
        // Accepts a request only when no countdown is pending, that is mDelay at 0 or cancelled to
        // -1.
        if (mDelay <= 0) {
            String phoneNumber = mPhoneEditText.getText().toString();
            if (!Util.validationPhoneNumber(phoneNumber)) {
                Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Trace: starting from 60, each 1-second tick decrements and shows the count, so
                // ticks 1 to 60 show 59 down to 0; tick 61 takes it to -1 (shown as 0), and tick
                // 62 finds it negative and makes the label clickable again.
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
                            // mDelay can reach -1 within this tick, so it is clamped to 0 for
                            // display.
                            mGetVerificationTextView.setText(getString(R.string.register_reset_get_verification_code) + "(" + (mDelay < 0 ? 0 : mDelay) + ")");
                            mHandler.postDelayed(this, 1000);
                        }

                    }
                }, 1000);
                // The request goes out after the countdown starts; a failure cancels the countdown
                // by setting mDelay to -1.
                getCode(phoneNumber);
            }
        }
    }

    //点击确定
    private void onConfirmClick() {

        String phoneNumber = mPhoneEditText.getText().toString();

        if (!Util.validationPhoneNumber(phoneNumber)) {
            Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both entries must pass validationPassword before they are compared.
        String password = mPasswordEditText.getText().toString();
        if (!Util.validationPassword(password)) {
            Toast.makeText(this, R.string.register_password_error, Toast.LENGTH_LONG).show();
            return;
        }
        String againPassWord = mPasswordAgainEditText.getText().toString();
        if (!Util.validationPassword(againPassWord)) {
            Toast.makeText(this, R.string.register_password_error, Toast.LENGTH_LONG).show();
            return;
        }
        // A mismatch only shows a toast; the rest of the flow sits in the else branch, so no
        // request is sent.
        if (!againPassWord.equals(password)) {
            Toast.makeText(getApplication(), R.string.register_password_difference, Toast.LENGTH_SHORT).show();
        } else {
            String code = mVerificationEditText.getText().toString();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, R.string.register_verification_err, Toast.LENGTH_SHORT).show();
                return;
            }
            showDialog();
            // Uses the verifyid saved in User by the last successful getCode; the typed phone
            // number becomes the username for the reset.
            confirmCode(mUser.getVerifyid(), code, phoneNumber, password);
        }
    }

    //获取验证码
    private void getCode(String username) {
        // Sends the phone number as username with client type "mobile", the fixed aim and the
        // language code "zh".
        ServiceApi.getCode("mobile", username, mAim, "zh", new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On 200 the verifyid is kept for confirmCode; otherwise mDelay = -1
                            // ends the countdown at its next tick so a new code can be requested.
                            // The server message is shown in both cases.
                            if (json.optInt("code") == 200) {
                                mUser.setVerifyid(json.optString("verifyid"));
                            } else {
                                mDelay = -1;
                            }
                            Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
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

    //验证验证码
    private void confirmCode(String verifyid, String verifycode, final String username, final String password) {
        // Checks the code against verifyid; the dialog stays open on success because resPassword
        // continues the same flow, and any failure closes it with the server message or the
        // generic failure text.
        ServiceApi.confirmCode(verifyid, verifycode, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                // The reset runs only after the code is confirmed.
                                resPassword(username, password);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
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

    private void resPassword(final String username, final String password) {
        // Sends the new password for the phone number with client type "mobile".
        ServiceApi.restPassword("mobile", username, password, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                // Credentials and the "phoneNumber" type are written to mUser
                                // first; the delayed block below then clears password and type
                                // through User.get.
                                mUser.setUsername(username);
                                mUser.setPassword(password);
                                mUser.setUserType("phoneNumber");
                                // The open dialog is reused as a success notice instead of being
                                // dismissed.
                                if (mMyProgressDialog != null) {
                                    mMyProgressDialog.setMessageRunnable(false);
                                    mMyProgressDialog.setIcon(R.drawable.ic_reset_success_icon);
                                    mMyProgressDialog.setMessage(getString(R.string.reset_password_success));
                                }
                                // The 1-second delay keeps the success notice visible before the
                                // teardown and the switch to the login screen.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            User.get(ResetPasswordActivity.this).setPassword(null);
                                            User.get(ResetPasswordActivity.this).setUserType(null);
                                            // Bluetooth is stopped, unbound and uninitialised only
                                            // when a service instance exists.
                                            if(BluetoothControl.getInstance().getApplicationService()!=null) {
                                                BluetoothControl.getInstance().getApplicationService().stopConnection();
                                                BluetoothControl.getInstance().unBine();
                                                //进行bluetoothcontrol解除初始化
                                                LeProxy.getInstance().unInitBluetoothControl(getApplicationContext());
                                            }
                                            // stopApp runs first, then LoginActivity is started
                                            // with an Intent built on the application context.
                                            BaseActivity.stopApp();
                                            Intent intent = new Intent(ResetPasswordActivity.this.getApplication(), LoginActivity.class);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 1000);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Read or parse errors close the dialog with the reset-failure text, the same
                    // as a transport failure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.reset_fail, Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(getApplication(), R.string.reset_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //显示进度框
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.reset_password_reseting_1));
    }

    //关闭进度框
    private void disDialog() {
        // Checks null and isShowing, so onDestroy and the error paths can call it when no dialog
        // was opened or it is already closed.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

}
