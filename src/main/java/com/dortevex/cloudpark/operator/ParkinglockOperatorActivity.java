/*
 * Shows one parking space's details and the operator earnings for it over a chosen day, month or
 * year. onCreate reads the space id from the intent, maps the logged-in user's type to a role
 * code, sets the period to today, and then starts five asynchronous requests: space info, total
 * earnings, bespeak total, lease total and the first page of earnings records. Each OkHttp
 * callback parses the response on its own thread and posts view changes through runOnUiThread. The
 * period fields mTime and mTimeType are shared by all four earnings queries, and picking a new
 * period in SelectorTimeActivity reruns those four. Network failures are ignored, while parse
 * failures are printed and reported through EmailUtil.
 */
package com.dortevex.cloudpark.operator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkinglockOperatorActivity extends BaseActivity implements View.OnClickListener{

    private TextView mNameTextView;
    private TextView mStateTextView;
    private ImageView mStateImageView;
    private ImageView mRightImageView;
    private TextView mPositionTextView;
    private TextView mNumberTextView;
    private TextView mAddressTextView;

    private ListView mListView;
    private RelativeLayout mOperatorMoneyRelativeLayout;
    private RelativeLayout mDetailRelativeLayout;
    private LinearLayout mOperatorNoLinearLayout;
    private TextView mBespeakProportionTextView;
    private TextView mLeaseProportionTextView;

    private TextView mTotalMoneyTextView;
    private TextView mBespeakMonetTextView;
    private TextView mLeaseMonetTextView;
    private ImageView mSelectorTimeImageView;

    private String mUserTyp;
    /**
     * Role code sent as "userrole" with every earnings query: "1" for an operator user, "0" for a
     * field user. It stays null when the user type matches neither, and that null is then put into
     * the query maps as is.
     */
    private String mUserRol;
    /**
     * Name of the query key under which mTime is sent, so the server groups by day, month or year.
     * It starts at the day key, which matches the yyyy-MM-dd date that onCreate puts in mTime.
     */
    private String mTimeType = "creationYearMonthDay";
    /**
     * Period value sent under the mTimeType key. It holds today's date from onCreate until a
     * selector result replaces it with the returned string.
     */
    private String mTime;
    /**
     * Space id from the launching intent. It is sent as "parkingspaceid" with every earnings query
     * and passed directly to the info request.
     */
    private String mParkingLockId;

    /**
     * mFormat gives the minute-precision start~end range shown in each row. mFormat1 keeps seconds
     * because its output is parsed again by getTimeLong with the same pattern.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * One JSONObject per earnings record, in server order across pages. It is filled only inside
     * runOnUiThread and read directly by the adapter.
     */
    private List<JSONObject> mList = new ArrayList<>();
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
            // only when no recycled view is offered.
            if (convertView==null){
                convertView = getLayoutInflater().inflate(R.layout.item_parking_lock_operator, null);
                holder = new ViewHolder();
                holder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
                holder.proportionTextView = (TextView) convertView.findViewById(R.id.proportionTextView);
                holder.typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
                holder.timeLongTextView = (TextView) convertView.findViewById(R.id.timeLongTextView);
                holder.timeStartAndEndTextView = (TextView) convertView.findViewById((R.id.timeStartAndEndTextView));
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject json = mList.get(position);
            // Amount and ratio are shown as the server sent them, with the currency suffix and a
            // percent sign appended.
            holder.moneyTextView.setText(json.optString("amount")+
                    getString(R.string.parking_lot_operator_rmb));
            holder.proportionTextView.setText(json.optString("ratio")+"%");
            // Type 0 shows the bespeak label, and so does a missing type, because optInt falls
            // back to 0. Every other value shows the lease label.
            holder.typeTextView.setText(json.optInt("type")==0 ?
                    getString(R.string.parking_lock_operator_type_bespeak) :
                    getString(R.string.operator_order_list_operator_lease));
            // Both timestamps are epoch milliseconds. A missing one reads as 0 and is formatted as
            // the epoch start in the device time zone.
            holder.timeStartAndEndTextView.setText(mFormat.format(json.optLong("creationtime"))+"~"+
                    mFormat.format(json.optLong("modificationtime")));
            // The duration is computed by formatting both times to strings and parsing them back
            // in getTimeLong, so milliseconds are dropped before subtracting.
            holder.timeLongTextView.setText(getTimeLong(mFormat1.format(json.optLong("creationtime")),
                    mFormat1.format(json.optLong("modificationtime"))));

            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_operator);
        setToolBarTitle(R.string.parking_lock_operator_title);
        setRightButtonResource(R.drawable.ic_operator_time_selector_icon);

        // May be null when the extra is absent. The same value is then sent to every request.
        mParkingLockId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");

        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mStateTextView = (TextView) findViewById(R.id.stateTextView);
        mStateImageView = (ImageView) findViewById(R.id.stateImageView);
        mRightImageView = (ImageView) findViewById(R.id.rightImageView);
        mPositionTextView = (TextView) findViewById(R.id.positionTextView);
        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);

        mOperatorMoneyRelativeLayout = (RelativeLayout) findViewById(R.id.operatorMoneyRelativeLayout);
        mOperatorNoLinearLayout = (LinearLayout) findViewById(R.id.operatorNoLinearLayout);
        mBespeakMonetTextView = (TextView) findViewById(R.id.bespeakMonetTextView);
        mBespeakProportionTextView = (TextView) findViewById(R.id.bespeakProportionTextView);
        mLeaseMonetTextView = (TextView) findViewById(R.id.leaseMonetTextView);
        mLeaseProportionTextView = (TextView) findViewById(R.id.leaseProportionTextView);
        mTotalMoneyTextView = (TextView) findViewById(R.id.totalMoneyTextView);
        mDetailRelativeLayout = (RelativeLayout) findViewById(R.id.detailRelativeLayout);
        mSelectorTimeImageView = (ImageView) findViewById(R.id.selectorTimeImageView);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // The toolbar right button and this image both open the period selector with the same
        // request code.
        mSelectorTimeImageView.setOnClickListener(this);

        // The address is set inside the try, so a failure while parsing user info also leaves the
        // address empty.
        try {
            JSONArray userInfoJsonArray = new JSONArray(User.get(this).getUserInfo());
            // The type id is read from the parsed user info array. An operator sends role "1" and
            // a field user sends role "0".
            if (UserType.getUserTypeId(userInfoJsonArray).equalsIgnoreCase(UserType.TYPE_OPERATOR)){
                mUserTyp = "operatoruserid";
                mUserRol = "1";
            }else if (UserType.getUserTypeId(userInfoJsonArray).equalsIgnoreCase(UserType.TYPE_FIELD)){
                mUserTyp = "owneruserid";
                mUserRol = "0";
            }
            String address = getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");
            mAddressTextView.setText(address);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Today's date in yyyy-MM-dd, paired with the default day key in mTimeType.
        SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd");
        mTime = format0.format(System.currentTimeMillis());

        // The five requests run concurrently and may complete in any order. Each callback updates
        // only its own views, so the order does not matter.
        queryParkingInfo();
        queryTotalOperatorByTime();
        queryBeaseTotalOperatorByTime();
        queryLeaseTotalOperatorByTime();
        // Page "1" makes the response replace the list rather than append to it.
        queryParkingLockOperatorList("1");
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent it = new Intent(this, SelectorTimeActivity.class);
        startActivityForResult(it, SelectorTimeActivity.REQUEST_GET_DAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.selectorTimeImageView:
                Intent it = new Intent(this, SelectorTimeActivity.class);
                startActivityForResult(it, SelectorTimeActivity.REQUEST_GET_DAY);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the period selector is handled. A cancelled selection
        // leaves the period and all shown figures unchanged.
        if (resultCode==RESULT_OK&&requestCode==SelectorTimeActivity.REQUEST_GET_DAY){
            String time = data.getStringExtra(SelectorTimeActivity.TIME_RESULT);
            String timeType = data.getStringExtra(SelectorTimeActivity.TIME_TYPE);
            // mTime is replaced before the type check. If the returned type matches none of the
            // three, the new value is sent under the previous key.
            mTime = time;
            if (timeType.equalsIgnoreCase(TimeType.DAY)){
                mTimeType = "creationYearMonthDay";
            }else if (timeType.equalsIgnoreCase(TimeType.MONTH)){
                mTimeType = "creationYearMonth";
            }else if (timeType.equalsIgnoreCase(TimeType.YEAR)){
                mTimeType = "creationYear";
            }

            // The space info query is not rerun here, because it has no period parameter.
            queryTotalOperatorByTime();
            queryBeaseTotalOperatorByTime();
            queryLeaseTotalOperatorByTime();
            queryParkingLockOperatorList("1");
        }
    }

    /**
     * A nonzero fault status shows the fault icon whatever the order state. With status 0, order
     * state 1 shows bespeak, 2 and 11 show lease, and every other value shows free through the
     * initial default. For example, (2, 0) gives lease and (1, 3) gives fault.
     */
    private int getStateImageResId(int orderstatus,int status){
        int res = R.drawable.ic_parking_lot_state_free;
        if (status==0){
            switch (orderstatus){
                case 1:res = R.drawable.ic_parking_lot_state_bespeak;break;
                case 2:
                case 11:
                    res = R.drawable.ic_parking_lot_state_lease;break;
                case 0:
                case 3:
                case 4:
                case 5:
                case 12:
                    res = R.drawable.ic_parking_lot_state_free;break;
            }
        }else {
            res = R.drawable.ic_parking_lot_state_fault;
        }
        return res;
    }

    /**
     * Text counterpart of getStateImageResId, with the same mapping. Both must change together, or
     * the icon and label will disagree.
     */
    private String getStateText(int orderstatus,int status){
        String state = getString(R.string.parking_lot_state_free_ing);
        if (status==0){
            switch (orderstatus){
                case 1:state = getString(R.string.parking_lot_state_bespeak_ing);break;
                case 2:
                case 11:
                    state = getString(R.string.parking_lot_state_lease_ing);break;
                case 0:
                case 3:
                case 4:
                case 5:
                case 12:
                    state = getString(R.string.parking_lot_state_free_ing);break;
            }
        }else {
            state = getString(R.string.parking_lot_state_fault_ing);
        }
        return state;
    }

    private void queryParkingInfo(){
        ServiceApi.getParkingInfoOnId(mParkingLockId, new Callback() {
            // Network failures are dropped silently, and the header views keep whatever they
            // showed before.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the callback thread. Only view changes are
                    // posted, because views may be touched only on the main thread.
                    JSONObject json = new JSONObject(response.body().string());
                    // With no "record" object, obj is null, and the exception it causes inside run
                    // is caught and printed there, leaving the header unchanged.
                    final JSONObject obj = json.optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mNameTextView.setText(obj.optString("parkinglotname"));
                                mStateImageView.setBackgroundResource(getStateImageResId(obj.optInt("orderprocess"),
                                        obj.optInt("parkinglockfaultstatus")));
                                mStateTextView.setText(getStateText(obj.optInt("orderprocess"),
                                        obj.optInt("parkinglockfaultstatus")));
                                mPositionTextView.setText(obj.optString("serialnumber"));
                                mNumberTextView.setText(obj.optString("parkinglockcode"));
                                // Both proportion labels show the same operatorprofitsharing
                                // value, followed by a percent sign.
                                mBespeakProportionTextView.setText(obj.optString("operatorprofitsharing")+"%");
                                mLeaseProportionTextView.setText(obj.optString("operatorprofitsharing")+"%");
                                // Fault status 0 hides the right-hand image and uses black state
                                // text. Any other value shows the image and colours the text red.
                                if (obj.optInt("parkinglockfaultstatus")==0){
                                    mRightImageView.setVisibility(View.GONE);
                                    mStateTextView.setTextColor(Color.BLACK);
                                }else {
                                    mRightImageView.setVisibility(View.VISIBLE);
                                    mStateTextView.setTextColor(Color.RED);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The outer catch covers reading and parsing the body. It prints the error and
                    // reports it by email under a fixed subject.
                    EmailUtil.sendEmailException("根据编号查询车位信息",e);
                }
            }
        });
    }

    /**
     * Total over all record types, because no "type" key is sent. The presence of "totalamount"
     * alone decides the layout: a response such as {} hides the money and detail sections, shows
     * the no-earnings section, and sets the total to "0" plus the currency.
     */
    private void queryTotalOperatorByTime(){
        Map<String,String> agrs = new HashMap<>();
        agrs.put("userid", User.get(this).getUserId());
        agrs.put("userrole", mUserRol);
        agrs.put("parkingspaceid", mParkingLockId);
        agrs.put(mTimeType, mTime);

        ServiceApi.queryTotalOperator(agrs, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.has("totalamount")){
                                mOperatorMoneyRelativeLayout.setVisibility(View.VISIBLE);
                                mOperatorNoLinearLayout.setVisibility(View.GONE);
                                mDetailRelativeLayout.setVisibility(View.VISIBLE);
                                mTotalMoneyTextView.setText(json.optString("totalamount")+getString(R.string.parking_lot_operator_rmb));
                            }else {
                                mOperatorMoneyRelativeLayout.setVisibility(View.GONE);
                                mOperatorNoLinearLayout.setVisibility(View.VISIBLE);
                                mDetailRelativeLayout.setVisibility(View.GONE);
                                mTotalMoneyTextView.setText("0"+getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询总收益",e);
                }
            }
        });
    }

    /**
     * Same query as the total, with type "0", the value the list adapter labels as bespeak. Only
     * the bespeak amount view changes, and it falls back to "0" plus the currency when
     * "totalamount" is absent.
     */
    private void queryBeaseTotalOperatorByTime(){
        Map<String,String> agrs = new HashMap<>();
        agrs.put("userid", User.get(this).getUserId());
        agrs.put("userrole", mUserRol);
        agrs.put("parkingspaceid", mParkingLockId);
        agrs.put(mTimeType, mTime);
        agrs.put("type", "0");

        ServiceApi.queryTotalOperator(agrs, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.has("totalamount")){
                                mBespeakMonetTextView.setText(json.optString("totalamount")+
                                        getString(R.string.parking_lot_operator_rmb));
                            }else {
                                mBespeakMonetTextView.setText("0"+
                                        getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询总收益",e);
                }
            }
        });
    }

    /**
     * Same query with type "1", covering lease records. Only the lease amount view is updated,
     * with the same "0" fallback.
     */
    private void queryLeaseTotalOperatorByTime(){
        Map<String,String> agrs = new HashMap<>();
        agrs.put("userid", User.get(this).getUserId());
        agrs.put("userrole", mUserRol);
        agrs.put("parkingspaceid", mParkingLockId);
        agrs.put(mTimeType, mTime);
        agrs.put("type", "1");

        ServiceApi.queryTotalOperator(agrs, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.has("totalamount")){
                                mLeaseMonetTextView.setText(json.optString("totalamount")+
                                        getString(R.string.parking_lot_operator_rmb));
                            }else {
                                mLeaseMonetTextView.setText("0"+
                                        getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询总收益",e);
                }
            }
        });
    }

    /**
     * Fetches one page of ten records for the current space, role and period. Only page "1" is
     * requested in this class, and that page replaces the list; any other page would be appended
     * to it.
     */
    private void queryParkingLockOperatorList(final String page){
        Map<String,String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("pagesize", "10");
        args.put("page", page);
        args.put("parkingspaceid", mParkingLockId);
        args.put("userrole", mUserRol);
        args.put(mTimeType, mTime);

        ServiceApi.queryParkingLockOperatorList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // optJSONArray gives null when "records" is missing or is not an array, and
                    // the null check below handles that case.
                    final JSONArray array = json.optJSONArray("records");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first page replaces mList. A null or empty records array then
                            // leaves it empty, and the list is still refreshed.
                            if ("1".equals(page)){
                                mList.clear();
                            }
                            if (array!=null&&array.length()>0){
                                for (int i=0;i<array.length();i++){
                                    mList.add(array.optJSONObject(i));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询单个停车场收益列表",e);
                }
            }
        });
    }

    /**
     * Returns the time from time1 to time2 as hours and minutes, with whole days folded into
     * hours. For example, 1 day 2 h 5 min 30 s is 93,930,000 ms: days = 1, hours = 2, minutes = 5,
     * and hours becomes 26, giving "26" hour "5" minute. Exactly 3 h gives "3" hour, and 45 min
     * gives "45" minute. Leftover seconds are cut off by integer division. When either string
     * fails to parse, "0" minute is returned.
     */
    private String getTimeLong(String time1,String time2){
        String startAndEnd = "0"+getString(R.string.parking_lock_operator_minute);
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d1 = simpleDateFormat.parse(time1);
            Date d2 = simpleDateFormat.parse(time2);
            long diff = d2.getTime() - d1.getTime();
            // 1000*60*60*24 is 86,400,000, which fits in an int before being widened in the long
            // arithmetic.
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
            // Days are folded into hours so that stays longer than a day still read as hours, for
            // example 26 h instead of 1 day 2 h.
            if (days>0){
                hours = 24*days+hours;
            }
            if (hours>0){
                if (minutes>0){
                    startAndEnd = hours+getString(R.string.parking_lock_operator_hour)+minutes+
                            getString(R.string.parking_lock_operator_minute);
                }else {
                    startAndEnd = hours+getString(R.string.parking_lock_operator_hour);
                }
            }else {
                startAndEnd = minutes+getString(R.string.parking_lock_operator_minute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startAndEnd;
    }

    /**
     * Holds the five row TextViews, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    class ViewHolder{
        TextView moneyTextView;
        TextView proportionTextView;
        TextView typeTextView;
        TextView timeLongTextView;
        TextView timeStartAndEndTextView;
    }
}
