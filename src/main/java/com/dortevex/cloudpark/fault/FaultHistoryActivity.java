/*
 * Lists the current operator's fault history in pages, with a pull from the top to reload from
 * page 1 and a pull from the bottom to append the next page. queryFaultList posts the user id and
 * page number, then on the UI thread merges the returned records into mFailures, updates the page
 * counters and ends the refresh animation; the adapter renders mFailures directly. mLastPage,
 * mToltal and mIsLoadingMore together decide whether a pull from the end sends a request. Tapping
 * a row opens FaultDetailsActivity with that record's JSON.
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaultHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the pages fetched since page 1 was last loaded: the response for page 1 clears it
     * before adding records, a later page's records are added after them.
     */
    private List<JSONObject> mFailures = new ArrayList<JSONObject>();
    private PullToRefreshListView mListView;
    /**
     * Highest page number returned with records; a pull from the end asks for the page after it.
     */
    private int mLastPage = 1;
    /**
     * Page count derived from the latest response's total at 10 records per page; it is 0 until
     * the first reply arrives.
     */
    private int mToltal;
    /**
     * Set before a load-more request and cleared on every outcome, so another pull from the end
     * sends nothing while one request is in flight.
     */
    private boolean mIsLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_history);
        setToolBarTitle(R.string.fault_history_title);

        mListView = (PullToRefreshListView) findViewById(R.id.listview);// 获取pull_to_refresh_listview对象
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH enables pulling from either end; onRefresh tells the two apart by the current mode.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The first label is the pull-from-end text; the pull event listener then switches it per
        // direction.
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        // The list is emptied at once so old rows vanish while page 1 reloads.
                        mFailures.clear();
                        mAdapter.notifyDataSetChanged();
                        mLastPage = 0;
                        mLastPage = 1;
                        queryFaultList("1");
                        break;

                    case PULL_FROM_END:

                        // Example: a total of 25 gives mToltal 3; after page 1 loads, 1 < 3 so
                        // page "2" is requested, and once page 3 has loaded no further request is
                        // sent.
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryFaultList(mLastPage + 1 + "");
                        }

                        // Ends the pull-from-end animation after one second whether or not a
                        // request was sent; the response also ends it if it is still refreshing.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 1000);
                        break;

                }
            }
        });

        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {

                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;

                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });

        // Loads the first page on start without any pull gesture.
        queryFaultList("1");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the record through the parent's adapter at the clicked position and passes it as a
        // JSON string under the key FaultDetailsActivity reads.
        JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
        Intent it = new Intent(this, FaultDetailsActivity.class);
        it.putExtra("com.dortevex.EXTRA_PROPERTY_INFO", json.toString());
        startActivity(it);
    }

    /**
     * Caches one row's child views on the row's tag so recycled rows skip the view lookups.
     */
    class ViewHolder {
        TextView numberTextView, occupyTextView, declarerTextView, timeTextView;
        ImageView lightImageView;
    }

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
            // Row ids are list positions, so they change whenever the list reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A row is inflated only when no recycled view is offered; otherwise its holder comes
            // back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_failure_list, null);
                viewHolder.numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                viewHolder.lightImageView = (ImageView) convertView.findViewById(R.id.lightImageView);
                viewHolder.occupyTextView = (TextView) convertView.findViewById(R.id.occupyTextView);
                viewHolder.declarerTextView = (TextView) convertView.findViewById(R.id.declarerTextView);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            JSONObject json = mFailures.get(position);
            viewHolder.numberTextView.setText(json.optString("parkinglockcode"));
            // indicatorlightcolor 1 gives the red dot, any other value the green one.
            viewHolder.lightImageView.setBackgroundResource(json.optInt("indicatorlightcolor") == 1 ? R.drawable.shape_rounded_red : R.drawable.shape_rounded_green);
            viewHolder.occupyTextView.setText(json.optInt("occupied") == 1 ? getString(R.string.failure_list_occupy_yes) : getString(R.string.failure_list_occupy_no));
            viewHolder.declarerTextView.setText(json.optString("contactmobile"));

            // Creation time in epoch milliseconds; a missing field reads as 0.
            long datetime = json.optLong("creationtime");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            viewHolder.timeTextView.setText(format.format(datetime));

            return convertView;
        }
    };

    /**
     * 查询历史故障申报
     */
    private void queryFaultList(String page) {
        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put("operatoruserid", User.get(this).getUserId());
        // The page goes out as a string, for example "2" for the second page.
        pairs.put("page", page);
        ServiceApi.queryFaultHistoryParkList(pairs, new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // Computed on the callback thread; a missing total reads as 0 and gives 0
                    // pages, which stops every pull-from-end load.
                    mToltal = getPageTotal(json.optInt("total"));
                    final JSONArray array = json.optJSONArray("records");

                    FaultHistoryActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Cleared for page 1 even when the response has no records. An empty first
                            // page therefore leaves the list empty.
                            if ("1".equals(page)) mFailures.clear();
                            // A null or empty records array adds nothing and leaves mLastPage as
                            // it was.
                            if (array != null && array.length() > 0) {
                                // Takes the page number the server reports, and only ever raises
                                // mLastPage.
                                int page = json.optInt("page");
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }

                                for (int i = 0; i < array.length(); i++) {
                                    mFailures.add(array.optJSONObject(i));
                                }
                            }
                            // Cleared here so the next pull from the end can request another page.
                            mIsLoadingMore = false;
                            mAdapter.notifyDataSetChanged();
                            // The one-second handler may already have ended the refresh, hence the
                            // check.
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    // An unreadable body leaves mFailures and the adapter untouched and only ends
                    // the loading state.
                    e.printStackTrace();
                    FaultHistoryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoadingMore = false;
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure keeps the rows already shown and only ends the loading state.
                FaultHistoryActivity.this.runOnUiThread(new Runnable() {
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
        });
    }

    // Pages of 10 records each, rounded up
    private int getPageTotal(int toltal) {
        // Example: 25 gives 2 with remainder 5, so 3; 20 gives exactly 2; 0 gives 0.
        int total = toltal / 10;
        if ((toltal % 10) > 0) {
            total++;
        }
        return total;
    }
}
