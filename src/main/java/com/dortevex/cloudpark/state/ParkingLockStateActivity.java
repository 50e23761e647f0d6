/*
 * Shows the details of one parking space and its lock, and lets the signed-in user change the
 * space's settings or bind and unbind its lock. onCreate reads the space, lot, map and address ids
 * from the Intent, wires the click listeners and enables or disables controls according to the
 * user's role. onResume and every completed change call getParkingOnId, which fetches the space's
 * record and redraws every field and toggle from it, so the screen always ends up showing the
 * server's values. The setting listeners build a small argument map and pass it to
 * setParkingLockInfo. setParkingLockInfo adds the user and space ids, posts the map and reloads
 * the space when the call returns.
 */
package com.dortevex.cloudpark.state;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network callbacks run off the main thread and post their view work back through runOnUiThread;
 * the fields below are shared between the listeners and those callbacks.
 */
public class ParkingLockStateActivity extends BaseActivity {

	private RelativeLayout mRuleRelativeLayout;
	private RelativeLayout mLengthRelativeLayout;
	private RelativeLayout mWidthRelativeLayout;
	private RelativeLayout mHeightRelativeLayout;
	private RelativeLayout mBespeakOpenRelativeLayout;
	private RelativeLayout mBespeakCloseRelativeLayout;
	private RelativeLayout mPublicRadioButton;
	private RelativeLayout mShareRadioButton;
	private RelativeLayout mPrivateRadioButton;
	private TextView mPublicTextView;
	private TextView mShareTextView;
	private TextView mPrivateTextView;
	private TextView mBespeakOpenTextView;
	private TextView mBespeakCloseTextView;
	private LinearLayout mMacLinearLayout;
	private LinearLayout mNumberLinearLayout;
	private LinearLayout mParkingTypeLinearLayout;
	private TextView mLengthTextView;
	private TextView mWidthTextView;
	private TextView mHeightTextView;
	private TextView mParkingLotTextView;
	private TextView mTypeTextView;
	private TextView mStateTextView;
	private TextView mParkingTypeTextView;
	private TextView mParkingNumberTextView;
	private TextView mParkingPositionTextView;
	private TextView mParkingLockNumberTextView;
    /**
     * Raw size values as the server returns them. They are shown divided by 100 with an "M"
     * suffix, so they are in hundredths of a metre. They are handed unchanged to the size dialog
     * as its starting values.
     */
    private String mLength;
    private String mWidth;
    private String mHeight;
	private ImageView mMapImageView;
	private String mAddress;
	private TextView mAddressTextView;
	private TextView mBuildTextView;
	private TextView mFloorTextView;
	private TextView mSectionTextView;
	private String mParkingId;
	private String mParkingLotId;
	private String mMapId;
	/**
	 * True only when the user's type matched the operator type in onCreate. getParkingOnId then
	 * also switches the right button between its bind and unbind labels.
	 */
	private boolean mIsOperator;
	private List<String> mDescList = new ArrayList<>();
	private DescAdapter mAdapter;
	private ListViewForScrollView mListView;
	/**
	 * Labels from the parking_type array, indexed directly by the record's integer "type" value.
	 */
	private String[] parkingType;
	private ParkingTypeDialog mParkingTypeDialog;
	/**
	 * Mirrors the record's "canappoint" field: 1 means the open button is highlighted, 0 means the
	 * close button is.
	 */
	private int mBespeakState;
	/**
	 * Mirrors the record's "sharedstatus" field: 0 highlights the public button, 1 the share
	 * button and 2 the private button.
	 */
	private int mShareState;

	/**
	 * Progress dialog shared by showDialog, the unbind confirmation and disDialog; only the most
	 * recently shown one is kept here.
	 */
	private MyProgressDialog mMyProgressDialog;
	private ParkingSizeDialog mParkingSizeDialog;


