/*
 * Shows a parking-lot owner's earnings and order counts for the signed-in user, with a per-lot
 * breakdown for a chosen day, month or year. onCreate reads the user's role from stored user info
 * and picks the request key for the user id (mUserTyp) and the role code (mUserRol). Every query
 * depends on those two fields, so the role must be resolved before the first query runs. The
 * period key (mTimeType) and the date string (mTime) start as today and change when
 * SelectorTimeActivity returns a result; that result re-runs the period-based queries. Each query
 * runs asynchronously through ServiceApi, parses JSON on the OkHttp thread and writes to views
 * only through runOnUiThread.
 */
package com.dortevex.cloudpark.operator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.fault.FaultListActivity;
import com.dortevex.cloudpark.order.OperatorOrderListActivity;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.wallet.PutForwardActivity;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is both the item-click listener for the per-lot list and the click listener for the
 * date picker, withdraw button, total-orders row and parking row; onClick tells them apart by view
 * id.
 */
public class TotalOperatorActivity extends BaseActivity implements AdapterView.OnItemClickListener
        ,View.OnClickListener{
    private TextView mTotalOperatorTextView;
    private TextView mTimeTextView;
    private RelativeLayout mSelectorTimeRelativeLayout;
    private ListView mListView;
    private Button mPutForwardButton;
    private TextView mTotalOrderTipTextView;
    private TextView mDayOrderTipTextView;
    private LinearLayout mTotalOrderLinearlayout;
    private TextView mTotalOrderTextView;
    private TextView mDayOrderTextView;
    private TextView mTotalTipTextView;
    private TextView mDayOperatorTextView;
    private LinearLayout mParkingLinearLayout;
    /**
     * The request key sent with mTime. It starts as the day key because mTime starts as today's
     * date, and onActivityResult switches it to the month or year key.
     */
    private String mTimeType="creationYearMonthDay";
    private TextView mTotalParking;
    private TextView mFaultParking;
    /**
     * The selected period as the picker returned it, or today formatted as yyyy-MM-dd. It is sent
     * unchanged under the mTimeType key.
     */
    private String mTime;
    /**
     * The earnings total for the selected period, set by queryTotalOperatorByTime. getPercentage
     * divides each lot's profit by it, so list percentages read 0% until this value arrives.
     */
    private double mTotal=0;
    /**
     * Only the UI thread changes this list, replacing its contents whole after each per-lot
     * response. The adapter reads it directly.
     */
    private List<JSONObject> mOperators=new ArrayList<>();
    private String mUserTyp;//按角色区分的用户ID参数名
    private String mUserRol;//用户角色
    /**
     * Renders one row per lot record. The money and share columns read a different profit field
     * depending on the role code: ownerprofit for "0", operatorprofit for "1", citypartnerprofit
     * for "5" and propertyprofit for "6". A role matching none of these leaves those two columns
     * as inflated or recycled.
     */
    private BaseAdapter mAdapter=new BaseAdapter() {
        @Override
        public int getCount() {
            return mOperators.size();
        }

        @Override
        public Object getItem(int position) {
            return mOperators.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row layout once, caches its views in a ViewHolder tag, and reuses them
            // when the ListView passes back a recycled row. addressTextView is looked up here, but
            // no text is set on it.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=getLayoutInflater().inflate(R.layout.item_total_operator,null);
                holder.nameTextView=(TextView)convertView.findViewById(R.id.nameTextView);
                holder.addressTextView=(TextView)convertView.findViewById(R.id.addressTextView);
                holder.moneyTextView=(TextView)convertView.findViewById(R.id.moneyTextView);
                holder.proportionTextView=(TextView)convertView.findViewById(R.id.proportionTextView);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            JSONObject item=mOperators.get(position);
            holder.nameTextView.setText(item.optString("name"));
            // The same profit field feeds both the amount text and getPercentage, so the share is
            // that field divided by the period total mTotal.
            if(mUserRol=="0"){
                holder.moneyTextView.setText(item.optString("ownerprofit")+getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(getPercentage(item.optDouble("ownerprofit")));
            }else if (mUserRol == "1") {
                holder.moneyTextView.setText(item.optString("operatorprofit")+getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(getPercentage(item.optDouble("operatorprofit")));
            }else if(mUserRol=="5"){//城市合伙人
                holder.moneyTextView.setText(item.optString("citypartnerprofit")+getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(getPercentage(item.optDouble("citypartnerprofit")));

            }else if(mUserRol=="6"){//物业
                holder.moneyTextView.setText(item.optString("propertyprofit")+getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(getPercentage(item.optDouble("propertyprofit")));

            }
            return convertView;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_operator);
        setToolBarTitle(R.string.total_operator_title);
        mParkingLinearLayout = (LinearLayout) findViewById(R.id.parkingLinearLayout);
        mTotalParking = (TextView) findViewById(R.id.totalParking);
        mFaultParking = (TextView) findViewById(R.id.faultParking);
        mTotalTipTextView = (TextView) findViewById(R.id.totalTipTextView);
        mDayOperatorTextView = (TextView) findViewById(R.id.dayOperatorTextView);
        mTotalOperatorTextView=(TextView)findViewById(R.id.totalOperatorTextView);
        mTimeTextView=(TextView)findViewById(R.id.timeTextView);
        mSelectorTimeRelativeLayout=(RelativeLayout)findViewById(R.id.selectorTimeRelativeLayout);
        mListView=(ListView)findViewById(R.id.listview);
        mPutForwardButton=(Button)findViewById(R.id.putForwardButton);
        mTotalOrderLinearlayout = (LinearLayout) findViewById(R.id.totalOrderLinearlayout);
        mTotalOrderTipTextView = (TextView) findViewById(R.id.totalOrderTipTextView);
        mDayOrderTextView = (TextView) findViewById(R.id.dayOrderTextView);
        mDayOrderTipTextView = (TextView) findViewById(R.id.dayOrderTipTextView);
        mTotalOrderTextView = (TextView) findViewById(R.id.totalOrderTextView);

        // Listeners are attached to every clickable view except the parking row. That row gets its
        // listener only in the operator branch below, so for other roles tapping it does nothing.
        mListView.setAdapter(mAdapter);
        mSelectorTimeRelativeLayout.setOnClickListener(this);
        mPutForwardButton.setOnClickListener(this);
        mTotalOrderLinearlayout.setOnClickListener(this);
        mListView.setOnItemClickListener(this);

        //判断手机号的不同角色
        try {
            // Stored user info is parsed as a JSON array, and UserType.getUserTypeId reads the
            // role id from it. If parsing throws or no branch matches, mUserTyp and mUserRol stay
            // null, and every query then sends the user id under a null key.
            JSONArray array = new JSONArray(User.get(TotalOperatorActivity.this).getUserInfo());
            if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                mUserTyp = "operatoruserid";
                mUserRol = "1";
                // Operators see the parking counts row and can tap it to open the fault list.
                // Parking-lot owners and property users have that row hidden but still taking up
                // space (INVISIBLE), while city partners see it but it is disabled and has no
                // listener.
                mParkingLinearLayout.setVisibility(View.VISIBLE);
                mTotalOrderLinearlayout.setVisibility(View.VISIBLE);
                mParkingLinearLayout.setEnabled(true);
                mParkingLinearLayout.setOnClickListener(this);
            } else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD)) {
                mUserTyp = "owneruserid";
                mUserRol = "0";
                mParkingLinearLayout.setVisibility(View.INVISIBLE);
                mTotalOrderLinearlayout.setVisibility(View.VISIBLE);
                mParkingLinearLayout.setEnabled(false);
            }else if(UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PROPERTY)){
                mUserTyp = "propertyuserid";
                mUserRol = "6";
                mParkingLinearLayout.setVisibility(View.INVISIBLE);
                mTotalOrderLinearlayout.setVisibility(View.VISIBLE);
                mParkingLinearLayout.setEnabled(false);
            }else if(UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PARTNER)){
                mUserTyp = "citypartneruserid";
                mUserRol = "5";
                mParkingLinearLayout.setVisibility(View.VISIBLE);
                mTotalOrderLinearlayout.setVisibility(View.VISIBLE);
                mParkingLinearLayout.setEnabled(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //获取当前系统日期
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        // Today's date seeds mTime in the same yyyy-MM-dd form the day key expects, so the first
        // period queries cover the current day.
        mTime=format.format(System.currentTimeMillis());
        mTimeTextView.setText(mTime);

        // The lifetime total, period total, first page of lots and period order count are fetched
        // once at creation. The counts in onResume are fetched again on every return to the
        // screen.
        queryUserTotalOperator();
        queryTotalOperatorByTime();
        queryParkListTotalOperator("1");
        queryOrderDayNumber();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These three queries use no period and are repeated on each resume, so the parking and
        // total-order counts pick up changes made in screens opened from here.
        queryParkingLockStateAll();
        queryOrderTotalNumber();
        queryParkingTotalNumber();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the date picker is handled here. A cancelled picker leaves
        // the current period and its figures untouched.
        if (resultCode == RESULT_OK && requestCode == SelectorTimeActivity.REQUEST_GET_DAY) {
            // The picker returns the display string and its granularity separately. The string
            // becomes mTime, and the granularity picks the request key and the caption strings.
            String time = data.getStringExtra(SelectorTimeActivity.TIME_RESULT);
            String timeType = data.getStringExtra(SelectorTimeActivity.TIME_TYPE);
            mTimeTextView.setText(time);
            mTime = time;
            // For example, a MONTH result switches the key to creationYearMonth and changes the
            // captions to month wording. A type matching none of the three cases keeps the
            // previous key but still takes the new time string.
            if (timeType.equalsIgnoreCase(TimeType.DAY)) {
                mTimeType = "creationYearMonthDay";
                mTotalTipTextView.setText(R.string.total_operator_day_operator);
                mDayOrderTipTextView.setText(R.string.total_operator_total_day_order);
            } else if (timeType.equalsIgnoreCase(TimeType.MONTH)) {
                mTimeType = "creationYearMonth";
                mTotalTipTextView.setText(R.string.total_operator_month_operator);
                mDayOrderTipTextView.setText(R.string.total_operator_total_month_order);
            } else if (timeType.equalsIgnoreCase(TimeType.YEAR)) {
                mTimeType = "creationYear";
                mTotalTipTextView.setText(R.string.total_operator_year_operator);
                mDayOrderTipTextView.setText(R.string.total_operator_total_year_order);
            }
            // Only the period-dependent queries are repeated. The lifetime total and the counts
            // from onResume do not depend on mTime or mTimeType.
            queryTotalOperatorByTime();
            queryParkListTotalOperator("1");
            queryOrderDayNumber();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The lot id comes from the clicked record's parkinglotid field. It is passed as a string
        // extra to ParkingLotOperatorActivity.
        String parkId=((JSONObject)parent.getAdapter().getItem(position)).optString("parkinglotid");
        Intent it = new Intent(this, ParkingLotOperatorActivity.class);
        it.putExtra("com.dortevex.EXTRA_PARKING_ID", parkId);
        startActivity(it);
    }

    /**
     * 收益提现
     */
    private void onPutForwardClick(){
        Intent it=new Intent(this,PutForwardActivity.class);
        startActivity(it);

    }

    /**
     * The date picker is opened for a result so onActivityResult can apply the chosen period. The
     * other destinations are started plainly, with nothing returned.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.selectorTimeRelativeLayout:
                Intent it=new Intent(this,SelectorTimeActivity.class);
                startActivityForResult(it,SelectorTimeActivity.REQUEST_GET_DAY);
                break;
            case R.id.putForwardButton:
                onPutForwardClick();
                break;
            case R.id.totalOrderLinearlayout:
                startActivity(new Intent(this, OperatorOrderListActivity.class));
                break;
            case R.id.parkingLinearLayout:
                Intent park = new Intent(this, FaultListActivity.class);
                startActivity(park);
                break;
        }
    }

    /**
     * Loads the per-lot earnings for the selected period and replaces the list contents. Both call
     * sites pass page "1", so at most the first page is ever shown.
     */
    private void queryParkListTotalOperator(String page){
        Map<String,String> args=new HashMap<>();
        // Each request asks for a page size of 100 records. Any lots beyond the first page are not
        // loaded anywhere in this class.
        args.put("pagesize","100");
        args.put("page",page);
        args.put(mUserTyp, User.get(TotalOperatorActivity.this).getUserId());
        args.put(mTimeType,mTime);
        // onFailure is empty, so a network error leaves the previous list on screen.
        ServiceApi.queryParkListTotalOperator(args, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    JSONObject json=new JSONObject(response.body().string());
                    JSONArray array=json.optJSONArray("records");
                    // The new list is built on the OkHttp thread and swapped into mOperators on
                    // the UI thread. This keeps the adapter from seeing the list half-filled. A
                    // missing or empty records array clears the list.
                    final List<JSONObject> operators=new ArrayList<>();
                    if(array!=null&&array.length()>0){
                        for(int i=0,size=array.length();i<size;i++){
                            operators.add(array.optJSONObject(i));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mOperators.clear();
                            mOperators.addAll(operators);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the total earnings with only the user id and no period key, unlike
     * queryTotalOperatorByTime, which uses the same endpoint. The result fills the headline
     * amount.
     */
    private void queryUserTotalOperator(){
        Map<String,String> agrs=new HashMap<>();
        agrs.put(mUserTyp, User.get(TotalOperatorActivity.this).getUserId());
        ServiceApi.queryTotalOperator(agrs, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final JSONObject json=new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the response has no totalamount field, the amount shows as zero
                            // rather than keeping stale text.
                            if(json.has("totalamount")){
                                mTotalOperatorTextView.setText(json.optString("totalamount")+getString(R.string.parking_lot_operator_rmb));
                            }else{
                                mTotalOperatorTextView.setText("0"+getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests earnings for the selected period. It stores the numeric value in mTotal for the
     * list percentages and shows the same value as text.
     */
    private void queryTotalOperatorByTime(){
        Map<String,String> agrs=new HashMap<>();
        agrs.put(mUserTyp,User.get(TotalOperatorActivity.this).getUserId());
        agrs.put(mTimeType,mTime);
        ServiceApi.queryTotalOperator(agrs, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final JSONObject json=new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(json.has("totalamount")){
                                // optDouble returns NaN when totalamount is present but not
                                // numeric. In that case getPercentage's non-zero check passes, and
                                // every share becomes NaN%.
                                mTotal=json.optDouble("totalamount");
                                mDayOperatorTextView.setText(json.optString("totalamount")+getString(R.string.parking_lot_operator_rmb));
                            }else{
                                mTotal=0;
                                mDayOperatorTextView.setText("0"+getString(R.string.parking_lot_operator_rmb));
                            }
                            // The list is refreshed even when the lot records are unchanged,
                            // because each row's percentage depends on the new mTotal. Without
                            // this, rows drawn before the total arrived would keep showing 0%.
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the lot's share of mTotal as a percentage rounded to two decimals. For example, 25
     * of 200 gives 12.5 and round(1250)/100.00 gives "12.5%", while 1 of 3 gives 33.333…, rounded
     * to 33.33. A zero money value or zero total returns "0%", which avoids division by zero.
     */
    private String getPercentage(double money){
        String str="0%";
        if(money!=0&&mTotal!=0) {
            double percentage=money/mTotal*100;
            percentage=Math.round(percentage*100)/100.00;
            str=percentage+"%";
        }
        return str;
    }

    /**
     * Holds the row's views so recycled rows skip findViewById. It is stored as the row view's
     * tag.
     */
    class ViewHolder{
        TextView nameTextView;
        TextView addressTextView;
        TextView moneyTextView;
        TextView proportionTextView;
    }

    /**
     * Fetches the lock-state records for the user and reads the first two entries, but nothing on
     * screen is updated from them.
     */
    private void queryParkingLockStateAll() {
        ServiceApi.queryParkingLockStateAll(User.get(this).getUserId(), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray array = json.optJSONArray("records");
                    JSONObject on = array.optJSONObject(0);
                    JSONObject off = array.optJSONObject(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls the same order-count endpoint as queryOrderDayNumber but without a period key. The
     * result fills the total-orders figure.
     */
    private void queryOrderTotalNumber(){
        Map<String,String> args=new HashMap<>();
        args.put(mUserTyp,User.get(this).getUserId());
        ServiceApi.queryOrderDayNumber(args, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final JSONObject json=new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is shown only when the response code field is 200. Any
                            // other code leaves the previous text in place.
                            if(json.optInt("code")==200){
                                mTotalOrderTextView.setText(json.optString("number"));
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the order count for the selected period, sending the same role key, period key and
     * date string as the earnings queries.
     */
    private void queryOrderDayNumber(){
        Map<String,String> args=new HashMap<>();
        args.put(mUserTyp,User.get(this).getUserId());
        args.put(mTimeType,mTime);
        ServiceApi.queryOrderDayNumber(args, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    final JSONObject json=new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(json.optInt("code")==200){
                                mDayOrderTextView.setText(json.optString("number"));
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches parking counts for the user. Records are matched by their typename field: totalNum
     * fills the total count and faultNum fills the fault count.
     */
    private void queryParkingTotalNumber() {
        ServiceApi.queryParkingTotalNumber(User.get(this).getUserId(), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                   final JSONObject json=new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray array = json.optJSONArray("records");
                                if (array != null && array.length() > 0) {
                                    for (int i = 0, size = array.length(); i < size; i++) {
                                        JSONObject obj = array.optJSONObject(i);
                                        // Matching ignores case, and records with any other
                                        // typename are skipped. If a typename repeats, the last
                                        // matching record wins. A null entry in records would
                                        // throw here, and the inner catch stops processing the
                                        // remaining entries.
                                        if (obj.optString("typename").equalsIgnoreCase("totalNum")) {
                                            mTotalParking.setText(obj.optString("countnum"));
                                        } else if (obj.optString("typename").equalsIgnoreCase("faultNum")) {
                                            mFaultParking.setText(obj.optString("countnum"));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
