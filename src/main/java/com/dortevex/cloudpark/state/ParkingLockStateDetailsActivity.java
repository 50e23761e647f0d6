/*
 * Shows one parking space and its lock, and lets the user change the space's settings according to
 * their role. The space id comes in the launching Intent. onCreate binds the views and registers a
 * broadcast receiver. It also loads the map image and the bespeak price list, then enables or
 * disables controls by role. onResume fetches the space record through getParkingOnId, which fills
 * the views and caches the size strings, mParkingType, mBespeakState, mShareState, mIsOrder and
 * mParkingJsonInfo. Each edit control puts its changed fields in a map for setParkingLockInfo,
 * which adds the user and space ids, posts the change and reloads the record whatever the outcome.
 * Network callbacks run off the UI thread and switch back with runOnUiThread before touching any
 * view.
 */
package com.dortevex.cloudpark.state;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.DescAdapter;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.cloudpark.widget.EditTimeDialog;
import com.dortevex.cloudpark.widget.ListViewForScrollView;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.ParkingSizeDialog;
import com.dortevex.cloudpark.widget.ParkingTypeDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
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
 * The class is its own View.OnClickListener, so the open-time rows, the fee rule row, the
 * change-time row and the price list toggle share the onClick switch below. The size, type,
 * bespeak, share and unbind controls use the separate listener fields instead.
 */
