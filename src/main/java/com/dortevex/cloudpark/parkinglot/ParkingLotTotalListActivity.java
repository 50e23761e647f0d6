/*
 * Shows the signed-in user's parking lots in a paged list and opens a detail screen when a row is
 * tapped. onCreate picks the request key for the user id from the user's role, then loads page 1.
 * Pulling down clears the list and reloads from page 1. Pulling up asks for the next page while
 * pages remain. Each response is parsed on the network callback thread and then appended to
 * mParkingLots on the UI thread, where mGeneration filters out replies to requests sent before the
 * latest pull-down.
 */
package com.dortevex.cloudpark.parkinglot;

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
import com.dortevex.cloudpark.activity.OperatorMainActivity;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.state.ParkingLotListActivity;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingLotTotalListActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    /**
     * Built in BOTH mode, so one pull listener handles both the pull-down reload and the pull-up
     * next-page load.
     */
    private PullToRefreshListView mListView;

    private String mAreacode = OperatorMainActivity.mCityCode;

    /**
     * Rows in display order, added one page after another; cleared only by a pull-down reload.
     */
    private List<JSONObject> mParkingLots = new ArrayList<>();

    /**
     * Highest page number that came back with records. It is set to 1 on reload, and the pull-up
     * handler requests page mLastPage + 1.
     */
    private int mLastPage;
    /**
     * Page count worked out from the server's "total" by getPageTotal. Pull-up loads stop once
     * mLastPage reaches it, and while it is 0 none are sent.
     */
    private int mToltal;

    /**
     * Request parameter name under which the user id is sent. It stays null if the role matches
     * none of the four types or the user info fails to parse, and then queryTotalParkingLot sends
     * nothing.
     */
    private String mUserType;

    /**
     * Bumped on every pull-down reload; responses to requests sent before it are ignored.
     */
    private int mGeneration;

    /**
     * True while a next-page request is outstanding.
     */
    private volatile boolean mIsLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lot_total);
        setToolBarTitle(R.string.parking_lot_total_title);

        mListView = (PullToRefreshListView) findViewById(R.id.listview);

        try {
            // The user info is parsed as a JSON array. Any parse or lookup failure is caught below
            // and leaves mUserType null.
            JSONArray managers = new JSONArray(User.get(this).getUserInfo());
            if (UserType.getUserTypeId(managers).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                mUserType = "operatoruserid";
            } else if (UserType.getUserTypeId(managers).equalsIgnoreCase(UserType.TYPE_FIELD)) {
                mUserType = "owneruserid";
            } else if (UserType.getUserTypeId(managers).equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
                mUserType = "propertyprofitsharing";
            } else if (UserType.getUserTypeId(managers).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
                mUserType = "citypartnerprofitsharing";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        //是否可以下拉刷新
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        //设置刷新标示
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
                switch (mode) {
                    //从头部开始下拉
                    case PULL_FROM_START:
                        // The list is cleared and the generation bumped before the new request.
                        // Replies still arriving for older pages are then dropped instead of being
                        // appended after page 1.
                        mParkingLots.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 1;
                        queryTotalParkingLot("1");
                        //停两秒
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2 * 1000);
                        break;
                    case PULL_FROM_END:

                        // Another page is sent only while pages remain and no next-page request is
                        // outstanding, so the same page is not appended twice. Example: total 23
                        // gives mToltal 3, and after page 2 arrives, 2 < 3, so page 3 is
                        // requested.
                        if(mLastPage<mToltal && !mIsLoadingMore) {
                            mIsLoadingMore = true;
                            queryTotalParkingLot(Integer.toString(mLastPage+1));
                        }
                        //停两秒
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2 * 1000);
                        break;
                }
            }
        });

        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
                                    PullToRefreshBase.Mode direction) {

                // Swaps the header text by direction, so the pull-down and pull-up loaders each
                // show their own label.
                PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
                switch (mode) {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });
        // First load, sent with generation 0.
        queryTotalParkingLot("1");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Fields are read with optString, so a missing key gives an empty string rather than
            // an exception.
            JSONObject parkingLot = (JSONObject) parent.getAdapter().getItem(position);
            String areacode = parkingLot.optString("areacode");
            String address = parkingLot.optString("address");
            String parkingLotId = parkingLot.optString("parkinglotid");
            String name = parkingLot.optString("name");

            Intent intent = new Intent(this, ParkingLotListActivity.class);
            intent.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkingLotId);
            intent.putExtra("com.dortevex.EXTRA_ADDRESS", address);
            intent.putExtra("com.dortevex.EXTRA_NAME", name);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mParkingLots.size();
        }

        @Override
        public Object getItem(int position) {
            return mParkingLots.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, since the JSON rows carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the view tag and skip inflation and
            // findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_total_parking_lot, null);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                JSONObject parkingLot = mParkingLots.get(position);
                holder.nameTextView.setText(parkingLot.optString("name"));
                holder.addressTextView.setText(parkingLot.optString("address"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    /**
     * Requests one page of 10 lots for the current user. It returns at once when no role key was
     * found.
     */
    private void queryTotalParkingLot(String page) {
        if (mUserType == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put(mUserType, User.get(this).getUserId());
        params.put("pagesize", "10");
        params.put("page", page);
        // Captures the generation at send time so the UI-thread step can tell whether a reload
        // happened meanwhile.
        final int generation = mGeneration;
        ServiceApi.queryTotalParkingLot(params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Clearing the flag lets the next pull-up retry the same page.
                mIsLoadingMore = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Runs on the OkHttp callback thread. The page count is set here, before the
                    // generation check, so even a dropped reply updates it.
                    final JSONObject json = new JSONObject(response.body().string());
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A pull-down happened after this request was sent, so its records
                            // belong to a list that no longer exists.
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            JSONArray array = json.optJSONArray("records");
                            if (array != null && array.length() > 0) {
                                // mLastPage only moves forward, and only when the page had
                                // records. An empty or repeated page leaves it unchanged, so
                                // pull-up asks for the same page again.
                                int page = json.optInt("page");
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }
                            }

                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    mParkingLots.add(array.optJSONObject(i));
                                }
                            }

                            mAdapter.notifyDataSetChanged();

                            // Releases the header as soon as data is shown instead of waiting for
                            // the two-second fallback.
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse or body-read failures are reported through EmailUtil, and the loading
                    // flag is cleared so paging can resume.
                    EmailUtil.sendEmailException("查询关联的全部停车场", e);
                    mIsLoadingMore = false;
                }
            }
        });
    }

    /**
     * Ceiling of total / 10, matching the pagesize of 10 sent with each request. Examples: 23
     * gives 2 remainder 3, so 3 pages; 20 gives exactly 2; 0 gives 0.
     */
    private int getPageTotal(int total) {
        int pageTotal = total / 10;
        int yushu = total % 10;
        if (yushu > 0) {

            pageTotal = pageTotal + 1;
        }
        return pageTotal;
    }

    /**
     * Caches the two text views of a row so getView can refill them without looking them up again.
     */
    class ViewHolder {
        TextView nameTextView;
        TextView addressTextView;
    }
}
