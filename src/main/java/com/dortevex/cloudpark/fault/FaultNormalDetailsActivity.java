/*
 * Shows one fault record, received as a JSON string extra, and fills its fixed fields from that
 * record. It then fetches the parking-space details by id to fill the address, name, code and
 * position. The three photos load from rewritten URLs and open an enlarged view when tapped. If
 * the record carries an order id, the right toolbar button opens that order. The finish button
 * runs a two-step request chain: finishFaultOrder first, then finishFault if that reply's code is
 * not 200, with one progress dialog kept open until whichever step ends the chain.
 */
package com.dortevex.cloudpark.fault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 进行中故障详情界面
 * 
 */
public class FaultNormalDetailsActivity extends BaseActivity implements View.OnClickListener{
	

	private TextView mAddressTextView; //停车场地址
	private TextView mNameTextView; //停车场名称
	private TextView mPositionTextView; //停车位位置
	private TextView mNumberTextView; //停车位编号
	private TextView mPhoneTextView; //报警人
	private TextView mTimeTextView; //报警时间
	private TextView mLightTextView; //指示灯
	private TextView mOccupyTextView;//是否占用
	private TextView mDescTextView; //问题描述
	private ImageView mImage1;
	private ImageView mImage2;
	private ImageView mImage3;
	
	private RelativeLayout mFinishFaultRelativeLayout;
	private Button mFinishFaultButton;//结束故障按钮
	
	private TextView mStatusTextView;
	
	/**
	 * Shared formatter for creationtime; used only on the UI thread.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private JSONObject mJson;
	/**
	 * Stays null if parsing fails before it is assigned, and that skips the parking lookup.
	 */
	private String mParkingId;
	private String mFaultId;
	private String mMac;
	private MyProgressDialog mMyProgressDialog;
	
	/**
	 * Set only when the record holds a non-empty order id, which is also the only case in which
	 * the right button is shown.
	 */
	private String mOrderId;//订单ID
	