public class ParkingLockStateDetailsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * This row is only enabled or disabled by role below; this class sets no click listener on it.
	 */
	private LinearLayout mMacLinearLayout;
	/**
	 * Tapping this row opens the unbind confirmation in unBindClickListener. Only the operator
	 * role enables it.
	 */
	private LinearLayout mNumberLinearLayout;
	
	/**
	 * Holds the lock code shown for the space. onRightButtonClick and unBindClickListener read
	 * this text to choose between binding and unbinding, so it is empty until getParkingOnId has
	 * filled it.
	 */
	private TextView mParkingNumberTextView;
	private TextView mParkingPositionTextView;
	private TextView mParkingLockNumberTextView;
	
	private RelativeLayout mWidthRelativeLayout;
	private RelativeLayout mLengthRelativeLayout;
	private RelativeLayout mHeightRelativeLayout;
	
	private ImageView mLengthImageView;
	private ImageView mWidthImageView;
	private ImageView mHeightImageView;
	
	/**
	 * These are the raw dimension strings from the record, passed unchanged to ParkingSizeDialog
	 * as its starting values. They stay null until the first record arrives.
	 */
	private String mLength;
	private String mWidth;
	private String mHeight;
	
	/**
	 * These show the same dimensions divided by 100 with an "M" suffix, e.g. a length of 520 is
	 * shown as "5.2M".
	 */
	private TextView mLengthTextView;
	private TextView mWidthTextView;
	private TextView mHeightTextView;
	
	private TextView mParkingLotTextView;
	private LinearLayout mParkingTypeLinearLayout;
	private TextView mTypeTextView;
	private TextView mStateTextView;
	private TextView mParkingTypeTextView;
	
	private RelativeLayout mBespeakOpenRelativeLayout;
	private RelativeLayout mBespeakCloseRelativeLayout;
	private TextView mBespeakOpenTextView;
	private TextView mBespeakCloseTextView;
	
	private RelativeLayout mPublicRadioButton;
	private RelativeLayout mShareRadioButton;
	private RelativeLayout mPrivateRadioButton;
    private View mPublicRedView;
    private View mShareRedView;
    private View mPrivateRedView;
	private TextView mPublicTextView;
	private TextView mShareTextView;
	private TextView mPrivateTextView;
	
	private TextView mAddressTextView;
	private TextView mBuildTextView;
	private TextView mFloorTextView;
	private TextView mSectionTextView;

	private EditTimeDialog mEditTimeDialog;
	private ParkingSizeDialog mParkingSizeDialog;
	private ParkingTypeDialog mParkingTypeDialog;
	private LinearLayout mOpenTimeLinearLayout;
	
	private RelativeLayout mOpenStartTimeRelativeLayout;
	private RelativeLayout mEndStartTimeRelativeLayout;
	private RelativeLayout mRuleRelativeLayout;
	private RelativeLayout mChangeTimeRelativeLayout;
	
	private TextView mStartTimeTextView;
	private TextView mEndTimeTextView;
	
	private LinearLayout mChangeMoneyLinearLayout;
	private ListViewForScrollView mListView;
	private ListViewForScrollView mBespeakListview;
	
	private LinearLayout mChangeBespeakLinearLayout;
	private TextView mChangeBespeakTextView;
	private DescAdapter mAdapter;
	private DescAdapter mBespeakAdapter;
	
	private ImageView mMapImageView;
	/**
	 * Read from the Intent, this id keys every record request and update. It is also compared with
	 * the parkingspaceid of incoming share broadcasts.
	 */
	private String mParkingId;
	/**
	 * Used only by getParkingMap to fetch the map image.
	 */
	private String mMapId;
	private String mAddress;
	private String mParkingLotId;
	/**
	 * 1 means bespeak is open and 0 closed, matching the server's canappoint field and the two
	 * bespeak buttons.
	 */
	private int mBespeakState;
	/**
	 * 0, 1 and 2 match the public, share and private buttons, from the server's sharedstatus
	 * field.
	 */
	private int mShareState;
	/**
	 * type as last loaded: the index into R.array.parking_type that the type dialog opens on.
	 */
	private int mParkingType;
	
	/**
	 * When true, any parsed unbind reply finishes the activity.
	 */
	private boolean mIsEdit = false;
	/**
	 * This is true only for the operator role. It decides whether the right button is relabelled
	 * after each load and is passed on to the change-time screen.
	 */
	private boolean mIsOperator;
	/**
	 * This is true while the last loaded orderprocess is 1, 2 or 11. While it is true, the fee
	 * rule screen is not opened.
	 */
	private boolean mIsOrder = false;
	/**
	 * mDescList is replaced on every record load, while mBespeakDescList is filled in place by
	 * getLeaseBeasePrice.
	 */
	private List<String> mDescList = new ArrayList<String>();
	private List<String> mBespeakDescList = new ArrayList<String>();
	
	private MyProgressDialog mMyProgressDialog;
	/**
	 * The last loaded record as a JSON string, handed to the change-time screen. It is null before
	 * the first load.
	 */
	private String mParkingJsonInfo;
	/**
	 * Labels for the space type, indexed directly by the record's type value.
	 */
	private String[] parkingType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parkinglock_state);
		setToolBarTitle(R.string.parkinglock_state_title);
		
		// The labels are loaded before any request starts, because getParkingOnId indexes into
		// them when the record arrives.
		parkingType = getResources().getStringArray(R.array.parking_type);
		
		// A missing extra leaves its field null. mIsEdit keeps its false default unless the edit
		// extra is present.
		mParkingLotId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_LOTID");
		mAddress = getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");
		mParkingId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
		mMapId = getIntent().getStringExtra("com.dortevex.EXTRA_MAP_ID");
		if (getIntent().hasExtra("com.dortevex.EXTRA_ACTION_EDIT")) {
			mIsEdit = getIntent().getBooleanExtra("com.dortevex.EXTRA_ACTION_EDIT", false);
		}
		
		mMacLinearLayout = (LinearLayout) findViewById(R.id.macLinearLayout);
		mNumberLinearLayout = (LinearLayout) findViewById(R.id.numberLinearLayout);
		
		mParkingNumberTextView = (TextView) findViewById(R.id.parkingNumberTextView);
		mParkingPositionTextView = (TextView) findViewById(R.id.parkingPositionTextView);
		mParkingLockNumberTextView = (TextView) findViewById(R.id.parkingLockNumberTextView);
		
		mWidthRelativeLayout = (RelativeLayout) findViewById(R.id.widthRelativeLayout);
		mLengthRelativeLayout = (RelativeLayout) findViewById(R.id.lengthRelativeLayout);
		mHeightRelativeLayout = (RelativeLayout) findViewById(R.id.heightRelativeLayout);
		
		mLengthImageView = (ImageView) findViewById(R.id.lengthImageView);
		mWidthImageView = (ImageView) findViewById(R.id.widthImageView);
		mHeightImageView = (ImageView) findViewById(R.id.heightImageView);
		
		mLengthTextView = (TextView) findViewById(R.id.lengthTextView);
		mWidthTextView = (TextView) findViewById(R.id.widthTextView);
		mHeightTextView = (TextView) findViewById(R.id.heightTextView);
		
		mParkingLotTextView = (TextView) findViewById(R.id.parkingLotTextView);
		mParkingTypeLinearLayout = (LinearLayout) findViewById(R.id.parkingTypeLinearLayout);
		mTypeTextView = (TextView) findViewById(R.id.typeTextView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);
		mParkingTypeTextView = (TextView) findViewById(R.id.parkingTypeTextView);
		
		mBespeakOpenRelativeLayout = (RelativeLayout) findViewById(R.id.bespeakOpenRelativeLayout);
		mBespeakCloseRelativeLayout = (RelativeLayout) findViewById(R.id.bespeakCloseRelativeLayout);
		mBespeakOpenTextView = (TextView) findViewById(R.id.bespeakOpenTextView);
		mBespeakCloseTextView = (TextView) findViewById(R.id.bespeakCloseTextView);
		
		mPublicRadioButton = (RelativeLayout)findViewById(R.id.publicRadioButton);
		mShareRadioButton = (RelativeLayout)findViewById(R.id.shareRadioButton);
		mPrivateRadioButton = (RelativeLayout)findViewById(R.id.privateRadioButton);
        mPublicRedView = findViewById(R.id.publicRedView);
        mShareRedView = findViewById(R.id.shareRedView);
        mPrivateRedView = findViewById(R.id.privateRedView);
		mPublicTextView = (TextView) findViewById(R.id.publicTextView);
		mShareTextView = (TextView) findViewById(R.id.shareTextView);
		mPrivateTextView = (TextView) findViewById(R.id.privateTextView);
		
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mBuildTextView = (TextView) findViewById(R.id.buildTextView);
		mFloorTextView = (TextView) findViewById(R.id.floorTextView);
		mSectionTextView = (TextView) findViewById(R.id.sectionTextView);
		
		mRuleRelativeLayout = (RelativeLayout) findViewById(R.id.ruleRelativeLayout);
		mChangeMoneyLinearLayout = (LinearLayout) findViewById(R.id.changeMoneyLinearLayout);
		mListView = (ListViewForScrollView) findViewById(R.id.listview);
		
		mChangeBespeakLinearLayout = (LinearLayout) findViewById(R.id.changeBespeakLinearLayout);
		mChangeBespeakTextView = (TextView) findViewById(R.id.changeBespeakTextView);
		mBespeakListview = (ListViewForScrollView) findViewById(R.id.bespeakListview);
		
		mMapImageView = (ImageView) findViewById(R.id.mapImageView);
		
		mOpenTimeLinearLayout = (LinearLayout) findViewById(R.id.openTimeLinearLayout);
		mChangeTimeRelativeLayout = (RelativeLayout) findViewById(R.id.changeTimeRelativeLayout);
		mOpenStartTimeRelativeLayout = (RelativeLayout) findViewById(R.id.openStartTimeRelativeLayout);
		mEndStartTimeRelativeLayout = (RelativeLayout) findViewById(R.id.endStartTimeRelativeLayout);
		mStartTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
		mEndTimeTextView = (TextView) findViewById(R.id.endTimeTextView);
		
		// Both adapters wrap list objects held in fields. getLeaseBeasePrice adds to
		// mBespeakDescList in place and notifies, whereas getParkingOnId passes a new list to
		// mAdapter through setDescList.
		mAdapter = new DescAdapter(this, mDescList);
		mListView.setAdapter(mAdapter);
		
		mBespeakAdapter = new DescAdapter(this, mBespeakDescList);
		mBespeakListview.setAdapter(mBespeakAdapter);
		
		mAddressTextView.setText(mAddress);
		
		mBespeakOpenRelativeLayout.setOnClickListener(mBespeakClick);
		mBespeakCloseRelativeLayout.setOnClickListener(mBespeakClick);
		
		mPublicRadioButton.setOnClickListener(mShareClick);
		mShareRadioButton.setOnClickListener(mShareClick);
		mPrivateRadioButton.setOnClickListener(mShareClick);
		
		mLengthRelativeLayout.setOnClickListener(mSizeClickListener);
		mWidthRelativeLayout.setOnClickListener(mSizeClickListener);
		mHeightRelativeLayout.setOnClickListener(mSizeClickListener);
		
		mParkingTypeLinearLayout.setOnClickListener(mTypeClickListener);
		mNumberLinearLayout.setOnClickListener(unBindClickListener);
		
		mOpenStartTimeRelativeLayout.setOnClickListener(this);
		mEndStartTimeRelativeLayout.setOnClickListener(this);
		
		mChangeMoneyLinearLayout.setOnClickListener(this);
		mChangeTimeRelativeLayout.setOnClickListener(this);
		mChangeBespeakLinearLayout.setOnClickListener(this);
		
		// The receiver is registered for the three push actions here and unregistered in
		// onDestroy, so the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
		filter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
		filter.addAction("com.dortevex.umeng.EXTRA_SHARE_DATA");
		registerReceiver(mOrderReceiver, filter);
		
		// The map and price list are fetched once per creation. The space record is fetched in
		// onResume instead, so it is reloaded each time the user returns from the bind,
		// change-time or fee rule screens.
		getParkingMap();
		getLeaseBeasePrice();
		
		try {
			// The role list is parsed from the stored user info, and its type id decides which
			// controls are usable. Operators get the bind button, fee rule row, share, bespeak,
			// unbind and open-time controls, but not size or type. Field staff get size and type,
			// with the edit icons shown, and nothing else. Property and partner users get none.
			// Any other role, or a failure caught below, leaves the layout defaults and
			// mIsOperator false.
			JSONArray role = new JSONArray(User.get(this).getUserInfo());	//用户所具有的角色集合
			if (UserType.getUserTypeId(role).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {		//运营商
				mIsOperator = true;
				
				// This starting text is replaced with bind or unbind once the record has loaded.
				setRightButtonText(R.string.parkinglock_state_bind_parking_lock);
				mOpenTimeLinearLayout.setVisibility(View.VISIBLE);
				mChangeMoneyLinearLayout.setVisibility(View.VISIBLE);
				
				mPublicRadioButton.setEnabled(true);
				mShareRadioButton.setEnabled(true);
				mPrivateRadioButton.setEnabled(true);
				mNumberLinearLayout.setEnabled(true);
				mMacLinearLayout.setEnabled(false);
				mBespeakOpenRelativeLayout.setEnabled(true);
				mBespeakCloseRelativeLayout.setEnabled(true);
				mOpenStartTimeRelativeLayout.setEnabled(true);
				mEndStartTimeRelativeLayout.setEnabled(true);
				mLengthRelativeLayout.setEnabled(false);
				mWidthRelativeLayout.setEnabled(false);
				mHeightRelativeLayout.setEnabled(false);
				mParkingTypeLinearLayout.setEnabled(false);
				
			} else if (UserType.getUserTypeId(role).equalsIgnoreCase(UserType.TYPE_FIELD)) {	//现场人员
				mIsOperator = false;
				
				mOpenTimeLinearLayout.setVisibility(View.VISIBLE);
				mChangeMoneyLinearLayout.setVisibility(View.GONE);
				
				mLengthImageView.setVisibility(View.VISIBLE);
				mHeightImageView.setVisibility(View.VISIBLE);
				mWidthImageView.setVisibility(View.VISIBLE);
				
				mMacLinearLayout.setEnabled(false);
				mPublicRadioButton.setEnabled(false);
				mShareRadioButton.setEnabled(false);
				mPrivateRadioButton.setEnabled(false);
				mBespeakOpenRelativeLayout.setEnabled(false);
				mBespeakCloseRelativeLayout.setEnabled(false);
				mNumberLinearLayout.setEnabled(false);
				mOpenStartTimeRelativeLayout.setEnabled(false);
				mEndStartTimeRelativeLayout.setEnabled(false);
				mLengthRelativeLayout.setEnabled(true);
				mWidthRelativeLayout.setEnabled(true);
				mHeightRelativeLayout.setEnabled(true);
				mParkingTypeLinearLayout.setEnabled(true);

			} else if (UserType.getUserTypeId(role).equalsIgnoreCase(UserType.TYPE_PROPERTY)
					|| UserType.getUserTypeId(role).equalsIgnoreCase(UserType.TYPE_PARTNER)) {	//物业或者合作商
				mIsOperator = false;
				
				mOpenTimeLinearLayout.setVisibility(View.VISIBLE);
				mChangeMoneyLinearLayout.setVisibility(View.GONE);

				mMacLinearLayout.setEnabled(false);
				mPublicRadioButton.setEnabled(false);
				mShareRadioButton.setEnabled(false);
				mPrivateRadioButton.setEnabled(false);
				mBespeakOpenRelativeLayout.setEnabled(false);
				mBespeakCloseRelativeLayout.setEnabled(false);
				mNumberLinearLayout.setEnabled(false);
				mOpenStartTimeRelativeLayout.setEnabled(false);
				mEndStartTimeRelativeLayout.setEnabled(false);
				mLengthRelativeLayout.setEnabled(false);
				mWidthRelativeLayout.setEnabled(false);
				mHeightRelativeLayout.setEnabled(false);
				mParkingTypeLinearLayout.setEnabled(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, rather than only in onCreate, refreshes the screen after any screen
		// started from it closes.
		getParkingOnId(mParkingId);
	}
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		// An empty code, or the text "null" that optString gives for a JSON null, means no lock is
		// bound, so the bind screen opens. Otherwise the bound lock is unbound at once, with no
		// confirmation. disDialog in the unbind callbacks copes with no progress dialog being
		// shown.
		String mac = mParkingNumberTextView.getText().toString().trim();
		if (TextUtils.isEmpty(mac) || mac.equalsIgnoreCase("null")) {
			Intent it = new Intent(this, ParkingLockBindActivity.class);
			it.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
			startActivity(it);
		} else {
			unBindParkingLock(mac);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mOrderReceiver);
		
		// Dialogs that are still showing are dismissed as the activity is destroyed, so their
		// windows are not left attached to it.
		if (mParkingSizeDialog != null && mParkingSizeDialog.isShowing()) {
			mParkingSizeDialog.dismiss();
		}
		
		if (mParkingTypeDialog != null && mParkingTypeDialog.isShowing()) {
			mParkingTypeDialog.dismiss();
		}
		
		
	}
	
	private View.OnClickListener mSizeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is built on each tap, seeded with the cached size strings so that it
			// opens on the current values.
			mParkingSizeDialog = null;
			mParkingSizeDialog = new ParkingSizeDialog(ParkingLockStateDetailsActivity.this, mLength, mWidth, mHeight, new ParkingSizeDialog.DialogListener() {
				@Override
				public void cancelListener(Dialog dialog) {
					dialog.dismiss();
				}
				@Override
				public void okListener(Dialog dialog, String length, String width, String height) {
					dialog.dismiss();
					// All three dimensions are sent together, as the strings the dialog returns,
					// even when only one of them changed.
					Map<String, String> agrs = new HashMap<String, String>();
					agrs.put("width", width);
					agrs.put("length", length);
					agrs.put("height", height);
					setParkingLockInfo(agrs, false);
				}
				
			});
			mParkingSizeDialog.show();
		}
	};
	
	private View.OnClickListener mTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog opens on mParkingType, the type index from the last load.
			mParkingTypeDialog = new ParkingTypeDialog(ParkingLockStateDetailsActivity.this, mParkingType, new ParkingTypeDialog.DialogListener() {
				@Override
				public void cancelListener(Dialog dialog) {
					dialog.dismiss();
				}
				@Override
				public void okListener(Dialog dialog, int type) {
					dialog.dismiss();
					
					Map<String, String> agrs = new HashMap<String, String>();
					// The chosen index is sent as a decimal string, e.g. 3 becomes "3".
					agrs.put("type", type+"");
					setParkingLockInfo(agrs, false);
				}
			});
			mParkingTypeDialog.show();
		}
	};
	
	private View.OnClickListener unBindClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The confirmation appears only when a code is shown, so tapping does nothing before a
			// lock is bound or before the record loads.
			final String mac = mParkingNumberTextView.getText().toString().trim();
			if (!TextUtils.isEmpty(mac)) {
				new android.support.v7.app.AlertDialog.Builder(ParkingLockStateDetailsActivity.this)
				.setTitle("解绑车位锁")
				.setMessage("是否解绑该车位锁与车位的绑定")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The progress dialog is created here so that unBindParkingLock's
						// callbacks have a dialog to dismiss.
						mMyProgressDialog = MyProgressDialog.show(ParkingLockStateDetailsActivity.this);
						mMyProgressDialog.setMessage("正在解绑车位锁");
						unBindParkingLock(mac);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
			}
				
		}
	};
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changeBespeakLinearLayout:
			// Flips the price list between shown and hidden and sets the label text to match.
			if (mBespeakListview.getVisibility() == View.VISIBLE) {
				mBespeakListview.setVisibility(View.GONE);
				mChangeBespeakTextView.setText("显示");
			} else {
				mBespeakListview.setVisibility(View.VISIBLE);
				mChangeBespeakTextView.setText("隐藏");
			}
			break;
		case R.id.changeTimeRelativeLayout:
			// This passes the cached record JSON, which is still null if no record has loaded yet.
			Intent it1 = new Intent(this, ParkingLockChangeTimeActivity.class);
			it1.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
			it1.putExtra("com.dortevex.EXTRA_PROPERTY_INFO", mParkingJsonInfo);
			it1.putExtra("com.dortevex.EXTRA_HAS_OPERATOR", mIsOperator);
			startActivity(it1);
			break;
			
		case R.id.openStartTimeRelativeLayout:
			mEditTimeDialog = new EditTimeDialog(this, new EditTimeDialog.DialogListener() {
				@Override
				public void cancelListener(Dialog dialog) {
					dialog.dismiss();
				}
				@Override
				public void okListener(Dialog dialog, String hour, String minute) {
					dialog.dismiss();
					// Hour and minute are joined exactly as the dialog returns them, e.g. "08" and
					// "30" give "08:30". No padding is added here.
					String time = hour+ ":" + minute;
					Map<String, String> agrs = new HashMap<String, String>();
					agrs.put("openperiodstarttime", time);
					setParkingLockInfo(agrs, false);
				}
			});
			mEditTimeDialog.show();
			break;
			
		case R.id.endStartTimeRelativeLayout:
			mEditTimeDialog = new EditTimeDialog(this, new EditTimeDialog.DialogListener() {
				@Override
				public void cancelListener(Dialog dialog) {
					dialog.dismiss();
				}
				@Override
				public void okListener(Dialog dialog, String hour, String minute) {
					dialog.dismiss();
					String time =  hour + ":" + minute ;
					Map<String, String> agrs = new HashMap<String, String>();
					agrs.put("openperiodendtime", time);
					setParkingLockInfo(agrs, false);
				}
			});
			mEditTimeDialog.show();
			break;
		case R.id.changeMoneyLinearLayout:
			
			// mIsOrder comes from the last getParkingOnId. While an order is running, a toast
			// explains why the fee screen does not open.
			if (mIsOrder) {
				Toast.makeText(getApplication(), "当前有订单正在执行，请等待订单完成后再进行收费规则修改", Toast.LENGTH_SHORT).show();
			} else {
				Intent it = new Intent(this, ParkingLockChangeProfitActivity.class);
				it.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
				startActivity(it);
			}
			
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * 根据订单进度和故障码得到车位状态文字
	 */
	private String getStateText(int state, int fault){
		String str = getString(R.string.parking_lot_state_free_ing);
		if (fault == 0) {		//正常状态
			switch (state) {
				case 0:
				case 3:
				case 4:
				case 5:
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
			}
		} else {	//故障状态
			// Codes 1 to 7 and 10 to 12 each have a fixed message, with 2 and 10 sharing the same
			// one. Any other nonzero code falls to the generic fault string.
			switch (fault) {	//故障类型
				case 1:
					str = "状态异常";
					break;
				case 2:
					str = "限位异常";
					break;
				case 3:
					str = "电量不足";
					break;
				case 4:
					str = "堵转状态";
					break;
				case 5:
					str = "倾斜状态";
					break;
				case 6:
					str = "红外遮挡";
					break;
				case 7:
					str = "灰尘遮挡";
					break;
				case 10:
					str = "限位异常";
					break;
				case 11:
					str = "上限位异常";
					break;
				case 12:
					str = "下限位异常";
					break;
				default:
					str = getString(R.string.parking_lot_state_fault_ing);
					break;
			}
		}
		
		return str;
	}
	
	private View.OnClickListener mBespeakClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String, String> args = new HashMap<String, String>();
			switch (v.getId()) {
			case R.id.bespeakOpenRelativeLayout:
				// The field is set before the request, so a second tap on the already-selected
				// button sends nothing. The reload after the request then overwrites it with the
				// server's value.
				if (mBespeakState != 1) {
					mBespeakState = 1;
					args.put("canappoint", mBespeakState+"");
					setParkingLockInfo(args, false);
				}
				break;
			case R.id.bespeakCloseRelativeLayout:
				// The same guard applies to closing: 0 is sent only when the state is not already
				// 0.
				if (mBespeakState != 0) {
					mBespeakState = 0;
					args.put("canappoint", mBespeakState+"");
					setParkingLockInfo(args, false);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener mShareClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All three buttons are cleared and the tapped one highlighted before any
			// confirmation. If the dialog is cancelled, the screen is reloaded to restore the
			// highlight.
			mPublicRadioButton.setBackgroundColor(0x00FFFFFF);
			mShareRadioButton.setBackgroundColor(0x00FFFFFF);
			mPrivateRadioButton.setBackgroundColor(0x00FFFFFF);
			
			mPublicTextView.setTextColor(Color.BLACK);
			mShareTextView.setTextColor(Color.BLACK);
			mPrivateTextView.setTextColor(Color.BLACK);
			
			// The map is final so that the confirmation callbacks below can still add sharedstatus
			// to it later.
			final Map<String, String> args = new HashMap<String, String>();
			switch (v.getId()) {
			case R.id.publicRadioButton:
				mPublicRadioButton.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mPublicTextView.setTextColor(Color.WHITE);
				// Moving to public asks for confirmation first, and mShareState changes only when
				// OK is pressed, so cancelling keeps the old value. Tapping the option that is
				// already selected sends nothing.
				if (mShareState != 0) {
					new AlertDialog.Builder(ParkingLockStateDetailsActivity.this)
						.setTitle("设置提示")
						.setMessage("设置共享，当前车位锁地锁分享的用户将不能通过分享去控制车位锁")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								mShareState = 0;
								args.put("sharedstatus", mShareState+"");
								setParkingLockInfo(args, true);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								getParkingOnId(mParkingId);
							}
						}).show();
				}
				break;
			case R.id.shareRadioButton:
				mShareRadioButton.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mShareTextView.setTextColor(Color.WHITE);
				// Moving to share needs no confirmation and is sent at once. Passing true makes
				// the success toast use the command-sent wording.
				if (mShareState != 1) {
					mShareState = 1;
					args.put("sharedstatus", mShareState+"");
					setParkingLockInfo(args, true);
				}
				break;
			case R.id.privateRadioButton:
				mPrivateRadioButton.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mPrivateTextView.setTextColor(Color.WHITE);
				// Private (2) uses the same confirm-then-set order as public, so the field only
				// changes after OK.
				if (mShareState != 2) {
					new AlertDialog.Builder(ParkingLockStateDetailsActivity.this)
					.setTitle("设置提示")
					.setMessage("设置专享，当前车位锁分享的用户将不能通过分享去控制车位锁")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							mShareState = 2;
							args.put("sharedstatus", mShareState+"");
							setParkingLockInfo(args, true);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							getParkingOnId(mParkingId);
						}
					}).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Any earlier dialog reference is replaced, so disDialog can only dismiss the most recently
	 * shown dialog.
	 */
	private void showDialog() {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(getString(R.string.parkinglock_state_set_info_ing));
	}
	
	private void disDialog() {
		// Does nothing when no dialog exists or it is already closed, so the callbacks call it
		// without checking first.
		if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}
	
    /**
     * 广播
     */
    private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				switch (intent.getAction()) {
				case "com.dortevex.umeng.EXTRA_ORDER_DATA":		//订单信息
					
					break;
				case "com.dortevex.umeng.EXTRA_STATUS_DATA":		//车位锁状态
					int battery = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_BATTERY"));
					int lock = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_LOCK"));
					String parkingCode = intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_MAC").toUpperCase();
					break;
				case "com.dortevex.umeng.EXTRA_SHARE_DATA":		//车位锁地锁分享信息
					// The share push carries a JSON string. When its parkingspaceid matches this
					// screen, ignoring case, all three red markers are hidden. That is the same
					// state getParkingOnId shows when sharemodecmdargs is empty.
					String parkingLockInfo = intent.getStringExtra("com.dortevex.umeng.EXTRA_DATA");
					JSONObject object = new JSONObject(parkingLockInfo);
					String parkingId = object.optString("parkingspaceid");
					if (parkingId.equalsIgnoreCase(mParkingId)) {
                        mPublicRedView.setVisibility(View.GONE);
                        mPrivateRedView.setVisibility(View.GONE);
                        mShareRedView.setVisibility(View.GONE);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 根据车位信息查询车位锁信息
	 */
	public void getParkingOnId(String parkiglockid) {
		// The record is fetched and parsed on OkHttp's background thread, then applied to the
		// views on the UI thread. A network failure is ignored and leaves the screen as it was.
		ServiceApi.getParkingInfoOnId(parkiglockid, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					Log.e("地锁具体信息", "地锁具体信息="+json);
					final JSONObject parkingObject = json.optJSONObject("record");
					// The raw record is kept so it can be passed to the change-time screen.
					mParkingJsonInfo = parkingObject.toString();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (parkingObject != null) {
								mParkingNumberTextView.setText(parkingObject.optString("parkinglockcode"));
								// Only operators have the right button relabelled: "绑定" when the
								// code is missing, empty or the text "null", and "解绑" otherwise.
								if (mIsOperator) {
									if (parkingObject.isNull("parkinglockcode") || parkingObject.optString("parkinglockcode").equalsIgnoreCase("")
											|| parkingObject.optString("parkinglockcode").equalsIgnoreCase("null")) {
										setRightButtonText("绑定");
									} else {
										setRightButtonText("解绑");
									}
								}
								mParkingPositionTextView.setText(parkingObject.optString("serialnumber"));
								mParkingLockNumberTextView.setText(parkingObject.optString("parkinglockcode"));
								mLength = parkingObject.optString("length");
								mWidth = parkingObject.optString("width");
								mHeight = parkingObject.optString("height");
								// optDouble gives NaN for a missing dimension, so the label then
								// reads "NaNM". A present value such as 250 reads "2.5M".
								mLengthTextView.setText(parkingObject.optDouble("length")/100 + "M");
								mWidthTextView.setText(parkingObject.optDouble("width")/100 + "M");
								mHeightTextView.setText(parkingObject.optDouble("height")/100 + "M");
								mParkingLotTextView.setText(parkingObject.optString("parkinglotname"));
								mTypeTextView.setText(parkingObject.optString(""));
								// Both fields default to 0 when absent, which getStateText turns
								// into the free text.
								mStateTextView.setText(getStateText(parkingObject.optInt("orderprocess"), parkingObject.optInt("parkinglockfaultstatus")));
								mParkingType = parkingObject.optInt("type");
								// The type value indexes straight into the parking_type array, so
								// it has to fall within that array's length.
								mParkingTypeTextView.setText(parkingType[parkingObject.optInt("type")]);
								
								// canappoint 1 highlights the open button and 0 highlights the
								// close button. Any other value highlights neither, and the same
								// pattern applies to share states 0 to 2 below.
								mBespeakState = parkingObject.optInt("canappoint");
								mStartTimeTextView.setText(parkingObject.optString("openperiodstarttime"));
								mEndTimeTextView.setText(parkingObject.optString("openperiodendtime"));
								
								mBespeakOpenRelativeLayout.setBackgroundResource(mBespeakState == 1 ? 
										R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mBespeakCloseRelativeLayout.setBackgroundResource(mBespeakState == 0 ? 
										R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								
								mBespeakOpenTextView.setTextColor(mBespeakState == 1 ?
										Color.WHITE : 0xFF222222);
								mBespeakCloseTextView.setTextColor(mBespeakState == 0 ?
										Color.WHITE : 0xFF222222);
								
								mShareState = parkingObject.optInt("sharedstatus");
								mPublicRadioButton.setBackgroundResource(mShareState == 0 ? 
										R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mPublicTextView.setTextColor(mShareState == 0 ?
										Color.WHITE : 0xFF222222);
								mShareRadioButton.setBackgroundResource(mShareState == 1 ? 
										R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mShareTextView.setTextColor(mShareState == 1 ?
										Color.WHITE : 0xFF222222);
								mPrivateRadioButton.setBackgroundResource(mShareState == 2 ? 
										R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mPrivateTextView.setTextColor(mShareState == 2 ?
										Color.WHITE : 0xFF222222);
                                //共享状态
								if (parkingObject.isNull("sharemodecmdargs") || parkingObject.optString("sharemodecmdargs").equalsIgnoreCase("")) {
                                    mPublicRedView.setVisibility(View.GONE);
                                    mShareRedView.setVisibility(View.GONE);
                                    mPrivateRedView.setVisibility(View.GONE);
                                }else{
                                    int sharestate;
                                    try {
                                        sharestate = Integer.valueOf(parkingObject.optString("sharemodecmdargs").split(":")[1]);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    mPublicRedView.setVisibility(sharestate == 0 ? View.VISIBLE : View.GONE);
                                    mShareRedView.setVisibility(sharestate == 1 ? View.VISIBLE : View.GONE);
                                    mPrivateRedView.setVisibility(sharestate == 2 ? View.VISIBLE : View.GONE);

                                }
								
								mBuildTextView.setText(parkingObject.optString("building"));
								mFloorTextView.setText(parkingObject.optString("floor"));
								mSectionTextView.setText(parkingObject.optString("region"));
								
								// The descriptions built by OrderUtil.getDesc replace the
								// adapter's list on each load.
								mDescList = OrderUtil.getDesc(parkingObject);
								mAdapter.setDescList(mDescList);
								
								// Order process 1, 2 or 11 counts as an active order. These are
								// the values getStateText shows as bespeak or lease, and they
								// block the fee rule screen.
								if (!parkingObject.isNull("orderprocess") && (parkingObject.optInt("orderprocess") == 1
										|| parkingObject.optInt("orderprocess") == 2 || parkingObject.optInt("orderprocess") == 11)) {
									mIsOrder = true;
								} else {
									mIsOrder = false;
								}
								
							}
						}
					});
					
				} catch (Exception e) {
					// A parse failure is printed and reported through EmailUtil. No toast is
					// shown.
					e.printStackTrace();
					EmailUtil.sendEmailException("根据编号查询车位信息", e);
				}
			}
		});
	}
	
	/**
	 * 获取停车场地图
	 */
	private void getParkingMap() {
		// This runs once from onCreate, and a network failure is ignored.
		ServiceApi.queryParkingMap(mMapId, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String url = json.optJSONObject("record").optString("mappicurl");
								url = url.replaceAll("\\\\", "").replace("https://", "http://").replace(":8443", "");
								url = url+"map.jpg";
								ImageLoaderUtil.getInstance().disPlayCustomIcon(ParkingLockStateDetailsActivity.this, url, mMapImageView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 设置车位锁信息
	 */
	private void setParkingLockInfo(Map<String, String> args, final boolean share) {
		// The user and space ids are added to the caller's map, so callers pass only the fields
		// they changed.
		args.put("userid", User.get(this).getUserId());
		args.put("parkingspaceid", mParkingId);
		// The progress dialog shown here is dismissed on each of the three callback paths below.
		showDialog();
		
		ServiceApi.setParkingLockInfo(args, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_network, Toast.LENGTH_SHORT).show();
						// Reloading after a failure repaints controls that were highlighted ahead
						// of the request, such as the share buttons.
						getParkingOnId(mParkingId);
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							// The record is reloaded whether or not the server accepted the
							// change, so the controls show the server's values. Code 200 counts as
							// success, and any other code shows the server's message.
							getParkingOnId(mParkingId);
							if (json.optInt("code") == 200) {
								// The share flag picks the command-sent wording for share changes
								// and the saved wording for everything else.
								if (share) {
									Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_send_success, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_success, Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_value, Toast.LENGTH_SHORT).show();
							getParkingOnId(mParkingId);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 解除车位锁与车位的绑定
	 */
	private void unBindParkingLock(final String mac) {
		// The unbind request carries the user id and space id. A network failure shows a toast but
		// does not reload the record.
		ServiceApi.unBindParkingLock(User.get(this).getUserId(), mParkingId, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "解绑失败，网络异常", Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							// Only a 200 reply reloads the record, but the server's message is
							// shown either way. In edit mode the activity then finishes after any
							// parsed reply, successful or not.
							if (json.optInt("code") == 200) {
								getParkingOnId(mParkingId);
							}
							Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
							
							if (mIsEdit) { finish(); }
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure is reported through EmailUtil and shown as an unbind parse
					// error.
					EmailUtil.sendEmailException("删除魔夹", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解绑失败，解析异常", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	
	/**
	 * 获取预约价格列表
	 */
	private void getLeaseBeasePrice() {
		ServiceApi.getBespeakPrice(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					JSONArray array = json.optJSONArray("records");
					Log.e("租赁价格", "租赁价格="+array);
					// The lines are built on the background thread but added to the adapter's list
					// only on the UI thread. The adapter must not see its data change off that
					// thread.
					final List<String> descs = new ArrayList<String>();
					
					if (array != null && array.length() > 0) {
						for (int i = 0; i< array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							// Each price record becomes one line from its period and price, e.g.
							// period 30 and price 5 give "30分钟，5元". An absent or empty records
							// array adds no lines.
							String desc = object.optString("period")  + "分钟，"+ object.optString("price") + "元";
							descs.add(desc);
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list is filled and the adapter told of the new entries on the
							// UI thread.
							mBespeakDescList.addAll(descs);
							// Entries are appended rather than replaced. This request runs only
							// once per onCreate, so the list is not filled twice.
							mBespeakAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
