/*
 * Settings screen for one car. It reads the mac and car id extras sent by the car list and, when
 * the fingerprint row is tapped, forwards them unchanged to the fingerprint list.
 */
package com.dortevex.cloudpark.fingerstart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

public class FingerCarSettiingActivity extends BaseActivity implements
		View.OnClickListener {
	private String mMac,mCarId;
	private RelativeLayout mFingerRelativeLayout,mPhoneholderRelativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("高级设置");
		setContentView(R.layout.activity_finger_car_setting);
		mFingerRelativeLayout=(RelativeLayout) findViewById(R.id.fingerRelativeLayout);
		mPhoneholderRelativeLayout=(RelativeLayout) findViewById(R.id.phoneholderRelativeLayout);
		mFingerRelativeLayout.setOnClickListener(this);
		mPhoneholderRelativeLayout.setOnClickListener(this);
		// The extras are read as-is. If the caller left one out it is null and is passed on as
		// null.
		mMac=getIntent().getStringExtra("com.dortevex.EXTRA_JID");
		mCarId=getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
	}
	@Override
	public void onClick(View v) {
		// Both rows use this listener, but only the fingerprint row has a case here.
		switch (v.getId()) {
		case R.id.fingerRelativeLayout:
			Intent finger=new Intent(FingerCarSettiingActivity.this,FingerListActivity.class);
			finger.putExtra("com.dortevex.EXTRA_JID", mMac);
			finger.putExtra("com.dortevex.EXTRA_CAR_ID", mCarId);
			startActivity(finger);
			break;

		default:
			break;
		}
	}
}
