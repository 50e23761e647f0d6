/*
 * Shows the same city list as CitySelectorActivity, but opens ApplyCityActivity with the chosen
 * city instead of returning a result.
 */
package com.dortevex.cloudpark.city;

import android.content.Intent;
import android.os.Bundle;

import com.dortevex.cloudpark.R;

/**
 * 选择要申请合伙人的城市，选中后进入申请界面
 */
public class ApplyCitySelectorActivity extends CitySelectorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.apply_city_selector_title);
    }

    @Override
    protected void onCitySelected(String name, String code) {
        Intent intent = new Intent(this, ApplyCityActivity.class);
        intent.putExtra("city_name", name);
        intent.putExtra("city_code", code);
        startActivity(intent);
        // Finishing here means pressing back in ApplyCityActivity skips this list.
        finish();
    }
}
