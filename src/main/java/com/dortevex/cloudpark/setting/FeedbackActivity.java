/*
 * Collects feedback text and posts it through ServiceApi.submitMsg with the user's id, using the
 * username as the title. The View-taking click handler rejects empty input with a toast; otherwise
 * it opens a progress dialog and submits. A reply with code 200 turns that dialog into a success
 * notice and finishes the activity after one second, while a failed request, any other code or an
 * unparseable body dismisses the dialog and shows a toast.
 */
package com.dortevex.cloudpark.setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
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

public class FeedbackActivity extends BaseActivity {

    private EditText mFeedbackEditText;

    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        setToolBarTitle(R.string.feed_back_title);
        Log.e("进入意见反馈","进入意");
        mFeedbackEditText = (EditText) findViewById(R.id.feedbackEditText);
    }

    public void onFeedbackClick(View v) {
        // The text is not trimmed, so input made only of spaces passes the emptiness check.
        String msg = mFeedbackEditText.getText().toString().toString();
        if (TextUtils.isEmpty(msg)) {
            Toast.makeText(getApplication(), R.string.feed_back_input_feed_back_msg, Toast.LENGTH_SHORT).show();
        } else {
            showDialog();
            // The dialog is shown before the request so that every callback path has a dialog to
            // dismiss.
            submitMsg(User.get(this).getUsername(), msg);
        }
    }

    // 提交意见
    private void submitMsg(String title, String msg) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("feedbackuserid", User.get(this).getUserId());
        args.put("title", title);
        args.put("content", msg);
        ServiceApi.submitMsg(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "提交失败，请重试", Toast.LENGTH_SHORT).show();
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
                            // Only code 200 counts as success; for other codes the server's
                            // message field is shown as the toast.
                            if (json.optInt("code") == 200) {
                                showDialogState(R.drawable.ic_reset_success_icon, "提交成功");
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
                            Toast.makeText(getApplication(), "提交异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

 // 显示进度提示框
    private void showDialog() {
        // Each submission creates a new dialog and overwrites the reference, so disDialog and
        // showDialogState act on the latest one.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(FeedbackActivity.this);
        mMyProgressDialog.setMessage("正在提交意见");
    }

    // 隐藏进度提示框
    private void disDialog() {
        // Does nothing when there is no dialog or it is already closed, so the callbacks can call
        // it without checking first.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    private void showDialogState(int statusIcon, String msg) {
        if (mMyProgressDialog != null) {
            // Reuses the progress dialog to show the result icon and text instead of opening a
            // second one.
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(statusIcon);
            mMyProgressDialog.setMessage(msg);
        }
        // After one second the dialog is dismissed and the activity finished; this runs even when
        // mMyProgressDialog is null.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                disDialog();
                FeedbackActivity.this.finish();
            }
        }, 1000);
    }
}