	/**
	 * Handles both reservation buttons. It sends "canappoint" only when the tapped value differs
	 * from the current one. The highlight is not changed here; it is redrawn by the reload that
	 * follows the request.
	 */
	private View.OnClickListener mBespeakClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Map<String, String> args = new HashMap<String, String>();

			switch (v.getId()) {
			case R.id.bespeakOpenRelativeLayout:
				// The state is updated before the request is sent. If the request fails, the
				// reload in setParkingLockInfo resets it to the server value.
				if (mBespeakState != 1) {
					mBespeakState = 1;
					args.put("canappoint", "" + mBespeakState);
					setParkingLockInfo(args);
				}
				break;
			case R.id.bespeakCloseRelativeLayout:
				if (mBespeakState != 0) {
					mBespeakState = 0;
					args.put("canappoint", "" + mBespeakState);
					setParkingLockInfo(args);
				}
				break;
				
			}
		}
	};
	
	/**
	 * Handles the three sharing buttons. It clears all three highlights and then highlights the
	 * tapped one straight away. The request itself depends on the choice: public (0) and private
	 * (2) wait for a confirmation dialog, while share (1) is sent at once.
	 */
	private View.OnClickListener mShareClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Clears the background to fully transparent and the text to black, so only the button
			// highlighted below stands out.
			mPublicRadioButton.setBackgroundColor(0x00FFFFFF);
			mShareRadioButton.setBackgroundColor(0x00FFFFFF);
			mPrivateRadioButton.setBackgroundColor(0x00FFFFFF);
			mPublicTextView.setTextColor(Color.BLACK);
			mShareTextView.setTextColor(Color.BLACK);
			mPrivateTextView.setTextColor(Color.BLACK);
			Map<String, String> args = new HashMap<String, String>();

			switch (v.getId()) {
			
			case R.id.publicRadioButton:
				mPublicRadioButton.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mPublicTextView.setTextColor(Color.WHITE);
				// Switching to public warns that users the lock was shared with will lose control
				// of it. mShareState changes only after OK is pressed.
				if (mShareState != 0) {
					new AlertDialog.Builder(ParkingLockStateActivity.this).setTitle("设置提示")
							.setMessage("设置共享，当前车位锁地锁分享的用户将不能通过分享去控制车位锁")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mShareState = 0;
									args.put("sharedstatus", "" + mShareState);
									setParkingLockInfo(args);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel leaves the public button highlighted even though
									// nothing was sent. Reloading the record restores the
									// highlight that matches the server's sharedstatus.
									getParkingOnId(mParkingId);
								}
							}).show();
				}
				break;
			case R.id.shareRadioButton:
				mShareRadioButton.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mShareTextView.setTextColor(Color.WHITE);
				// Shared mode needs no warning, so the state and request go out immediately,
				// unless the space is already shared.
				if (mShareState != 1) {
					mShareState = 1;
					args.put("sharedstatus", "" + mShareState);
					setParkingLockInfo(args);
				}
				break;
			case R.id.privateRadioButton:
				mPrivateRadioButton.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
				mPrivateTextView.setTextColor(Color.WHITE);
				// The private choice works like the public case: a warning dialog, the state
				// change only on OK, and a reload on cancel to undo the optimistic highlight.
				if (mShareState != 2) {
					new AlertDialog.Builder(ParkingLockStateActivity.this).setTitle("设置提示")
							.setMessage("设置专享，当前车位锁分享的用户将不能通过分享去控制车位锁")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mShareState = 2;
									args.put("sharedstatus", "" + mShareState);
									setParkingLockInfo(args);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									getParkingOnId(mParkingId);
								}
							}).show();
					
				}
				break;

			}
		}
	};
	
	/**
	 * Shared by the length, width and height rows. Each opens a new size dialog prefilled with the
	 * raw values from the last load. Any previous dialog reference is dropped first.
	 */
	private View.OnClickListener mSizeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mParkingSizeDialog = null;
			mParkingSizeDialog = new ParkingSizeDialog(ParkingLockStateActivity.this, mLength, mWidth, mHeight,
					new ParkingSizeDialog.DialogListener() {
						
						@Override
						public void okListener(Dialog dialog, String length, String width, String height) {
							dialog.dismiss();
							// All three dimensions are sent together whichever row was tapped, as
							// the strings returned by the dialog.
							Map<String, String> agrs = new HashMap<String, String>();
							agrs.put("width", width);
							agrs.put("length", length);
							agrs.put("height", height);
							setParkingLockInfo(agrs);
						}
						
						@Override
						public void cancelListener(Dialog dialog) {
							dialog.dismiss();
						}
					});
			mParkingSizeDialog.show();
		}
	};
	
	
	
	/**
	 * Opens a type picker, passing it the current sharing state, and sends the chosen integer as
	 * "type". Any index shown afterwards comes from the reload, not from this value.
	 */
	private View.OnClickListener mTypeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mParkingTypeDialog = new ParkingTypeDialog(ParkingLockStateActivity.this, mShareState,
					new ParkingTypeDialog.DialogListener() {
						
						@Override
						public void okListener(Dialog dialog, int type) {
							dialog.dismiss();
							Map<String, String> agrs = new HashMap<String, String>();
							agrs.put("type", type + "");
							setParkingLockInfo(agrs);
						}
						
						@Override
						public void cancelListener(Dialog dialog) {
							dialog.dismiss();
						}
					});
			mParkingTypeDialog.show();
		}
	};
	
    /**
     * Unbinds the lock shown in the number row after a confirmation. The progress dialog is opened
     * here, and unBindParkingLock's callbacks dismiss it.
     */
    private View.OnClickListener unBindClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
			final String mac = mParkingNumberTextView.getText().toString().trim();
            // With no lock code displayed there is nothing to unbind, so the tap is ignored.
            if (!TextUtils.isEmpty(mac)) {
                new android.support.v7.app.AlertDialog.Builder(ParkingLockStateActivity.this).setTitle("解绑车位锁").setMessage("是否解绑该车位锁与车位的绑定")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mMyProgressDialog = MyProgressDialog.show(ParkingLockStateActivity.this);
								mMyProgressDialog.setMessage("正在解绑车位锁");
								unBindParkingLock(mac);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_parkinglock_state);
		setToolBarTitle(R.string.parkinglock_state_title);		

		// Loaded once so getParkingOnId can turn the numeric type into a label.
		parkingType = getResources().getStringArray(R.array.parking_type);

		// These extras identify what is shown. mParkingId drives every query and update on this
		// screen.
		mParkingLotId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_LOTID");

		mAddress = getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");

		mParkingId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");

        mMapId = getIntent().getStringExtra("com.dortevex.EXTRA_MAP_ID");

		mMacLinearLayout = (LinearLayout) findViewById(R.id.macLinearLayout);
		mNumberLinearLayout = (LinearLayout) findViewById(R.id.numberLinearLayout);
		mParkingNumberTextView = (TextView) findViewById(R.id.parkingNumberTextView);
		mParkingPositionTextView = (TextView) findViewById(R.id.parkingPositionTextView);
		mParkingLockNumberTextView = (TextView) findViewById(R.id.parkingLockNumberTextView);
		mWidthRelativeLayout = (RelativeLayout) findViewById(R.id.widthRelativeLayout);
		mLengthRelativeLayout = (RelativeLayout) findViewById(R.id.lengthRelativeLayout);
		mHeightRelativeLayout = (RelativeLayout) findViewById(R.id.heightRelativeLayout);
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
		mPublicRadioButton = (RelativeLayout) findViewById(R.id.publicRadioButton);
		mShareRadioButton = (RelativeLayout) findViewById(R.id.shareRadioButton);
		mPrivateRadioButton = (RelativeLayout) findViewById(R.id.privateRadioButton);
		mPublicTextView = (TextView) findViewById(R.id.publicTextView);
		mShareTextView = (TextView) findViewById(R.id.shareTextView);
		mPrivateTextView = (TextView) findViewById(R.id.privateTextView);
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mBuildTextView = (TextView) findViewById(R.id.buildTextView);
		mFloorTextView = (TextView) findViewById(R.id.floorTextView);
		mSectionTextView = (TextView) findViewById(R.id.sectionTextView);
		mRuleRelativeLayout = (RelativeLayout) findViewById(R.id.ruleRelativeLayout);
		mListView = (ListViewForScrollView) findViewById(R.id.listview);
		mMapImageView = (ImageView) findViewById(R.id.mapImageView);
		// 设置描述属性
		mAdapter = new DescAdapter(this, mDescList);
		mListView.setAdapter(mAdapter);

		// 设置地点信息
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
		// The map request needs only mMapId, so it runs once here instead of on every resume.
		getParkingMap();
		// 根据用户类型设置可操作项
		try {
			// The role comes from the stored user-info JSON array. A parse failure or a type that
			// matches neither branch leaves every control in its layout default, with mIsOperator
			// false.
			JSONArray array = new JSONArray(User.get(this).getUserInfo());
			// Operators control sharing, reservations and unbinding, and get the bind/unbind right
			// button. Size and type rows are locked for them.
			if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
				mIsOperator = true;
				setRightButtonText(R.string.parkinglock_state_bind_parking_lock);
				mPublicRadioButton.setEnabled(true);
				mShareRadioButton.setEnabled(true);
				mPrivateRadioButton.setEnabled(true);
				mNumberLinearLayout.setEnabled(true);
				mMacLinearLayout.setEnabled(false);
				mBespeakOpenRelativeLayout.setEnabled(true);
				mBespeakCloseRelativeLayout.setEnabled(true);
				mLengthRelativeLayout.setEnabled(false);
				mWidthRelativeLayout.setEnabled(false);
				mHeightRelativeLayout.setEnabled(false);
				mParkingTypeLinearLayout.setEnabled(false);
			} else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD)) {
				mIsOperator = false;
				mMacLinearLayout.setEnabled(false);
				mPublicRadioButton.setEnabled(false);
				mShareRadioButton.setEnabled(false);
				mPrivateRadioButton.setEnabled(false);
				mBespeakOpenRelativeLayout.setEnabled(false);
				mBespeakCloseRelativeLayout.setEnabled(false);
				mNumberLinearLayout.setEnabled(false);
				mLengthRelativeLayout.setEnabled(true);
				mWidthRelativeLayout.setEnabled(true);
				mHeightRelativeLayout.setEnabled(true);
				mParkingTypeLinearLayout.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return, for example after ParkingLockBindActivity, so a
		// newly bound lock code appears without extra wiring.
		getParkingOnId(mParkingId);
	}

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);

		String mac = mParkingNumberTextView.getText().toString().trim();

		// The code view holds the literal text "null" when the server sends a JSON null for the
		// code, because org.json's optString turns JSONObject.NULL into that word. Both that and
		// an empty code mean no lock is bound, so the bind screen opens for this space.
		if (TextUtils.isEmpty(mac) || mac.equalsIgnoreCase("null")) {
			Intent it = new Intent(this, ParkingLockBindActivity.class);
			it.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
			startActivity(it);
		} else {
			// With a code present the unbind runs directly, without the confirmation or progress
			// dialog used by the number row.
			unBindParkingLock(mac);
            }
			}
			
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still showing, so it is not left attached to the window of a
		// destroyed activity.
		if (mParkingSizeDialog != null && mParkingSizeDialog.isShowing()) {
			mParkingSizeDialog.dismiss();
		}
		if (mParkingTypeDialog != null && mParkingTypeDialog.isShowing()) {
			mParkingTypeDialog.dismiss();
			}
			}

	/**
	 * 获取状态文本
	 *
	 * @param state
	 * @param fault
	 * @return
	 */
	private String getStateText(int state, int fault) {
		// Maps the record's order process and fault status to a label, with the fault status
		// checked first. For example, state 11 with fault 0 gives the lease text, while any
		// non-zero fault gives the fault text whatever the state. Unlisted states fall back to the
		// free text.
		String str = getString(R.string.parking_lot_state_free_ing);
		if (fault == 0) {
			switch (state) {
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
			case 11:
			case 2:
				str = getString(R.string.parking_lot_state_lease_ing);
				break;
		}
		} else {
			str = getString(R.string.parking_lot_state_fault_ing);
		}
		return str;
	}
	
	/**
	 * Opens a fresh progress dialog with the "setting info" message before each setParkingLockInfo
	 * request.
	 */
	private void showDialog() {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(getString(R.string.parkinglock_state_set_info_ing));
	}

	/**
	 * The null and isShowing checks make this harmless when no dialog was opened, as happens on
	 * the right-button unbind path.
	 */
	private void disDialog() {
		if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}

	/**
	 * 查询车位信息
	 */
	public void getParkingOnId(String parkiglockid) {
		// Fetches the space record by id and redraws the screen from it. Parsing happens on the
		// network thread and view updates on the UI thread. A network failure leaves the screen as
		// it was.
		ServiceApi.getParkingInfoOnId(parkiglockid, new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Only the "record" object is used. If it is missing, the runnable below does
					// nothing.
					final JSONObject parkingObject = new JSONObject(response.body().string()).optJSONObject("record");

					runOnUiThread(new Runnable() {
						public void run() {

							if (parkingObject != null) {
								mParkingNumberTextView.setText(parkingObject.optString("parkinglockcode"));
								// Only operators have the bind/unbind button, and its label
								// follows the same empty-or-"null" test that onRightButtonClick
								// uses to choose its action.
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
                                // The raw strings are kept for the size dialog, while the views
                                // show metres. For example, a length of 520 is displayed as
                                // "5.2M".
                                mLength = parkingObject.optString("length");
                                mWidth = parkingObject.optString("width");
                                mHeight = parkingObject.optString("height");
                                mLengthTextView.setText(parkingObject.optDouble("length") / 100 + "M");
                                mWidthTextView.setText(parkingObject.optDouble("width") / 100 + "M");
                                mHeightTextView.setText(parkingObject.optDouble("height") / 100 + "M");
								mParkingLotTextView.setText(parkingObject.optString("parkinglotname"));
								mTypeTextView.setText(parkingObject.optString(""));
								// A missing "orderprocess" or "parkinglockfaultstatus" reads as 0,
								// which gives the free label.
								mStateTextView.setText(getStateText(parkingObject.optInt("orderprocess"), parkingObject.optInt("parkinglockfaultstatus")));
								// A missing "type" reads as 0 and shows the first label of the
								// array.
								mParkingTypeTextView.setText(parkingType[parkingObject.optInt("type")]);
								// Both toggles are redrawn entirely from the record: the selected
								// button gets the blue rounded background and white text, the
								// others transparent with dark grey text. This is what resets any
								// optimistic highlight set by the click listeners.
								mBespeakState = parkingObject.optInt("canappoint");
								mBespeakOpenRelativeLayout
										.setBackgroundResource(mBespeakState == 1 ? R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mBespeakCloseRelativeLayout
										.setBackgroundResource(mBespeakState == 0 ? R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mBespeakOpenTextView.setTextColor(mBespeakState == 1 ? Color.WHITE : 0xff222222);
								mBespeakCloseTextView.setTextColor(mBespeakState == 0 ? Color.WHITE : 0xff222222);
								mShareState = parkingObject.optInt("sharedstatus");
								mPublicRadioButton
										.setBackgroundResource(mShareState == 0 ? R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mPublicTextView.setTextColor(mShareState == 0 ? Color.WHITE : 0xff222222);
								mShareRadioButton
										.setBackgroundResource((mShareState == 1 ? R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent));
								mShareTextView.setTextColor(mShareState == 1 ? Color.WHITE : 0xff222222);
								mPrivateRadioButton
										.setBackgroundResource(mShareState == 2 ? R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
								mPrivateTextView.setTextColor(mShareState == 2 ? Color.WHITE : 0xff222222);
								mBuildTextView.setText(parkingObject.optString("building"));
								mFloorTextView.setText(parkingObject.optString("floor"));
								mSectionTextView.setText(parkingObject.optString("region"));
								// 设置描述属性
								mDescList = OrderUtil.getDesc(parkingObject);
								mAdapter.setDescList(mDescList);
							}

						}
					});

				} catch (Exception e) {
					// A parse error is printed and reported by email; the views keep their
					// previous values.
					e.printStackTrace();
                    EmailUtil.sendEmailException("根据编号查询车位信息", e);
				}

			}
		});
	}

    /**
     * 查询停车地图
     */
    private void getParkingMap() {
        // Loads the parking map picture for mMapId into mMapImageView. Failures are printed, and
        // parse errors are also reported by email.
        ServiceApi.queryParkingMap(mMapId, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Rewrites the returned folder address: escaped backslashes are
                                // removed, the https scheme becomes http and the ":8443" port is
                                // dropped. A missing record throws here and is only printed, so
                                // the image stays empty.
                                String url = json.optJSONObject("record").optString("mappicurl").replaceAll("\\\\", "").replace("https://", "http://").replace(":8443", "");

                                // The address names a folder, and the picture file inside it is
                                // always called map.jpg.
                                url = url + "map.jpg";

                                ImageLoaderUtil.getInstance().disPlayCustomIcon(ParkingLockStateActivity.this, url, mMapImageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("加载停车地图", e);
                }
    }

        });
    }
    
	/**
	 * 设置车位锁信息
	 * 
	 * @param args
	 */
	private void setParkingLockInfo(Map<String, String> args) {
		// Every update carries the user id and the space id, whichever field the caller set.
		args.put("userid", User.get(this).getUserId());
		args.put("parkingspaceid", mParkingId);
		// The progress dialog opens before the call, and each of the three outcomes below
		// dismisses it.
		showDialog();
		ServiceApi.setParkingLockInfo(args, new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_network, Toast.LENGTH_SHORT).show();
						// A network failure also reloads the record, undoing the optimistic state
						// the click listener set.
						getParkingOnId(mParkingId);
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						public void run() {                            
							disDialog();
							// The reload happens before the result is checked, so the screen shows
							// the server's values whether the change was accepted or refused.
							getParkingOnId(mParkingId);
							// Only code 200 counts as success; any other code shows the server's
							// own message.
							if (json.optInt("code") == 200) {
								Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_success, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
                    EmailUtil.sendEmailException("设置车位锁信息", e);
					runOnUiThread(new Runnable() {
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
	 * 解绑车位锁
	 * 
	 * @param mac
	 *            车位锁编号
	 */
	private void unBindParkingLock(String mac) {
		// Sends the unbind request with the user id and the space id; the lock code passed in is
		// not included in the call.
		ServiceApi.unBindParkingLock(User.get(this).getUserId(), mParkingId, new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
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
						public void run() {
							disDialog();

							// The space is reloaded only on code 200, which switches the right
							// button back to bind. The server's message is shown in every case.
							if (json.optInt("code") == 200) {
								getParkingOnId(mParkingId);
							}

							Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
                    // A parse error is reported by email, then the dialog is dismissed and a
                    // parse-failure message is shown.
                    EmailUtil.sendEmailException("删除魔夹", e);
					runOnUiThread(new Runnable() {
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解绑失败，解析异常", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
}
