/*
 * Opens the user's points screen with its toolbar title set from a string resource.
 */
package com.dortevex.cloudpark.more;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 我的积分
 */
public class IntegralActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.integral_title);
    }
}
