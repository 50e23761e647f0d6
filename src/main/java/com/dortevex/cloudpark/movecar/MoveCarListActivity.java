/*
 * Opens the move-car list screen with its toolbar title set from a string resource.
 */
package com.dortevex.cloudpark.movecar;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 挪车
 */
public class MoveCarListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.move_car_list_title);
    }
}
