/*
 * Loads one order by the id passed in the intent and fills a read-only detail screen with it.
 * onCreate shows the id right away and then starts getOrderDetails. The OkHttp callback parses the
 * reply and fills the views on the UI thread. A network failure, a parse error or a reply with no
 * "record" object each show the same short toast and leave the fields blank.
 */
package com.dortevex.cloudpark.fault;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Shows one order, loaded by the id passed in the "com.dortevex.EXTRA_ORDER_ID" extra.
 */
public class FaultOrderDetailsActivity extends BaseActivity {
    private TextView mNameTextView;
    /**
     * Despite its name, this view is a TextView that shows the "projectedtotalcost" value as text.
     */
    private TextView mMoneyImageView;
    private TextView mTypeTextView;
    private TextView mTimeLongTextView;
    private TextView mEndTimeTextView;
    private TextView mStartTimeTextView;
    private TextView mNumberTextView;
    private TextView mPositionTextView;
    private TextView mOrderIdTextView;

    /**
     * Read once from the intent in onCreate and used for both the displayed id and the request.
     */
    private String mOrderId;

    /**
     * Shared formatter used for the displayed start and end times and for the strings passed to
     * OrderUtil.getTimeOut. It is only used on the UI thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_order_details);
        setToolBarTitle(R.string.fault_order_details_title);

        mOrderId = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_ID");
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mMoneyImageView = (TextView) findViewById(R.id.moneyImageView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mPositionTextView = (TextView) findViewById(R.id.positionTextView);
        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mStartTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
        mEndTimeTextView = (TextView) findViewById(R.id.endTimeTextView);
        mTimeLongTextView = (TextView) findViewById(R.id.timeLongTextView);
        mOrderIdTextView = (TextView) findViewById(R.id.orderIdTextView);
        // The id is shown before the request is made, so it is visible even if loading fails.
        mOrderIdTextView.setText(mOrderId);
        getOrderDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void getOrderDetails() {
        ServiceApi.getOrderOnId(mOrderId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), "请求服务异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parsing happens on the callback thread. If it fails, the catch block shows
                    // the toast instead.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject obj = json.optJSONObject("record");
                            // A reply without a "record" object stops here, leaving every field
                            // except the order id empty.
                            if (obj == null) {
                                Toast.makeText(getApplication(), "请求服务异常", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            mPositionTextView.setText(obj.optString("serialnumber"));
                            mNumberTextView.setText(obj.optString("parkinglockcode"));
                            mStartTimeTextView.setText(formatDate.format(Long.valueOf(obj.optLong("rentstarttime"))));
                            mEndTimeTextView.setText(formatDate.format(Long.valueOf(obj.optLong("rentendtime"))));
                            // The start and end times are each formatted to strings and passed to
                            // OrderUtil.getTimeOut. The result is cast to int and turned into the
                            // duration label by getLeaseTimeText.
                            mTimeLongTextView.setText(getLeaseTimeText(
                                    (int) OrderUtil.getTimeOut(formatDate.format(Long.valueOf(obj.optLong("rentstarttime"))), formatDate.format(Long.valueOf(obj.optLong("rentendtime"))))
                            ));
                            mNameTextView.setText(obj.optString("parkinglotname"));
                            mMoneyImageView.setText(obj.optString("projectedtotalcost"));
                            int orderprocess = obj.optInt("orderprocess");
                            // Order process values 1 and 2 are labelled as reservation plus lease.
                            // Every other value, including a missing one read as 0, is labelled
                            // lease only.
                            if (orderprocess == 1 || orderprocess == 2) {
                                mTypeTextView.setText("预约+租赁");
                            } else {
                                mTypeTextView.setText("租赁");
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), "请求服务异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the duration label from the first two elements of OrderUtil.getTimes, using the hour
     * label for the first and the minute label for the second. Zero parts are left out, so for
     * example {2, 0} gives only the hours part, and {0, 0} gives an empty string.
     */
    private String getLeaseTimeText(int time) {
        String str = "";
        int[] times = OrderUtil.getTimes(time);
        if (times[0] > 0) {
            str += times[0] + getString(R.string.order_list_hour);
        }
        if (times[1] > 0) {
            str += times[1] + getString(R.string.order_list_minute);
        }
        return str;
    }
}
