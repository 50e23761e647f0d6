/*
 * Lists the fingerprints stored locally for one device, identified by its mac, and lets the user
 * add or delete them. onCreate sends the device a "syncfing:true" request. onResume reloads the
 * rows whose finger_mac matches. Deleting requires the device's online flag in the device provider
 * to be 1. It sends "delfing:" plus the finger id to the device, deletes the matching local row,
 * then reloads.
 */
package com.dortevex.cloudpark.fingerstart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.life.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FingerListActivity extends BaseActivity {
	/**
	 * Each Bundle holds the FINGER_ID, FINGER_MAC and FINGER_NAME strings of one row. The list is
	 * replaced on each reload.
	 */
	private List<Bundle> mFingerList = new ArrayList<>();
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mFingerList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFingerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			if (convertView == null) {
				mViewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.item_finger_list, null);
				mViewHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				mViewHolder.useCheckbox = (CheckBox) convertView
						.findViewById(R.id.useCheckbox);
				mViewHolder.number = (TextView) convertView
						.findViewById(R.id.number);
				mViewHolder.deleteRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.deleteRelativeLayout);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			Bundle info = mFingerList.get(position);
			mViewHolder.number.setText(info
					.getString(FingerMetaData.FINGER_ID));
			String name=info.getString(FingerMetaData.FINGER_NAME);
			// A missing name, or the literal text "null" in any letter case, shows the default
			// label instead.
			mViewHolder.name.setText(name==null||name.equalsIgnoreCase("null")?"指纹用户":name);
			// Checked on every bind; the finger_use column is never read into the bundle.
			mViewHolder.useCheckbox.setChecked(true);
			mViewHolder.deleteRelativeLayout.setTag(info);
			mViewHolder.deleteRelativeLayout
					.setOnClickListener(mRemoveClickListener);
			return convertView;
		}
	};
	private String mMac,mCarId;
	private ListView mListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("指纹管理");
		setContentView(R.layout.activity_finger_list);
		setRightButtonResource(R.drawable.ic_add_icon);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mMac=getIntent().getStringExtra("com.dortevex.EXTRA_JID");
		mCarId=getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
		// Runs before the first load, which happens in onResume just after onCreate.
		LeProxy.getInstance().send(mMac, "syncfing:true".getBytes(), true);
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Any exception is printed and the previous list stays on screen.
			mFingerList = getFingerList();
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		Intent it = new Intent(FingerListActivity.this,
				AddFingerActivity.class);
		it.putExtra("com.dortevex.EXTRA_JID", mMac);
		it.putExtra("com.dortevex.EXTRA_CAR_ID", mCarId);
		startActivity(it);
	}
	class ViewHolder {
		TextView name;
		CheckBox useCheckbox;
		TextView number;
		RelativeLayout deleteRelativeLayout;
	}

	/**
	 * Reads every finger row whose finger_mac equals mMac, copying the three columns as strings.
	 * Returns an empty list when there are none.
	 */
	private List<Bundle> getFingerList() {
		List<Bundle> info = new ArrayList<>();
		Cursor c = getContentResolver().query(FingerMetaData.CONTENT_URI,
				null, FingerMetaData.FINGER_MAC + "=?",
				new String[] { mMac }, null);
		while (c.moveToNext()) {
			Bundle mBundle = new Bundle();
			mBundle.putString(FingerMetaData.FINGER_ID, c.getString(c
					.getColumnIndex(FingerMetaData.FINGER_ID)));
			mBundle.putString(FingerMetaData.FINGER_MAC, c.getString(c
					.getColumnIndex(FingerMetaData.FINGER_MAC)));
			mBundle.putString(FingerMetaData.FINGER_NAME, c.getString(c
					.getColumnIndex(FingerMetaData.FINGER_NAME)));
			info.add(mBundle);
		}
		c.close();
		return info;
	}
	private View.OnClickListener mRemoveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle b = (Bundle) v.getTag();
			final String id = b.getString(FingerMetaData.FINGER_ID);
			// Checked on every tap. When the device is offline a toast is shown and nothing is
			// sent or deleted.
			if (hasOnline()) {
				AlertDialog.Builder mDiglog = new AlertDialog.Builder(
						FingerListActivity.this)
						.setTitle("删除指纹")
						.setMessage("是否删除该指纹？")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										LeProxy.getInstance().send(
												mMac,
												("delfing:" + id).getBytes(),
												true);
										// Matches on both finger id and mac, so the same finger id
										// stored under another device is kept.
										getContentResolver()
												.delete(FingerMetaData.CONTENT_URI,
														FingerMetaData.FINGER_ID
																+ "=? and "
																+ FingerMetaData.FINGER_MAC
																+ "=?",
														new String[] { id, mMac });
										mFingerList = getFingerList();
										mAdapter.notifyDataSetChanged();
									}

								})
						.setNegativeButton(android.R.string.cancel, null);
				mDiglog.show();
			} else {
				Toast.makeText(FingerListActivity.this.getApplication(),
						"设备离线,请先到操作界面连接设备", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * True only when a device row with jid equal to mMac exists and its online column is 1. If
	 * several rows match, only the first is checked. No row gives false.
	 */
	private boolean hasOnline() {
		boolean isOnline;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI,
				null, "jid=?", new String[] { mMac },
				null);

		if (c.moveToFirst()) {
			if (c.getInt(c.getColumnIndex("online")) == 1) {
				isOnline = true;
			} else {
				isOnline = false;
			}
		} else {
			isOnline = false;
		}
		c.close();
		return isOnline;
	}
}
