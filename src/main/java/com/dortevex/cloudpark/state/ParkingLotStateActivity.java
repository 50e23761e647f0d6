/*
 * Shows one parking lot, with its name and address from the launching intent, above a paged list
 * of its parking locks, each marked with a state icon and text. onCreate sets up a pull-to-refresh
 * list, works out whether the user is an operator, and requests the lot record. onResume loads
 * page 1 of the lock list every time the screen comes to the front. queryParkingList fetches 10
 * records per page. Its callback stores the total page count, then on the UI thread either
 * replaces the list (page 1) or appends to it, dropping results from before the latest pull-down
 * by comparing mGeneration. Tapping a row opens ParkingLockStateActivity. For operators, a lock
 * with a MAC also shows a connection button that opens ParkingLockStateConnectionActivity.
 */
package com.dortevex.cloudpark.state;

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
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 停车场车场管理界面
 */

public class ParkingLotStateActivity extends BaseActivity implements AdapterView.OnItemClickListener
{

    /**
     * Address from the launching intent; passed on unchanged to ParkingLockStateActivity when a
     * row is tapped.
     */
    private String mAddress;
    /**
     * Lot id from the launching intent, sent with every list request and with the lot-record
     * request.
     */
    private String mParkinglotid;

    private String mFiledId = "";
    private String mOperatorId = "";

    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mTypeTextView;
    private TextView mUseTextView;

    private PullToRefreshListView mListView;
    /**
     * Total page count from getPageTotal, written by each list response; it is 0 until one
     * arrives, so pull-up does nothing before that.
     */
    private int mToltal;
    /**
     * Highest page number received with records; the next pull-up requests mLastPage + 1. It is
     * reset to 1 by pull-down and by onResume.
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
     * True only when the stored user type is TYPE_OPERATOR. It stays false for other types and
     * when parsing fails, which hides every connection button in getView.
     */
    private boolean mIsOperator;
    private boolean mHasStart;

    /**
     * Lock records in display order, read directly by the adapter. They are replaced by a page-1
     * response, appended to by later pages, and cleared by pull-down and onResume.
     */
    private List<JSONObject> mParkinglocks = new ArrayList<JSONObject>();

