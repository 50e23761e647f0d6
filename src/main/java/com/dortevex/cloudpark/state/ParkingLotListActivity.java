/*
 * Shows one parking lot's spaces and their locks as a paged list with pull-down reload and pull-up
 * next-page loading, filtered by the signed-in user's role. onCreate reads the lot id and header
 * text from the intent, works out the role, registers a receiver for lock status broadcasts and
 * requests lot info, and onResume then loads page 1. queryParkingList sends a role-specific
 * request for ten records, and its callback moves back to the UI thread to replace or extend
 * mParkinglocks and refresh the adapter. mGeneration and mIsLoadingMore keep stale or doubled page
 * loads out of the list. The adapter renders each raw JSON record: state from order and fault
 * codes, today's open hours (weekday taken from server time), battery and lever state.
 */
package com.dortevex.cloudpark.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.TimeUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingLotListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Address extra from the intent, shown in the header and forwarded to the details screen on
     * item click.
     */
    private String mAddress;
    /**
     * Starts as the device clock and is replaced by the server timestamp when getCurrentTime
     * answers; getTime takes the weekday from it, so rows drawn before that answer use the
     * device's day.
     */
    private long mTimestamp;
    private boolean mHasStart;
    /**
     * Parsed from the stored user info in onCreate; queryParkingList reads the role from it again
     * on every request.
     */
    private JSONArray mUserInfoArray;
    /**
     * True only for the operator role; the adapter shows the connection button on a row only when
     * this is set.
     */
    private boolean mIsOperator;
    /**
     * Set to the user id in onCreate for the field, property and partner roles; it stays empty for
     * any other role.
     */
    private String mFiledId = "";
    /**
     * Set to the user id in onCreate only for the operator role.
     */
    private String mOperatorId = "";
    //列表下拉刷新
    private int mLastPage;
    /**
     * Total page count, derived from the server's record total by getPageTotal; a pull-up loads
     * another page only while mLastPage is below it.
     */
    private int mToltal;
    /**
     * True while a next-page request is outstanding.
     */
    private volatile boolean mIsLoadingMore;
    /**
     * Bumped on every pull-down reload; responses to requests sent before it are ignored.
     */
    private int mGeneration;

    /**
     * Lot id from the intent, sent with both the list request and the lot info request.
     */
    private String mParkinglotid;

    private PullToRefreshListView mListView;
    /**
     * Raw JSON records backing the adapter, in server order with page 1 first. Clearing, appending
     * and patching by the receiver all happen on the main thread.
     */
    private List<JSONObject> mParkinglocks = new ArrayList<>();
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mTypeTextView;
    private TextView mUseTextView;
    /**
     * Reads mParkinglocks directly, so every change to that list must be followed by
     * notifyDataSetChanged before the ListView next lays out.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mParkinglocks.size();
        }

        @Override
        public Object getItem(int position) {
            return mParkinglocks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: a new row is inflated and its child views cached in a
            // ViewHolder tag, and a reused row takes the cached holder back instead of searching
            // the layout again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_parking_lot_state, null);
                holder.stateImageView = (ImageView) convertView.findViewById(R.id.stateImageView);
                holder.positionTextView = (TextView) convertView.findViewById(R.id.positionTextView);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                holder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
                holder.chargingPileTextView = (TextView) convertView.findViewById(R.id.chargingPileTextView);
                holder.bespokeTextView = (TextView) convertView.findViewById(R.id.bespokeTextView);
                holder.leaseTextView = (TextView) convertView.findViewById(R.id.leaseTextView);
                holder.openTimeTextView = (TextView) convertView.findViewById(R.id.openTimeTextView);
                holder.batteryTextView = (TextView) convertView.findViewById(R.id.batteryTextView);
                holder.chargingImageView = (ImageView) convertView.findViewById(R.id.chargingImageView);
                holder.stateTipTextView = (TextView) convertView.findViewById(R.id.stateTipTextView);
                holder.orderTimeTextView = (TextView) convertView.findViewById(R.id.orderTimeTextView);
                holder.connectionRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.connectionRelativeLayout);
                holder.bespeakTipRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bespeakTipRelativeLayout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = mParkinglocks.get(position);
            // A nonzero fault code takes precedence over the order process in both the icon and
            // the text, as getStateImageResId and getStateText each check fault first.
            holder.stateImageView.setBackgroundResource(getStateImageResId(item.optInt("orderprocess"), item.optInt("parkinglockfaultstatus")));
            holder.stateTextView.setText(getStateText(item.optInt("orderprocess"), item.optInt("parkinglockfaultstatus")));
            holder.positionTextView.setText(item.optString("serialnumber"));
            // getTime returns null for the end only when the day's period marks the space closed;
            // the start then holds the closed label and is shown alone, with no "~".
            String start = getTime(item, true);
            String end = getTime(item, false);
            if (end == null) {
                holder.openTimeTextView.setText(start);
            } else {
                holder.openTimeTextView.setText(start + "~" + end);
            }

            holder.chargingPileTextView.setText(item.optInt("havechargingpile") == 1 ? getString(R.string.parkinglock_list_has_charging_pile) : getString(R.string.parkinglock_list_no_charging_pile));
            holder.chargingImageView.setVisibility(item.optInt("havechargingpile") == 1 ? View.VISIBLE : View.GONE);
            holder.bespokeTextView.setText(item.optString("appointtimes"));
            holder.leaseTextView.setText(item.optString("renttimes"));
            holder.bespeakTipRelativeLayout.setVisibility(item.optInt("canappoint") == 1 ? View.VISIBLE : View.GONE);

            // A record with a null or empty lock MAC counts as having no bound lock: battery shows
            // 0% in grey and the fixed label replaces both the lock code and the lever state.
            if (item.isNull("parkinglockmac") || item.optString("parkinglockmac").equalsIgnoreCase("")) {
                holder.batteryTextView.setText("0%");
                holder.batteryTextView.setTextColor(0xFF59615B);
                holder.stateTipTextView.setText("未绑定");
                holder.numberTextView.setText("未绑定");
            } else {
                int bat = item.optInt("parkinglockbatterypower");
                holder.batteryTextView.setText(bat + "%");
                // Battery at 15% or below is drawn in red, above it in the normal grey; for
                // example 15 is red and 16 is grey.
                if (bat <= 15) {
                    holder.batteryTextView.setTextColor(0xFFFF0000);
                } else {
                    holder.batteryTextView.setTextColor(0xFF59615B);
                }
                holder.numberTextView.setText(item.optString("parkinglockcode"));
                // Lever status 1 picks the first label; any other value, including a missing
                // field, picks the second.
                holder.stateTipTextView.setText(item.optInt("parkinglockleverstatus") == 1 ? "升起" : "降下");
            }

            // The connection button needs a bound lock and an operator user, and is also hidden
            // while the order process is 1, 2 or 11, the codes that getStateImageResId maps to
            // bespeak and lease.
            if (item.isNull("parkinglockmac") || item.optString("parkinglockmac").equalsIgnoreCase("") || !mIsOperator) {
                holder.connectionRelativeLayout.setVisibility(View.GONE);
            } else {
                if (item.optInt("orderprocess") == 1 || item.optInt("orderprocess") == 2 || item.optInt("orderprocess") == 11) {
                    holder.connectionRelativeLayout.setVisibility(View.GONE);
                } else {
                    holder.connectionRelativeLayout.setVisibility(View.VISIBLE);
                }
            }

            // Process 1 shows the appointment duration; 2 and 11 show the rent duration; any other
            // code hides the time.
            if (item.optInt("orderprocess") == 1) {
                holder.orderTimeTextView.setVisibility(View.VISIBLE);
                holder.orderTimeTextView.setText(getLeaseTimeText(item.optInt("appointmentduration")));
            } else if (item.optInt("orderprocess") == 2 || item.optInt("orderprocess") == 11) {
                holder.orderTimeTextView.setVisibility(View.VISIBLE);
                holder.orderTimeTextView.setText(getLeaseTimeText(item.optInt("rentduration")));
            } else {
                holder.orderTimeTextView.setVisibility(View.GONE);
            }

            // The record is stored as the button's tag so that the single shared listener can tell
            // which row was clicked.
            holder.connectionRelativeLayout.setTag(item);
            holder.connectionRelativeLayout.setOnClickListener(mConnectionClick);

            return convertView;
        }
    };

    private View.OnClickListener mConnectionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject json = (JSONObject) v.getTag();
            // The MAC is upper-cased before it is passed on; the lock code travels as the name and
            // the header's address text as the address.
            String mac = json.optString("parkinglockmac").toUpperCase();
            String address = json.optString("parkinglotname");
            String code = json.optString("parkinglockcode");
            Intent it = new Intent(ParkingLotListActivity.this, ParkingLockStateConnectionActivity.class);
            it.putExtra("com.dortevex.EXTRA_JID", mac);
            it.putExtra("com.dortevex.EXTRA_NAME", code);
            it.putExtra("com.dortevex.EXTRA_ADDRESS", mAddressTextView.getText().toString().trim());
            startActivity(it);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lot_state);
        setToolBarTitle(R.string.parking_lot_state_title);
        // The device clock covers the time until the server time request answers; getCurrentTime
        // overwrites it from a network thread.
        mTimestamp = System.currentTimeMillis();
        getCurrentTime();
        mAddress = getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");
        String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
        mParkinglotid = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_LOTID");
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mUseTextView = (TextView) findViewById(R.id.useTextView);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mNameTextView.setText(name);
        mAddressTextView.setText(mAddress);
        //列表刷新---START
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        //设置下拉标签
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        //刷新监听
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    //上拉加载
                    case PULL_FROM_END:
                        //如果当前页数小于总页数，执行加载
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryParkingList(Integer.toString(mLastPage + 1));
                        }
                        //2s后收起刷新
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2 * 1000);
                        break;
                    //当Pull To 为下拉刷新时
                    case PULL_FROM_START:
                        // Clearing the list and bumping mGeneration together means records from
                        // any request sent before this reload are dropped in its UI runnable
                        // instead of mixing into the new list.
                        mParkinglocks.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 1;
                        queryParkingList("1");
                        break;
                    default:
                        break;
                }
            }
        });
        //内容刷新事件
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    //当Pull To 为上拉加载
                    case PULL_FROM_END:
                        // Swaps the pull label to match the direction the user is pulling in.
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    //当Pull To 为下拉刷新
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    default:
                        break;
                }

            }
        });
        //列表刷新---END
        mHasStart = false;
        try {
            // The role decides the flags; if parsing the user info throws, the trace is printed
            // and mIsOperator and both ids keep their defaults.
            mUserInfoArray = new JSONArray(User.get(this).getUserInfo());
            if (UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                mOperatorId = User.get(this).getUserId();
                mIsOperator = true;
            } else if (UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_FIELD)
                    || UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_PROPERTY)
                    || UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
                mFiledId = User.get(this).getUserId();
                mIsOperator = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listens for the order and status broadcasts; the receiver is paired with
        // unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
        filter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
        registerReceiver(mOrderReceiver, filter);

        queryParkingInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so this is where the first page is requested; returning
        // from the details or connection screen reloads page 1 in the same way.
        mParkinglocks.clear();
        mAdapter.notifyDataSetChanged();
        mLastPage = 1;
        queryParkingList("1");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the details screen with the clicked record's lot, map and space ids plus this
        // screen's address.
        JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
        String parkingLotId = item.optString("parkinglotid");
        String mapId = item.optString("parkinglotmapid");
        String parkingId = item.optString("parkingspaceid");
        Intent it = new Intent(this, ParkingLockStateDetailsActivity.class);
        it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkingLotId);
        it.putExtra("com.dortevex.EXTRA_ADDRESS", mAddress);
        it.putExtra("com.dortevex.EXTRA_MAP_ID", mapId);
        it.putExtra("com.dortevex.EXTRA_PARKING_ID", parkingId);
        startActivity(it);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so it is not left registered after the
        // activity is destroyed.
        unregisterReceiver(mOrderReceiver);
    }

    private void getCurrentTime() {
        // A failed request leaves mTimestamp at the device clock; on success the new value only
        // affects rows bound after that point.
        ServiceApi.getCurrentTime(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    mTimestamp = json.optLong("timestamp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void queryParkingList(String page) {
        // The page size of 10 must match the divisor in getPageTotal, or the page count and the
        // pull-up limit drift apart.
        Map<String, String> args = new HashMap<>();
        args.put("parkinglotid", mParkinglotid);
        args.put("pagesize", "10");
        args.put("userrole", "1");
        args.put("page", page);

        // Each role sends the user id under its own key; a user whose role matches none of these
        // four sends no user filter.
        if (UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
            args.put("operatoruserid", User.get(this).getUserId());
        } else if (UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_FIELD)) {
            args.put("owneruserid", User.get(this).getUserId());
        } else if (UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
            args.put("propertyprofitsharing", User.get(this).getUserId());
        } else if (UserType.getUserTypeId(mUserInfoArray).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
            args.put("citypartnerprofitsharing", User.get(this).getUserId());
        }
        // Whether this is page 1 and the current generation are captured now, so the callback can
        // decide whether to replace the list and whether its result is still wanted.
        final boolean firstPage = "1".equals(page);
        final int generation = mGeneration;
        ServiceApi.getParkingList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure clears the in-flight flag so a later pull-up can try again.
                mIsLoadingMore = false;
                // Failure clears the loading flag and closes the spinner. The list keeps whatever
                // it held before.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("地锁列表数据", "地锁列表数据=" + json);
                    //总页数
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A response to a request sent before the latest pull-down reload is
                            // discarded here.
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            JSONArray items = json.optJSONArray("records");
                            //获取本页页码
                            //主要当加载多次，提供本页页码
                            if (items != null && items.length() > 0) {
                                int page = json.optInt("page");
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }
                            }
                            // Page 1 replaces the list. Records of later pages are appended.
                            if (firstPage) {
                                mParkinglocks.clear();
                            }
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.optJSONObject(i);
                                    mParkinglocks.add(item);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            //正在刷新则收起
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取停车场车位", e);
                    mIsLoadingMore = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }
        });
    }

    //获取总页数
    private int getPageTotal(int t) {
        // Rounds the record count up to whole pages of ten: 25 gives 2 with remainder 5, so 3; 20
        // gives 2; 0 gives 0, which blocks every pull-up load because mLastPage 1 is not below 0.
        int total = t / 10;
        if (t % 10 > 0) {
            total++;
        }
        return total;
    }

    private void queryParkingInfo() {
        // Requests the lot's details by id; network failures are ignored and parse errors are
        // reported through EmailUtil.
        ServiceApi.queryParkingInfo(mParkinglotid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject object = new JSONObject(response.body().string()).optJSONObject("record");
                    if (object != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("停车场车位信息", e);
                }
            }
        });
    }

    /**
     * Status broadcasts patch the matching record in place. onReceive runs on the main thread, so
     * changing mParkinglocks here does not race with the adapter.
     */
    private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.dortevex.umeng.EXTRA_STATUS_DATA":
                        // Battery, lock and MAC arrive as string extras; a non-numeric or missing
                        // value throws, the catch below prints it, and nothing in the list
                        // changes.
                        int bat = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_BATTERY"));
                        int lock = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_LOCK"));
                        String mac = intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_MAC").toUpperCase();
                        // Only the first record whose MAC matches, ignoring case, is updated; if
                        // no record matches, the adapter is refreshed with nothing changed.
                        for (int i = 0; i < mParkinglocks.size(); i++) {
                            String mac1 = mParkinglocks.get(i).optString("parkinglockmac");
                            if (mac1 != null && mac1.equalsIgnoreCase(mac)) {
                                // Values are put back as strings; getView reads them with optInt,
                                // which turns numeric strings back into numbers.
                                mParkinglocks.get(i).put("parkinglockbatterypower", bat + "");
                                mParkinglocks.get(i).put("parkinglockleverstatus", lock + "");
                                break;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    case "com.dortevex.umeng.EXTRA_ORDER_DATA":
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Joins the first two values from OrderUtil.getTimes with the hour and minute labels, leaving
     * out any part that is zero; if both are zero the result is empty.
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

    /**
     * A nonzero fault gives the fault icon; otherwise 1 gives bespeak, 2 and 11 give lease, and 0,
     * 3, 4, 5, 12 and any unlisted code keep the free icon.
     */
    private int getStateImageResId(int state, int fault) {
        int resId = R.drawable.ic_parking_lot_state_free;
        if (fault != 0) {
            resId = R.drawable.ic_parking_lot_state_fault;
        } else {
            switch (state) {
                case 0:
                case 12:
                case 5:
                case 4:
                case 3:
                    resId = R.drawable.ic_parking_lot_state_free;
                    break;
                case 1:
                    resId = R.drawable.ic_parking_lot_state_bespeak;
                    break;
                case 11:
                case 2:
                    resId = R.drawable.ic_parking_lot_state_lease;
                    break;
            }
        }
        return resId;
    }

    /**
     * Fault codes 1 to 4 and 10 to 12 each have their own label and any other nonzero fault gets
     * the generic fault text; with no fault the text follows the same grouping as the icon.
     */
    private String getStateText(int state, int fault) {
        String str = getString(R.string.parking_lot_state_free_ing);
        if (fault != 0) {
            switch (fault) {
                case 1:
                    str = "状态异常";
                    break;
                case 2:
                    str = "堵转状态";
                    break;
                case 3:
                    str = "倾斜状态";
                    break;
                case 4:
                    str = "红外遮挡";
                    break;
                case 10:
                    str = "限位异常";
                    break;
                case 11:
                    str = "上限位异常";
                    break;
                case 12:
                    str = "下限位异常";
                    break;
                default:
                    str = getString(R.string.parking_lot_state_fault_ing);
                    break;
            }
        } else {
            switch (state) {
                case 0:
                case 12:
                case 5:
                case 4:
                case 3:
                    str = getString(R.string.parking_lot_state_free_ing);
                    break;
                case 1:
                    str = getString(R.string.parking_lot_state_bespeak_ing);
                    break;
                case 11:
                case 2:
                    str = getString(R.string.parking_lot_state_lease_ing);
                    break;
            }
        }
        return str;
    }

    /**
     * TimeUtil.getWeek is expected to give 1 to 7, each picking that day's open-period field; any
     * other value leaves the empty result.
     */
    private String getTime(JSONObject item, boolean isStart) {
        String time = "";
        int week = TimeUtil.getWeek(mTimestamp);
        switch (week) {
            case 1:
                time = getTimeDetails(item.optString("openperiodmon"), isStart);
                break;
            case 2:
                time = getTimeDetails(item.optString("openperiodtue"), isStart);
                break;
            case 3:
                time = getTimeDetails(item.optString("openperiodweb"), isStart);
                break;
            case 4:
                time = getTimeDetails(item.optString("openperiodthu"), isStart);
                break;
            case 5:
                time = getTimeDetails(item.optString("openperiodfri"), isStart);
                break;
            case 6:
                time = getTimeDetails(item.optString("openperiodsat"), isStart);
                break;
            case 7:
                time = getTimeDetails(item.optString("openperiodsun"), isStart);
                break;
        }
        return time;
    }

    /**
     * The period is a comma list of numbers. A leading 0 with at most two entries means closed
     * (start gets the label, end gets null); a leading 0 with more entries takes the second entry
     * as the start. The last entry is always the end. A non-numeric entry is caught and the empty
     * result is returned.
     */
    private String getTimeDetails(String time, boolean isStart) {
        String str = "";
        try {
            String[] strs = time.split(",");
            int start = Integer.valueOf(strs[0]);
            if (start == 0) {
                if (strs.length <= 2) {
                    return isStart ? "未开放" : null;
                }
                start = Integer.valueOf(strs[1]);
            }
            int end = Integer.valueOf(strs[strs.length - 1]);
            // Entries are shown one lower as hours, the start at :00 and the end at :59; for
            // example "9,10,11" gives "08:00" and "10:59", shown as "08:00~10:59".
            if (isStart) {
                // Values up to 10 become hours 0 to 9 and get a leading zero, so 10 gives "09:00"
                // while 11 gives "10:00".
                if (start <= 10) {
                    str = "0" + (start - 1) + ":00";
                } else {
                    str = (start - 1) + ":00";
                }
            } else {
                if (end <= 10) {
                    str = "0" + (end - 1) + ":59";
                } else {
                    str = (end - 1) + ":59";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById; each row stores its holder
     * as the row view's tag.
     */
    class ViewHolder {
        RelativeLayout connectionRelativeLayout, bespeakTipRelativeLayout;
        ImageView stateImageView, chargingImageView;
        TextView positionTextView, numberTextView, stateTextView, chargingPileTextView,
                bespokeTextView, leaseTextView, openTimeTextView, batteryTextView, stateTipTextView, orderTimeTextView;
    }
}
