/*
 * Opens a screen whose toolbar title comes from a string resource; its OK click handler receives
 * the clicked view and does nothing with it.
 */
package com.dortevex.cloudpark.location;

import android.os.Bundle;
import android.view.View;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

public class ScreenAddressActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_address);
		this.setToolBarTitle(R.string.screen_address_title);
	}

	public void onOKClick(View view) {
		
	}
}
