/*
 * Edits the five rent-period prices of one parking space whose id comes from the intent extra.
 * onCreate fetches the stored record through getParkingOnId and fills the five fields. The button
 * checks that each field is non-empty, numeric and not negative, then sends the trimmed texts
 * unchanged through setParkingLockInfo. When the reply's code is 200, the progress dialog turns
 * into a success notice and the activity finishes one second later. Other replies dismiss the
 * dialog with a toast, and a reply that cannot be parsed also re-fetches the stored prices.
 */
package com.dortevex.cloudpark.state;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ParkingLockChangeProfitActivity extends BaseActivity implements View.OnClickListener {

    private EditText mFirstPriceEditText;
    private EditText mSecondPriceEditText;
    private EditText mThirdPriceEditText;
    private EditText mFourthPriceEditText;
    private EditText mFifthPriceEditText;
    private Button mChangeButton;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Used both to look up the stored prices and as parkingspaceid when saving.
     */
    private String mParkingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lock_change_profit);
        setToolBarTitle(R.string.parkinglock_change_profit_title);
        Intent intent = getIntent();
        mParkingId = intent.getStringExtra("com.dortevex.EXTRA_PARKING_ID");
        mFirstPriceEditText = (EditText) findViewById(R.id.firstPriceEditText);
        mSecondPriceEditText = (EditText) findViewById(R.id.secondPriceEditText);
        mThirdPriceEditText = (EditText) findViewById(R.id.thirdPriceEditText);
        mFourthPriceEditText = (EditText) findViewById(R.id.fourthPriceEditText);
        mFifthPriceEditText = (EditText) findViewById(R.id.fifthPriceEditText);
        mChangeButton = (Button) findViewById(R.id.changeButton);
        mChangeButton.setOnClickListener(this);
        // The fields stay blank until the reply arrives; a failed fetch leaves them blank, because
        // onFailure does nothing.
        getParkingOnId(mParkingId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeButton:
                // Text is trimmed, so a field holding only spaces counts as empty.
                String firText = mFirstPriceEditText.getText().toString().trim();
                String senText = mSecondPriceEditText.getText().toString().trim();
                String thirText = mThirdPriceEditText.getText().toString().trim();
                String fourText = mFourthPriceEditText.getText().toString().trim();
                String fitText = mFifthPriceEditText.getText().toString().trim();
                // Fields are checked in order, and the first failing one shows its own toast and
                // stops the save.
                if (TextUtils.isEmpty(firText)) {
                    Toast.makeText(getApplication(), "请输入第一个价格", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(senText)) {
                    Toast.makeText(getApplication(), "请输入第二个价格", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(thirText)) {
                    Toast.makeText(getApplication(), "请输入第三个价格", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(fourText)) {
                    Toast.makeText(getApplication(), "请输入第四个价格", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(fitText)) {
                    Toast.makeText(getApplication(), "请输入第五个价格", Toast.LENGTH_SHORT).show();
                    return;
                }
                double firNum, senNum, thirNum, fourNum, fitNum;
                // If any field fails to parse, one shared toast is shown and nothing is sent.
                try {
                    firNum = Double.valueOf(firText);
                    senNum = Double.valueOf(senText);
                    thirNum = Double.valueOf(thirText);
                    fourNum = Double.valueOf(fourText);
                    fitNum = Double.valueOf(fitText);
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplication(), "请输入正确的价格", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Zero is accepted; only values below 0 are rejected.
                if (firNum < 0) {
                    Toast.makeText(getApplication(), "第一个价格不能小于0", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (senNum < 0) {
                    Toast.makeText(getApplication(), "第二个价格不能小于0", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (thirNum < 0) {
                    Toast.makeText(getApplication(), "第三个价格不能小于0", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (fourNum < 0) {
                    Toast.makeText(getApplication(), "第四个价格不能小于0", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (fitNum < 0) {
                    Toast.makeText(getApplication(), "第五个价格不能小于0", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed text is sent, not the parsed double, so "5.50" goes out as "5.50".
                Map<String, String> agrs = new HashMap<>();
                agrs.put("rentperiodprice1st", firText);
                agrs.put("rentperiodprice2nd", senText);
                agrs.put("rentperiodprice3rd", thirText);
                agrs.put("rentperiodprice4th", fourText);
                agrs.put("rentperiodprice5th", fitText);
                setParkingLockInfo(agrs);

        }
    }


    /**
     * Creates a new dialog on every call.
     */
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.parkinglock_state_set_info_ing));
    }

    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Fills the price fields from the reply's record object; a missing record leaves them as they
     * are, and parse errors are only printed.
     */
    public void getParkingOnId(String parkiglockid) {
        ServiceApi.getParkingInfoOnId(parkiglockid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Log.e("地锁具体信息", "地锁具体信息=" + json);
                    final JSONObject parkingObject = json.optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optString gives "" for a missing key, which blanks that field.
                            if (parkingObject != null) {
                                mFirstPriceEditText.setText(parkingObject.optString("rentperiodprice1st"));
                                mSecondPriceEditText.setText(parkingObject.optString("rentperiodprice2nd"));
                                mThirdPriceEditText.setText(parkingObject.optString("rentperiodprice3rd"));
                                mFourthPriceEditText.setText(parkingObject.optString("rentperiodprice4th"));
                                mFifthPriceEditText.setText(parkingObject.optString("rentperiodprice5th"));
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
     * Adds the user id and parking id to the price args and shows the progress dialog before
     * sending.
     */
    private void setParkingLockInfo(Map<String, String> args) {
        args.put("userid", User.get(this).getUserId());
        args.put("parkingspaceid", mParkingId);
        showDialog();
        ServiceApi.setParkingLockInfo(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("设置信息回调", "设置信息回调=" + json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // On success the dialog is kept open and reused as the success notice
                            // instead of being dismissed.
                            if (json.optInt("code") == HttpsURLConnection.HTTP_OK) {
                                if (mMyProgressDialog != null) {
                                    mMyProgressDialog.setMessageRunnable(false);
                                    mMyProgressDialog.setIcon(R.drawable.ic_reset_success_icon);
                                    mMyProgressDialog.setMessage(getString(R.string.parkinglock_state_set_info_success));
                                }
                                // The one-second delay lets the success message be seen before
                                // finish; onDestroy then dismisses the dialog.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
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
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_value, Toast.LENGTH_SHORT).show();
                            // Re-fetches the stored prices so the fields show what the server
                            // holds after a reply that could not be read.
                            getParkingOnId(mParkingId);
                        }
                    });
                }
            }
        });
    }
}
