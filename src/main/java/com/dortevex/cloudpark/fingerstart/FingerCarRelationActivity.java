/*
 * Activity that only sets the relation layout as its content view.
 */
package com.dortevex.cloudpark.fingerstart;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 指纹识别车型关系界面
 * */
public class FingerCarRelationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_car_relation);
	}
}