	//保存图片URL
	private String mImageUrl1;
	/**
	 * Each image URL is stored after rewriting, so a tap opens the same URL that was loaded.
	 */
	private String mImageUrl2;
	private String mImageUrl3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_failure_normal_details);
		setToolBarTitle(R.string.failure_details_title);
		mAddressTextView = (TextView)findViewById(R.id.addressTextView);
		mNameTextView = (TextView)findViewById(R.id.nameTextView);
		mPositionTextView = (TextView)findViewById(R.id.positionTextView);
		mNumberTextView = (TextView)findViewById(R.id.numberTextView);
		mPhoneTextView = (TextView)findViewById(R.id.phoneTextView);
		mTimeTextView = (TextView)findViewById(R.id.timeTextView);
		mLightTextView = (TextView)findViewById(R.id.lightTextView);
		mOccupyTextView = (TextView)findViewById(R.id.occupyTextView);
		mDescTextView = (TextView)findViewById(R.id.descTextView);
		mStatusTextView = (TextView)findViewById(R.id.statusTextView);
		
		mImage1 = (ImageView)findViewById(R.id.image1);
		mImage2 = (ImageView)findViewById(R.id.image2);
		mImage3 = (ImageView)findViewById(R.id.image3);
		
		mFinishFaultRelativeLayout = (RelativeLayout)findViewById(R.id.finishFaultRelativeLayout);
		mFinishFaultButton = (Button)findViewById(R.id.finishFaultButton);
		
		mImage1.setOnClickListener(this);
		mImage2.setOnClickListener(this);
		mImage3.setOnClickListener(this);
		mFinishFaultButton.setOnClickListener(mFinishFaultClick);
		
		
		try {
			
			Intent it = getIntent();
			// A missing or malformed extra throws here and is caught below, leaving the later
			// fields unset.
			mJson = new JSONObject(it.getStringExtra("com.dortevex.EXTRA_PROPERTY_INFO"));
			mParkingId = mJson.optString("parkingspaceid");
			
			mPhoneTextView.setText(mJson.optString("contactmobile"));
			mTimeTextView.setText(mFormat.format(mJson.optLong("creationtime")));
			mLightTextView.setText(mJson.optInt("indicatorlightcolor") == 1 ?  getString(R.string.failure_details_light_ren) : getString(R.string.failure_details_light_green));
			mOccupyTextView.setText(mJson.optInt("occupied") == 1 ? getString(R.string.failure_list_occupy_yes) : getString(R.string.failure_list_occupy_no));
			mDescTextView.setText(mJson.optString("description"));
			
			mFaultId = mJson.optString("parkingspacefaultid");
			
			// dealprocess 0 means the fault is open. Any other value shows it as resolved and
			// never shows the order button.
			if(mJson.optInt("dealprocess") == 0){//待解决
				mStatusTextView.setText("待解决");
				// The order button appears only when the key exists with a non-empty value.
				if(!mJson.has("parkingspaceorderid") || mJson.optString("parkingspaceorderid") == null 
				|| mJson.optString("parkingspaceorderid").equalsIgnoreCase("")){
					//没有订单不显示右上角按钮
				}else{
					mOrderId = mJson.optString("parkingspaceorderid");
					setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.failure_details_order_details);
				}
			}else{//处理完毕
				mStatusTextView.setText("已解决");
			}
			
			mMac = mJson.optString("parkinglockmac").toUpperCase();
			
			// replaceAll with the regex "\\\\" removes every backslash, so escaped slashes such as
			// a\/b become a/b before loading.
			loadImage1(mJson.optString("pic1sturl").replaceAll("\\\\", ""));
			loadImage2(mJson.optString("pic2ndurl").replaceAll("\\\\", ""));
			loadImage3(mJson.optString("pic3rdurl").replaceAll("\\\\", ""));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// optString gives an empty string, not null, for a missing key. Only a failure before the
		// assignment skips this call.
		if(mParkingId != null){
			getParkingOnId();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a finish-request dialog that is still showing when the screen is destroyed, so it
		// does not outlive its window.
		disDialog();
	}
	
	@Override
	public void onClick(View v) {
		
		// Only the three image views use this listener, and each passes its own URL under the same
		// extra key.
		Intent it = new Intent(this,FaultImageEnlargeActivity.class);
		
		switch(v.getId()) {
		
		case R.id.image1:
			it.putExtra("com.dortevex.EXTRA_NAME", mImageUrl1);
			break;
		case R.id.image2:
			it.putExtra("com.dortevex.EXTRA_NAME", mImageUrl2);
			break;
		case R.id.image3:
			it.putExtra("com.dortevex.EXTRA_NAME", mImageUrl3);
			break;
		}
		startActivity(it);
	}
	
	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		
		Intent it = new Intent(this, FaultOrderDetailsActivity.class);
		// mOrderId is always set while the right button is visible.
		it.putExtra("com.dortevex.EXTRA_ORDER_ID", mOrderId);
		startActivity(it);
	}
	
	
	
	/**
	 * 加载图片1
	 */
	private void loadImage1(String url) {
		// Replaces the server's URL prefix with the file host's prefix; URLs without that prefix
		// pass through unchanged.
		mImageUrl1 = url.replace("https://server.example:8443/cloudpark/", "http://files.example/cloudparkfile/");
		ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl1, mImage1);
	}
	
	/**
	 * 加载图片2
	 */
	private void loadImage2(String url) {
		mImageUrl2 = url.replace("https://server.example:8443/cloudpark/", "http://files.example/cloudparkfile/");
		ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl2, mImage2);
	}
	
	/**
	 * 加载图片3
	 */
	private void loadImage3(String url) {
		mImageUrl3 = url.replace("https://server.example:8443/cloudpark/", "http://files.example/cloudparkfile/");
		ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl3, mImage3);
	}
	
	/**
	 * 显示弹框
	 */
	private void showDialog(){
		
		mMyProgressDialog = null;
		mMyProgressDialog =  MyProgressDialog.show(this);
		// Called on the UI thread from the finish click, before the first request is sent.
		mMyProgressDialog.setMessage(getString(R.string.failure_details_finish_ing));
	}
	
	/**
	 * 隐藏弹框
	 */
	private void disDialog(){
		
		// Does nothing when no dialog was shown or it is already closed, so every callback path
		// and onDestroy can call it.
		if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}
	
	
	/**
	 * 根据parkingspaceid获取停车场信息
	 */
	public void getParkingOnId() {
		
		// Failures are ignored, and the four fields stay empty.
		ServiceApi.getParkingInfoOnId(mParkingId, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				
				try {
					JSONObject json = new JSONObject(response.body().string());
					// If "record" is absent, this is null and the setText calls throw inside the
					// inner try, where the error is only logged.
					final JSONObject parkingObject = json.optJSONObject("record");
					
					runOnUiThread(new Runnable() { @Override public void run() {
						try {
							mAddressTextView.setText(parkingObject.optString("address"));
							mNameTextView.setText(parkingObject.optString("parkinglotname"));
							mNumberTextView.setText(parkingObject.optString("parkinglockcode"));
							mPositionTextView.setText(parkingObject.optString("serialnumber"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	};
	
	/**
	 * 结束故障
	 */
	private void finishFaultOrder(){
		
		// The dialog stays open across both steps of the chain; each terminal callback closes it.
		showDialog();
		ServiceApi.finishFaultParkList(User.get(this).getUserId(), mFaultId, new Callback(){
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() { public void run() {
					disDialog();
					Toast.makeText(getApplication(), R.string.failure_details_finish_fail_network, Toast.LENGTH_SHORT).show();
				}});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				
				try {
					
					final JSONObject json = new JSONObject(response.body().string());
					
					runOnUiThread(new Runnable() { public void run() {
						
						// Code 200 ends the chain: the dialog closes, the finish area hides, and
						// the server message is shown. Any other code goes on to finishFault with
						// the dialog still open.
						if(json.optInt("code") == 200){
							disDialog();
							mFinishFaultRelativeLayout.setVisibility(View.GONE);
							Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
						}else{
							finishFault();
						}
					}});
				}catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() { public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.failure_details_finish_fail_value, Toast.LENGTH_SHORT).show();
					}});
				} 
			}
		});
	}
	
	/**
	 * Second step, reached only from a non-200 finishFaultOrder reply; it sends just the fault id.
	 */
	private void finishFault(){
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("parkingspacefaultid", mFaultId);
		ServiceApi.finishFault(args, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() { public void run() {
					disDialog();
					Toast.makeText(getApplication(), R.string.failure_details_finish_fail_network, Toast.LENGTH_SHORT).show();
				}});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				
				try {
					
					final JSONObject json = new JSONObject(response.body().string());
					
					runOnUiThread(new Runnable() { public void run() {
						
						// The dialog always closes here. The finish area hides only on code 200,
						// but the server message is shown in both cases.
						disDialog();
						if(json.optInt("code") == 200){
							mFinishFaultRelativeLayout.setVisibility(View.GONE);
						}
						Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
					}});
				}catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() { public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.failure_details_finish_fail_value, Toast.LENGTH_SHORT).show();
					}});
				} 
			}
		});
	}
	
	
	/**
	 * A separate listener is used because the activity's own onClick handles the image views.
	 */
	private View.OnClickListener mFinishFaultClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finishFaultOrder();
		}
	};

}
