/*
 * Operator home screen with three bottom tabs (device, map, settings) that switch fragments inside
 * R.id.fragment by showing one and hiding the rest rather than replacing them. mFragments tracks
 * each fragment added, and the tags op_main_fg, parking_fg and setting_fg let the restore path in
 * onCreate find them again after recreation. On creation it initializes LeProxy and
 * BluetoothControl, polls until the BluetoothControl application service exists so it can start
 * its connection, asks UpDataDeviceServiceUtil to query bound parking locks, and requests location
 * permissions. onResume restarts the connection when Bluetooth is on and idle, and Back goes to
 * the home screen instead of closing.
 */
package com.dortevex.cloudpark.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.fragment.OperatorMainFragment;
import com.dortevex.cloudpark.fragment.ParkingFragment;
import com.dortevex.cloudpark.fragment.SettingFragment;
import com.dortevex.life.core.BaseActivity;

import java.util.ArrayList;

public class OperatorMainActivity1 extends Activity implements View.OnClickListener{
	
	private LinearLayout mDeviceLayout, mMapLayout, mSettingLayout;
	private ImageView mDeviceImageView, mMapImageView, mSettingImageView;
	private TextView mDeviceTextView, mMapTextView, mSettingTextView;
	/**
	 * Fragments this activity has added or restored. Tab clicks search it by type, and a new
	 * fragment is created only when none of the clicked tab's type is in it.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentManager mFragmentManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Main-thread handler that runs mConnectionRunnable, whose pending callbacks are removed in
	 * onDestroy.
	 */
	private Handler    mHandler = new Handler();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers this activity in BaseActivity.mActivitys, and onDestroy removes it again.
        BaseActivity.mActivitys.add(this);
        mDeviceLayout = (LinearLayout) findViewById(R.id.device);
        mMapLayout = (LinearLayout) findViewById(R.id.map);
        mSettingLayout = (LinearLayout) findViewById(R.id.setting);
        
        mDeviceImageView = (ImageView) findViewById(R.id.deviceImage);
        mMapImageView = (ImageView) findViewById(R.id.mapImage);
        mSettingImageView = (ImageView) findViewById(R.id.settingImage);
        
        mDeviceTextView = (TextView) findViewById(R.id.deviceText);
        mMapTextView = (TextView) findViewById(R.id.mapText);
        mSettingTextView = (TextView) findViewById(R.id.settingText);
        
        mDeviceLayout.setOnClickListener(this);
        mMapLayout.setOnClickListener(this);
        mSettingLayout.setOnClickListener(this);
        
        mFragmentManager=getFragmentManager();
        // On a fresh start the operator fragment is placed with replace, which also clears
        // anything already in the container.
        if(savedInstanceState == null){
        	OperatorMainFragment fg=new OperatorMainFragment();
        	mFragments.add(fg);
        	mFragmentManager.beginTransaction().replace(R.id.fragment, fg, "op_main_fg").commit();
        }else{
        	Fragment exitFragment = null;
        	// Fragments restored by the FragmentManager are collected by tag, so this loop shows or
        	// hides them and a fresh OperatorMainFragment is added only when none was restored.
        	String[] tags = {"op_main_fg", "parking_fg", "setting_fg"};
        	for (String tag : tags) {
        		Fragment restored = mFragmentManager.findFragmentByTag(tag);
        		if (restored != null) {
        			mFragments.add(restored);
        		}
        	}
        	// Shows the operator fragment and hides the others, so after recreation the device tab
        	// is the visible one, matching the tab highlight set below.
        	for (int i = 0; i < mFragments.size(); i++) {
        		Fragment fragment= mFragments.get(i);
        		if (fragment instanceof OperatorMainFragment) {
        			mFragmentManager.beginTransaction().show(fragment).commit();
        			exitFragment = fragment;
				}else{
					mFragmentManager.beginTransaction().hide(fragment).commit();
				}
			}
        	if(exitFragment == null){
        		OperatorMainFragment fg=new OperatorMainFragment();
        		mFragments.add(fg);
        		mFragmentManager.beginTransaction().add(R.id.fragment, fg, "op_main_fg").commit();
        	}
        }
        
        //修改设备选项卡状态
        mDeviceImageView.setImageResource(R.drawable.ic_tabhost_coord_press);
  		// Selected-tab text color; unselected tabs use 0xFF969696 in onClick.
  		mDeviceTextView.setTextColor(0xFF248CCC);
        
		LeProxy.getInstance().initBluetoothControl(this);
		BluetoothControl.getInstance().initBluetoothControl(this);
		// First connection attempt comes after 100 ms, and the runnable then retries every 200 ms
		// until the service is available.
		mHandler.postDelayed(mConnectionRunnable, 100);
		
