/*
 * Lets the user apply to become a city partner for the city passed in the intent. On start it
 * shows a progress dialog and asks the server whether an application already exists. It then shows
 * either the apply form or the pending-application layout. The change button submits an
 * application. Both requests complete on OkHttp background threads, so every UI change is posted
 * with runOnUiThread. A single mMyProgressDialog field is shared by all the dialog helpers, and
 * showDialogState reuses an open dialog rather than opening a new one.
 */
package com.dortevex.cloudpark.city;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 申请成为城市合伙人
 */

public class ApplyCityActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mApplyRelativeLayout;
    private WebView mWebView;
    private ProgressBar mLoadProgressBar;
    private RelativeLayout mApplyingRelativeLayout;
    private Button mChangeButton;

    private String mCityName;
    private String mCityCode;
    private Handler mHandler = new Handler();

    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_city);

        // Both extras are expected from the caller; if the name is missing, the title reads
        // "申请null".
        mCityName = getIntent().getStringExtra("city_name");
        mCityCode = getIntent().getStringExtra("city_code");
        setToolBarTitle("申请" + mCityName);

        mApplyRelativeLayout = (RelativeLayout) findViewById(R.id.applyRelativeLayout);
        mWebView = (WebView) findViewById(R.id.webView);
        mLoadProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
        mApplyingRelativeLayout = (RelativeLayout) findViewById(R.id.applyingRelativeLayout);
        mChangeButton = (Button) findViewById(R.id.changeButton);
        mChangeButton.setOnClickListener(this);

        showDialog("查询申请信息");
        queryApplying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing so it does not outlive the activity window.
        disDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeButton:
                showDialog("正在提交角色申请");
                applyCity();
                break;
            default:
                break;
        }
    }

    /**
     * 显示提示框
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * 显示不同状态的对话框
     */
    private void showDialogState(int id, String msg) {
        // Turns the open progress dialog, or a new one, into a static icon-and-message result,
        // then dismisses it after 1000 ms through mHandler.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
            mMyProgressDialog.setMessage(msg);
        } else {
            mMyProgressDialog = MyProgressDialog.show(this);
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(id);
            mMyProgressDialog.setMessage(msg);
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * 取消对话框
     */
    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * 查询申请信息
     */
    private void queryApplying() {
        ServiceApi.queryCityApply(User.get(this).getUserId(), mCityCode, new Callback() {

            @Override
            public void onFailure(Call call, IOException arg1) {
                // OkHttp calls back on a worker thread, so the views are changed on the UI thread;
                // a network failure falls back to showing the apply form.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        mApplyRelativeLayout.setVisibility(View.VISIBLE);
                        mApplyingRelativeLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response reponse) throws IOException {

                try {
                    JSONObject json = new JSONObject(reponse.body().string());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();

                            // The pending layout appears only when code is 200 and "record" is a
                            // non-null JSON object; any other code, or a null or missing record,
                            // shows the apply form.
                            if (json.optInt("code") == 200) {
                                if (!json.isNull("record") && json.optJSONObject("record") != null) {// 有申请信息
                                    mApplyRelativeLayout.setVisibility(View.GONE);
                                    mApplyingRelativeLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mApplyRelativeLayout.setVisibility(View.VISIBLE);
                                    mApplyingRelativeLayout.setVisibility(View.GONE);
                                }
                            } else {
                                mApplyRelativeLayout.setVisibility(View.VISIBLE);
                                mApplyingRelativeLayout.setVisibility(View.GONE);
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            mApplyRelativeLayout.setVisibility(View.VISIBLE);
                            mApplyingRelativeLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * 申请城市角色
     */
    private void applyCity() {
        // The request message is built from the city name; for the city name "X" it reads
        // "申请成为X的合伙人".
        String msg = "申请成为" + mCityName + "的合伙人";
        ServiceApi.applyCity(User.get(this).getUserId(), mCityCode, msg, new Callback() {

            @Override
            public void onFailure(Call call, IOException arg1) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "提交申请失败,请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response reponse) throws IOException {
                try {
                    JSONObject json = new JSONObject(reponse.body().string());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The dialog is not dismissed first, because showDialogState reuses
                            // the open progress dialog; finish() then leads to onDestroy, which
                            // also dismisses it.
                            if (json.optInt("code") == 200) {
                                showDialogState(R.drawable.ic_add_device_success_icon, "提交成功，等待审核");
                                finish();
                            } else {
                                // On a non-200 code, the server's "message" text is shown in the
                                // error state, and the screen stays open so the user can retry.
                                showDialogState(R.drawable.ic_add_device_error_icon, json.optString("message"));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析失败,请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
