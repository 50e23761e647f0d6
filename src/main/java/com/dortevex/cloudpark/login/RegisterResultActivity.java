/*
 * Finishes sign-in after registration: when the parking button is clicked it shows a progress
 * dialog, logs in with the username and password already held by User, then uses the returned
 * userid to fetch the user's records and opens NormalMainActivity or OperatorMainActivity
 * according to the user type. Each network callback parses its JSON body and then moves onto the
 * UI thread with runOnUiThread before touching views or User. Both requests share the progress
 * dialog in mMyProgressDialog: showDialog opens it before login, and each handled outcome calls
 * disDialog, including success after stopApp.
 */
package com.dortevex.cloudpark.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.activity.OperatorMainActivity;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterResultActivity extends BaseActivity implements View.OnClickListener {
    private Button mToParkingButton;
    private Button mToOperatorButton;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Captured once in onCreate, so the login uses the credentials stored in User when this screen
     * opened, not any later change.
     */
    private String mUserName;
    private String mPassword;
    /**
     * The User object read in onCreate; login success writes username, password and userid to it,
     * and queryUserInfo writes the user type.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_result);
        setToolBarTitle(R.string.register_result_title);


        mToParkingButton = (Button) findViewById(R.id.toParkingButton);
        mToOperatorButton = (Button) findViewById(R.id.toOperatorButton);

        mUser = User.get(this);
        mUserName = mUser.getUsername();
        mPassword = mUser.getPassword();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-open progress dialog so it does not outlive the activity while a request
        // is pending.
        disDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toParkingButton:
                showDialog();
                // The dialog is shown first because each handled outcome of login and
                // queryUserInfo ends in disDialog.
                login(mUserName, mPassword);
                break;
            case R.id.toOperatorButton:
                break;
        }
    }

    //显示进度框
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.login_logining_1));
    }

    //关闭进度框
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Sends the credentials with client type "mobile"; on a 200 code it saves them with the
     * returned userid and continues to queryUserInfo, otherwise it closes the dialog and shows the
     * server's message or a network error.
     */
    public void login(final String username, final String password) {
        ServiceApi.login("mobile", username, password, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the callback's thread; a read or JSON error
                    // lands in the catch below and is reported as a network failure.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                mUser.setUsername(username);
                                mUser.setPassword(password);
                                // The userid comes from the "record" object, and the same value is
                                // passed on to fetch the profile, so the stored id and the queried
                                // id match.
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
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.login_fail_net_work, Toast.LENGTH_SHORT).show();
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
     * Only delegates to queryUserInfo; a main screen is started there, and only after the profile
     * query succeeds.
     */
    public void startMainActivity(String userid) {
        queryUserInfo(userid);
    }

    //通过用户id查询用户信息
    private void queryUserInfo(String userid) {
        // Fetches the records for userid, stores them in User as a JSON string and routes by user
        // type; any failure closes the dialog and leaves the user on this screen with a toast.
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
                            //存储用户信息
                            if (json.optInt("code") == 200) {
                                // Missing, null and empty records are treated alike: no profile,
                                // so the 'has no' message is shown instead of a main screen.
                                if (json.has("records") && !json.isNull("records") && json.optJSONArray("records").length() > 0) {
                                    JSONArray array = json.optJSONArray("records");
                                    // Records are saved before the type check, so they stay stored
                                    // even when the type is not recognised below.
                                    User.get(RegisterResultActivity.this).setUserInfo(array.toString());
                                    // The type id from UserType.getUserTypeId is matched
                                    // case-insensitively: TYPE_LEASE opens NormalMainActivity with
                                    // user type "normal", while TYPE_OPERATOR, TYPE_FIELD,
                                    // TYPE_PROPERTY or TYPE_PARTNER open OperatorMainActivity with
                                    // "operator".
                                    if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_LEASE)) {
                                        Intent intent = new Intent(RegisterResultActivity.this, NormalMainActivity.class);
                                        startActivity(intent);
                                        mUser.setUserType("normal");
                                    } else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR)
                                            || UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD)
                                            || UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PROPERTY)
                                            || UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
                                        Intent intent = new Intent(RegisterResultActivity.this, OperatorMainActivity.class);
                                        startActivity(intent);
                                        mUser.setUserType("operator");
                                    } else {
                                        // Any other type id shows the 'has no' message, and the
                                        // return skips stopApp so this activity stays open.
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.login_logining_get_user_info_has_no, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    stopApp();
                                    disDialog();
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.login_logining_get_user_info_has_no, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A non-200 code shows the server's own message text.
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Read or parse errors get the separate 'fail value' message rather than the
                    // network-failure one used in onFailure.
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
