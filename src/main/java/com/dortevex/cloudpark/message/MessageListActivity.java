/*
 * Shows the current user's messages as a paged pull-to-refresh list, filtered by message type and
 * read status. onCreate picks the user's role code from the stored role array, wires the views and
 * fetches page 1. The type popup, the read/unread tabs and the pull gestures then reset or extend
 * mMsgList and call queryMessageList. Responses come back on the HTTP client's thread and are
 * applied on the UI thread, where mGeneration drops answers to requests made before the latest
 * reset. Tapping a row marks it read and opens MessageDetailsActivity with the row's JSON, and a
 * row's remove button asks for confirmation before calling removeMessage.
 */
package com.dortevex.cloudpark.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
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

public class MessageListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * mMsgType -1 means no type filter, and 1 to 7 match the popup entries. mToltal is the page
	 * count from the last accepted response, and mLastPage is the highest page loaded so far.
	 */
	private int mMsgType = -1, mLastMsgType = -1, mToltal, mLastPage;
	/**
	 * mReadType is sent as readstatus: the unread tab uses "0" and the read tab "1". mUserType
	 * stays null when no role is current.
	 */
	private String mReadType = "0", mUserType;
	/**
	 * Mirrors mReadType as a flag, so each tab reloads only when switching away from the other
	 * one.
	 */
	private boolean mIsReading = false;
	// Counts list resets, so a response to a request made before the last reset is dropped.
	private int mGeneration;
	// True while a next-page request is outstanding.
	private volatile boolean mIsLoadingMore;
	private RelativeLayout mAllRelativeLayout, mOperatorRelativeLayout,
			mCostRelativeLayout, mTransferAccountsRelativeLayout,
			mCashRelativeLayout, mNormalRelativeLayout, mAlarmRelativeLayout,
			mStateRelativeLayout, mBlackRelativeLayout,
			mSelectorRelativeLayout, mNoReadRelativeLayout,
			mHasReadRelativeLayout;

	private PullToRefreshListView mListView;
	/**
	 * Holds every loaded row in display order. The adapter reads it directly, and it is changed
	 * only on the UI thread.
	 */
	private List<JSONObject> mMsgList = new ArrayList<JSONObject>();
	private View mTopView;
	private PopupWindow mPopupWindow;
	private TextView mNoReadTextView, mHasReadTextView;
	private JSONArray mUserArray;
	private LinearLayout mMsgNoLinearLayout;
	/**
	 * Formats each row's creationtime milliseconds. A missing value reads as 0 and prints as the
	 * epoch.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		try {
			// The stored user info is a JSON array of role entries. A parse failure skips all the
			// role checks below and leaves mUserType null.
			mUserArray = new JSONArray(User.get(this).getUserInfo());
			// Roles are tried in this fixed order, and the first one marked current decides the
			// code sent as userrole.
			if (hasCurrentUserId(UserType.TYPE_LEASE)) {
				mUserType = "3";
			} else if (hasCurrentUserId(UserType.TYPE_OPERATOR)) {
				mUserType = "1";
			} else if (hasCurrentUserId(UserType.TYPE_FIELD)) {
				mUserType = "0";
			} else if (hasCurrentUserId(UserType.TYPE_PROPERTY)) {
				mUserType = "6";
			} else if (hasCurrentUserId(UserType.TYPE_PARTNER)) {
				mUserType = "5";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mBlackRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.blackRelativeLayout);
		mSelectorRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.selectorRelativeLayout);

		mNoReadRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.noReadRelativeLayout);
		mHasReadRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.hasReadRelativeLayout);
		mNoReadTextView = (TextView) this.findViewById(R.id.noReadTextView);
		mHasReadTextView = (TextView) this.findViewById(R.id.hasReadTextView);

		mListView = (PullToRefreshListView) this.findViewById(R.id.listview);
		mMsgNoLinearLayout = (LinearLayout) this
				.findViewById(R.id.msgNoLinearLayout);

		mListView.setAdapter(mAdapter);
		// BOTH enables pull-down to reload from page 1 and pull-up to load the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_END:
					// Asks for a next page only when one remains and none is already in flight.
					// For example, mLastPage 2 and mToltal 3 requests page 3.
					if (mLastPage < mToltal && !mIsLoadingMore) {
						mIsLoadingMore = true;
						queryMessageList(Integer.toString(mLastPage + 1));
					}
					// The refresh indicator closes on a fixed 2-second timer, whether or not the
					// response has arrived.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					}, 2000);
					break;
				case PULL_FROM_START:
					// Clearing the list and resetting mLastPage before the request lets the page-1
					// response rebuild the list from scratch. queryMessageList also bumps
					// mGeneration, so pages still in flight are ignored when they arrive.
					mMsgList.clear();
					mLastPage = 1;
					queryMessageList("1");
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

		mListView
				.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
					@Override
					public void onPullEvent(
							PullToRefreshBase<ListView> refreshView,
							PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
						// The label follows the pull direction, so pulling up and pulling down
						// show different prompts.
						switch (refreshView.getCurrentMode()) {
						case PULL_FROM_END:
							mListView
									.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
							break;
						case PULL_FROM_START:
							mListView
									.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
							break;
						}
					}
				});

		mNoReadRelativeLayout.setOnClickListener(this);
		mHasReadRelativeLayout.setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		mBlackRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSelectorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup and its entry views are inflated anew on each tap, and the layout
				// fields below are overwritten with the new views.
				View contentView = getLayoutInflater().inflate(
						R.layout.popwindow_msg_selector, null);
				mPopupWindow = new PopupWindow(contentView, -1, -1);
				mPopupWindow.setFocusable(true);
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.setTouchable(true);
				mPopupWindow.showAsDropDown(v);

				mAllRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.allRelativeLayout);
				mOperatorRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.operatorRelativeLayout);
				mCostRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.costRelativeLayout);
				mTransferAccountsRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.transferAccountsRelativeLayout);
				mCashRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.cashRelativeLayout);

				mNormalRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.normalRelativeLayout);
				mAlarmRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.alarmRelativeLayout);
				mStateRelativeLayout = (RelativeLayout) contentView
						.findViewById(R.id.stateRelativeLayout);
				mTopView = contentView.findViewById(R.id.topView);

				// The top spacer is shown only from API level 24 (N) upward.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mTopView.setVisibility(View.VISIBLE);
				} else {
					mTopView.setVisibility(View.GONE);
				}

				mAllRelativeLayout.setOnClickListener(mSelectorClickListener);
				mOperatorRelativeLayout
						.setOnClickListener(mSelectorClickListener);
				mCostRelativeLayout.setOnClickListener(mSelectorClickListener);
				mTransferAccountsRelativeLayout
						.setOnClickListener(mSelectorClickListener);
				mCashRelativeLayout.setOnClickListener(mSelectorClickListener);
				mNormalRelativeLayout
						.setOnClickListener(mSelectorClickListener);
				mAlarmRelativeLayout.setOnClickListener(mSelectorClickListener);
				mStateRelativeLayout.setOnClickListener(mSelectorClickListener);
			}
		});
		
		// Initial load: page 1 with no type filter and the unread read status.
		queryMessageList("1");
	}

	/**
	 * Sets mMsgType from the tapped entry. The list reloads only when that type differs from the
	 * last one applied.
	 */
	private View.OnClickListener mSelectorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.allRelativeLayout:
				if (mMsgType != -1) {
					mMsgType = -1;
				}
				break;
			case R.id.operatorRelativeLayout:
				if (mMsgType != 1) {
					mMsgType = 1;
				}
				break;
			case R.id.costRelativeLayout:
				if (mMsgType != 2) {
					mMsgType = 2;
				}
				break;
			case R.id.transferAccountsRelativeLayout:
				if (mMsgType != 3) {
					mMsgType = 3;
				}
				break;
			case R.id.cashRelativeLayout:
				if (mMsgType != 4) {
					mMsgType = 4;
				}
				break;
			case R.id.normalRelativeLayout:
				if (mMsgType != 5) {
					mMsgType = 5;
				}
				break;
			case R.id.alarmRelativeLayout:
				if (mMsgType != 6) {
					mMsgType = 6;
				}
				break;
			case R.id.stateRelativeLayout:
				if (mMsgType != 7) {
					mMsgType = 7;
				}
				break;
			}
			
			// A new type resets the read filter to unread, restyles the tabs to match and fetches
			// page 1. Picking the already-applied type only closes the popup.
			if (mLastMsgType != mMsgType) {
				mLastMsgType = mMsgType;
				mNoReadTextView.setTextColor(0xffffffff);
				mHasReadTextView.setTextColor(0xff222222);
				mNoReadRelativeLayout
						.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mHasReadRelativeLayout.setBackgroundColor(0x00ffffff);
				mMsgList.clear();
				mLastPage = 1;
				mReadType = "0";
				mIsReading = false;
				queryMessageList("1");
			}

			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.noReadRelativeLayout:
			mNoReadTextView.setTextColor(0xffffffff);
			mHasReadTextView.setTextColor(0xff222222);
			mNoReadRelativeLayout
					.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
			mHasReadRelativeLayout.setBackgroundColor(0x00ffffff);
			if (mIsReading) {
				mMsgList.clear();
				mLastPage = 1;
				mReadType = "0";
				mIsReading = false;
				queryMessageList("1");
			}
			break;
		case R.id.hasReadRelativeLayout:
			mNoReadTextView.setTextColor(0xff222222);
			mHasReadTextView.setTextColor(0xffffffff);
			mNoReadRelativeLayout.setBackgroundColor(0x00ffffff);
			mHasReadRelativeLayout
					.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
			if (mIsReading == false) {
				mMsgList.clear();
				mLastPage = 1;
				mReadType = "1";
				mIsReading = true;
				queryMessageList("1");
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// An unread row (readstatus 0, which optInt also returns for a missing field) is reported
		// read to the server without waiting for the answer and is flipped locally at once. optInt
		// later reads the stored "1" string back as 1.
		try {
			JSONObject item = (JSONObject) parent.getAdapter()
					.getItem(position);
			String msgId = item.optString("messageid");
			if (item.optInt("readstatus") == 0) {
				setMessageHasRead(msgId);
				mMsgList.get(position - 1).put("readstatus", "1");
				mAdapter.notifyDataSetChanged();
			}
			Intent it = new Intent(this, MessageDetailsActivity.class);
			it.putExtra("com.dortevex.EXTRA_ORDER_INFO", item.toString());
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests one page of 10 rows using the current role, read and type filters. Page "1" starts
	 * a new generation, so any response still pending for an earlier list is discarded when it
	 * arrives.
	 */
	private void queryMessageList(String page) {
		if ("1".equals(page)) {
			mGeneration++;
		}
		final int generation = mGeneration;
		mAdapter.notifyDataSetChanged();
		Map<String, String> args = new HashMap<String, String>();
		args.put("userid", User.get(this).getUserId());
		args.put("pagesize", "10");
		args.put("page", page);
		args.put("userrole", mUserType);
		args.put("readstatus", mReadType);
		// The type filter is sent only for types 1 to 7, prefixed with "0" as a string: mMsgType 3
		// sends "03".
		if (mMsgType > 0) {
			args.put("type", "0" + mMsgType);
		}

		ServiceApi.queryMessageList(args, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure only clears the loading flag; the list and views stay as they
				// were.
				mIsLoadingMore = false;
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					final JSONArray array = json.optJSONArray("records");

					// The list and views are changed only on the UI thread. An empty list shows the
					// placeholder in place of the list.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This response belongs to a list that has since been reset, so the
							// list and flags are left untouched.
							if (generation != mGeneration) {
								return;
							}
							mIsLoadingMore = false;
							// The server's total row count is turned into a page count: 23 rows
							// gives 3 pages.
							mToltal = getPageTotal(json.optInt("total"));

							if (array != null && array.length() > 0) {
								int page = json.optInt("page");

								// mLastPage only moves forward, so a late or repeated lower page
								// cannot lower it.
								if (page > mLastPage) {
									mLastPage = page;
								}

								// Rows are appended, so a next-page response extends the list. A
								// reset works only because the list is cleared before the page-1
								// request.
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.optJSONObject(i);
									mMsgList.add(item);
								}
							}

							if (mMsgList.size() <= 0) {
								mMsgNoLinearLayout.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							} else {
								mMsgNoLinearLayout.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					mIsLoadingMore = false;
				}
			}
		});
	}

	/**
	 * Fire-and-forget: failures are ignored and the response body is closed without being read.
	 */
	private void setMessageHasRead(String messageId) {
		ServiceApi.setMessageHasRead(messageId, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				response.close();
			}
		});
	}

	/**
	 * The row leaves mMsgList only when the server answers code 200. Any other code just redraws,
	 * and a failed call or an unparseable body changes nothing.
	 */
	private void removeMessage(String msgId, final JSONObject item) {
		ServiceApi.removeMessage(msgId, new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					final int code = json.optInt("code");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (code == 200) {
								mMsgList.remove(item);
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Ceiling division by the page size of 10: 20 gives 2, 21 gives 3, and 0 gives 0.
	 */
	private int getPageTotal(int t) {
		int total = t / 10;
		if (t % 10 > 0) {
			total += 1;
		}
		return total;
	}

	/**
	 * Adapter positions map straight onto mMsgList, and getItemId returns the position itself.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled through ViewHolder tags. Every field is set on each call, so
			// a reused row never keeps an earlier message's state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_message_list, null);
				holder = new ViewHolder();
				holder.stateImageView = (ImageView) convertView
						.findViewById(R.id.stateImageView);
				holder.noReadIconRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.noReadIconRelativeLayout);
				holder.typeTextView = (TextView) convertView
						.findViewById(R.id.typeTextView);
				holder.timeTextView = (TextView) convertView
						.findViewById(R.id.timeTextView);
				holder.msgTextView = (TextView) convertView
						.findViewById(R.id.msgTextView);
				holder.mRemoveRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.removeRelativeLayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			JSONObject item = mMsgList.get(position);

			// The read status picks both the icon and whether the unread marker shows.
			holder.stateImageView
					.setBackgroundResource(item.optInt("readstatus") == 0 ? R.drawable.ic_main_msg_icon
							: R.drawable.ic_main_msg_read_icon);
			holder.noReadIconRelativeLayout
					.setVisibility(item.optInt("readstatus") == 0 ? View.VISIBLE
							: View.GONE);
			holder.timeTextView.setText(mFormat.format(item
					.optLong("creationtime")));
			holder.msgTextView.setText(item.optString("content"));
			holder.typeTextView.setText(getMessage(item.optInt("type")));
			// The remove button carries its row's JSONObject as a tag, which mRemoveListener reads
			// back to know which message to delete.
			holder.mRemoveRelativeLayout.setTag(item);
			holder.mRemoveRelativeLayout.setOnClickListener(mRemoveListener);
			return convertView;
		}
	};

	class ViewHolder {
		TextView typeTextView, timeTextView, msgTextView;
		ImageView stateImageView;
		RelativeLayout noReadIconRelativeLayout, mRemoveRelativeLayout;
	}

	/**
	 * Asks for confirmation in a dialog before deleting; cancel does nothing.
	 */
	private View.OnClickListener mRemoveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final JSONObject item = (JSONObject) v.getTag();
			final String msgId = item.optString("messageid");
			new AlertDialog.Builder(MessageListActivity.this).setTitle("删除消息")
					.setMessage("是否删除此信息")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeMessage(msgId, item);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	};

	/**
	 * Returns true only when some role entry has a roleid equal to typeid, ignoring case, and
	 * iscurrent equal to 1. A null or empty array gives false.
	 */
	private boolean hasCurrentUserId(String typeid) {
		boolean has = false;

		if (mUserArray != null && mUserArray.length() > 0) {
			for (int i = 0; i < mUserArray.length(); i++) {
				JSONObject object = mUserArray.optJSONObject(i);
				if (object.optString("roleid").equalsIgnoreCase(typeid)) {
					if (object.optInt("iscurrent") == 1) {
						has = true;
						break;
					}
				}
			}
		}

		return has;
	}

	/**
	 * Same mapping as in MessageDetailsActivity: types 1 to 7 get their own label, and any other
	 * value falls back to the default label, which type 5 shares.
	 */
	private String getMessage(int type) {
		String msg = "消息";
		switch (type) {
		case 1:
			msg = "收益";
			break;
		case 2:
			msg = "扣费";
			break;
		case 3:
			msg = "转账";
			break;
		case 4:
			msg = "现金提取";
			break;
		case 5:
			msg = "消息";
			break;
		case 6:
			msg = "车位锁报警";
			break;
		case 7:
			msg = "停车位状态更新";
			break;
		}
		return msg;
	}
}
