/*
 * Settings menu with two entries, recent logins and application info. Each entry is a text view
 * that this activity listens to itself. A click opens the matching screen, and the settings screen
 * stays underneath it.
 */
package com.dortevex.cloudpark.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 设置：最近登录记录、申请信息
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.setting_title);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.latelyLoginTextView).setOnClickListener(this);
        findViewById(R.id.applyInfoTextView).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.latelyLoginTextView:
                startActivity(new Intent(this, LatelyLoginActivity.class));
                break;
            case R.id.applyInfoTextView:
                startActivity(new Intent(this, ApplyInfoActivity.class));
                break;
        }
    }
}
