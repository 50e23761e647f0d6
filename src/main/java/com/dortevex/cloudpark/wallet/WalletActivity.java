/*
 * Shows the user's wallet balance and opens three other screens from its clickable views. The
 * balance is fetched in onResume, so it refreshes each time the screen returns to the foreground,
 * for example after a recharge screen closes. The network response is parsed off the main thread,
 * and the text update is posted with runOnUiThread.
 */
package com.dortevex.cloudpark.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class WalletActivity extends BaseActivity implements View.OnClickListener {

    private TextView mDetailsTextView;
    private TextView mBalanceTextView;
    private RelativeLayout mRechargeRelativeLayout;
    private RelativeLayout mProfitRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        setToolBarTitle(R.string.wallet_title);
        initView();
    }

    private void initView() {
        mDetailsTextView = (TextView) findViewById(R.id.detailsTextView);
        mBalanceTextView = (TextView) findViewById(R.id.balanceTextView);
        mRechargeRelativeLayout = (RelativeLayout) findViewById(R.id.rechargeRelativeLayout);
        mProfitRelativeLayout = (RelativeLayout) findViewById(R.id.profitRelativeLayout);
        mDetailsTextView.setOnClickListener(this);
        mRechargeRelativeLayout.setOnClickListener(this);
        mProfitRelativeLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume rather than once in onCreate, so a balance changed on
        // another screen appears when the user comes back.
        getBalanceInfo();
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three clickable views, and each view opens its own activity.
        switch (v.getId()) {
            case R.id.profitRelativeLayout:
                startActivity(new Intent(this, PutForwardActivity.class));
                break;
            case R.id.detailsTextView:
                startActivity(new Intent(this, WalletDetailedActivity.class));
                break;
            case R.id.rechargeRelativeLayout:
                startActivity(new Intent(this, RechargeActivity.class));
                break;
        }
    }

    private void getBalanceInfo() {
        ServiceApi.getBalanceInfo(User.get(this).getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsed on the OkHttp thread; it is final because the posted Runnable reads
                    // it.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject record = json.optJSONObject("record");
                            // A response without a record object leaves the shown balance
                            // unchanged.
                            if (record == null) {
                                return;
                            }
                            double balance = record.optDouble("balance");
                            // Concatenation formats the double by Java's default rules, so a
                            // balance of 12 shows as "12.0".
                            mBalanceTextView.setText(balance + "");
                        }
                    });

                } catch (Exception e) {
                    // Bad JSON is only logged and sent through EmailUtil; the screen is left as it
                    // was.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取钱包信息", e);
                }
            }
        });
    }
}
