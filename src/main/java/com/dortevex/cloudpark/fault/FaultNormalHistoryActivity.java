/*
 * Shows the current user's fault reports in a pull-to-refresh list that is fetched ten records per
 * page. onCreate loads page 1, and later pages are requested by pulling from the end, while
 * pulling from the start clears the list and reloads page 1. Each request goes through
 * queryFaultList, whose OkHttp callback parses the reply off the UI thread and then updates
 * mFailures, the page counters and the adapter on the UI thread. mIsLoadingMore stops a second
 * load-more from starting while one is in flight. Tapping a row opens the details screen with that
 * row's JSON.
 */
package com.dortevex.cloudpark.fault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaultNormalHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing rows for mAdapter, one JSON object per report. It is read by the adapter and changed
     * by the refresh handler and response handler, all on the UI thread.
     */
    private List<JSONObject> mFailures = new ArrayList<>();

    private PullToRefreshListView mListView;

    /**
     * Highest page number reported by a non-empty response. It only grows, so a late or repeated
     * reply for an older page cannot move it back.
     */
    private int mLastPage;               // 上次请求的页码
    /**
     * Page count derived from the server's record total by getPageTotal. It is recomputed on every
     * successful response.
     */
    private int mToltal;                 // 总页数
    /**
     * Set when a load-more request starts and cleared on every outcome (success, network failure
     * or parse failure), so a failed request never blocks later pulls.
     */
    private boolean mIsLoadingMore;

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mFailures.size();
        }

        @Override
        public Object getItem(int position) {
            return mFailures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Uses the ViewHolder pattern: a recycled row reuses the views looked up when it was first
        // inflated, and only the data binding below runs for it.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_normal_failure_list, null);
                holder.numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                holder.lightImageView = (ImageView) convertView.findViewById(R.id.lightImageView);
                holder.occupyTextView = (TextView) convertView.findViewById(R.id.occupyTextView);
                holder.declarerTextView = (TextView) convertView.findViewById(R.id.declarerTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.bespeakTipRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bespeakTipRelativeLayout);
                holder.bespeakTipTextView = (TextView) convertView.findViewById(R.id.bespeakTipTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = mFailures.get(position);
            int dealprocess = item.optInt("dealprocess");
            holder.numberTextView.setText(item.optString("parkinglockcode"));
            // An "indicatorlightcolor" of 1 gives the red shape, and any other value, including a
            // missing key read as 0, gives green.
            holder.lightImageView.setBackgroundResource(item.optInt("indicatorlightcolor") == 1 ?
                    R.drawable.shape_rounded_red : R.drawable.shape_rounded_green);
            holder.occupyTextView.setText(item.optInt("occupied") == 1 ?
                    getString(R.string.failure_list_occupy_yes) : getString(R.string.failure_list_occupy_no));
            holder.declarerTextView.setText(item.optString("contactmobile"));
            // "creationtime" is treated as epoch milliseconds. A missing value formats as the
            // epoch instant in the device time zone.
            long time = item.optLong("creationtime");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            holder.timeTextView.setText(format.format(Long.valueOf(time)));
            // Only a "dealprocess" of 0 gets the blue "未" badge. Every other value, including
            // negatives, gets the grey "已" badge.
            if (dealprocess == 0) {
                holder.bespeakTipRelativeLayout.setBackgroundColor(0xff32a6ee);
                holder.bespeakTipTextView.setText("未");
            } else {
                holder.bespeakTipRelativeLayout.setBackgroundColor(0xffcecece);
                holder.bespeakTipTextView.setText("已");
            }
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_history);
        setToolBarTitle(R.string.fault_history_title);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH enables pulling from the start to reload and pulling from the end to fetch the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // Fetches page mLastPage + 1 only while pages remain and no load-more is
                        // pending. For example, with 25 records mToltal is 3, so after page 3 no
                        // further request is sent.
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryFaultList(Integer.toString(mLastPage + 1));
                        }
                        // The indicator is closed after two seconds whether or not a request was
                        // sent, so a pull at the last page still ends. If a response arrives
                        // first, it has already closed the indicator.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Call onRefreshComplete when the list has been refreshed.
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // The list is emptied right away so old rows are not shown while page 1
                        // loads.
                        mFailures.clear();
                        mAdapter.notifyDataSetChanged();
                        mLastPage = 0;
                        mLastPage = 1;
                        queryFaultList("1");
                        break;
                }
            }
        });
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // Switches the pull label to match the direction currently being pulled.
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
        queryFaultList("1");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the details screen with the tapped row, passed as its JSON string in the extra.
        JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
        Intent it = new Intent(this, FaultNormalDetailsActivity.class);
        it.putExtra("com.dortevex.EXTRA_PROPERTY_INFO", item.toString());
        startActivity(it);
    }

    /**
     * A successful response for page 1 replaces the whole list; a later page's records are added
     * to it.
     */
    private void queryFaultList(String page) {
        // The request carries the current user's id as "declareuserid" and the requested page
        // number as a string.
        Map<String, String> args = new HashMap<>();
        args.put("declareuserid", User.get(this).getUserId());
        args.put("page", page);
        ServiceApi.queryFaultHistoryParkList(args, new Callback() {
            // On a network failure, no rows change. The loading flag is reset and any open refresh
            // indicator is closed on the UI thread.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoadingMore = false;
                        mAdapter.notifyDataSetChanged();
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on OkHttp's callback thread. If the JSON is
                    // invalid, control falls to the catch block before any UI change.
                    final JSONObject json = new JSONObject(response.body().string());
                    // Rows are filled, the adapter is notified and the indicator closed on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a "total" of 25 gives 3 pages.
                            mToltal = getPageTotal(json.optInt("total"));
                            JSONArray array = json.optJSONArray("records");
                            // Page 1 replaces earlier rows. This matters after a network failure
                            // has left rows loaded before a pull-from-start.
                            if ("1".equals(page)) mFailures.clear();
                            // A missing or empty "records" array adds no rows and leaves mLastPage
                            // unchanged.
                            if (array != null && array.length() > 0) {
                                // 取得页码
                                int page = json.optInt("page");
                                // The page number comes from the response, not from the request,
                                // and mLastPage is updated only when that number is higher.
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }
                                // 取值
                                for (int i = 0; i < array.length(); i++) {
                                    mFailures.add(array.optJSONObject(i));
                                }
                            }
                            // The flag is reset on success too, so the next pull from the end can
                            // request the following page.
                            mIsLoadingMore = false;
                            mAdapter.notifyDataSetChanged();
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception, such as a malformed body, gets the same cleanup as a network
                    // failure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoadingMore = false;
                            mAdapter.notifyDataSetChanged();
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rounds up division by ten records per page. For example, 20 gives 2, 21 gives 3, and 0 gives
     * 0, so with no records no load-more request is sent.
     */
    private int getPageTotal(int recordCount) {
        int total = recordCount / 10;
        if ((recordCount % 10 > 0)) {
            total = total + 1;
        }
        return total;
    }

    /**
     * Holds one row's views, looked up once and kept in the row's tag.
     */
    class ViewHolder {
        TextView numberTextView;
        ImageView lightImageView;
        TextView occupyTextView;
        TextView declarerTextView;
        TextView timeTextView;
        TextView bespeakTipTextView;
        RelativeLayout bespeakTipRelativeLayout;
    }
}
