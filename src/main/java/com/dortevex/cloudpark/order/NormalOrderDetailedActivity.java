/*
 * Shows the details of a plain lease order, read as a JSON string from the
 * com.dortevex.EXTRA_ORDER_INFO intent extra. onCreate binds the views, parses the extra into
 * mOrderJson and calls initView. initView always fills the parking lot, order and lease fields,
 * and adds an overtime section when both the overtime and its cost are positive. Times are epoch
 * milliseconds formatted by mFormat, and durations become hour and minute text through
 * getLeaseTimeText.
 */
package com.dortevex.cloudpark.order;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class NormalOrderDetailedActivity extends BaseActivity {

    private TextView mNameTextView;//停车场名称
    private TextView mNumberTextView;//车位编号
    private TextView mOrderIdTextView;//订单编号
    private TextView mPositionTextView;//车位位置
    private TextView mLeaseStartTimeTextView;//租赁的开始时间
    private TextView mLeaseEndTimeTextView;//租赁的结束时间
    private TextView mLeaseTimeLongTextView;//租赁时长
    private TextView mCostTimeLongTextView;//本次消费时长
    private TextView mLeaseCostTextView;//租赁费用
    private TextView mTypeTextView;//订单类型
    private JSONObject mOrderJson;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView mMoneyTextView;//租赁的金额
    private LinearLayout mLeaseLinearLayout;
    private LinearLayout mTimeOutLinearLayout;
    private TextView mTimeOutLongTextView;//租赁的超时时长
    private TextView mTimeOutCostTextView;//租赁花费的超时费用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_order_detailed);
        setToolBarTitle(R.string.order_detailed_title);
        mNameTextView = (TextView)findViewById(R.id.nameTextView);
        mMoneyTextView = (TextView)findViewById(R.id.moneyTextView);
        mPositionTextView = (TextView)findViewById(R.id.positionTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mNumberTextView = (TextView)findViewById(R.id.numberTextView);
        mLeaseLinearLayout = (LinearLayout) findViewById(R.id.leaseLinearLayout);
        mLeaseStartTimeTextView = (TextView)findViewById(R.id.leaseStartTimeTextView);
        mLeaseEndTimeTextView = (TextView)findViewById(R.id.leaseEndTimeTextView);
        mLeaseTimeLongTextView = (TextView)findViewById(R.id.leaseTimeLongTextView);
        mCostTimeLongTextView = (TextView)findViewById(R.id.costTimeLongTextView);
        mLeaseCostTextView = (TextView)findViewById(R.id.leaseCostTextView);
        mTimeOutLinearLayout = (LinearLayout)findViewById(R.id.timeOutLinearLayout);
        mTimeOutLongTextView = (TextView)findViewById(R.id.timeOutLongTextView);
        mTimeOutCostTextView = (TextView)findViewById(R.id.timeOutCostTextView);
        mOrderIdTextView = (TextView) findViewById(R.id.orderIdTextView);
        // If parsing fails, the exception is only printed and mOrderJson stays null, so initView
        // returns without touching any view.
        try{
            mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
        }catch (Exception e){
            e.printStackTrace();
        }
        initView();
    }

    private void initView(){
        try{
            if(mOrderJson == null){
                return;
            }
            int orderStatus = mOrderJson.optInt("orderprocess");
            mNameTextView.setText(mOrderJson.optString("parkinglotname"));
            mMoneyTextView.setText(mOrderJson.optString("actualtotalcost"));
            mPositionTextView.setText(mOrderJson.optString("serialnumber"));
            // The type label is fixed because this screen has no reservation section and fills
            // only lease fields.
            mTypeTextView.setText("租赁");
            mOrderIdTextView.setText(mOrderJson.optString("parkingspaceorderid"));
            mNumberTextView.setText(mOrderJson.optString("parkinglockcode"));
            mLeaseStartTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime"))));
            mLeaseEndTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("rentendtime"))));
            mLeaseTimeLongTextView.setText(getLeaseTimeText(mOrderJson.optInt("rentduration")));
            // Starts as the actual total and is replaced with projectedtotalcost when the overtime
            // section is shown below.
            mLeaseCostTextView.setText(mOrderJson.optString("actualtotalcost") + getString(R.string.parking_lot_operator_rmb));
            // Consumed time is the actual span from rentstarttime to rentendtime, while the line
            // above shows the booked rentduration.
            mCostTimeLongTextView.setText(getLeaseTimeText((int)OrderUtil.getTimeOut(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime"))),mFormat.format(Long.valueOf(mOrderJson.optLong("rentendtime"))))));
            // Overtime runs from the booked end (rentstarttime plus rentduration minutes, so 90
            // adds 5,400,000 ms) to the actual rentendtime, and both ends are compared as
            // formatted strings.
            long timeOut = OrderUtil.getTimeOut(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime")+ mOrderJson.optLong("rentduration") * 60 * 1000)),mFormat.format(Long.valueOf(mOrderJson.optLong("rentendtime"))));
            double timeOutCost = OrderUtil.getOutPrice(mOrderJson.optDouble("projectedtotalcost"),mOrderJson.optDouble("actualtotalcost"));
            // The overtime branch applies only when both the time and the cost difference are
            // positive. It then shows the projected total as the lease cost and makes the overtime
            // section visible; otherwise that section keeps its layout visibility.
            if(timeOut > 0 && timeOutCost > 0){
                mLeaseCostTextView.setText(mOrderJson.optString("projectedtotalcost") + getString(R.string.parking_lot_operator_rmb));
                mTimeOutLinearLayout.setVisibility(View.VISIBLE);
                mTimeOutLongTextView.setText(getLeaseTimeText((int)timeOut));
                mTimeOutCostTextView.setText(timeOutCost + getString(R.string.parking_lot_operator_rmb));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Element 0 from OrderUtil.getTimes is labelled as hours and element 1 as minutes, and zero
     * parts are left out. For example, {0, 45} gives only the minute part, and {0, 0} gives an
     * empty string.
     */
    private String getLeaseTimeText(int timeOut){
        String timeText = "";
        int[] times = OrderUtil.getTimes(timeOut);
        if (times[0] > 0) {
            timeText = timeText + times[0] + getString(R.string.order_list_hour);
        }
        if (times[1] > 0) {
            timeText = timeText + times[1] + getString(R.string.order_list_minute);
        }
        return timeText;
    }
}
