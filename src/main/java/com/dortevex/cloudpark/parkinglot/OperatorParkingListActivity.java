/*
 * Lists the operator's investor parking locks in a pull-to-refresh list, loaded ten rows per page
 * through ServiceApi.queryFaultParkList, and lets the operator unbind a lock's investor. A pull
 * down clears the rows and reloads page 1, bumping mGeneration so that replies to older requests
 * are dropped. A pull up asks for the next page only while pages remain and no other page request
 * is pending. Replies are applied on the UI thread by appending JSON rows to mParkinglocks, which
 * the adapter draws directly. A receiver registered in onCreate and unregistered in onDestroy
 * patches battery and lever fields of a matching row from status broadcasts.
 */
package com.dortevex.cloudpark.parkinglot;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.widget.MyProgressDialog;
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

/**
 * 投资车位锁列表
 */
public class OperatorParkingListActivity extends BaseActivity {

    private PullToRefreshListView mListView;
    /**
     * Rows exactly as received from the server, in arrival order; the adapter reads this list
     * directly, so each change here is made on the UI thread and followed by notifyDataSetChanged.
     */
    private List<JSONObject> mParkinglocks = new ArrayList<>();
    /**
     * Highest page number appended so far; it is 0 until the first reply and is reset to 1 on each
     * reload, then only moves forward.
     */
    private int mLastPage;
    /**
     * A count of pages, not records, derived by getPageTotal from the "total" of the latest
     * accepted reply; a pull up fetches more only while mLastPage is below it.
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
     * Renders one row per JSONObject in mParkinglocks, with position doubling as the item id.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Views are inflated only when no recycled view is offered; otherwise the cached
                // ViewHolder in the tag is reused, so every field below must be set on each call.
                convertView = getLayoutInflater().inflate(R.layout.item_operator_parking_list, null);
                holder = new ViewHolder();
                holder.stateImageView = (ImageView) convertView.findViewById(R.id.stateImageView);
                holder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                holder.bespokeTextView = (TextView) convertView.findViewById(R.id.bespokeTextView);
                holder.stateTipTextView = (TextView) convertView.findViewById(R.id.stateTipTextView);
                holder.batteryTextView = (TextView) convertView.findViewById(R.id.batteryTextView);
                holder.unBindRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.unBindRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = mParkinglocks.get(position);
            Log.e("单条信息","单条信息="+item);
            // Icon and label are both derived from the same two fields; a nonzero fault status
            // overrides the order state, and a missing field reads as 0 through optInt, i.e. no
            // fault.
            holder.stateImageView.setBackgroundResource(getStateImageResId(item.optInt("orderprocess"),item.optInt("parkinglockfaultstatus")));
            holder.stateTextView.setText(getStateText(item.optInt("orderprocess"),item.optInt("parkinglockfaultstatus")));
            // A lock counts as unbound when the code is absent, JSON null, the literal text "null"
            // or empty; the click listener uses the same test to pick the unbind path.
            if (item.isNull("parkinglockcode") || item.optString("parkinglockcode").equalsIgnoreCase("null") || item.optString("parkinglockcode").equalsIgnoreCase("")) {
                holder.numberTextView.setText("未绑定");
            } else {
                holder.numberTextView.setText(item.optString("parkinglockcode"));
            }
            // optInt also parses numeric strings, which matters because the status receiver stores
            // battery values as strings; a missing value shows as "0%".
            int bat=item.optInt("parkinglockbatterypower");
            holder.batteryTextView.setText(bat + "%");
            // Threshold is inclusive: 15 is drawn red, 16 in the normal gray.
            if(bat<=15){
                holder.batteryTextView.setTextColor(0xFFFF0000);
            }else{
                holder.batteryTextView.setTextColor(0xFF59615B);
            }
            // Only a lever status of exactly 1 shows the raised label; any other value, including
            // a missing one, shows the lowered label.
            holder.stateTipTextView.setText(item.optInt("parkinglockleverstatus")==1?"升起":"降下");

            int share=item.optInt("sharedstatus");
            // An absent, null or empty sharing status shows the exclusive label; otherwise 0, 1
            // and 2 each pick a label and any other number leaves the text unset for this bind.
            if(item.isNull("sharedstatus") || item.optString("sharedstatus").equalsIgnoreCase("")){
                holder.bespokeTextView.setText("专享");
            }else{
                if(share==0) holder.bespokeTextView.setText("共享");
                else if(share==1) holder.bespokeTextView.setText("分享");
                else if(share==2) holder.bespokeTextView.setText("专享");
            }
            // The row's JSON travels on the tap target's tag so one shared listener can tell which
            // lock was tapped.
            holder.unBindRelativeLayout.setTag(item);
            holder.unBindRelativeLayout.setOnClickListener(mUnBindClickListener);
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("投资车位锁");
        setContentView(R.layout.activity_operator_parking_list);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH enables both gestures: pull from start reloads, pull from end appends the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // The list is emptied and redrawn before the generation bump, so a reply
                        // to an earlier page arriving afterwards fails the generation check and
                        // cannot append stale rows to the fresh list.
                        mParkinglocks.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 1;
                        queryParkingList("1");
                        // 下拉结束，恢复原状
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // For example, with 25 records mToltal is 3; once page 3 has arrived
                        // mLastPage is 3 and no further request is sent. The flag stops a second
                        // pull from requesting the same page twice.
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryParkingList(Integer.toString(mLastPage + 1));
                        }
                        // 上拉结束，恢复原状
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
        // Swaps the pull label to match the direction being dragged.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                String label = "";
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        label = getString(R.string.pull_to_refresh_pull_last_label);
                        mListView.setPullLabel(label);
                        break;
                    case PULL_FROM_START:
                        label = getString(R.string.pull_to_refresh_pull_label);
                        mListView.setPullLabel(label);
                        break;
                }
            }
        });
        // Registration here is paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
        filter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
        registerReceiver(mOrderReceiver, filter);
        // First load runs with generation 0 and page 1.
        queryParkingList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any unbind progress dialog so it is not left attached to a destroyed activity.
        disDialog();
        unregisterReceiver(mOrderReceiver);
    }

    /**
     * Page size is fixed at 10, the same divisor getPageTotal uses; the generation is captured at
     * send time so the reply can be matched against the current one.
     */
    private void queryParkingList(String page) {
        Map<String, String> args = new HashMap<>();
        args.put("pagesize", "10");
        args.put("page", page);
        args.put("operatoruserid", User.get(this).getUserId());
        final int generation = mGeneration;
        ServiceApi.queryFaultParkList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only clears the loading flag; rows and counters stay as they
                // were.
                mIsLoadingMore = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Parse failures land in the catch below, which also clears the loading flag.
                    final JSONObject json = new JSONObject(response.body().string());
                    final JSONArray array = json.optJSONArray("records");
                    // The reply may arrive off the main thread, so the rows and counters are
                    // updated and the adapter is notified on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply sent before the latest pull-down reload is discarded
                            // entirely, without touching flags or counters.
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            // The page count is refreshed from every accepted reply, even one with
                            // no records.
                            mToltal = getPageTotal(json.optInt("total"));
                            if (array != null && array.length() > 0) {
                                // Uses the page number the server reports, not the one requested;
                                // the rows themselves are appended in arrival order.
                                int page = json.optInt("page");
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    mParkinglocks.add(array.optJSONObject(i));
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
     * Removes the operator binding of the lock identified by mac and always closes the progress
     * dialog; on code 200 it empties the rows and requests page 1, whose reply refills the list
     * and redraws the adapter.
     */
    private void unBindParkingLock(String mac) {
        ServiceApi.unBindParkingLockOperator(User.get(this).getUserId(), mac,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every outcome of this call, network failure, server error or
                                // parse failure, closes the dialog opened by the click listener.
                                disDialog();
                                Toast.makeText(getApplication(), "解绑失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        try {
                            final JSONObject json = new JSONObject(response.body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    if (json.optInt("code") == 200) {
                                        Toast.makeText(getApplication(), "解绑车位锁投资人成功", Toast.LENGTH_SHORT).show();
                                        mParkinglocks.clear();
                                        mLastPage = 1;
                                        queryParkingList("1");
                                    } else {
                                        Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * First call of a two-step unbind: releases the lock from the parking space given by
     * parkingid, and only on code 200 continues with the single-argument unbind for mac, which
     * then closes the dialog; on any other outcome the dialog is closed here.
     */
    private void unBindParkingLock(String mac, String parkingid) {
        ServiceApi.unBindParkingLock(User.get(this).getUserId(), parkingid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "解绑失败，网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                unBindParkingLock(mac);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解绑失败，解析异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    private MyProgressDialog mMyProgressDialog;
    /**
     * Each call replaces the reference, so disDialog can only close the most recently shown
     * dialog.
     */
    private void showDialog() {
        mMyProgressDialog = null;
        // 显示无限进度条
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage("正在解绑车位锁投资人");
    }
    private void disDialog() {
        // Safe to call when no dialog was ever shown or it is already closed; onDestroy relies on
        // this.
        if (mMyProgressDialog!= null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }
    /**
     * Asks for confirmation before unbinding; the message names the lock code when one is present.
     */
    private View.OnClickListener mUnBindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final JSONObject item = (JSONObject) v.getTag();
            final String mac = item.optString("mac");
            final String code = item.optString("parkinglockcode");
            final String parkingid = item.optString("parkingspaceid");
            String msg;
            if (item.isNull("parkinglockcode") || item.optString("parkinglockcode").equalsIgnoreCase("null") || item.optString("parkinglockcode").equalsIgnoreCase("")) {
                msg="确认解除车位锁的投资人身份？解除的同时会解除车位锁跟车位之间的绑定关系";
            }else{
                msg="确认解除"+code+"车位锁的投资人身份？解除的同时会解除车位锁跟车位之间的绑定关系";
            }
            new AlertDialog.Builder(OperatorParkingListActivity.this)
                    .setTitle("解除投资人")
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before the request so the callbacks can
                            // close it on every path.
                            showDialog();
                            Map<String, String> args = new HashMap<String, String>();
                            args.put("parkinglockmac",mac);
                            // Same unbound test as the row view: rows without a lock code take the
                            // two-step path via the parking space id, others go straight to the
                            // operator unbind.
                            if (item.isNull("parkinglockcode") || item.optString("parkinglockcode").equalsIgnoreCase("null") || item.optString("parkinglockcode").equalsIgnoreCase("")) {
                                unBindParkingLock(mac,parkingid);
                            }else{
                                unBindParkingLock(mac);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();

        }
    };
    /**
     * Rounds up division by the fixed page size of 10: 25 gives 2 remainder 5, so 3; 20 gives
     * exactly 2; 0 gives 0.
     */
    private int getPageTotal(int t) {
        int total = t / 10;
        if (t % 10 > 0) {
            total++;
        }
        return total;
    }

    /**
     * Caches the child views of one inflated row so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView stateImageView;
        TextView stateTextView;
        TextView numberTextView;
        TextView bespokeTextView;
        TextView stateTipTextView;
        TextView batteryTextView;
        RelativeLayout unBindRelativeLayout;
    }
    /**
     * Order broadcasts are accepted but ignored; status broadcasts update the first row whose
     * "parkinglockmac" matches the sent MAC, compared case-insensitively.
     */
    private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                switch (action) {
                    case "com.dortevex.umeng.EXTRA_ORDER_DATA":
                        break;
                    case "com.dortevex.umeng.EXTRA_STATUS_DATA":
                        // A missing or non-numeric extra throws here and is caught below, leaving
                        // every row unchanged.
                        int bat=Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_BATTERY"));
                        int lock=Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_LOCK"));
                        String mac=intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_MAC").toUpperCase();
                        for (int i=0;i<mParkinglocks.size();i++){
                            String mac1=mParkinglocks.get(i).optString("parkinglockmac");
                            if(mac1!=null && mac1.equalsIgnoreCase(mac)){
                                // Values are stored as strings; getView reads them back through
                                // optInt, which parses them to ints.
                                mParkinglocks.get(i).put("parkinglockbatterypower",""+bat);
                                mParkinglocks.get(i).put("parkinglockleverstatus",""+lock);
                                break;
                            }
                        }
                        // The adapter is redrawn even when no row matched.
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //获取图片的ID
    private int getStateImageResId(int state,int fault){
        // A nonzero fault always selects the fault icon; otherwise order states 1 and 2/11 get
        // their own icons and every other state, listed or not, falls back to the free icon.
        Log.e("状态", "状态=" + fault);
        int resId;
        if(fault==0){
            switch (state) {
                case 0: // 空闲
                case 3:
                case 4:
                case 5:
                case 12:
                    resId = R.drawable.ic_parking_lot_state_free;
                    break;
                case 1: // 已预约
                    resId = R.drawable.ic_parking_lot_state_bespeak;
                    break;
                case 2: // 已租用
                case 11:
                    resId = R.drawable.ic_parking_lot_state_lease;
                    break;
                default:
                    resId = R.drawable.ic_parking_lot_state_free;
                    break;
            }
        }else{
            resId = R.drawable.ic_parking_lot_state_fault;
        }
        return resId;
    }

    private  String getStateText(int state,int fault){
        // Starts from the normal label, so order states not listed below keep it; with a fault,
        // codes 1 to 4 and 10 to 12 have their own labels and any other code uses the generic
        // fault string resource.
        String str="正常状态";
        if(fault==0){
            switch (state) {
                case 0: // 空闲
                case 3:
                case 4:
                case 5:
                case 12:
                   str="正常状态";
                    break;
                case 1: // 已预约
                    str=getString(R.string.parking_lot_state_bespeak_ing);
                    break;
                case 2: // 已租用
                case 11:
                    str=getString(R.string.parking_lot_state_lease_ing);
                    break;
                default:
                    break;
            }
        }else{
            switch (fault){
                case 1:
                    str="状态异常";
                    break;
                case 2:
                    str="堵转状态";
                    break;
                case 3:
                    str="倾斜状态";
                    break;
                case 4:
                    str="红外遮挡";
                    break;
                case 10:
                    str="限位异常";
                    break;
                case 11:
                    str="上限位异常";
                    break;
                case 12:
                    str="下限位异常";
                    break;
                default:
                    str=getString(R.string.parking_lot_state_fault_ing);
                    break;
            }
        }
        return str;

    }
}
