/*
 * Shows a paged, pull-to-refresh list of unresolved fault records (dealprocess 0) for the
 * signed-in operator, and opens a detail screen for a tapped row. onResume and pull-down both
 * reset the list and request page 1. Pull-up requests the next page only while mLastPage is below
 * mToltal and no load is in flight. queryFaultList parses each response and adds its records to
 * the shared mFailures list on the UI thread, and the anonymous adapter draws rows straight from
 * that list. The right toolbar button opens the history screen.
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
import android.widget.ListAdapter;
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
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 故障列表模块
 * 
 */
public class FaultListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private PullToRefreshListView mListView;
	
	/**
	 * Raw server records in display order. The adapter reads this list directly, so it is only
	 * changed on the UI thread, and each change is followed by notifyDataSetChanged.
	 */
	private List<JSONObject> mFailures = new ArrayList<JSONObject>();
	
	/**
	 * Highest page number that has returned records; the next pull-up asks for mLastPage + 1.
	 */
	private int mLastPage;
	/**
	 * Total page count from the latest response, computed by getPageTotal.
	 */
	private int mToltal;
	/**
	 * Set before a next-page request and cleared by every callback path, so a second pull-up
	 * cannot send the same page again while one is pending.
	 */
	private boolean mIsLoadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_failure_list);
		setToolBarTitle(R.string.failure_list_title);
		
		setRightButtonText("历史记录");
		
		mListView = (PullToRefreshListView)findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				switch(refreshView.getCurrentMode()) {
				case PULL_FROM_END://上拉加载更多更多Mode.PULL_FROM_END
					// Example: with mLastPage 2 and mToltal 3, page "3" is requested; at mLastPage
					// 3 nothing is sent.
					if(mLastPage < mToltal && !mIsLoadingMore){
						mIsLoadingMore = true;
						queryFaultList(Integer.toString(mLastPage + 1));
					}
					// The indicator is closed after one second whether or not a request was sent,
					// so a pull on the last page does not leave it spinning.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							mListView.onRefreshComplete();
						}}, 1000);
					break;
				case PULL_FROM_START://下拉刷新Mode.PULL_FROM_START
					// Rows are cleared at once, so stale entries are gone before page 1 arrives.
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
				
				switch(refreshView.getCurrentMode()) {
				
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

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list reloads from page 1 each time the screen returns to the foreground, so changes
		// made on other screens show up.
		mFailures.clear();
		mAdapter.notifyDataSetChanged();
		mLastPage = 0;
		queryFaultList("1");
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		ListAdapter adapter = (ListAdapter)parent.getAdapter();
		JSONObject failureObject = (JSONObject)adapter.getItem(position);
		
		Intent it = new Intent(this, FaultDetailsActivity.class);
		// Intent extras cannot carry a JSONObject, so the record is sent as a string for the
		// detail screen to parse.
		it.putExtra("com.dortevex.EXTRA_PROPERTY_INFO", failureObject.toString());
		startActivity(it);
		
	}
	
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		
		Intent it = new Intent(this, FaultHistoryActivity.class);
		startActivity(it);
		
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView  numberTextView; /*停车位编号*/
		ImageView lightImageView; /*指示灯颜色*/
		TextView  occupyTextView; /*是否占用*/
		TextView  declarerTextView /*报警人*/;
		TextView  timeTextView;   /*报警时间*/
	}

	private BaseAdapter mAdapter = new BaseAdapter() {			
			
		@Override
		public int getCount () { 
			return mFailures.size(); 
		}
		
		@Override
		public Object getItem ( int position ) { 
			return mFailures.get (position); 
		}
		
		@Override
		public long getItemId ( int position ) { return position; }
		
		@Override
		public View getView ( int position,View convertView, ViewGroup parent ) {
			
			ViewHolder holder = null;
			
			if ( convertView == null ) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_failure_list, null);
				holder.numberTextView = (TextView)convertView.findViewById(R.id.numberTextView);
				holder.lightImageView = (ImageView)convertView.findViewById(R.id.lightImageView);
				holder.occupyTextView = (TextView)convertView.findViewById(R.id.occupyTextView);
				holder.declarerTextView = (TextView)convertView.findViewById(R.id.declarerTextView);
				holder.timeTextView = (TextView)convertView.findViewById(R.id.timeTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			JSONObject faultObject = mFailures.get(position);
			
			holder.numberTextView.setText(faultObject.optString("parkinglockcode"));
			// A color value of 1 shows red; any other value, including a missing key (optInt gives
			// 0), shows green.
			holder.lightImageView.setBackgroundResource(faultObject.optInt("indicatorlightcolor") == 1 ? R.drawable.shape_rounded_red : R.drawable.shape_rounded_green);
			holder.occupyTextView.setText(faultObject.optInt("occupied") == 1 ? getString(R.string.failure_list_occupy_yes) : getString(R.string.failure_list_occupy_no));
			holder.declarerTextView.setText(faultObject.optString("contactmobile"));
			
			long time = faultObject.optLong("creationtime");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// format(Object) treats the Long as milliseconds since the epoch. A missing
			// creationtime gives 0 and shows the epoch in the device time zone.
			holder.timeTextView.setText(format.format(time));
			return convertView;
		}
	};

	/**
	 * 获取故障列表
	 */
	private void queryFaultList(String page){
		
		// Asks for one page of unresolved faults (dealprocess "0") for the signed-in user id.
		Map<String, String> args = new HashMap<String, String>();
		args.put("page", page);
		args.put("dealprocess", "0");
		args.put("operatoruserid", User.get(this).getUserId());
		ServiceApi.queryFaultHistoryParkList(args, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				
				// OkHttp runs callbacks off the UI thread, so all state and view changes are
				// posted back. Clearing the flag here lets a later pull retry.
				runOnUiThread(new Runnable() { @Override public void run() {
					mIsLoadingMore = false;
					mAdapter.notifyDataSetChanged();
					if(mListView.isRefreshing()){
						mListView.onRefreshComplete();
					}					
				}});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				
				try {
					
					final JSONObject json = new JSONObject(response.body().string());
					final JSONArray array = json.optJSONArray("records");
					mToltal = getPageTotal(json.optInt("total"));//获得总页数
					
					runOnUiThread(new Runnable() { @Override public void run() {
						
						// A page-1 reply replaces the list rather than appending to it. This keeps
						// rows from doubling when onResume and a pull-down both fetch page 1.
						if(json.optInt("page") == 1){
							mFailures.clear();
						}
						
						if(array != null && array.length()>0){
							
							int page = json.optInt("page");
							// mLastPage only moves forward, and only when records came back, so an
							// empty page does not advance paging.
							if(page > mLastPage){
								mLastPage = page;
							}
							
							for(int i=0;i<array.length();i++){
								mFailures.add(array.optJSONObject(i));
							}
						}
						mIsLoadingMore = false;
						mAdapter.notifyDataSetChanged();
						if(mListView.isRefreshing()){
							mListView.onRefreshComplete();
						}
					}});
				} catch (Exception e) {
					e.printStackTrace();
					// A parse error resets the same state as a network failure, so the spinner and
					// flag never stay stuck.
					runOnUiThread(new Runnable() { @Override public void run() {
						mIsLoadingMore = false;
						mAdapter.notifyDataSetChanged();
						if(mListView.isRefreshing()){
							mListView.onRefreshComplete();
						}
					}});
				}
			}
		});
	}
	
	/**
	 * Ceiling division with ten records per page. Examples: 25 gives 2 with remainder 5, so 3
	 * pages; 20 gives exactly 2; 0 gives 0.
	 */
	private int getPageTotal(int t){
		
		int page = 0;
		page = t/10;
		int rest = t%10;
		if(rest > 0){
			page++;
		}
		return page;
	}
	
	
}
