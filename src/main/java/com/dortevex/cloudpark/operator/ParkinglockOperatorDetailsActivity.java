/*
 * Shows one parking space's details, earnings totals and paged earnings records for the signed-in
 * user, filtered by a chosen day, month or year. onCreate reads the user type into a query key
 * (mUserTyp) and a role code (mUserRol), then starts five parallel ServiceApi requests: space
 * info, overall total, reservation total, lease total and page 1 of the records. Each callback
 * parses JSON on the network thread and updates views through runOnUiThread. The list loads more
 * pages on pull-up and restarts from page 1 on pull-down, using mGeneration to drop stale
 * responses. Choosing a new period in SelectorTimeActivity re-runs the totals and the list.
 */
package com.dortevex.cloudpark.operator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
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

public class ParkinglockOperatorDetailsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mNameTextView;
    private TextView mStateTextView;
    private ImageView mStateImageView;
    private ImageView mRightImageView;
    private TextView mPositionTextView;
    private TextView mNumberTextView;
    private TextView mAddressTextView;
    private RelativeLayout mOperatorMoneyRelativeLayout;
    private LinearLayout mOperatorNoLinearLayout;
    private TextView mBespeakMonetTextView;
    private TextView mBespeakProportionTextView;
    private TextView mLeaseMonetTextView;
    private TextView mLeaseProportionTextView;
    private TextView mTotalMoneyTextView;
    private RelativeLayout mDetailRelativeLayout;
    private ImageView mSelectorTimeImageView;
    private PullToRefreshListView mListView;

    /**
     * Space id from the launching intent; sent as "parkingspaceid" in every query and as the id
     * for the details lookup.
     */
    private String mParkingLockId;
    /**
     * Request key under which the user's id is sent, chosen in onCreate from the user type; stays
     * null if no known type matches.
     */
    private String mUserTyp;//区分传参 owneruserid operatoruserid
    /**
     * Request key for the period filter; mTime is sent under it. Starts as the day key because
     * mTime starts as today's date.
     */
    private String mTimeType = "creationYearMonthDay";//区分传参：creationYearMonthDay creationYearMonth creationYear
    /**
     * Role code set alongside mUserTyp ("1", "0", "6" or "5"); it picks which profit and sharing
     * fields the header and rows show.
     */
    private String mUserRol;
    /**
     * Period value sent with mTimeType: today's "yyyy-MM-dd" at start, then whatever
     * SelectorTimeActivity returns.
     */
    private String mTime;
    /**
     * Formats row start and end times to the minute for display.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Formats lease times with seconds so getTimeLong can parse them back with the same pattern.
     */
    private SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Page count, not a record count: getPageTotal turns the server's "total" into pages of 10.
     */
    private int mToltal;
    /**
     * Highest page loaded so far; starts at 0, is raised from each response's "page" field and is
     * reset to 1 on reload.
     */
    private int mLastPage;
    /**
     * True while a next-page request is outstanding.
     */
    private volatile boolean mIsLoadingMore;
    /**
     * Bumped on every pull-down reload; responses to requests sent before it are ignored.
     */
    private int mGeneration;

    /**
     * Rows in display order; pages are appended as they arrive and only the UI thread changes the
     * list.
     */
    private List<JSONObject> mList = new ArrayList<>();
    /**
     * Builds each record row from mList, reusing recycled views through ViewHolder so findViewById
     * runs only when a new row is inflated.
     */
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
            // A null convertView means there is no recycled row, so a new one is inflated and its
            // views are cached in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_parking_lock_operator, null);
                holder = new ViewHolder();
                holder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
                holder.proportionTextView = (TextView) convertView.findViewById(R.id.proportionTextView);
                holder.typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
                holder.timeLongTextView = (TextView) convertView.findViewById(R.id.timeLongTextView);
                holder.timeStartAndEndTextView = (TextView) convertView.findViewById(R.id.timeStartAndEndTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Money and sharing percentage come from role-specific fields of the record, with the
            // currency string and "%" appended.
            JSONObject jo = mList.get(position);
            if (mUserRol == "0") {
                holder.moneyTextView.setText(jo.optString("ownerprofit") + getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(jo.optString("ownerprofitsharing") + "%");
            } else if (mUserRol == "1") {
                holder.moneyTextView.setText(jo.optString("operatorprofit") + getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(jo.optString("operatorprofitsharing") + "%");
            } else if (mUserRol == "5") {
                holder.moneyTextView.setText(jo.optString("citypartnerprofit") + getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(jo.optString("citypartnerProfitfit") + "%");
            } else if (mUserRol == "6") {
                holder.moneyTextView.setText(jo.optString("propertyprofit") + getString(R.string.parking_lot_operator_rmb));
                holder.proportionTextView.setText(jo.optString("propertyprofitsharing") + "%");
            }

            // Record type 0 is a reservation; every other value is shown as a lease.
            holder.typeTextView.setText(jo.optInt("type") == 0 ? getString(R.string.parking_lock_operator_type_bespeak) : getString(R.string.operator_order_list_operator_lease));
            if (jo.optInt("type") == 0) {
                // The end of a reservation is modificationtime plus appointmentduration minutes
                // converted to milliseconds; for example, 30 minutes adds 30*60*1000 = 1,800,000
                // ms.
                holder.timeStartAndEndTextView.setText(mFormat.format(jo.optLong("creationtime")) + "~" + mFormat.format(jo.optLong("modificationtime") + jo.optLong("appointmentduration") * 60 * 1000));
                holder.timeLongTextView.setText(jo.optString("appointmentduration") + "分");
            } else {
                // A lease shows its rent start and end, and its length comes from getTimeLong on
                // the same two times formatted with seconds.
                holder.timeStartAndEndTextView.setText(mFormat.format(jo.optLong("rentstarttime")) + "~" + mFormat.format(jo.optLong("rentendtime")));
                String time = mFormat1.format(jo.optLong("rentstarttime"));
                String time2 = mFormat1.format(jo.optLong("rentendtime"));
                holder.timeLongTextView.setText(getTimeLong(time, time2));
            }
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar's right button and selectorTimeImageView both open the period picker.
        setContentView(R.layout.activity_parkinglock_operator);
        setToolBarTitle(R.string.parking_lock_operator_title);
        setRightButtonResource(R.drawable.ic_operator_time_selector_icon);
        // The intent supplies the space id, and later the address; without them the queries run
        // with a null id.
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
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH turns on pull-down reload and pull-up load-more, which onRefresh tells apart by the
        // current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // A next page is asked for only while pages remain and no other load-more
                        // is in flight. mIsLoadingMore is set before the call and cleared by the
                        // response, failure or parse error.
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryParkingLockOperatorList(Integer.toString(mLastPage + 1));
                        }
                        // The refresh indicator closes after 2 seconds whether or not a request
                        // was sent or has answered.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // Reload resets paging and empties the list before asking for page 1.
                        // Bumping mGeneration makes responses from earlier requests return without
                        // touching the new list.
                        mLastPage = 1;
                        mList.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        queryParkingLockOperatorList("1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        // The pull label follows the current direction, so pull-up and pull-down show different
        // prompts.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });

        mSelectorTimeImageView.setOnClickListener(this);

        try {
            // The user type is read from the stored user info and mapped to a request key and role
            // code. This must happen before any query, because each query uses mUserTyp as a map
            // key.
            JSONArray ja = new JSONArray(User.get(this).getUserInfo());
            if (UserType.getUserTypeId(ja).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                mUserTyp = "operatoruserid";
                mUserRol = "1";
            } else if (UserType.getUserTypeId(ja).equalsIgnoreCase(UserType.TYPE_FIELD)) {
                mUserTyp = "owneruserid";
                mUserRol = "0";
            } else if (UserType.getUserTypeId(ja).equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
                mUserTyp = "propertyuserid";
                mUserRol = "6";
            } else if (UserType.getUserTypeId(ja).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
                mUserTyp = "citypartneruserid";
                mUserRol = "5";
            }
            // The address is set inside the same try, so a failure while reading the user info
            // also leaves the address unset.
            String address = getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");
            mAddressTextView.setText(address);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The default period is today as "yyyy-MM-dd", which matches the initial
        // creationYearMonthDay filter.
        mTime = simpleDateFormat.format(System.currentTimeMillis());

        // The five requests run at once and finish in any order; each one updates only its own
        // views.
        queryParkingInfo();
        queryTotalOperatorByTime();
        queryBeaseTotalOperatorByTime();
        queryLeaseTotalOperatorByTime();
        queryParkingLockOperatorList("1");
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent it = new Intent(this, SelectorTimeActivity.class);
        // Same request code as onClick, so both entry points share one result path in
        // onActivityResult.
        startActivityForResult(it, SelectorTimeActivity.REQUEST_GET_DAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectorTimeImageView:
                Intent it = new Intent(this, SelectorTimeActivity.class);
                startActivityForResult(it, SelectorTimeActivity.REQUEST_GET_DAY);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the picker is handled; a cancel keeps the current period and
        // data.
        if (resultCode == RESULT_OK && requestCode == SelectorTimeActivity.REQUEST_GET_DAY) {
            String time = data.getStringExtra(SelectorTimeActivity.TIME_RESULT);
            String timeType = data.getStringExtra(SelectorTimeActivity.TIME_TYPE);
            mTime = time;
            // The picker's type is mapped to a filter key; an unknown type keeps the previous
            // mTimeType while mTime still changes.
            if (timeType.equalsIgnoreCase(TimeType.DAY)) {
                mTimeType = "creationYearMonthDay";
            } else if (timeType.equalsIgnoreCase(TimeType.MONTH)) {
                mTimeType = "creationYearMonth";
            } else if (timeType.equalsIgnoreCase(TimeType.YEAR)) {
                mTimeType = "creationYear";
            }
            // The totals and list are reloaded for the new period, but the space details are not,
            // since they do not depend on time. The list restarts at page 1 with an empty adapter.
            queryTotalOperatorByTime();
            queryBeaseTotalOperatorByTime();
            queryLeaseTotalOperatorByTime();
            mLastPage = 1;
            mList.clear();
            mAdapter.notifyDataSetChanged();
            queryParkingLockOperatorList("1");
        }
    }

    /**
     * Any nonzero fault status shows the fault icon whatever the order state. Otherwise process 1
     * shows reserved, 2 and 11 show leased, and any other value, including the listed 0, 3, 4, 5
     * and 12, falls back to free.
     */
    private int getStateImageResId(int orderprocess, int fault) {
        int id = R.drawable.ic_parking_lot_state_free;
        if (fault == 0) {
            switch (orderprocess) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 12:
                    id = R.drawable.ic_parking_lot_state_free;
                    break;
                case 1:
                    id = R.drawable.ic_parking_lot_state_bespeak;
                    break;
                case 2:
                case 11:
                    id = R.drawable.ic_parking_lot_state_lease;
                    break;
            }
        } else {
            id = R.drawable.ic_parking_lot_state_fault;
        }

        return id;
    }

    /**
     * Uses the same mapping as getStateImageResId, so the icon and the text always agree: fault
     * first, then 1 reserved, 2 or 11 leased, anything else free.
     */
    private String getStateText(int orderprocess, int fault) {
        String str = getString(R.string.parking_lot_state_free_ing);
        if (fault == 0) {
            switch (orderprocess) {
                case 0:
                case 3:
                case 4:
                case 5:
                case 12:
                    str = getString(R.string.parking_lot_state_free_ing);
                    break;
                case 1:
                    str = getString(R.string.parking_lot_state_bespeak_ing);
                    break;
                case 2:
                case 11:
                    str = getString(R.string.parking_lot_state_lease_ing);
                    break;
            }
        } else
            str = getString(R.string.parking_lot_state_fault_ing);
        return str;
    }

    //查询车位详情
    private void queryParkingInfo() {
        // Failures are ignored, so the header keeps its layout defaults if the details request
        // fails.
        ServiceApi.getParkingInfoOnId(mParkingLockId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                try {
                    JSONObject jo = new JSONObject(response.body().string());
                    // The space fields sit under "record"; if that is missing, obj is null and the
                    // UI update stops in the catch below.
                    final JSONObject obj = jo.optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                mNameTextView.setText(obj.optString("parkinglotname"));
                                mStateImageView.setBackgroundResource(getStateImageResId(obj.optInt("orderprocess"), obj.optInt("parkinglockfaultstatus")));
                                mStateTextView.setText(getStateText(obj.optInt("orderprocess"), obj.optInt("parkinglockfaultstatus")));

                                mPositionTextView.setText(obj.optString("serialnumber"));
                                mNumberTextView.setText(obj.optString("parkinglockcode"));

                                // The reservation and lease percentage views show the same sharing
                                // field. The final else covers every role other than "1", "0" and
                                // "6", including "5".
                                if (mUserRol.equalsIgnoreCase("1")) {
                                    mBespeakProportionTextView.setText(obj.optString("operatorprofitsharing") + "%");
                                    mLeaseProportionTextView.setText(obj.optString("operatorprofitsharing") + "%");
                                } else if (mUserRol.equalsIgnoreCase("0")) {
                                    mBespeakProportionTextView.setText(obj.optString("ownerprofitsharing") + "%");
                                    mLeaseProportionTextView.setText(obj.optString("ownerprofitsharing") + "%");
                                } else if (mUserRol.equalsIgnoreCase("6")) {
                                    mBespeakProportionTextView.setText(obj.optString("propertyprofitsharing") + "%");
                                    mLeaseProportionTextView.setText(obj.optString("propertyprofitsharing") + "%");
                                } else {
                                    mBespeakProportionTextView.setText(obj.optString("citypartnerProfitfit") + "%");
                                    mLeaseProportionTextView.setText(obj.optString("citypartnerProfitfit") + "%");
                                }

                                // A fault status other than 0 turns the state text red and shows
                                // rightImageView; status 0 hides it and uses black.
                                if (obj.optInt("parkinglockfaultstatus") == 0) {
                                    mRightImageView.setVisibility(View.GONE);
                                    mStateTextView.setTextColor(0xFF000000);
                                } else {
                                    mRightImageView.setVisibility(View.VISIBLE);
                                    mStateTextView.setTextColor(0xFFFF0000);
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


    //查询运营总金额
    private void queryTotalOperatorByTime() {
        // With no "type" entry the server total spans both reservations and leases; the two
        // methods below add "0" and "1" to split it.
        Map<String, String> agrs = new HashMap<>();
        agrs.put(mUserTyp, User.get(this).getUserId());
        agrs.put("parkingspaceid", mParkingLockId);
        agrs.put(mTimeType, mTime);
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
                            // A missing "totalamount" is treated as no earnings: the money and
                            // detail areas are hidden, the empty layout is shown, and the total
                            // reads 0.
                            if (json.has("totalamount")) {
                                mOperatorMoneyRelativeLayout.setVisibility(View.VISIBLE);
                                mOperatorNoLinearLayout.setVisibility(View.GONE);
                                mDetailRelativeLayout.setVisibility(View.VISIBLE);
                                mTotalMoneyTextView.setText(json.optString("totalamount") + getString(R.string.parking_lot_operator_rmb));
                            } else {
                                mOperatorMoneyRelativeLayout.setVisibility(View.GONE);
                                mOperatorNoLinearLayout.setVisibility(View.VISIBLE);
                                mDetailRelativeLayout.setVisibility(View.GONE);
                                mTotalMoneyTextView.setText("0" + getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //预约总金额
    private void queryBeaseTotalOperatorByTime() {
        Map<String, String> agrs = new HashMap<>();
        agrs.put(mUserTyp, User.get(this).getUserId());
        agrs.put("parkingspaceid", mParkingLockId);
        agrs.put(mTimeType, mTime);
        // Type "0" limits the total to reservations, matching the row type that the adapter labels
        // as reserved.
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
                            // A missing amount shows 0 rather than leaving an earlier value in
                            // place.
                            if (json.has("totalamount")) {
                                mBespeakMonetTextView.setText(json.optString("totalamount") + getString(R.string.parking_lot_operator_rmb));
                            } else {
                                mBespeakMonetTextView.setText("0" + getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //租赁总金额
    private void queryLeaseTotalOperatorByTime() {
        Map<String, String> agrs = new HashMap<>();
        agrs.put(mUserTyp, User.get(this).getUserId());
        agrs.put("parkingspaceid", mParkingLockId);
        agrs.put(mTimeType, mTime);
        // Type "1" limits the total to leases.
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
                            if (json.has("totalamount")) {
                                mLeaseMonetTextView.setText(json.optString("totalamount") + getString(R.string.parking_lot_operator_rmb));
                            } else {
                                mLeaseMonetTextView.setText("0" + getString(R.string.parking_lot_operator_rmb));
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //获取车位运营记录列表
    private void queryParkingLockOperatorList(String page) {
        Map<String, String> args = new HashMap<>();
        args.put(mUserTyp, User.get(this).getUserId());
        args.put("pagesize", "10");
        args.put("page", page);
        args.put("parkingspaceid", mParkingLockId);
        args.put(mTimeType, mTime);
        // Records the reload generation at send time; the UI callback compares it with the current
        // one to drop responses that belong to a list that was cleared since.
        final int generation = mGeneration;
        ServiceApi.queryParkingLockOperatorList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure only clears the load-more flag; the list is left as it is and the
                // refresh indicator still closes on its timer.
                mIsLoadingMore = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    final JSONArray array = json.optJSONArray("records");
                    // The page count is updated on the network thread before the generation check,
                    // from whichever response arrives.
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            // An empty or missing "records" array adds nothing and leaves
                            // mLastPage unchanged, so pull-up keeps asking for the same next page.
                            if (array != null && array.length() > 0) {
                                int page = json.optInt("page");
                                // mLastPage only moves forward, so a late reply for a lower page
                                // cannot lower it.
                                if (page > mLastPage)
                                    mLastPage = page;
                                for (int i = 0; i < array.length(); i++) {
                                    mList.add(array.optJSONObject(i));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsLoadingMore = false;
                }
            }
        });
    }

    /**
     * Rounds up to whole pages of 10, matching "pagesize": 25 gives 2 remainder 5, so 3; 20 gives
     * exactly 2; 0 gives 0.
     */
    private int getPageTotal(int t) {
        int to = t / 10;
        if (t % 10 > 0)
            to = to + 1;
        return to;
    }

    /**
     * Caches a row's five text views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView moneyTextView;
        TextView proportionTextView;
        TextView typeTextView;
        TextView timeLongTextView;
        TextView timeStartAndEndTextView;
    }

    //Date天数相减
    private String getTimeLong(String start, String to) {
        // The default "0 minutes" is returned only if parsing fails.
        String str = "0" + getString(R.string.parking_lock_operator_minute);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d2 = df.parse(start);
            Date d1 = df.parse(to);
            long diff = d1.getTime() - d2.getTime();//差值为毫秒
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
            // Days are not shown separately, so 2 days 3 hours shows as 51 hours.
            if (days > 0)
                hours = hours + 24 * days;
            if (hours > 0) {
                if (minutes > 0)
                    str = hours + getString(R.string.parking_lock_operator_hour) + minutes + getString(R.string.parking_lock_operator_minute);
                else
                    str = hours + getString(R.string.parking_lock_operator_hour);
            } else {
                // Under one hour, whole minutes are shown; a span shorter than a minute shows as 1
                // minute, not 0.
                if (minutes > 0)
                    str = minutes + getString(R.string.parking_lock_operator_minute);
                else
                    str = "1" + getString(R.string.parking_lock_operator_minute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
