/*
 * Shows an order from the side of a party that shares in its revenue. onCreate binds the views,
 * parses the order JSON from the com.dortevex.EXTRA_ORDER_INFO extra, and reads the logged-in
 * user's info through User and UserType to pick a role code in mUserRol. Only after that does it
 * call initView, because the role decides which profit and profit-sharing keys are displayed.
 * initView shows either the reservation section or, for type 1, the lease section, with times
 * formatted by mFormat and durations by getLeaseTimeText.
 */
package com.dortevex.cloudpark.order;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperatorOrderDetailedActivity extends BaseActivity {

    private TextView mNameTextView;//停车场名字
    private TextView mMoneyImageView;//订单金额
    private TextView mTypeTextView;//类型
    private TextView mNumberTextView;//车位编号
    private TextView mProportionTextView;//分成比例
    private TextView mPositionTextView;//车位位置
    private TextView mBespeakStartTimeTextView;//预约开始时间
    private TextView mBespeakEndTimeTextView;//预约结束时间
    private TextView mBespeakTimeLongTextView;//预约时长
    private TextView mBespeakMoneyTextView;//预约金额
    private TextView mLeaseStartTimeTextView;//停车开始时间
    private TextView mLeaseEndTimeTextView;//停车结束时间
    private TextView mLeaseTimeLongTextView;//停车时长
    private TextView mLeaseMoneyTextView;//租赁金额
    private LinearLayout mBespeakLinearLayout;//预约布局
    private LinearLayout mLeaseLinearLayout;//租赁布局
    private JSONObject mOrderInfo;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TextView mOrderIdTextView;//订单编号
    private String mUserTyp;//用户类型
    private String mUserRol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_order_detailed);
        setToolBarTitle(R.string.operator_order_detailed_title);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mMoneyImageView = (TextView)findViewById(R.id.moneyImageView);
        mTypeTextView = (TextView)findViewById(R.id.typeTextView);
        mNumberTextView = (TextView)findViewById(R.id.numberTextView);
        mProportionTextView = (TextView)findViewById(R.id.proportionTextView);
        mPositionTextView = (TextView)findViewById(R.id.positionTextView);
        mBespeakLinearLayout = (LinearLayout) findViewById(R.id.bespeakLinearLayout);
        mBespeakStartTimeTextView = (TextView)findViewById(R.id.bespeakStartTimeTextView);
        mBespeakEndTimeTextView = (TextView)findViewById(R.id.bespeakEndTimeTextView);
        mBespeakTimeLongTextView = (TextView)findViewById(R.id.bespeakTimeLongTextView);
        mBespeakMoneyTextView = (TextView)findViewById(R.id.bespeakMoneyTextView);
        mLeaseLinearLayout = (LinearLayout) findViewById(R.id.leaseLinearLayout);
        mLeaseStartTimeTextView = (TextView)findViewById(R.id.leaseStartTimeTextView);
        mLeaseEndTimeTextView = (TextView)findViewById(R.id.leaseEndTimeTextView);
        mLeaseTimeLongTextView = (TextView)findViewById(R.id.leaseTimeLongTextView);
        mLeaseMoneyTextView = (TextView)findViewById(R.id.leaseMoneyTextView);
        mOrderIdTextView = (TextView) findViewById(R.id.orderIdTextView);
        // Parsing, the role lookup and initView share one try block, so malformed extra or user
        // info skips filling the screen entirely and only prints the exception.
        try{
            mOrderInfo = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            JSONArray userJsonArray = new JSONArray(User.get(this).getUserInfo());
            // Each user type maps to the role code that initView matches: operator 1, field 0,
            // property 6 and partner 5. A type that matches none leaves mUserRol null, so no money
            // or proportion fields are filled.
            if(UserType.getUserTypeId(userJsonArray).equalsIgnoreCase(UserType.TYPE_OPERATOR)){
                mUserTyp = "operatoruserid";
                mUserRol = "1";
            }else if(UserType.getUserTypeId(userJsonArray).equalsIgnoreCase(UserType.TYPE_FIELD)) {
                mUserTyp = "owneruserid";
                mUserRol = "0";
            }else if(UserType.getUserTypeId(userJsonArray).equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
                mUserTyp = "propertyuserid";
                mUserRol = "6";
            }else if(UserType.getUserTypeId(userJsonArray).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
                mUserTyp = "citypartneruserid";
                mUserRol = "5";
            }
            initView();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView(){
        // initView runs only after a successful parse, so mOrderInfo is non-null here; optInt
        // gives 0 when type is missing, and 0 is treated as a reservation.
        int type = mOrderInfo.optInt("type");
        if(type == 1){
            mLeaseLinearLayout.setVisibility(View.VISIBLE);
        }else{
            mLeaseLinearLayout.setVisibility(View.GONE);
        }
        mNameTextView.setText(mOrderInfo.optString("parkinglotname"));
        // Each role puts one profit figure in three places (the header amount, the reservation
        // money and the lease money) and shows its sharing value with a percent sign, so 30
        // appears as 30%.
        if(mUserRol == "0"){
            mMoneyImageView.setText(mOrderInfo.optString("ownerprofit"));
            mProportionTextView.setText(mOrderInfo.optString("ownerprofitsharing") + "%");
            mBespeakMoneyTextView.setText(mOrderInfo.optString("ownerprofit") + getString(R.string.parking_lot_operator_rmb));
            mLeaseMoneyTextView.setText(mOrderInfo.optString("ownerprofit") + getString(R.string.parking_lot_operator_rmb));
        }else if(mUserRol == "1"){
            mMoneyImageView.setText(mOrderInfo.optString("operatorprofit"));
            mProportionTextView.setText(mOrderInfo.optString("operatorprofitsharing") + "%");
            mBespeakMoneyTextView.setText(mOrderInfo.optString("operatorprofit") + getString(R.string.parking_lot_operator_rmb));
            mLeaseMoneyTextView.setText(mOrderInfo.optString("operatorprofit") + getString(R.string.parking_lot_operator_rmb));
        }else if(mUserRol == "5"){
            mMoneyImageView.setText(mOrderInfo.optString("citypartnerprofit"));
            mProportionTextView.setText(mOrderInfo.optString("citypartnerProfitfit") + "%");
            mBespeakMoneyTextView.setText(mOrderInfo.optString("citypartnerprofit") + getString(R.string.parking_lot_operator_rmb));
            mLeaseMoneyTextView.setText(mOrderInfo.optString("citypartnerprofit") + getString(R.string.parking_lot_operator_rmb));
        }else if(mUserRol == "6"){
            mMoneyImageView.setText(mOrderInfo.optString("propertyprofit"));
            mProportionTextView.setText(mOrderInfo.optString("propertyprofitsharing") + "%");
            mBespeakMoneyTextView.setText(mOrderInfo.optString("propertyprofit") + getString(R.string.parking_lot_operator_rmb));
            mLeaseMoneyTextView.setText(mOrderInfo.optString("propertyprofit") + getString(R.string.parking_lot_operator_rmb));
        }

        // Only type 0 gets the reservation label; every other value, not just 1, gets the lease
        // label.
        mTypeTextView.setText(type == 0 ? getString(R.string.operator_order_list_operator_bespeak) : getString(R.string.operator_order_list_operator_lease));
        mNumberTextView.setText(mOrderInfo.optString("parkinglockcode"));
        mPositionTextView.setText(mOrderInfo.optString("serialnumber"));
        // A negative appointmentduration hides the reservation section, while a missing one reads
        // as 0 and still fills it. The end is the start plus the duration in minutes; for example,
        // 15 adds 900,000 ms.
        if(mOrderInfo.optInt("appointmentduration") < 0){
            mBespeakLinearLayout.setVisibility(View.GONE);
        }else{
            mBespeakStartTimeTextView.setText(mFormat.format(Long.valueOf(mOrderInfo.optLong("appointmentstarttime"))));
            mBespeakTimeLongTextView.setText(getLeaseTimeText(mOrderInfo.optInt("appointmentduration")));
            int orderStatus = mOrderInfo.optInt("orderprocess");
            mBespeakEndTimeTextView.setText(mFormat.format(Long.valueOf(mOrderInfo.optLong("appointmentstarttime") + mOrderInfo.optLong("appointmentduration") * 60 * 1000)));
        }
        // A lease order hides the reservation section even if it was just filled. Its duration is
        // the actual span from rentstarttime to rentendtime rather than a booked length.
        if(type == 1){//租赁
            mBespeakLinearLayout.setVisibility(View.GONE);
            mLeaseStartTimeTextView.setText(mFormat.format(Long.valueOf(mOrderInfo.optLong("rentstarttime"))));
            mLeaseEndTimeTextView.setText(mFormat.format(Long.valueOf(mOrderInfo.optLong("rentendtime"))));
            mLeaseTimeLongTextView.setText(getLeaseTimeText((int)OrderUtil.getTimeOut(mFormat.format(Long.valueOf(mOrderInfo.optLong("rentstarttime"))),mFormat.format(Long.valueOf(mOrderInfo.optLong("rentendtime"))))));
        }
        mOrderIdTextView.setText(mOrderInfo.optString("parkingspaceorderid"));
    }

    /**
     * Element 0 from OrderUtil.getTimes is labelled as hours and element 1 as minutes, and zero
     * parts are dropped. For example, {2, 0} yields only 2 plus the hour text.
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