		// Wrapped in try/catch so a failure here only prints a stack trace and the permission
		// request below still runs.
		try{
			UpDataDeviceServiceUtil.getInstance();
			UpDataDeviceServiceUtil.setContext(this);
			UpDataDeviceServiceUtil.getInstance();
			UpDataDeviceServiceUtil.queryAllBindParkinglock();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//请求定位权限
		if (Build.VERSION.SDK_INT >= 23
		        && ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
		) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Both location permissions are requested together with request code 0, and
				// onRequestPermissionsResult looks only at the first result, the fine-location
				// grant.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
			} else {
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
						0);
			}
		}
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
		// Inflates the operator-main fragment layout with attachToRoot false, leaving it to the
		// caller to add the returned view to container.
		View rootView = inflater.inflate(R.layout.fragment_operator_main, container, false);
		return rootView;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is looked up on every resume, and a null adapter or disabled Bluetooth skips
		// the connection start.
		mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
			// Starts the connection only when the service exists and neither BluetoothControl nor
			// the service reports it as started, so returning to the screen does not start a
			// second one.
			if (BluetoothControl.getInstance().getApplicationService() != null
					&& !BluetoothControl.getInstance().isStart()
					&& !BluetoothControl.getInstance().getApplicationService().isConnectionStart()) {
				BluetoothControl.getInstance().getApplicationService().startConnection();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removing pending callbacks ends the 200 ms retry loop once the activity is destroyed.
		mHandler.removeCallbacks(mConnectionRunnable);
		BaseActivity.mActivitys.remove(this);
		super.onDestroy();
	}
	
	/**
	 * 点返回键，返回桌面
	 */
	@Override
	public void onBackPressed() {
		// Launching the home intent moves the user to the launcher while this activity stays in
		// its task, instead of the default finish.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		Fragment exitFragment = null;
		
		// All three tabs are first reset to their plain icon and gray text, and only the clicked
		// tab is then switched to its pressed icon and blue text.
		mDeviceImageView.setImageResource(R.drawable.ic_tabhost_coord);
		mMapImageView.setImageResource(R.drawable.ic_tabhost_location);
		mSettingImageView.setImageResource(R.drawable.ic_tabhost_settings);
		
		mDeviceTextView.setTextColor(0xFF969696);
		mMapTextView.setTextColor(0xFF969696);
		mSettingTextView.setTextColor(0xFF969696);
		
		if (v.getId() == R.id.device) {
			mDeviceImageView.setImageResource(R.drawable.ic_tabhost_coord_press);
			mDeviceTextView.setTextColor(0xFF248CCC);
		}else if(v.getId() == R.id.map) {
			mMapImageView.setImageResource(R.drawable.ic_tabhost_location_press);
			mMapTextView.setTextColor(0xFF248CCC);
		}else if(v.getId() == R.id.setting){
			mSettingImageView.setImageResource(R.drawable.ic_tabhost_settings_press);
			mSettingTextView.setTextColor(0xFF248CCC);
		}
		
		switch (v.getId()) {
		case R.id.device:
			// Same show-one-hide-rest pass as the restore path in onCreate: fragments of this type
			// are shown and all others hidden, and if none exists one is created with the
			// op_main_fg tag so a later restore can find it.
			for (int i = 0; i < mFragments.size(); i++) {
        		Fragment fragment= mFragments.get(i);
        		if (fragment instanceof OperatorMainFragment) {
        			mFragmentManager.beginTransaction().show(fragment).commit();
        			exitFragment = fragment;
				}else{
					mFragmentManager.beginTransaction().hide(fragment).commit();
				}
			}
        	if(exitFragment == null){
        		OperatorMainFragment fg=new OperatorMainFragment();
        		mFragments.add(fg);
        		mFragmentManager.beginTransaction().add(R.id.fragment, fg, "op_main_fg").commit();
        	}
			break;
		
		// Map tab creates ParkingFragment on its first click and adds it rather than replacing, so
		// fragments already in the container stay attached while hidden.
		case R.id.map:
			for (int i = 0; i < mFragments.size(); i++) {
        		Fragment fragment= mFragments.get(i);
        		if (fragment instanceof ParkingFragment) {
        			mFragmentManager.beginTransaction().show(fragment).commit();
        			exitFragment = fragment;
				}else{
					mFragmentManager.beginTransaction().hide(fragment).commit();
				}
			}
        	if(exitFragment == null){
        		ParkingFragment fg=new ParkingFragment();
        		mFragments.add(fg);
        		mFragmentManager.beginTransaction().add(R.id.fragment, fg, "parking_fg").commit();
        	}
			break;
			
		// Settings tab follows the same pattern with SettingFragment and the setting_fg tag.
		case R.id.setting:
			for (int i = 0; i < mFragments.size(); i++) {
        		Fragment fragment= mFragments.get(i);
        		if (fragment instanceof SettingFragment) {
        			mFragmentManager.beginTransaction().show(fragment).commit();
        			exitFragment = fragment;
				}else{
					mFragmentManager.beginTransaction().hide(fragment).commit();
				}
			}
        	if(exitFragment == null){
        		SettingFragment fg=new SettingFragment();
        		mFragments.add(fg);
        		mFragmentManager.beginTransaction().add(R.id.fragment, fg, "setting_fg").commit();
        	}
			break;
		default:
			break;
		}
	}
	 /**
	  * Polls for the BluetoothControl application service. Once it exists, startConnection is
	  * called and the loop ends; otherwise the runnable reposts itself 200 ms later, with no limit
	  * on attempts.
	  */
	 private Runnable mConnectionRunnable = new Runnable() {
	        @Override
	        public void run() {
	            if(BluetoothControl.getInstance().getApplicationService() != null){
	                BluetoothControl.getInstance().getApplicationService().startConnection();
	                mHandler.removeCallbacks(this);
	            }else{
	                mHandler.postDelayed( this,200);
	            }
	        }
	    };
	    
		/**
		 * Only grantResults[0] is checked, and when it is denied the activity finishes and a toast
		 * shows home_location_failed. An empty result array, as when the request is interrupted,
		 * only reaches super.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (grantResults.length>0){
				if (grantResults[0]!=PackageManager.PERMISSION_GRANTED){
				    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				    finish();
					Toast.makeText(getApplication(),getString(R.string.home_location_failed),Toast.LENGTH_SHORT).show();
				}
			}else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
}
