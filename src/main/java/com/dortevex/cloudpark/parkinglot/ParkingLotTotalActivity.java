/*
 * Shows a paged list of the parking lots linked to the logged-in user and opens a lot's detail
 * screen when a row is tapped. onCreate reads the stored user info to choose the request key that
 * carries the user id, then sets up a pull-to-refresh list and requests page 1. Each request in
 * queryTotalParkingLot asks for 10 records. Its callback stores the total page count, then posts
 * to the UI thread to append the records to mParkingLots and advance mLastPage. Pulling down
 * clears the list, bumps mGeneration so responses to older requests are dropped, and reloads page
 * 1. Pulling up asks for the next page only while pages remain and no next-page request is already
 * outstanding.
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
import com.dortevex.cloudpark.state.ParkingLotStateActivity;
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

/**
 * 停车场列表界面，用户来展示所有的关联停车场。
 */

public class ParkingLotTotalActivity extends BaseActivity implements AdapterView.OnItemClickListener
{

    /**
     * Copied from the static field once, when the activity object is constructed, so later changes
     * to OperatorMainActivity.mCityCode are not seen here.
     */
    private String mAreacode = OperatorMainActivity.mCityCode;
    /**
     * Request parameter name under which the user id is sent. It stays null when the user type
     * matches neither branch in onCreate or parsing fails, and then queryTotalParkingLot sends no
     * request at all.
     */
    private String mUserType;

    private PullToRefreshListView mListView;
    /**
     * Total page count from getPageTotal, written by each response. It starts at 0, so a pull-up
     * does nothing until the first response arrives.
     */
    private int mToltal;
    /**
     * Highest page number received with records; the next pull-up asks for mLastPage + 1. It is 0
     * until the first page arrives and is reset to 1 on pull-down.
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
     * Row data in display order. Responses append to it on the UI thread and pull-down clears it;
     * the adapter reads it directly, so each change is followed by notifyDataSetChanged.
     */
    private List<JSONObject> mParkingLots = new ArrayList<JSONObject>();

    /**
     * Adapter over mParkingLots. getItem returns the JSONObject itself, which onItemClick casts
     * back.
     */
    private BaseAdapter mAdapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return mParkingLots.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mParkingLots.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views looked up only when no
            // recycled view is supplied; otherwise the cached holder is taken from the tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_total_parking_lot, null);

                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            try
            {
                // Fills the row from the record's name and address fields; any exception is only
                // logged, so the row keeps whatever text it had before.
                JSONObject item = mParkingLots.get(position);
                holder.nameTextView.setText(item.optString("name"));
                holder.addressTextView.setText(item.optString("address"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return convertView;
        }
    };

    /**
     * Caches a row's two TextViews in the row's tag so findViewById runs once per inflated row.
     */
    class ViewHolder
    {
        TextView nameTextView;
        TextView addressTextView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lot_total);
        setToolBarTitle(R.string.parking_lot_total_title);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);

