/*
 * Saving checks that the trimmed text is not empty, classifies the stored username, shows a
 * progress dialog and sends the user id with the new nickname through ServiceApi. The callback
 * ends in one of four ways, all on the UI thread. A network failure or an unparsable body closes
 * the dialog and shows a toast. Code 200 turns the dialog into a success notice and finishes the
 * screen 1000 ms later. Any other code closes the dialog and shows the server's "message". The
 * progress dialog field is shared by all these paths, and disDialog tolerates it being null or
 * already closed.
 */
package com.dortevex.cloudpark.user;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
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

import org.json.JSONObject;

/**
 * Edits the user's nickname. The field is prefilled from the "com.dortevex.EXTRA_NAME" extra, and
 * the value is saved under the "nickname" key.
 */
public class ModifyNickNameActivity extends BaseActivity {

    private MyProgressDialog mMyProgressDialog;
    private EditText mEditText;
    /**
     * Created on the main thread along with the activity, so its delayed task runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nick_name);
        setToolBarTitle(R.string.modify_nick_name_title);
        mEditText = (EditText) findViewById(R.id.editText);
        // A missing extra gives null, and the field then starts empty.
        try {
            String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
            mEditText.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing when the screen is destroyed, including during the 1000 ms
        // success delay.
        disDialog();
    }

    public void onKeepClick(View v) {
        String name = mEditText.getText().toString().trim();
        // Text of only spaces trims to empty and is refused with a toast.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplication(), R.string.modify_nick_input_name, Toast.LENGTH_SHORT).show();
        } else {
            // Becomes "mobile" if the username passes the phone check, "email" if it passes only
            // the email check, and stays empty otherwise; the phone check runs first.
            String isPhoneOrEmail = "";
            String number = User.get(this).getUsername();
            if (Util.validationPhoneNumber(number)) {
                isPhoneOrEmail = "mobile";
            } else if (Util.validationEmail(number)) {
                isPhoneOrEmail = "email";
            }
            showDialog();
            changeName(isPhoneOrEmail, name);
        }

    }

    private void showDialog() {
        mMyProgressDialog = null;
        // Each save gets a new dialog; the callbacks and disDialog act on whichever dialog this
        // field holds when they run.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.modify_nick_keeping));
    }

    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    private void changeName(String isPhoneOrEmail, String newName) {
        Map<String, String> map = new HashMap<>();
        // The map carries the user id and the new nickname.
        map.put("userid", User.get(this).getUserId());
        map.put("nickname", newName);
        ServiceApi.upDataUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // The reset is posted to the UI thread because dialogs and toasts must be handled
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.modify_nick_keep_fail_network,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // The body is read and parsed before switching threads; a malformed body goes
                    // to the catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing code reads as 0, so that reply takes the failure branch.
                            if (json.optInt("code") == 200) {
                                if (mMyProgressDialog != null) {
                                    mMyProgressDialog.setMessageRunnable(false);
                                    mMyProgressDialog.setIcon(R.drawable.ic_reset_success_icon);
                                    mMyProgressDialog.setMessage(getString(R.string.modify_nick_keep_success));
                                }
                                // Leaves the success notice up for 1000 ms, then closes the dialog
                                // and the screen.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                        finish();
                                    }
                                }, 1000);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures are also reported through EmailUtil under a fixed label
                    // before the UI is reset.
                    EmailUtil.sendEmailException("设置用户信息", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.modify_nick_keep_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }
}
