/*
 * Shows the current user's fingerprint-start cars, read from the device content provider, and
 * routes each row to the settings, fingerprint management or delete actions. onCreate binds the
 * adapter, loads the list and marks every listed device offline. onResume reloads from the
 * provider so cars added on other screens appear. mCarList is shared by the adapter, the offline
 * updates and the disconnects. It is replaced rather than edited, so each reload is followed by
 * notifyDataSetChanged. On destroy every listed device is disconnected and marked offline, and
 * then the application service's connection is started again.
 */
package com.dortevex.cloudpark.fingerstart;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.pressure.Car;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.util.ArrayList;
import java.util.List;

public class FingerCarListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Replaced wholesale by getCarList. The adapter reads this field on every call, so a new list
	 * shows up once notifyDataSetChanged runs.
	 */
	private List<Car> mCarList = new ArrayList<>();
	/**
	 * Adapter over mCarList. A row's position is also its item id.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mCarList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCarList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Rows are recycled: a new row gets a ViewHolder stored in its tag, and a reused row
			// takes its holder back from that tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_pressure_car_list, null);
				mViewHolder = new ViewHolder();
				mViewHolder.carImageView = (ImageView) convertView
						.findViewById(R.id.carImageView);
				mViewHolder.carIdTextView = (TextView) convertView
						.findViewById(R.id.carIdTextView);
				mViewHolder.carTypeTextView = (TextView) convertView
						.findViewById(R.id.carTypeTextView);
				mViewHolder.phoneholderTextView = (TextView) convertView
						.findViewById(R.id.phoneholderTextView);
				mViewHolder.settingRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.settingRelativeLayout);
				mViewHolder.infoRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.infoRelativeLayout);
				mViewHolder.deleteRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.deleteRelativeLayout);
				mViewHolder.relationRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.relationRelativeLayout);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			// Tags and listeners are set again on every bind, because a recycled row may still
			// carry the previous car. Each button's tag is what the shared listeners use to find
			// their car. The type label is the same fixed text for every row.
			Car mCar = mCarList.get(position);
			mViewHolder.carIdTextView.setText(mCar.getCarID());
			mViewHolder.carTypeTextView.setText("轿车");
			mViewHolder.settingRelativeLayout.setTag(mCar);
			mViewHolder.settingRelativeLayout
					.setOnClickListener(mSettingListener);
			mViewHolder.infoRelativeLayout.setTag(mCar);
			mViewHolder.infoRelativeLayout.setOnClickListener(mInfoListener);
			mViewHolder.deleteRelativeLayout.setTag(mCar);
			mViewHolder.deleteRelativeLayout
					.setOnClickListener(mDeleteListener);
			return convertView;
		}
	};
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_car_list);
		setToolBarTitle("车辆管理");
		setRightButtonResource(R.drawable.ic_add_icon);
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// This must run before upDataAllOffline, which walks mCarList. Loading after setAdapter is
		// fine because the adapter reads the field lazily.
		mCarList = getCarList();
		upDataAllOffline();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mCarList=getCarList();
		mAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disconnects and marks offline the cars in the latest loaded list, then asks the
		// application service to start its connection.
		disAllDeviceConnection();
		BluetoothControl.getInstance().getApplicationService().startConnection();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is a Car from mCarList. Its mac travels under the JID extra key, matching the
		// provider's jid column.
		Car mCar=(Car) parent.getAdapter().getItem(position);
		Intent it=new Intent(FingerCarListActivity.this,FingerActivity.class);
		it.putExtra("com.dortevex.EXTRA_JID", mCar.getMac());
		it.putExtra("com.dortevex.EXTRA_CAR_ID", mCar.getCarID());
		startActivity(it);
	}
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		Intent it = new Intent(FingerCarListActivity.this,
				AddFingerCarActivity.class);
		startActivity(it);
	}

	class ViewHolder {
		ImageView carImageView;
		TextView carIdTextView;
		TextView carTypeTextView;
		TextView phoneholderTextView;
		RelativeLayout settingRelativeLayout;
		RelativeLayout infoRelativeLayout;
		RelativeLayout deleteRelativeLayout;
		RelativeLayout relationRelativeLayout;
	}

	private View.OnClickListener mSettingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The Car was attached as this view's tag in getView.
			Car mCar = (Car) v.getTag();
			Intent it = new Intent(FingerCarListActivity.this,FingerCarSettiingActivity.class);
			it.putExtra("com.dortevex.EXTRA_CAR_ID", mCar.getCarID());
			it.putExtra("com.dortevex.EXTRA_JID", mCar.getMac());
			startActivity(it);
		}
	};
	private View.OnClickListener mInfoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Car mCar = (Car) v.getTag();
		}
	};
	private View.OnClickListener mDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The values are captured as finals because the dialog callback runs later. Only the
			// mac is used for removal.
			final Car mCar = (Car) v.getTag();
			final String mCarId = mCar.getCarID();
			final String mac=mCar.getMac();
			new AlertDialog.Builder(FingerCarListActivity.this)
					.setTitle("删除车辆")
					.setMessage("删除该车辆，删除的同时会删掉绑定的胎压设备，是否继续？")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									removeCar(mac);
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	};

	/**
	 * Returns the provider rows whose add_user is the logged-in username and whose type is
	 * "finger". The card_id column becomes the car id and jid becomes the mac. If no rows match,
	 * the list is empty.
	 */
	private List<Car> getCarList() {
		List<Car> mList = new ArrayList<>();
		Cursor c = getContentResolver().query(
				DeviceMetaData.CONTENT_URI,
				null,
				"add_user=? and type=?",
				new String[] { User.get(this).getUsername(), "finger" },
				null);
		while (c.moveToNext()) {
			Car mCar=new Car();
			mCar.setCarID(c.getString(c.getColumnIndex("card_id")));
			mCar.setMac(c.getString(c.getColumnIndex("jid")));
			mList.add(mCar);
		}
		c.close();
		return mList;
	}
	/**
	 * One try wraps the whole loop, so an exception from any device ends the loop for the
	 * remaining devices and is only printed.
	 */
	private void disAllDeviceConnection() {
		try {
			if (mCarList.size() > 0) {
				for (int i = 0; i < mCarList.size(); i++) {
					LeProxy.getInstance().disconnect(mCarList.get(i).getMac());
					upDataOffline(mCarList.get(i).getMac());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same loop as disAllDeviceConnection, but it only updates the online flag and does not
	 * disconnect.
	 */
	private void upDataAllOffline() {
		try {
			if (mCarList.size() > 0) {
				for (int i = 0; i < mCarList.size(); i++) {
					upDataOffline(mCarList.get(i).getMac());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets online to false on every device row whose jid equals mac. If no row matches, nothing
	 * changes.
	 */
	private void upDataOffline(String mac) {
		ContentValues cv = new ContentValues();
		cv.put("online", false);
		getContentResolver().update(DeviceMetaData.CONTENT_URI, // uri
				cv, // values
				"jid=?", new String[] { mac });
	}
	/**
	 * Sends "list:del" to the device, deletes every local device row with that jid right after the
	 * send call returns, then reloads and refreshes the list.
	 */
	private void removeCar(String jid){
		LeProxy.getInstance().send(jid, "list:del".getBytes(), true);
		getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{jid});
		mCarList=getCarList();
		mAdapter.notifyDataSetChanged();
	}
	
}
