/*
 * Signs a user in with phone number and password and sends them to the home screen that matches
 * their account type. A click on the login button validates both fields, shows a progress dialog
 * and requests a certificate. A successful reply stores username, password, user id and token in
 * the shared User. A second request then fetches the user's records and picks NormalMainActivity
 * or OperatorMainActivity. Network callbacks arrive off the main thread and hop back with
 * runOnUiThread, while other links open registration, password reset, code login, the agreement
 * pages or an offline lock list.
 */
package com.dortevex.cloudpark.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.AgreementWebActivity;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.activity.OperatorMainActivity;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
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

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private EditText mPhoneEditText;
    private EditText mPasswordEditText;

    private Button mLoginButton;
    private Button mLoginCodeButton;
    private TextView mForgetPasswordTextView;
    private TextView mRegisterTextView;
    private TextView mLoginCodeTextView;
    private TextView mLoginOfflineTextView;
    private TextView mAgreementTextView;
    private TextView mPrivateTextView;

    /**
     * Shared user record from User.get; the login callbacks write credentials, id and certificate
     * into it, and onCreate and onResume read username and password back to prefill the form.
     */
    private User mUser;

    /**
     * Progress dialog shown while a login is in flight; it stays up across both the certificate
     * and the user-info requests and is closed through disDialog.
     */
    private MyProgressDialog mMyProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        hideToolBar();
        mUser = User.get(this);
        mPhoneEditText = (EditText) findViewById(R.id.phoneEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mLoginButton = (Button) findViewById(R.id.loginButton);
        mLoginCodeButton = (Button) findViewById(R.id.loginCodeButton);
        mForgetPasswordTextView = (TextView) findViewById(R.id.forgetPasswordTextView);
        mRegisterTextView = (TextView) findViewById(R.id.registerTextView);
        mLoginCodeTextView = (TextView) findViewById(R.id.loginCodeTextView);
        mLoginOfflineTextView = (TextView) findViewById(R.id.loginOfflineTextView);
        mAgreementTextView = (TextView) findViewById(R.id.agreementTextView);
        mPrivateTextView = (TextView) findViewById(R.id.privateTextView);
        mLoginButton.setOnClickListener(this);
        mForgetPasswordTextView.setOnClickListener(this);
        mRegisterTextView.setOnClickListener(this);
        mLoginCodeTextView.setOnClickListener(this);
        mLoginOfflineTextView.setOnClickListener(this);
        mAgreementTextView.setOnClickListener(this);
        mPrivateTextView.setOnClickListener(this);
        mLoginCodeButton.setOnClickListener(this);
        // Prefill from whatever the shared User holds; a null field leaves its input blank.
        if (mUser.getUsername() != null) {
            mPhoneEditText.setText(mUser.getUsername());
        }
        if (mUser.getPassword() != null) {
            mPasswordEditText.setText(mUser.getPassword());
        }
        // Runtime permissions apply from API 23; on older versions the manifest grant is enough.
        if (Build.VERSION.SDK_INT >= 23) {
            // When write access to external storage is not granted, both write and read storage
            // permissions are requested together with request code 0.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            0); // your request code
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            0); // your request code
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, so non-null stored credentials
        // replace whatever was typed in the fields.
        if (mUser.getUsername() != null) {
            mPhoneEditText.setText(mUser.getUsername());
        }
        if (mUser.getPassword() != null) {
            mPasswordEditText.setText(mUser.getPassword());
        }
    }

    @Override
    public void onClick(View v) {
        // All clickable views share this listener; the code button and the code text both lead to
        // code login.
        switch (v.getId()) {
            case R.id.loginButton:
                onLoginClick();
                break;
            case R.id.forgetPasswordTextView:
                onForgetClick();
                break;
            case R.id.registerTextView:
                onRegisterClick();
                break;
            case R.id.loginCodeButton:
            case R.id.loginCodeTextView:
                onLoginCodeClick();
                break;
            case R.id.agreementTextView:
                // The two agreement links differ only in the boolean "agreement" extra: false
                // here, true for privateTextView below.
                Intent it1 = new Intent(this, AgreementWebActivity.class);
                it1.putExtra("agreement",false);
                startActivity(it1);
                break;
            case R.id.privateTextView:
                Intent it2 = new Intent(this, AgreementWebActivity.class);
                it2.putExtra("agreement",true);
                startActivity(it2);
                break;
            case R.id.loginOfflineTextView:
                // Offline mode skips sign-in: it opens the lock list with the offline extra set to
                // false and finishes this screen, so Back does not return to it.
                Intent it = new Intent(this, ParkinglockListActivity.class);
                it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE", false);
                startActivity(it);
                finish();
                break;

        }
    }

    /**
     * Checks run in order and stop at the first failure with its own toast: empty phone, invalid
     * phone, empty password, invalid password. Only after all pass is the dialog shown and the
     * request sent, so a validation error never leaves a dialog open.
     */
    private void onLoginClick() {
        String account = mPhoneEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(LoginActivity.this, R.string.login_hint_input_number, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Util.validationPhoneNumber(account)) {
            Toast.makeText(LoginActivity.this, R.string.login_username_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String password = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(LoginActivity.this, R.string.login_hint_input_password, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Util.validationPassword(password)) {
            Toast.makeText(LoginActivity.this, R.string.login_password_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog goes up before the request because each callback path in
        // getCertificateOnPassword either dismisses it or hands over to queryUserInfo, which
        // dismisses it.
        showDialog();
        getCertificateOnPassword(account, password);

    }

    private void onForgetClick() {
        Intent it = new Intent(this, ResetPasswordActivity.class);

        startActivity(it);
    }

    private void onRegisterClick() {
        Intent it = new Intent(this, RegisterActivity.class);
        startActivity(it);
    }

    private void onLoginCodeClick() {
        Intent it = new Intent(this, LoginOnCodeActivity.class);
        startActivity(it);
    }

    public void onWeiXinClick(View v) {
    }

    /**
     * Alternative login through ServiceApi.login with the "mobile" type. On code 200 it saves
     * username, password and "record.userid", but unlike getCertificateOnPassword it stores no
     * certificate, then continues to the user-info lookup.
     */
    public void login(final String username, final String password) {
        ServiceApi.login("mobile", username, password, new Callback() {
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
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read on the OkHttp callback thread before posting, so the main
                    // thread does not wait on network I/O.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                mUser.setUsername(username);
                                mUser.setPassword(password);
                                mUser.setUserId(json.optJSONObject("record").optString("userid"));
                                startMainActivity(json.optJSONObject("record").optString("userid"));
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends account and password as a map to the certificate endpoint. On code 200 the reply's
     * "token" becomes the stored certificate, later read by LoginApi.getTimeLong, and
     * "user.userid" is both stored and passed on to fetch the profile. Any other code shows the
     * server's "message".
     */
    private void getCertificateOnPassword(final String username, final String password) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("account", username);
        args.put("password", password);
        ServiceApi.getCertificateOnPassword(args, new Callback() {
            @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp calls back on a worker thread, so dialog and toast work is posted to
                    // the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.login_fail_net_work, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not valid JSON throws here and falls into the catch,
                        // which reports a bad server value rather than a network error.
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (json.optInt("code") == 200) {
                                    mUser.setUsername(username);
                                    mUser.setPassword(password);
                                    mUser.setUserId(json.optJSONObject("user").optString("userid"));
                                    mUser.setCertificate(json.optString("token"));
                                    // The dialog stays open here; queryUserInfo closes it when the
                                    // second request ends.
                                    startMainActivity(json.optJSONObject("user").optString("userid"));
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
                                Toast.makeText(getApplication(), R.string.login_fail_net_value, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
    }

    /**
     * Starts no activity itself; it only triggers the user-info lookup, which decides the target
     * screen.
     */
    public void startMainActivity(String userid) {
        queryUserInfo(userid);
    }

    /**
     * Replaces any previous dialog reference with a newly shown dialog carrying the logging-in
     * message, so disDialog acts only on the latest instance.
     */
    private void showDialog(){
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.login_logining_1));
    }

    /**
     * Dismisses only when a dialog exists and is showing, so repeated calls from different
     * callback paths do nothing extra.
     */
    private void disDialog(){
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing()){
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Fetches the profile records for userid. On code 200 with a non-empty "records" array, the
     * array is stored as user info and UserType.getUserTypeId picks the route. TYPE_LEASE opens
     * NormalMainActivity with user type "normal"; TYPE_OPERATOR, TYPE_FIELD, TYPE_PROPERTY or
     * TYPE_PARTNER open OperatorMainActivity with "operator". Any other type, an empty or missing
     * array, or a non-200 code keeps the login screen open with a toast.
     */
    private void queryUserInfo(String userid) {
        ServiceApi.queryUserInfo(userid, new Callback() {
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
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                // has and isNull guard against a missing key or an explicit null
                                // before the length check; for example {"code":200,"records":[]}
                                // lands in the else branch with the no-info toast.
                                if (json.has("records") && !json.isNull("records") && json.optJSONArray("records").length() > 0) {
                                    JSONArray array = json.optJSONArray("records");
                                    User.get(LoginActivity.this).setUserInfo(array.toString());
                                    if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_LEASE)) {
                                        Intent intent = new Intent(LoginActivity.this, NormalMainActivity.class);
                                        startActivity(intent);
                                        mUser.setUserType("normal");
                                    } else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR) ||
                                            UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD) ||
                                            UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PROPERTY) ||
                                            UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PARTNER)){
                                        Intent intent = new Intent(LoginActivity.this, OperatorMainActivity.class);
                                        startActivity(intent);
                                        mUser.setUserType("operator");
                                    } else {
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.login_logining_get_user_info_has_no, Toast.LENGTH_SHORT).show();
                                        // Returning before finish keeps the user on the login
                                        // screen when the type is not recognised.
                                        return;
                                    }

                                    // Reached only after one of the two home screens was started;
                                    // finish removes the login screen from the back stack.
                                    disDialog();
                                    finish();
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.login_logining_get_user_info_has_no, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Unparseable JSON gets its own value-error toast, distinct from the
                    // network-failure toast in onFailure.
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
