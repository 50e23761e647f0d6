/*
 * Opens the operator help screen with its toolbar title set from a string resource.
 */
package com.dortevex.cloudpark.operator;

import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 帮助
 */
public class OperatorHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.operator_help_title);
    }
}