    private BaseAdapter mAdapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            return mParkinglocks.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mParkinglocks.get(position);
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
            if (convertView == null)
            {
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

                holder.connectionRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.connectionRelativeLayout);
                holder.bespeakTipRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bespeakTipRelativeLayout);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every state field comes from the record on each bind. Recycled rows therefore never
            // keep values from a previous lock, because each field is set here.
            JSONObject item = mParkinglocks.get(position);
            // Icon and text both come from orderprocess and parkinglockfaultstatus, through two
            // methods whose case lists match.
            holder.stateImageView.setBackgroundResource(getStateImageResId(item.optInt("orderprocess"),item.optInt("parkinglockfaultstatus")));
            holder.stateTextView.setText(getStateText(item.optInt("orderprocess"),item.optInt("parkinglockfaultstatus")));

            holder.positionTextView.setText(item.optString("serialnumber"));
            holder.numberTextView.setText(item.optString("parkinglockcode"));

            // The open period is shown as start and end joined by "~".
            holder.openTimeTextView.setText(item.optString("openperiodstarttime") + "~" + item.optString("openperiodendtime"));
            // Only the value 1 counts as having a charging pile; any other or missing value shows
            // the no-pile text.
            holder.chargingPileTextView.setText(item.optInt("havechargingpile") == 1 ? getString(R.string.parkinglock_list_has_charging_pile) : getString(R.string.parkinglock_list_no_charging_pile));
            holder.bespokeTextView.setText(item.optString("appointtimes"));
            holder.leaseTextView.setText(item.optString("renttimes"));
            // The booking tip is shown only when canappoint is 1.
            holder.bespeakTipRelativeLayout.setVisibility(item.optInt("canappoint") == 1 ? View.VISIBLE : View.GONE);

            // The connection button appears only for operators and only when the record has a
            // parkinglockmac that is neither JSON null nor empty.
            if (item.isNull("parkinglockmac") || item.optString("parkinglockmac").equalsIgnoreCase("") || !mIsOperator)
            {
                holder.connectionRelativeLayout.setVisibility(View.GONE);
            }
            else
            {
                holder.connectionRelativeLayout.setVisibility(View.VISIBLE);
            }

            // The record is stored on the button and the one shared listener is reattached on
            // every bind. Rows are recycled, so the tag must be refreshed to point at the lock now
            // shown.
            holder.connectionRelativeLayout.setTag(item);
            holder.connectionRelativeLayout.setOnClickListener(mConnectionClick);

            return convertView;
        }
    };


    /**
     * Opens the connection screen for the lock whose record is in the button's tag. The MAC is
     * upper-cased and sent as EXTRA_JID. EXTRA_NAME carries the lock code, not the lot name, and
     * the address is taken from the header TextView.
     */
    private View.OnClickListener mConnectionClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            JSONObject json = (JSONObject) v.getTag();
            String mac = json.optString("parkinglockmac").toUpperCase();
            String name = json.optString("parkinglotname");
            String code = json.optString("parkinglockcode");

            Intent it = new Intent(ParkingLotStateActivity.this, ParkingLockStateConnectionActivity.class);
            it.putExtra("com.dortevex.EXTRA_JID", mac);
            it.putExtra("com.dortevex.EXTRA_NAME", code);
            it.putExtra("com.dortevex.EXTRA_ADDRESS", mAddressTextView.getText().toString().trim());
            startActivity(it);
        }
    };


    /**
     * Caches a row's views in its tag so findViewById runs only when a row is inflated.
     */
    class ViewHolder
    {
        ImageView stateImageView;
        TextView positionTextView;
        TextView numberTextView;
        TextView stateTextView;
        TextView chargingPileTextView;
        TextView bespokeTextView;
        TextView leaseTextView;
        TextView openTimeTextView;

        RelativeLayout connectionRelativeLayout;
        RelativeLayout bespeakTipRelativeLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lot_state);
        setToolBarTitle(R.string.parking_lot_state_title);

        // These extras are the ones ParkingLotTotalActivity puts in onItemClick; any that is
        // missing yields null and an empty header field.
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

        // BOTH enables pull-down to reload and pull-up to fetch the next page, told apart in
        // onRefresh.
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
                        // Pull-down starts no timer. The indicator is closed by queryParkingList's
                        // response, failure or error path, all of which call onRefreshComplete on
                        // the UI thread.
                        mParkinglocks.clear();
                        mAdapter.notifyDataSetChanged();
                        mGeneration++;
                        mLastPage = 1;
                        queryParkingList("1");
                        break;
                    case PULL_FROM_END:
                        // Same next-page rule as the lot list: for example, with 23 locks, mToltal
                        // is 3, and requests stop once mLastPage reaches 3. The flag blocks a
                        // second request while one is pending, and the indicator is closed after 2
                        // seconds either way.
                        if (mLastPage < (mToltal) && !mIsLoadingMore)
                        {
                            mIsLoadingMore = true;
                            queryParkingList(Integer.toString(mLastPage + 1));
                        }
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

        mHasStart = false;

        try
        {
            // Decides operator or TYPE_FIELD from the stored user info. An exception is only
            // logged and leaves mIsOperator false.
            JSONArray array = new JSONArray(User.get(ParkingLotStateActivity.this).getUserInfo());

            if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR))
            {
                mOperatorId = User.get(ParkingLotStateActivity.this).getUserId();
                mIsOperator = true;
            }
            else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD))
            {
                mFiledId =  User.get(ParkingLotStateActivity.this).getUserId();

                mIsOperator = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The lock list is not requested here; onResume, which always follows onCreate, loads page
        // 1.
        queryParkingInfo();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mParkinglocks.clear();
        mAdapter.notifyDataSetChanged();
        mLastPage = 1;
        queryParkingList("1");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The record comes from the adapter. The lot id is taken from the record itself, and the
        // address is the one this screen received.
        JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
        String parkingLotId = item.optString("parkinglotid");//停车场ID
        String mapId = item.optString("parkinglotmapid");
        String parkingId = item.optString("parkingspaceid");

        Intent it = new Intent(ParkingLotStateActivity.this, ParkingLockStateActivity.class);
        it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkingLotId);
        it.putExtra("com.dortevex.EXTRA_ADDRESS", mAddress);
        it.putExtra("com.dortevex.EXTRA_MAP_ID", mapId);
        it.putExtra("com.dortevex.EXTRA_PARKING_ID", parkingId);
        startActivity(it);
    }


    /**
     * 查询车位列表
     *
     * @param page 页码
     */
    private void queryParkingList(String page)
    {
        // Decided at send time from the page argument, so the UI step knows whether to replace or
        // append the list.
        final boolean firstPage = "1".equals(page);
        // Captured so the UI-thread step can drop responses to requests sent before the latest
        // pull-down.
        final int generation = mGeneration;
        ServiceApi.getParkingList(mParkinglotid, "10", page, new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // The flag is cleared at once, on the callback thread, so a later pull-up can
                // retry.
                mIsLoadingMore = false;

                // The failure path closes the indicator after a pull-down, and that must
                // happen on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mListView.isRefreshing())
                        {
                            mListView.onRefreshComplete();
                        }

                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // The body is read and parsed on OkHttp's callback thread; only list and view
                    // changes are posted to the UI thread.
                    JSONObject json = new JSONObject(response.body().string());
                    mToltal = getPageTotal(json.optInt("total"));

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A stale response is dropped whole, including its records and the
                            // flag reset.
                            if (generation != mGeneration)
                            {
                                return;
                            }
                            mIsLoadingMore = false;
                            JSONArray items = json.optJSONArray("records");
                            // mLastPage advances only when the page held records and its number is
                            // higher. An empty page leaves it unchanged, so the same page is asked
                            // for again on the next pull-up.
                            if (items != null && items.length() > 0)
                            {
                                //当前页码
                                int page = json.optInt("page");
                                if (page > mLastPage)
                                {
                                    mLastPage = page;
                                }
                            }

                            // Page 1 replaces the list. Records of later pages are appended.
                            if (firstPage)
                            {
                                mParkinglocks.clear();
                            }
                            for (int i = 0; items != null && i < items.length(); i++)
                            {
                                mParkinglocks.add(items.optJSONObject(i));
                            }

                            mAdapter.notifyDataSetChanged();

                            // Closes the indicator after a pull-down; pull-up also has its own
                            // 2-second timer in onRefresh.
                            if (mListView.isRefreshing())
                            {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Parse errors are logged and passed to EmailUtil.sendEmailException. The flag
                    // is cleared and the indicator closed on the UI thread, but the list is left
                    // as it was.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取停车场车位", e);
                    mIsLoadingMore = false;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mListView.isRefreshing())
                            {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * 获取总页数
     *
     * @param t 总条数
     */
    private int getPageTotal(int t)
    {
        // Ceiling division by the page size of 10 used in queryParkingList: 23 gives 3, 20 gives
        // 2, 0 gives 0.
        int total = t / 10;
        if (t % 10 > 0)
        {
            total++;
        }
        return total;
    }

    /**
     * 查询关联停车场的信息
     */
    private void queryParkingInfo()
    {
        // Fetches the lot record by mParkinglotid. A network failure is ignored, and a parse error
        // is logged and passed to EmailUtil.sendEmailException.
        ServiceApi.queryParkingInfo(mParkinglotid, new okhttp3.Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    final JSONObject object = new JSONObject(response.body().string()).optJSONObject("record");
                    if (object != null)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("停车场车位信息", e);
                }
            }
        });
    }


    /**
     * A non-zero fault status always wins and shows the fault icon. With fault 0, states 0, 3, 4,
     * 5 and 12 show free, 1 shows booked, and 2 and 11 show leased; any other state keeps the free
     * default. Example: state 2 with fault 0 gives the lease icon, and state 2 with fault 1 gives
     * the fault icon.
     */
    private int getStateImageResId(int state,int fault){
        int resId = R.drawable.ic_parking_lot_state_free;

        if(fault == 0){
            switch (state){
                case 0:
                case 5:
                case 3:
                case 4:
                case 12:
                    resId = R.drawable.ic_parking_lot_state_free;
                    break;
                case 1:
                    resId = R.drawable.ic_parking_lot_state_bespeak;
                    break;
                case 2:
                case 11:
                    resId = R.drawable.ic_parking_lot_state_lease;
                    break;
                default:
                    break;
            }
        }else {
            resId = R.drawable.ic_parking_lot_state_fault;
        }


        return resId;
    }

    /**
     * Mirrors getStateImageResId case for case, so a row's text always matches its icon. A new
     * state must be added to both methods.
     */
    private String getStateText(int state,int fault){
        String str = getString(R.string.parking_lot_state_free_ing);

        if(fault == 0){
            switch (state){
                case 0:
                case 5:
                case 3:
                case 4:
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
                default:
                    break;
            }
        }else {
            str = getString(R.string.parking_lot_state_fault_ing);
        }
        return str;
    }

}
