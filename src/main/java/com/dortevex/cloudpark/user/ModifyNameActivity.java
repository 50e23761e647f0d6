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
 * Edits the user's name. The field is prefilled from the "com.dortevex.EXTRA_NAME" extra, and the
 * value is saved under the "realname" key.
 */
public class ModifyNameActivity extends BaseActivity {

    private EditText mEditText;
    private MyProgressDialog mMyProgressDialog;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        setToolBarTitle(R.string.modify_name_title);
        // If the extra is absent, this is null and the field is left empty.
        String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
        mEditText = (EditText) findViewById(R.id.editText);
        mEditText.setText(name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
    }

    public void onKeepClick(View v) {
        // The input is trimmed, so whitespace alone is treated as empty.
        String name = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplication(), R.string.modify_input_name, Toast.LENGTH_SHORT).show();
        } else {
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
        // Drops the previous dialog reference, so only the newest dialog is tracked.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.modify_keeping));
    }

    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Sends only userid and realname, as ModifyNickNameActivity sends the nickname. The progress
     * dialog is closed on every outcome, and the screen closes a second after a success.
     */
    private void changeName(String isPhoneOrEmail, String newName) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(this).getUserId());
        map.put("realname", newName);
        ServiceApi.upDataUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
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
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                if (mMyProgressDialog != null) {
                                    mMyProgressDialog.setMessageRunnable(false);
                                    mMyProgressDialog.setIcon(R.drawable.ic_reset_success_icon);
                                    mMyProgressDialog.setMessage(getString(R.string.modify_nick_keep_success));
                                }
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
