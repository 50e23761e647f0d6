/*
 * Lists parking locks that the server reports with parkingspacebind "0", ten per page, in a
 * pull-to-refresh list. Pulling down reloads page 1 and pulling up fetches the next page.
 * queryUnbindParkingLock sends each request, and its callback parses the reply on OkHttp's thread.
 * It then hands every list change to the UI thread, where responses sent before the latest
 * pull-down reload are dropped by comparing generation numbers. Checking a row's box sends that
 * lock's mac, the user id and the intent's parking id through setParkingLockInfo. A success closes
 * the activity, and any failure redraws the list so the box shows unchecked again.
 */
package com.dortevex.cloudpark.state;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingLockBindActivity extends BaseActivity {

    /**
     * Read from the intent extra in onCreate and sent as parkingspaceid when a lock is bound to
     * this space.
     */
    private String mParkingLotId;
    private MyProgressDialog mMyProgressDialog;
    private PullToRefreshListView mListview;
    /**
     * Records of every page loaded since the last reload, in the order they arrived; the adapter
     * reads this list directly, so each change must be followed by notifyDataSetChanged.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * Number of pages, not records, computed by getPageTotal from the server's total; it is
     * written on the network callback thread.
     */
    private int mToltal;
    /**
     * Highest page number received so far; a pull-up requests mLastPage + 1.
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
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_parking_lock_bind, null);
                holder = new ViewHolder();
                holder.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
                holder.codeTextView = (TextView) convertView.findViewById(R.id.codeTextView);
                holder.bindSwitch = (CheckBox) convertView.findViewById(R.id.bindSwitch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject object = mItems.get(position);
            holder.macTextView.setText(object.optString("mac"));
            holder.codeTextView.setText(object.optString("parkinglockcode"));
            // The listener is detached before the reset so that unchecking a recycled row cannot
            // fire it; every bind shows the box unchecked, which is how redrawing the list after a
            // failed bind clears the tick.
            holder.bindSwitch.setOnCheckedChangeListener(null);
            holder.bindSwitch.setChecked(false);
            // The row's record travels on the checkbox so the one shared listener can tell which
            // lock was ticked.
            holder.bindSwitch.setTag(object);
            holder.bindSwitch.setOnCheckedChangeListener(mChangeListener);
            return convertView;
        }
    };
    private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            JSONObject object = (JSONObject) buttonView.getTag();
            String mac = object.optString("mac");
            // Only checking sends a request; unchecking does nothing.
            if (isChecked) {
                Map<String, String> args = new HashMap<>();
                args.put("parkinglockmac", mac);
                setParkingLockInfo(args);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lock_bind);
        setToolBarTitle(R.string.parkinglock_state_bind_title);
        Intent intent = getIntent();
        mParkingLotId = intent.getStringExtra("com.dortevex.EXTRA_PARKING_ID");
        mListview = (PullToRefreshListView) findViewById(R.id.listview);
        mListview.setAdapter(mAdapter);
        // BOTH enables pull-down (PULL_FROM_START) and pull-up (PULL_FROM_END) on the same list.
        mListview.setMode(PullToRefreshBase.Mode.BOTH);
        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // No request when every page is loaded or one is already in flight; for
                        // example, with mToltal 3 and mLastPage 3 nothing is sent.
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryUnbindParkingLock(Integer.toString(mLastPage + 1));
                        }
                        // The indicator is closed after 2 seconds in every case, because when the
                        // guard skips the request no callback exists to close it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListview.onRefreshComplete();
                            }
                        }, 2000);
                        //上拉加载更多
                        break;
                    case PULL_FROM_START:
                        // Rows are cleared at once, and the generation is bumped so that a reply
                        // still in flight from before this reload, including a next-page one, is
                        // ignored when it arrives.
                        mItems.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 0;
                        mLastPage = 1;
                        queryUnbindParkingLock("1");
                        //下拉刷新
                        break;
                }
            }
        });
        // Changes the pull label to suit the direction of the current gesture.
        mListview.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListview.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });
        // First load of page 1, made without a pull gesture.
        queryUnbindParkingLock("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a bind dialog that may still be showing so it does not outlive the window.
        disDialog();
    }

    private void showDialog() {
        mMyProgressDialog = null;
        if (mMyProgressDialog == null) {
            mMyProgressDialog = MyProgressDialog.show(this);
            mMyProgressDialog.setMessage(getString(R.string.parkinglock_state_set_info_ing));
        }
    }

    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Requests one 1-based page of ten locks filtered by operator user id. The current generation
     * is captured here so the UI-thread step can tell whether a reload happened while the request
     * was out.
     */
    private void queryUnbindParkingLock(String page) {
        Map<String, String> args = new HashMap<>();
        args.put("pagesize", "10");
        args.put("page", page);
        args.put("parkingspacebind", "0");
        args.put("operatoruserid", User.get(this).getUserId());
        final int generation = mGeneration;
        ServiceApi.queryFaultParkList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the flag lets a later pull-up retry the same page.
                mIsLoadingMore = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListview.onRefreshComplete();
                        Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray array = json.optJSONArray("records");
                    // The server's total counts records; it is turned into a page count, so a
                    // total of 25 gives mToltal 3.
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply from before the latest reload leaves the list and page
                            // counter untouched.
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            // A page-1 reply replaces the list, so the first load and each reload
                            // do not duplicate rows.
                            if ("1".equals(page)) {
                                mItems.clear();
                            }
                            // An empty or missing records array adds nothing and leaves mLastPage
                            // unchanged, so the next pull-up asks for the same page.
                            if (array != null && array.length() > 0) {
                                int currentPage = json.optInt("page");
                                // The page number echoed by the server is used, and mLastPage only
                                // moves forward.
                                if (currentPage > mLastPage) {
                                    mLastPage = currentPage;
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    mItems.add(array.optJSONObject(i));
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                            mListview.onRefreshComplete();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询故障列表", e);
                    mIsLoadingMore = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListview.onRefreshComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Ceiling division by the page size of 10: t = 25 gives 2 and then 3 because of the remainder;
     * t = 20 gives 2; t = 0 gives 0.
     */
    private int getPageTotal(int t) {
        int total = t / 10;
        if (t % 10 > 0)
            total++;
        return total;
    }


    /**
     * Adds the user id and this activity's parking id to the given args, then shows the progress
     * dialog until the reply arrives.
     */
    private void setParkingLockInfo(Map<String, String> args) {
        args.put("userid", User.get(this).getUserId());
        args.put("parkingspaceid", mParkingLotId);
        showDialog();
        ServiceApi.setParkingLockInfo(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("设置信息回调", "设置信息回调=" + json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Success is judged by the code field in the JSON body being 200, not
                            // by the HTTP status.
                            if (json.optInt("code") == HttpsURLConnection.HTTP_OK) {
                                finish();
                                Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_success, Toast.LENGTH_SHORT).show();
                            } else {
                                // Redrawing resets the ticked box to unchecked, because getView
                                // always sets it false.
                                mAdapter.notifyDataSetChanged();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("设置车位锁信息", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // The box is unchecked again by the redraw, and a separate message
                            // marks an unreadable reply, distinct from the network failure above.
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    class ViewHolder {
        TextView macTextView;
        TextView codeTextView;
        CheckBox bindSwitch;
    }
}
