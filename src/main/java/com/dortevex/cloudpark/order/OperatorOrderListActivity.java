/*
 * Shows a paged, pull-to-refresh list of the signed-in user's orders, filtered by creation date at
 * day, month or year level. onCreate maps the user's type to a request key and a role code.
 * onResume and the refresh listener call getOrderList, which sends the query through ServiceApi
 * and, on the UI thread, appends the returned records to mItem and advances mLastPage. The adapter
 * reads mItem and picks profit fields by role, and a row click opens OperatorOrderDetailedActivity
 * with that record. The right toolbar button opens SelectorTimeActivity, whose result changes
 * mTime and mTimeType before the reload in onResume.
 */
package com.dortevex.cloudpark.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.operator.SelectorTimeActivity;
import com.dortevex.cloudpark.operator.TimeType;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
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

public class OperatorOrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private PullToRefreshListView mListView;

    /**
     * Name of the date filter key sent with each query. It starts as the day key and
     * onActivityResult replaces it.
     */
    private String mTimeType = "creationYearMonthDay";
    /**
     * Request key for the user id, chosen in onCreate from the user type. It stays null if no
     * branch matches or the user info cannot be parsed.
     */
    private String mUserTyp;
    /**
     * Role code that the adapter uses to pick which profit and share fields fill each row.
     */
    private String mUserRol;
    /**
     * Date value sent under mTimeType. It defaults to today in yyyy-MM-dd form.
     */
    private String mTime;

    private Handler mHandler;
    private List<JSONObject> mItem;

    /**
     * Highest page number that came back with at least one record. 0 means nothing has loaded
     * since the last clear.
     */
    private int mLastPage;
    /**
     * Total page count, derived from the server's record total by getPageTotal.
     */
    private int mToltal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_order_list);

        // 初始化公共方法控件
        this.setToolBarTitle(R.string.operator_order_list_title);
        this.setRightButtonResource(R.drawable.ic_operator_time_selector_icon);

        // 初始化变量参数
        mItem = new ArrayList<JSONObject>();
        mHandler = new Handler();

        // 初始化View控件
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        // BOTH lets a pull from the top reload and a pull from the bottom fetch the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));

        // 下拉刷新上拉加载
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView)
            {
                switch (refreshView.getCurrentMode())
                {
                    case PULL_FROM_START: // 从上刷新
                        // Clearing the list and resetting mLastPage before asking for page 1 keeps
                        // a reload from duplicating rows.
                        mItem.clear();
                        mListAdapter.notifyDataSetChanged();
                        mLastPage = 0;
                        getOrderList("1");
                        // Hides the refresh indicator after 2 seconds even if no response arrives.
                        // A response that comes in while still refreshing hides it sooner.
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_END: // 从下加载
                        // Example: with mToltal 3 and mLastPage 2, page 3 is requested. Once
                        // mLastPage reaches 3, no request is sent and only the delayed completion
                        // ends the pull.
                        if (mLastPage < mToltal)  //  mLastPage表示最后一页下标 mToltal总页数
                        {
                            getOrderList(Integer.toString(mLastPage + 1));
                        }
                        mHandler.postDelayed(new Runnable()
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
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>()
        {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction)
            {
                // Sets the label for the side being pulled, so the top and bottom pulls show
                // different prompts.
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

        // 获取用户信息
        try
        {
            User user = User.get(this);
            JSONArray userInfo = new JSONArray(user.getUserInfo());
            // Each recognised user type sets both the id key for requests and the role code for
            // display.
            if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_OPERATOR))
            {
                mUserTyp = "operatoruserid";
                mUserRol = "1";
            }
            else if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_FIELD))
            {
                mUserTyp = "owneruserid";
                mUserRol = "0";
            }
            else if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_PROPERTY))
            {
                mUserTyp = "propertyuserid";
                mUserRol = "6";
            }
            else if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_PARTNER))
            {
                mUserTyp = "citypartneruserid";
                mUserRol = "5";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // 获取当前的时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The default filter is today's date, matching the default day-level mTimeType.
        mTime = dateFormat.format(System.currentTimeMillis());
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads from page 1 on every resume, including the return from SelectorTimeActivity.
        // That is where a newly chosen date filter takes effect.
        mItem.clear();
        mListAdapter.notifyDataSetChanged();
        mLastPage = 0;
        getOrderList("1");
    }

    @Override
    protected void onRightButtonClick(View v)
    {
        super.onRightButtonClick(v);

        Intent it = new Intent(this, SelectorTimeActivity.class);
        // The chosen date comes back through onActivityResult under this request code.
        startActivityForResult(it, SelectorTimeActivity.REQUEST_GET_DAY);
    }


    private BaseAdapter mListAdapter = new BaseAdapter()
    {

        @Override
        public int getCount()
        {
            return mItem.size();
        }

        @Override
        public JSONObject getItem(int position)
        {
            return mItem.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder mHolder;

            if (convertView == null)
            {
                // A row view is inflated only when no recycled one is given. The ViewHolder tag
                // saves repeated findViewById calls.
                convertView = getLayoutInflater().inflate(R.layout.item_operator_order_list, null);
                mHolder = new ViewHolder();

                mHolder.positionTextView = (TextView) convertView.findViewById(R.id.positionTextView);
                mHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                mHolder.numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                mHolder.typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
                mHolder.proportionTextView = (TextView) convertView.findViewById(R.id.proportionTextView);
                mHolder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);

                convertView.setTag(mHolder);
            }
            else
            {
                mHolder = (ViewHolder) convertView.getTag();
            }

            final JSONObject item = getItem(position);

            try
            {
                // The row number is 1-based and zero-padded to two digits: position 0 shows 01,
                // and position 9 shows 10.
                mHolder.positionTextView.setText((position + 1) > 9 ? position + 1 + "" : "0" + (position + 1));
                mHolder.nameTextView.setText(item.optString("parkinglotname"));
                mHolder.numberTextView.setText(item.optString("parkinglockcode"));
                // optInt gives 0 for a missing key, so a record with no type shows the same label
                // as type 0. Any other value shows the lease label.
                mHolder.typeTextView.setText(item.optInt("type") == 0 ? getString(R.string.operator_order_list_operator_bespeak) : getString(R.string.operator_order_list_operator_lease));

                // The role picks both the profit amount and its share, with % appended. When no
                // branch matches, both views are left as they were.
                if (mUserRol == "0") // 车位主
                {
                    mHolder.moneyTextView.setText(item.optString("ownerprofit"));
                    mHolder.proportionTextView.setText(item.optString("ownerprofitsharing") + "%");
                }
                else if (mUserRol == "1") //运营商
                {
                    mHolder.moneyTextView.setText(item.optString("operatorprofit"));
                    mHolder.proportionTextView.setText(item.optString("operatorprofitsharing") + "%");
                }
                else if (mUserRol == "5") // 城市合伙人
                {
                    mHolder.moneyTextView.setText(item.optString("citypartnerprofit"));
                    mHolder.proportionTextView.setText(item.optString("citypartnerProfitfit") + "%");
                }
                else if (mUserRol == "6") // 物业
                {
                    mHolder.moneyTextView.setText(item.optString("propertyprofit"));
                    mHolder.proportionTextView.setText(item.optString("propertyprofitsharing") + "%");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return convertView;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            // Forwards the tapped record as its JSON text in an Intent extra to the detail screen.
            JSONObject myJsonObject = (JSONObject) parent.getAdapter().getItem(position);

            Intent it = new Intent(OperatorOrderListActivity.this, OperatorOrderDetailedActivity.class);
            it.putExtra("com.dortevex.EXTRA_ORDER_INFO", myJsonObject.toString());
            startActivity(it);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result changes the filter, so cancelling the picker keeps the current date
        // and level.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == SelectorTimeActivity.REQUEST_GET_DAY)
            {
                String time = data.getStringExtra(SelectorTimeActivity.TIME_RESULT);
                String timeType = data.getStringExtra(SelectorTimeActivity.TIME_TYPE);

                mTime = time;
                // mTime is replaced even if timeType matches none of the three levels. In that
                // case mTimeType keeps its previous key.
                if (timeType.equalsIgnoreCase(TimeType.DAY))
                {
                    mTimeType = "creationYearMonthDay";
                }
                else if (timeType.equalsIgnoreCase(TimeType.MONTH))
                {
                    mTimeType = "creationYearMonth";
                }
                else if (timeType.equalsIgnoreCase(TimeType.YEAR))
                {
                    mTimeType = "creationYear";
                }
            }
        }
    }


    // 获取订单列表
    private void getOrderList(String data)
    {
        // Page size 10 must stay equal to the divisor in getPageTotal, or the page count will not
        // match the server's paging.
        final Map<String, String> args = new HashMap<>();
        args.put(mUserTyp, User.get(this).getUserId());
        args.put("pagesize", "10");
        args.put("page", data);
        args.put(mTimeType, mTime);

        // Parsing happens in the callback. Every change to mItem and the list view is posted
        // through runOnUiThread.
        ServiceApi.queryParkingLockOperatorList(args, new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                // Network failures are logged and passed to EmailUtil.sendEmailException with a
                // fixed label.
                EmailUtil.sendEmailException("查询单个停车场收益列表", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {

                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("收益列表信息", "收益列表信息=" + json);
                    // mToltal is written here in the callback, before the UI update runs.
                    mToltal = getPageTotal(json.optInt("total"));

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            JSONArray lionLockList = json.optJSONArray("records");
                            // A missing records array is treated as empty, so the adapter is still
                            // notified and the pull still completes.
                            if (lionLockList == null)
                            {
                                lionLockList = new JSONArray();
                            }

                            // Only a non-empty page moves mLastPage, using the page number from
                            // the response rather than from the request.
                            if (lionLockList.length() > 0)
                            {
                                int page = json.optInt("page");
                                // Keeping the maximum means a late reply for an earlier page
                                // cannot move mLastPage backwards.
                                if (page > mLastPage)
                                {
                                    mLastPage = page;
                                }
                            }
                            for (int i = 0; i < lionLockList.length(); i++)
                            {

                                mItem.add(lionLockList.optJSONObject(i));

                            }

                            mListAdapter.notifyDataSetChanged();
                            // 完成刷新
                            if (mListView.isRefreshing())
                            {
                                mListView.onRefreshComplete();
                            }
                        }

                    });

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Parse errors, such as a body that is not JSON, are reported the same way as
                    // network failures.
                    EmailUtil.sendEmailException("查询单个停车场收益列表", e);
                }

            }

        });
    }


    /**
     * Rounds up division by 10. For example, 25 gives 2 with remainder 5, so 3 pages; 20 gives 2;
     * 0 gives 0.
     */
    private int getPageTotal(int data)
    {
        int page = data / 10;
        int remaider = data % 10;
        if (remaider > 0)
        {
            page++;
        }
        return page;
    }


    /**
     * Caches a row's six TextViews in its view tag so recycled rows can be refilled directly.
     */
    class ViewHolder
    {
        TextView positionTextView;
        TextView nameTextView;
        TextView numberTextView;
        TextView typeTextView;
        TextView proportionTextView;
        TextView moneyTextView;
    }
}
