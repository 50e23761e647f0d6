/*
 * Shows the usage instructions screen, setting the toolbar title and inflating its fixed layout.
 */
package com.dortevex.cloudpark.more;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 使用说明
 */
public class UserExplainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.user_explain_title);
        setContentView(R.layout.activity_user_explain);
    }
}
