/*
 * Runs a three-step overlay guide over the main screen: choosing a parking place, then the lease
 * and scan step, then the user entry. Progress lives in the bespeak, lease and user flags of User.
 * initView shows the first unfinished step; onClick hides it, shows the next one and sets its
 * flag. Finishing the last step, or tapping the user tip at any time, marks all steps and the
 * normal-main-first flag, then closes the activity.
 */
package com.dortevex.cloudpark.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortevex.cloudpark.R;
import com.dortevex.life.user.User;

public class NormalMainGuideActivity extends Activity implements View.OnClickListener {

	private RelativeLayout mBreakRelativeLayout, mUserRelativeLayout, mSelectorParkingRelativeLayout, mLeaseImageRelativeLayout;
	private ImageView mUserTipImageView, mSelectorTipImageView, mScanTipImageView;
	
	private User mUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal_main_guide);
		mUser = User.get(this);
		mBreakRelativeLayout = (RelativeLayout) findViewById(R.id.breakRelativeLayout);
		mUserRelativeLayout = (RelativeLayout) findViewById(R.id.userRelativeLayout);
		mUserTipImageView = (ImageView) findViewById(R.id.userTipImageView);
		mSelectorParkingRelativeLayout = (RelativeLayout) findViewById(R.id.selectorParkingRelativeLayout);
		mSelectorTipImageView = (ImageView) findViewById(R.id.selectorTipImageView);
		mScanTipImageView = (ImageView) findViewById(R.id.scanTipImageView);
		mLeaseImageRelativeLayout = (RelativeLayout) findViewById(R.id.leaseImageRelativeLayout);
		mBreakRelativeLayout.setOnClickListener(this);
		mUserRelativeLayout.setOnClickListener(this);
		mUserTipImageView.setOnClickListener(this);
		mSelectorParkingRelativeLayout.setOnClickListener(this);
		mSelectorTipImageView.setOnClickListener(this);
		mScanTipImageView.setOnClickListener(this);
		mLeaseImageRelativeLayout.setOnClickListener(this);
		initView();
	}
	
	/**
	 * Empty so the back key cannot dismiss the guide; only the finish calls in onClick close it.
	 */
	@Override
	public void onBackPressed() {

	}

	private void initView() {
		// Steps are checked in a fixed order, so only the first unfinished one is shown. For
		// example, with bespeak done and lease pending, the lease image and scan tip appear. With
		// all three done, nothing is made visible.
		if (!mUser.isNormaBespeak()) {
			mSelectorParkingRelativeLayout.setVisibility(View.VISIBLE);
			mSelectorTipImageView.setVisibility(View.VISIBLE);
		} else if (!mUser.isNormaLease()) {
			mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
			mScanTipImageView.setVisibility(View.VISIBLE);
		} else if (!mUser.isNormaUser()) {
			mUserRelativeLayout.setVisibility(View.VISIBLE);
			mUserTipImageView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.breakRelativeLayout:
			// A background tap advances whichever step is current, the same as tapping that step's
			// own views.
			if (!mUser.isNormaBespeak()) {
				mSelectorParkingRelativeLayout.setVisibility(View.GONE);
				mSelectorTipImageView.setVisibility(View.GONE);
				mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
				mScanTipImageView.setVisibility(View.VISIBLE);
				mUser.setNormalBespeak(true);
			} else if (!mUser.isNormaLease()) {
				mSelectorParkingRelativeLayout.setVisibility(View.GONE);
				mSelectorTipImageView.setVisibility(View.GONE);
				mLeaseImageRelativeLayout.setVisibility(View.GONE);
				mScanTipImageView.setVisibility(View.GONE);
				mUserRelativeLayout.setVisibility(View.VISIBLE);
				mUserTipImageView.setVisibility(View.VISIBLE);
				mUser.setNormalLease(true);
			} else if (!mUser.isNormaUser()) {
				// Last step: all three step flags are set together with normal-main-first before
				// the views are hidden and the activity closes.
				mUser.setNormalBespeak(true);
				mUser.setNormalLease(true);
				mUser.setNormalUser(true);
				mUser.setNormalMainFirst(true);
				mSelectorParkingRelativeLayout.setVisibility(View.GONE);
				mSelectorTipImageView.setVisibility(View.GONE);
				mLeaseImageRelativeLayout.setVisibility(View.GONE);
				mScanTipImageView.setVisibility(View.GONE);
				mUserRelativeLayout.setVisibility(View.GONE);
				mUserTipImageView.setVisibility(View.GONE);
				finish();
			} else {
				// All steps were already done, so only the normal-main-first flag is set and the
				// activity stays open.
				mUser.setNormalMainFirst(true);
			}
			break;
		case R.id.userRelativeLayout:
		case R.id.userTipImageView:
			// Tapping the user tip ends the guide from any step and marks every step as done.
			mUser.setNormalBespeak(true);
			mUser.setNormalLease(true);
			mUser.setNormalUser(true);
			mUser.setNormalMainFirst(true);
			finish();
			break;
		case R.id.selectorParkingRelativeLayout:
		case R.id.selectorTipImageView:
			// Acts only while the bespeak step is pending, so a repeat tap after that step is done
			// is ignored.
			if (!mUser.isNormaBespeak()) {
				mSelectorParkingRelativeLayout.setVisibility(View.GONE);
				mSelectorTipImageView.setVisibility(View.GONE);
				mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
				mScanTipImageView.setVisibility(View.VISIBLE);
				mUser.setNormalBespeak(true);
			}
			break;
		case R.id.leaseImageRelativeLayout:
		case R.id.scanTipImageView:
			// Same guard for the lease step. When it passes, the lease views are hidden and the
			// user step becomes visible.
			if (!mUser.isNormaLease()) {
				mSelectorParkingRelativeLayout.setVisibility(View.GONE);
				mSelectorTipImageView.setVisibility(View.GONE);
				mLeaseImageRelativeLayout.setVisibility(View.GONE);
				mScanTipImageView.setVisibility(View.GONE);
				mUserRelativeLayout.setVisibility(View.VISIBLE);
				mUserTipImageView.setVisibility(View.VISIBLE);
				mUser.setNormalLease(true);
			}
			break;
		default:
			break;
		}
	}
	
}
