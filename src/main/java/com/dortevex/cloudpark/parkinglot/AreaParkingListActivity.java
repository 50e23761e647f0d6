/*
 * Shows a pull-to-refresh list of parking lots for an area code taken from the launching intent,
 * loading 20 records per page through ServiceApi and opening ParkingListActivity when a row is
 * tapped. onCreate wires the list and asks for page 1. Pulling from the end asks for page
 * mLastPage + 1 while pages remain, and pulling from the start clears the list, bumps mGeneration
 * and reloads page 1. Responses are parsed on the network callback thread, then appended on the UI
 * thread only if the generation captured when the request was sent still matches. mIsLoadingMore
 * stops a second next-page request and is cleared when a response is applied or a request fails.
 */
package com.dortevex.cloudpark.parkinglot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.MyApplocation;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 周边停车场列表
 */
public class AreaParkingListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Rows shown in the list, in the order the pages arrived; the adapter reads it directly, so
     * each change must be followed by notifyDataSetChanged.
     */
    private List<JSONObject> mItem = new ArrayList<JSONObject>();
    private PullToRefreshListView mListView;
    /**
     * Area code sent as the "areacode" parameter on every page request.
     */
    private String mCode;
    /**
     * mLastPage is the highest page applied so far and mToltal is the page count from the latest
     * response; with 45 records mToltal is 3, so pages 2 and 3 can load and then further pulls
     * request nothing.
     */
    private int mLastPage, mToltal;
    /**
     * True while a next-page request is outstanding.
     */
    private volatile boolean mIsLoadingMore;
    /**
     * Bumped on every pull-down reload; responses to requests sent before it are ignored.
     */
    private int mGeneration;
    private String mAddress;
    /**
     * Reads mItem by position, so it never holds a copy that could fall out of step with the list.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItem.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodle mHolder;
            // Inflates and caches the two text views only for a new row; a recycled row brings its
            // holder back through its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_area_parking, null);
                mHolder = new ViewHodle();
                mHolder.name = (TextView) convertView.findViewById(R.id.name);
                mHolder.address = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHodle) convertView.getTag();
            }

            final JSONObject item = getItem(position);
            try {
                // optString yields an empty string for a missing key, so a partial record still
                // renders.
                mHolder.name.setText(item.optString("name"));
                mHolder.address.setText(item.optString("address"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_parking_list);
        setToolBarTitle("停车场列表");
        mCode = getIntent().getStringExtra("com,dortevex.EXTRA_STREET");

        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        // BOTH enables pulling from the top to reload and pulling from the bottom to load the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // Requests the next page only when one exists and no next-page request is
                        // still pending.
                        if (mLastPage < mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryAreaParkingList(Integer.toString(mLastPage + 1));
                        }

                        // Always dismisses the indicator after 2 seconds, so it also closes when
                        // no request was sent, e.g. on the last page.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);

                        break;
                    case PULL_FROM_START:
                        // Clears the rows at once and bumps the generation so late replies to
                        // earlier requests are dropped instead of mixed into the fresh list.
                        mItem.clear();
                        mListAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 0;
                        mLastPage = 1;
                        // 设置加载第一页
                        queryAreaParkingList("1");
                        break;
                    default:
                        break;
                }
            }
        });

        // Changes the pull label to match the direction of the current pull.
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
                    default:
                        break;
                }
            }
        });

        // First load runs with generation 0; mLastPage starts at 0 and rises to 1 once page 1
        // returns records.
        queryAreaParkingList("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the activity list held by MyApplocation.
        MyApplocation.mListActivity.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the record from the adapter the list view reports, because the position refers to
        // that adapter, which may wrap mListAdapter.
        JSONObject jsonObject = (JSONObject) parent.getAdapter().getItem(position);
        String parkinglotid = jsonObject.optString("parkinglotid");
        String address = jsonObject.optString("address");
        String name = jsonObject.optString("name");
        Intent it = new Intent(this, ParkingListActivity.class);
        it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkinglotid);
        it.putExtra("com.dortevex.EXTRA_ADDRESS", address);
        it.putExtra("com.dortevex.EXTRA_NAME", name);
        startActivity(it);
        // Adds this activity to MyApplocation.mListActivity only if no AreaParkingListActivity is
        // already there, so the list holds at most one of this type.
        boolean hasAdd = false;
        for (Activity activity : MyApplocation.mListActivity) {
            if (activity instanceof AreaParkingListActivity) {
                hasAdd = true;
            }
        }
        if (!hasAdd)
            MyApplocation.mListActivity.add(this);
    }

    /**
     * 根据搜索的街道获取停车场
     */
    private void queryAreaParkingList(String page) {
        Map<String, String> args = new HashMap<String, String>();
        // Page size of 20 must match the divisor in getPageTotal, or mToltal would count the wrong
        // number of pages.
        args.put("pagesize", "20");
        args.put("page", page);
        args.put("areacode", mCode);
        // Captures the generation at send time for the staleness check in the response.
        final int generation = mGeneration;
        ServiceApi.getAreaParkingInfoNew(args, new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                try {
                    // Reading the body or parsing the JSON can throw; the catch below then stops
                    // the refresh indicator.
                    final JSONObject json = new JSONObject(res.body().string());
                    // 总页数
                    mToltal = getPageTotal(json.optInt("total"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reload has happened since this request was sent, so its records
                            // belong to the old list and are ignored.
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            JSONArray jsonArray = json.optJSONArray("records");
                            if (jsonArray == null) {
                                jsonArray = new JSONArray();
                            }
                            // Raises mLastPage only for a page with records that is higher than
                            // the current one; if mLastPage is 2, a page-3 reply with rows sets it
                            // to 3, while an empty page leaves it unchanged.
                            if (jsonArray.length() > 0) {
                                int page = json.optInt("page");
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                mItem.add(jsonArray.optJSONObject(i));
                            }
                            mListAdapter.notifyDataSetChanged();
                            // Stops the indicator if the user's pull started it and it is still
                            // shown.
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reports the parsing error through EmailUtil, then frees the next-page gate
                    // so another pull can retry.
                    EmailUtil.sendEmailException("查询周边信息", e);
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

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure, frees the next-page gate and stops the indicator on the UI
                // thread, since this callback does not run there.
                mIsLoadingMore = false;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // 停止刷新
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Converts a record count into a page count by rounding up in steps of 20: 25 gives 1 plus 1 =
     * 2, 20 gives 1, and 0 gives 0.
     */
    private int getPageTotal(int t) {
        int total = t / 20;
        if (t % 20 > 0) {
            total++;
        }
        return total;
    }

    /**
     * Per-row holder stored in the view's tag so recycled rows skip findViewById.
     */
    class ViewHodle {
        TextView name;
        TextView address;
    }
}
