/*
 * Shows a two-step overlay guide, first the switch tip and then the oad tip, with progress kept in
 * flags on the User returned by User.get. initView picks which step to show from those flags.
 * onClick advances a step and marks it done; after the last step it also sets the more-first flag
 * and closes the activity. The back key is swallowed, so the guide can only be left through a tap.
 */
package com.dortevex.cloudpark.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortevex.cloudpark.R;
import com.dortevex.life.user.User;

public class MoreGuideActivity extends Activity implements View.OnClickListener {

	private RelativeLayout mBreakRelativeLayout;
	private ImageView mSwitchIconImageView, mSwitchTipImageView, mOadTipImageView, mOadIconImageView;
	
	private User mUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_guide);
		mUser = User.get(this);
		mBreakRelativeLayout = (RelativeLayout) findViewById(R.id.breakRelativeLayout);
		mSwitchIconImageView = (ImageView) findViewById(R.id.switchIconImageView);
		mSwitchTipImageView = (ImageView) findViewById(R.id.switchTipImageView);
		mOadTipImageView = (ImageView) findViewById(R.id.oadTipImageView);
		mOadIconImageView = (ImageView) findViewById(R.id.oadIconImageView);
		initView();
		mBreakRelativeLayout.setOnClickListener(this);
		mSwitchIconImageView.setOnClickListener(this);
		mSwitchTipImageView.setOnClickListener(this);
		mOadTipImageView.setOnClickListener(this);
		mOadIconImageView.setOnClickListener(this);
	}

	/**
	 * Left empty so back does nothing; the only exits are the finish calls in onClick.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// A tap on the background advances one step. If both steps are already marked, it does
		// nothing and the activity stays open.
		case R.id.breakRelativeLayout:
			if (!mUser.isMoreSwitchUser()) {
				mSwitchIconImageView.setVisibility(View.GONE);
				mSwitchTipImageView.setVisibility(View.GONE);
				mOadTipImageView.setVisibility(View.VISIBLE);
				mOadIconImageView.setVisibility(View.VISIBLE);
				mUser.setMoreSwitchUser(true);
			} else if (!mUser.isMoreOad()) {
				mSwitchIconImageView.setVisibility(View.GONE);
				mSwitchTipImageView.setVisibility(View.GONE);
				mOadTipImageView.setVisibility(View.GONE);
				mOadIconImageView.setVisibility(View.GONE);
				mUser.setMoreSwitchUser(true);
				mUser.setMoreOad(true);
				mUser.setMoreFirst(true); 
				finish();
			}
			break;
		// Tapping the switch tip moves on to the oad step only while the switch step is still
		// pending.
		case R.id.switchIconImageView:
		case R.id.switchTipImageView:
			if (!mUser.isMoreSwitchUser()) {
				mSwitchIconImageView.setVisibility(View.GONE);
				mSwitchTipImageView.setVisibility(View.GONE);
				mOadTipImageView.setVisibility(View.VISIBLE);
				mOadIconImageView.setVisibility(View.VISIBLE);
				mUser.setMoreSwitchUser(true);
			}
			break;
		case R.id.oadTipImageView:
		case R.id.oadIconImageView:
			if (!mUser.isMoreOad()) {
				mSwitchIconImageView.setVisibility(View.GONE);
				mSwitchTipImageView.setVisibility(View.GONE);
				mOadTipImageView.setVisibility(View.GONE);
				mOadIconImageView.setVisibility(View.GONE);
				mUser.setMoreSwitchUser(true);
				mUser.setMoreOad(true);
				mUser.setMoreFirst(true); 
			}
			// This call sits outside the if, so tapping the oad tip closes the guide even when its
			// flag was already set.
			finish();
			break;
		default:
			break;
		}
	}
	
	private void initView() {
		// With neither flag set, the switch tip is shown. With only the switch step done, the oad
		// tip is shown. With both done, this method changes nothing.
		if (!mUser.isMoreSwitchUser()) {
			mSwitchIconImageView.setVisibility(View.VISIBLE);
			mSwitchTipImageView.setVisibility(View.VISIBLE);
		} else if (!mUser.isMoreOad()) {
			mSwitchIconImageView.setVisibility(View.GONE);
			mSwitchTipImageView.setVisibility(View.GONE);
			mOadTipImageView.setVisibility(View.VISIBLE);
			mOadIconImageView.setVisibility(View.VISIBLE);
		}
	}
	
}