        try
        {
            // The stored user info is a JSON array string. A parse error is caught here and leaves
            // mUserType null, which means no list request is sent.
            JSONArray array = new JSONArray(User.get(ParkingLotTotalActivity.this).getUserInfo());
            // Operators are identified to the server by operatoruserid and TYPE_FIELD users by
            // owneruserid.
            if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR))
            {
                mUserType = "operatoruserid";
            }
            else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD))
            {
                mUserType = "owneruserid";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // BOTH enables pull-down (reload from page 1) and pull-up (load the next page), told apart
        // by getCurrentMode in onRefresh.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                switch (refreshView.getCurrentMode())
                {
                    case PULL_FROM_START:
                        // The list is emptied and mGeneration bumped before the new request, so
                        // responses already in flight are ignored and page 1 is not appended after
                        // stale rows.
                        mParkingLots.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 1;
                        queryTotalParkingLot("1");

                        // The indicator is closed after 2 seconds whether or not a response
                        // arrives. onFailure only clears the loading flag.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END:
                        // Example: a total of 23 gives mToltal 3. After pages 1 and 2 arrive,
                        // mLastPage is 2 < 3, so page 3 is requested; after that, 3 < 3 fails and
                        // no more requests go out. mIsLoadingMore keeps repeated pulls from
                        // requesting the same page twice.
                        if (mLastPage < (mToltal) && !mIsLoadingMore)
                        {
                            mIsLoadingMore = true;
                            queryTotalParkingLot(Integer.toString(mLastPage + 1));
                        }

                        // Even when no request is sent because the last page is reached, the
                        // indicator is still closed after 2 seconds.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                }
            }
        });
        // Switches the pull label to match the direction of the current pull.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>()
        {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
            {
                switch (refreshView.getCurrentMode())
                {
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                }
            }
        });

        // Initial load. mLastPage stays 0 until this response sets it to 1.
        queryTotalParkingLot("1");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // The row's JSONObject comes from the adapter. Lot id, address and name are passed
            // under the extra keys that ParkingLotStateActivity reads in onCreate; exceptions are
            // only logged and nothing opens.
            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
            String areacode = item.optString("areacode");
            String address = item.optString("address");

            String parkinglotid = item.optString("parkinglotid");
            String name = item.optString("name");

            Intent it = new Intent(ParkingLotTotalActivity.this, ParkingLotStateActivity.class);

            it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkinglotid);
            it.putExtra("com.dortevex.EXTRA_ADDRESS", address);
            it.putExtra("com.dortevex.EXTRA_NAME", name);

            startActivity(it);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 查询关联的全部停车场信息列表。
     *
     * @param page 页码
     */
    private void queryTotalParkingLot(String page)
    {
        if (mUserType != null)
        {
            // The user id goes under the key chosen in onCreate. The page size of 10 must match
            // the divisor in getPageTotal, or the page count will not fit the pages the server
            // returns.
            Map<String, String> args = new HashMap<String, String>();
            args.put(mUserType, User.get(this).getUserId());
            args.put("pagesize", "10");
            args.put("page", page);
            // Captures the generation at send time so the UI-thread step can tell whether a
            // pull-down has happened since.
            final int generation = mGeneration;
            ServiceApi.queryTotalParkingLot(args, new okhttp3.Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // A network failure only clears the loading flag; the list is left as it is.
                    mIsLoadingMore = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    try
                    {
                        // Runs on OkHttp's callback thread: the whole body is read and parsed
                        // before anything is posted to the UI thread.
                        JSONObject json = new JSONObject(response.body().string());

                        mToltal = getPageTotal(json.optInt("total"));

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Drops a response to a request sent before the latest pull-down,
                                // without clearing mIsLoadingMore.
                                if (generation != mGeneration)
                                {
                                    return;
                                }
                                mIsLoadingMore = false;
                                JSONArray items = json.optJSONArray("records");
                                // mLastPage advances only when the page had records and a higher
                                // number than seen before. An empty page leaves it unchanged, so a
                                // later pull-up asks for the same page again.
                                if (items != null && items.length() > 0)
                                {
                                    //当前页码
                                    int page = json.optInt("page");
                                    if (page > mLastPage)
                                    {
                                        mLastPage = page;
                                    }
                                }

                                // Records are appended with no duplicate check, so receiving the
                                // same page twice would show its rows twice.
                                for (int i = 0; items != null && i < items.length(); i++)
                                {
                                    mParkingLots.add(items.optJSONObject(i));
                                }

                                mAdapter.notifyDataSetChanged();

                                // Closes the indicator as soon as data arrives, before the
                                // 2-second timer in onRefresh fires.
                                if (mListView.isRefreshing())
                                {
                                    mListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // Parse errors are logged, passed to EmailUtil.sendEmailException, and the
                        // loading flag is cleared so that a later pull-up can try again.
                        e.printStackTrace();
                        EmailUtil.sendEmailException("查询关联的全部停车场", e);
                        mIsLoadingMore = false;
                    }
                }
            });

        }
    }

    /**
     * 获取总页数
     *
     * @param t 总条数
     */
    private int getPageTotal(int t)
    {
        // Ceiling division by the page size of 10: 23 gives 2 remainder 3, so 3 pages; 20 gives
        // exactly 2; 0 gives 0.
        int total = t / 10;
        if (t % 10 > 0)
        {
            total++;
        }
        return total;
    }

}
