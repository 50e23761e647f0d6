/*
 * Shows the details of one reservation order, read as a JSON string from the intent extra
 * com.dortevex.EXTRA_ORDER_INFO. onCreate binds every view, parses the extra into mOrderJson and
 * then calls initView. initView fills the header fields and uses the orderprocess code to choose
 * between showing only the reservation or the reservation followed by a lease with any overtime.
 * Timestamps are epoch milliseconds rendered through the shared mFormat, and durations become hour
 * and minute text through getLeaseTimeText.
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

public class BespeakOrderDetailedActivity extends BaseActivity {

    private TextView mNameTextView;//停车场名称
    private TextView mMoneyTextView;//订单金额
    private TextView mNumberTextView;//车位编号
    private TextView mOrderIdTextView;//订单编号
    private TextView mPositionTextView;//车位位置
    private TextView mBespeakStartTimeTextView;//预约开始时间
    private TextView mBespeakEndTimeTextView;//预约结束时间
    private TextView mBespeakTimeLongTextView;//预约的时长
    private TextView mBespeakMonetTextView;//预约的金额
    private TextView mLeaseStartTimeTextView;//租赁的开始时间
    private TextView mLeaseEndTimeTextView;//租赁的结束时间
    private TextView mLeaseTimeLongTextView;//租赁时长
    private TextView mCostTimeLongTextView;//本次消费时长
    private TextView mLeaseCostTextView;//租赁费用
    private TextView mTypeTextView;//订单类型
    private JSONObject mOrderJson;
    /**
     * Used for every date shown in initView, with the device's default locale and time zone; the
     * second-precision strings it produces are also what OrderUtil.getTimeOut receives.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private LinearLayout mTimeOutLinearLayout;
    private LinearLayout mLeaseLinearLayout;
    private LinearLayout mBespeakLinearLayout;//预约布局
    private TextView mTimeOutCostTextView;//租赁花费的超时费用
    private TextView mTimeOutLongTextView;//租赁的超时时长

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bespeak_order_detailed);
        setToolBarTitle(R.string.order_detailed_title);
        mNameTextView = (TextView)findViewById(R.id.nameTextView);
        mMoneyTextView = (TextView)findViewById(R.id.moneyTextView);
        mPositionTextView = (TextView)findViewById(R.id.positionTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mNumberTextView = (TextView)findViewById(R.id.numberTextView);
        mBespeakLinearLayout = (LinearLayout) findViewById(R.id.bespeakLinearLayout);
        mBespeakStartTimeTextView = (TextView)findViewById(R.id.bespeakStartTimeTextView);
        mBespeakEndTimeTextView = (TextView)findViewById(R.id.bespeakEndTimeTextView);
        mBespeakTimeLongTextView = (TextView)findViewById(R.id.bespeakTimeLongTextView);
        mBespeakMonetTextView = (TextView)findViewById(R.id.bespeakMonetTextView);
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
        // If the extra cannot be parsed, the exception is only printed and mOrderJson stays null,
        // so initView returns at once and the views keep what the layout defines.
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
            // optInt gives 0 when the key is missing or not numeric, so such an order is labelled
            // as a plain reservation and matches neither branch below.
            int orderStatus = mOrderJson.optInt("orderprocess");
            mNameTextView.setText(mOrderJson.optString("parkinglotname"));
            mMoneyTextView.setText(mOrderJson.optString("actualtotalcost"));
            mPositionTextView.setText(mOrderJson.optString("serialnumber"));
            // 3, 7 and 8 fill the lease section below and are labelled reservation plus lease.
            if(orderStatus == 3 || orderStatus == 7 || orderStatus == 8){
                mTypeTextView.setText("预约+租赁");
            }else{
                mTypeTextView.setText("预约");
            }
            mNumberTextView.setText(mOrderJson.optString("parkinglockcode"));
            mBespeakStartTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("appointmentstarttime"))));
            mBespeakMonetTextView.setText(mOrderJson.optString("appointmentfee") + getString(R.string.parking_lot_operator_rmb));
            mOrderIdTextView.setText(mOrderJson.optString("parkingspaceorderid"));
            // Statuses 4, 5 and 6 are reservation only, so the lease and overtime sections are
            // hidden. The end is the start plus appointmentduration minutes; for example, 30 adds
            // 30 * 60 * 1000 = 1,800,000 ms.
            if(orderStatus == 4 || orderStatus == 5 || orderStatus == 6){
                mLeaseLinearLayout.setVisibility(View.GONE);
                mTimeOutLinearLayout.setVisibility(View.GONE);
                mBespeakEndTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("appointmentstarttime") + mOrderJson.optLong("appointmentduration") * 60 * 1000)));
                mBespeakTimeLongTextView.setText(mOrderJson.optString("appointmentduration") + getString(R.string.order_list_minute));
            }else if(orderStatus == 3 || orderStatus == 7 || orderStatus == 8){
                mBespeakEndTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime"))));
                mBespeakTimeLongTextView.setText(getLeaseTimeText((int)OrderUtil.getTimeOut(mFormat.format(Long.valueOf(mOrderJson.optLong("appointmentstarttime"))),mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime"))))));

                mLeaseLinearLayout.setVisibility(View.VISIBLE);
                mLeaseStartTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime"))));
                mLeaseEndTimeTextView.setText(mFormat.format(Long.valueOf(mOrderJson.optLong("rentendtime"))));
                mLeaseTimeLongTextView.setText(getLeaseTimeText(mOrderJson.optInt("rentduration")));
                // Consumed time is the actual span from rentstarttime to rentendtime, unlike the
                // booked rentduration shown on the line above.
                mCostTimeLongTextView.setText(getLeaseTimeText((int)OrderUtil.getTimeOut(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime"))),mFormat.format(Long.valueOf(mOrderJson.optLong("rentendtime"))))));
                // OrderUtil.getOutPrice derives the lease cost from the reservation fee and the
                // actual total; the overtime branch below replaces it.
                double leaseCost = OrderUtil.getOutPrice(mOrderJson.optDouble("appointmentfee"),mOrderJson.optDouble("actualtotalcost"));
                mLeaseCostTextView.setText(leaseCost + getString(R.string.parking_lot_operator_rmb));

                // Overtime runs from the booked end (rentstarttime plus rentduration minutes) to
                // the actual rentendtime. For example, a 60-minute lease from 10:00:00 compares
                // 11:00:00 with an end of 11:20:00.
                long timeOut = OrderUtil.getTimeOut(mFormat.format(Long.valueOf(mOrderJson.optLong("rentstarttime") + mOrderJson.optLong("rentduration") * 60 * 1000)),mFormat.format(Long.valueOf(mOrderJson.optLong("rentendtime"))));
                double timeOutCost = OrderUtil.getOutPrice(mOrderJson.optDouble("projectedtotalcost"),mOrderJson.optDouble("actualtotalcost"));
                // The overtime view is used only when both the time and the cost difference are
                // positive. The lease cost is then based on projectedtotalcost, the consumed time
                // shows the booked rentduration, and the overtime section becomes visible.
                // Otherwise that section keeps the visibility the layout gives it.
                if(timeOut > 0 && timeOutCost > 0){
                    double leaseCost1 = OrderUtil.getOutPrice(mOrderJson.optDouble("appointmentfee"),mOrderJson.optDouble("projectedtotalcost"));
                    mLeaseCostTextView.setText(leaseCost1 + getString(R.string.parking_lot_operator_rmb));
                    mCostTimeLongTextView.setText(getLeaseTimeText(mOrderJson.optInt("rentduration")));
                    mTimeOutLinearLayout.setVisibility(View.VISIBLE);
                    mTimeOutLongTextView.setText(getLeaseTimeText((int)timeOut));
                    mTimeOutCostTextView.setText(timeOutCost + getString(R.string.parking_lot_operator_rmb));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Element 0 from OrderUtil.getTimes gets the hour label and element 1 the minute label, and
     * parts that are zero are skipped. For example, {1, 20} yields 1 plus the hour text and 20
     * plus the minute text, while {0, 0} yields an empty string.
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
