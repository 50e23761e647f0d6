/*
 * Shows a screen with the compass layout and title and adds no behaviour beyond BaseActivity.
 */
package com.dortevex.cloudpark.phoneholder;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

public class PhoneholderCompassActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_holder_compass);
		setToolBarTitle(R.string.phoneholder_compass_title);
	}
}
