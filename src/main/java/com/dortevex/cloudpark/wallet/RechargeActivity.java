/*
 * Lets the user pick a recharge amount and a payment channel, then asks the server for an order
 * and hands it to the Alipay or WeChat Pay SDK. The amount buttons write the static mMoney string
 * and the channel rows set isZhifubao. The pay button reads both, shows a progress dialog and
 * calls useAlipay or useWeChat. Each path calls ServiceApi with an OkHttp Callback, so responses
 * arrive off the main thread and UI changes are posted with runOnUiThread. Only the Alipay path
 * opens RechargeResultActivity on success; the WeChat path ends by sending a signed PayReq to the
 * WeChat app.
 */
package com.dortevex.cloudpark.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.wxapi.MD5;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity {
    /**
     * Public static, so the value outlives any one instance of this screen. In this class it only
     * takes the values "50", "100", "200", "300", "500" or "1000", written by the amount listener
     * and by initView.
     */
    public static String mMoney = "50";
    private TextView mPay50TextView;
    private TextView mPay100TextView;
    private TextView mPay200TextView;
    private TextView mPay300TextView;
    private TextView mPay500TextView;
    private TextView mPay1000TextView;
    private LinearLayout mZhifubaoLineatLayout;
    private LinearLayout mWeixinLinearLayout;
    private Button mPayButton;
    /**
     * Replaced by each showDialog call and closed by disDialog, which both the network callbacks
     * and onPause use.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * True sends the pay button down useAlipay, false down useWeChat. initView sets it true to
     * match the row it highlights first.
     */
    private boolean isZhifubao;
    /**
     * Built in the field initializer with the activity as context, so it exists before onCreate
     * runs. useWeChat registers the app id on it before each sendReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        setToolBarTitle(R.string.recharge_title);
        initView();
    }

    private void initView() {
        mPay50TextView = (TextView) findViewById(R.id.pay50TextView);
        mPay100TextView = (TextView) findViewById(R.id.pay100TextView);
        mPay200TextView = (TextView) findViewById(R.id.pay200TextView);
        mPay300TextView = (TextView) findViewById(R.id.pay300TextView);
        mPay500TextView = (TextView) findViewById(R.id.pay500TextView);
        mPay1000TextView = (TextView) findViewById(R.id.pay1000TextView);
        mZhifubaoLineatLayout = (LinearLayout) findViewById(R.id.zhifubaoLineatLayout);
        mWeixinLinearLayout = (LinearLayout) findViewById(R.id.weixinLinearLayout);
        mPayButton = (Button) findViewById(R.id.payButton);
        mPay50TextView.setOnClickListener(mPayMoneyOnClickListener);
        mPay100TextView.setOnClickListener(mPayMoneyOnClickListener);
        mPay200TextView.setOnClickListener(mPayMoneyOnClickListener);
        mPay300TextView.setOnClickListener(mPayMoneyOnClickListener);
        mPay500TextView.setOnClickListener(mPayMoneyOnClickListener);
        mPay1000TextView.setOnClickListener(mPayMoneyOnClickListener);
        mZhifubaoLineatLayout.setOnClickListener(mPayTypeSelectorClickListener);
        mWeixinLinearLayout.setOnClickListener(mPayTypeSelectorClickListener);
        mPayButton.setOnClickListener(onPayOnClickListener);

        // Reset on every creation because mMoney is static and would otherwise keep an amount
        // chosen on an earlier visit, while the highlight below always marks the 50 button.
        mMoney = "50";

        // This default highlight has to agree with mMoney and isZhifubao set next to it, or the
        // screen would show one choice while paying with another.
        mPay50TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
        mPay50TextView.setTextColor(Color.WHITE);
        mZhifubaoLineatLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_selector);
        isZhifubao = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the progress dialog when the activity leaves the foreground. This is how the
        // WeChat success path closes it, because that path hands off to the WeChat app without
        // calling disDialog.
        disDialog();
    }

    /**
     * Shows a new progress dialog and keeps it in mMyProgressDialog so disDialog can close it
     * later.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing when no dialog has been shown or it is already closed, so several callbacks and
     * onPause may each call it.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Resets all six amount views to black text on the plain background, then highlights only the
     * tapped one and stores its amount; clearing first keeps exactly one highlighted. Example:
     * tapping the 200 view while 50 is selected turns 50 back to black and sets mMoney to "200".
     */
    private View.OnClickListener mPayMoneyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPay50TextView.setTextColor(Color.BLACK);
            mPay100TextView.setTextColor(Color.BLACK);
            mPay200TextView.setTextColor(Color.BLACK);
            mPay300TextView.setTextColor(Color.BLACK);
            mPay500TextView.setTextColor(Color.BLACK);
            mPay1000TextView.setTextColor(Color.BLACK);
            mPay50TextView.setBackgroundResource(R.drawable.rounded_rectangle_whitle_pay);
            mPay100TextView.setBackgroundResource(R.drawable.rounded_rectangle_whitle_pay);
            mPay200TextView.setBackgroundResource(R.drawable.rounded_rectangle_whitle_pay);
            mPay300TextView.setBackgroundResource(R.drawable.rounded_rectangle_whitle_pay);
            mPay500TextView.setBackgroundResource(R.drawable.rounded_rectangle_whitle_pay);
            mPay1000TextView.setBackgroundResource(R.drawable.rounded_rectangle_whitle_pay);

            switch (v.getId()) {
                case R.id.pay50TextView:
                    mMoney = "50";
                    mPay50TextView.setTextColor(Color.WHITE);
                    mPay50TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    break;
                case R.id.pay100TextView:
                    mMoney = "100";
                    mPay100TextView.setTextColor(Color.WHITE);
                    mPay100TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    break;
                case R.id.pay200TextView:
                    mMoney = "200";
                    mPay200TextView.setTextColor(Color.WHITE);
                    mPay200TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    break;
                case R.id.pay300TextView:
                    mMoney = "300";
                    mPay300TextView.setTextColor(Color.WHITE);
                    mPay300TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    break;
                case R.id.pay500TextView:
                    mMoney = "500";
                    mPay500TextView.setTextColor(Color.WHITE);
                    mPay500TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    break;
                case R.id.pay1000TextView:
                    mMoney = "1000";
                    mPay1000TextView.setTextColor(Color.WHITE);
                    mPay1000TextView.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                    break;
            }
        }
    };

    /**
     * Same clear-then-select pattern for the two payment rows; isZhifubao follows the row that was
     * tapped.
     */
    private View.OnClickListener mPayTypeSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mZhifubaoLineatLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_normal);
            mWeixinLinearLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_normal);
            switch (v.getId()) {
                case R.id.zhifubaoLineatLayout:
                    isZhifubao = true;
                    mZhifubaoLineatLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_selector);
                    break;
                case R.id.weixinLinearLayout:
                    isZhifubao = false;
                    mWeixinLinearLayout.setBackgroundResource(R.drawable.rounded_rectangle_pay_selector);
                    break;
            }
        }
    };

    /**
     * Starts the progress dialog before the request; the callbacks of the chosen path close it
     * again.
     */
    private View.OnClickListener onPayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isZhifubao) {
                showDialog(getString(R.string.recharge_start_zhifubao));
                useAlipay();
            } else {
                showDialog(getString(R.string.recharge_start_weixin));
                useWeChat();
            }
        }
    };

    /**
     * Requests an Alipay order string for the current user and amount, then runs the SDK payment
     * on a new thread and reports the outcome. The amount is sent as Float.valueOf(mMoney) joined
     * to an empty string, so "50" goes out as "50.0", while the description text carries the raw
     * "50".
     */
    private void useAlipay() {
        ServiceApi.getZhifubaoOrderInfo(User.get(this).getUserId(),
                "" + Float.valueOf(mMoney), "余额充值", "你向账号充值" + mMoney, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败101", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The response body can be read only once. A body that is not JSON throws here
                    // and goes to the catch below.
                    JSONObject json = new JSONObject(response.body().string());
                    // The dismissal is posted as soon as any JSON arrives, before the code check,
                    // so it applies to every branch that follows.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                    // Only code 200 carries an order. getString throws if "record" is missing, and
                    // that also ends in the catch.
                    if (json.optInt("code") == 200) {
                        final String payInfo = json.getString("record");

                        // payV2 waits for the user to finish in the Alipay UI, so it runs on
                        // payThread rather than on the OkHttp callback thread. Only the outcome is
                        // posted back to the UI thread.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(RechargeActivity.this);
                                // 调用支付接口，获取支付结果
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                // PayResult wraps the SDK's result map, and only its resultStatus
                                // decides the branch below.
                                PayResult payResult = new PayResult(result);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        payResult.getResult();
                                        // Example: "9000" opens RechargeResultActivity with the
                                        // type extra true and the amount. "8000" only shows a
                                        // toast that the result is being confirmed. Any other
                                        // status shows a failure toast and sets the pay button
                                        // enabled.
                                        String resultStatus = payResult.getResultStatus();
                                        // 判断resultStatus 为9000则代表支付成功
                                        if (TextUtils.equals(resultStatus, "9000")) {
                                            // 支付成功
                                            Intent it = new Intent(RechargeActivity.this, RechargeResultActivity.class);
                                            // RechargeResultActivity reads these two keys; true
                                            // selects its recharge_result_zhifubao text.
                                            it.putExtra("com.dortevex.EXTRA_PAY_TYPE", true);
                                            it.putExtra("com.dortevex.EXTRA_PAY_MONEY", mMoney);
                                            startActivity(it);
                                        } else {
                                            // "8000"代表支付结果确认中
                                            if (TextUtils.equals(resultStatus, "8000")) {
                                                Toast.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                                            } else {
                                                // 其他值判断为支付失败
                                                Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                                mPayButton.setEnabled(true);
                                            }
                                        }
                                    }
                                });

                            }
                        };

                        // No reference to the thread is kept; its result reaches the screen only
                        // through the runOnUiThread post inside it.
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();

                    } else {
                        // A non-200 code posts a second disDialog after the one above, which the
                        // isShowing check turns into a no-op, plus a toast that the order
                        // parameters could not be obtained.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();

                                Toast.makeText(getApplication(), "获取参数失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches body and JSON errors on this thread. The exception is reported
                    // through EmailUtil before the 102 toast is posted.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取支付宝失败", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "充值失败102", Toast.LENGTH_SHORT).show();
                        }
                    });
                }


            }
        });
    }

    /**
     * Asks the server for a WeChat prepay order, builds a PayReq from its record, signs it locally
     * and sends it to the WeChat app through msgApi. The amount is sent as Float text as in
     * useAlipay, so "100" becomes "100.0".
     */
    private void useWeChat() {
        ServiceApi.getWeixinOrderInfo(User.get(this).getUserId(), "" + Float.valueOf(mMoney),
                "你向账号充值" + mMoney, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "充值失败101", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Final because the non-200 branch reads its message inside a posted Runnable.
                    final JSONObject json = new JSONObject(response.body().string());
                    // optJSONObject returns null when "record" is absent or not an object. With
                    // code 200, that null makes the reads below throw a NullPointerException,
                    // which the catch turns into the 102 toast.
                    JSONObject object = json.optJSONObject("record");
                    if (json.optInt("code") == 200) {
                        PayReq resquest = new PayReq();
                        resquest.appId = "YOUR_WECHAT_APP_ID";
                        resquest.partnerId = object.optString("partnerId");
                        resquest.prepayId = object.optString("prepayId");
                        resquest.packageValue = "Sign=WXPay";
                        // Uppercased before it is both stored in the request and added to
                        // signParams, so the signed value matches the one sent.
                        resquest.nonceStr = object.optString("nonceStr").toUpperCase();
                        resquest.timeStamp = object.optString("timeStamp");
                        // genAppSign joins the pairs in list order without sorting, so the signed
                        // string follows the order they are added here, which is ascending by key
                        // name.
                        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
                        signParams.add(new BasicNameValuePair("appid", resquest.appId));
                        signParams.add(new BasicNameValuePair("noncestr", resquest.nonceStr));
                        signParams.add(new BasicNameValuePair("package", resquest.packageValue));
                        signParams.add(new BasicNameValuePair("partnerid", resquest.partnerId));
                        signParams.add(new BasicNameValuePair("prepayid", resquest.prepayId));
                        signParams.add(new BasicNameValuePair("timestamp", resquest.timeStamp));
                        resquest.sign = genAppSign(signParams);
                        // The app id is registered again on every payment, just before sendReq,
                        // and matches resquest.appId.
                        msgApi.registerApp("YOUR_WECHAT_APP_ID");
                        // sendReq hands the request to the WeChat app. No payment result is
                        // handled in this class, and the progress dialog stays up until onPause.
                        msgApi.sendReq(resquest);
                    } else {
                        // A server-side refusal shows the response's own message text as the
                        // toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取微信订单失败", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "充值失败102", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds "name=value&" for each pair in list order, appends "key=" and the API key, and
     * returns the uppercased output of MD5.getMessageDigest over the string's default-charset
     * bytes. Values are appended without escaping. Example: pairs appid=A and noncestr=N give
     * "appid=A&noncestr=N&key=" followed by the key.
     */
    private String genAppSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");

        String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        return appSign;
    }
}
