/*
 * Displays a fixed layout under a hard-coded toolbar title; onCreate sets both and the screen has
 * no other logic.
 */
package com.dortevex.cloudpark.phoneholder;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

public class PhoneHolderLanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_holder_language);
        setToolBarTitle("魔夹口语指令集");
    }
}
