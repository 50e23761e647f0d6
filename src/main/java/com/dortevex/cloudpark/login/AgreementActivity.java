/*
 * Shows the user agreement during registration by loading a page bundled in the app's assets into
 * the shared web layout.
 */
package com.dortevex.cloudpark.login;

import android.os.Bundle;
import android.webkit.WebView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 注册时查看的用户协议
 */
public class AgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.agreement_title);
        setContentView(R.layout.activity_web);
        ((WebView) findViewById(R.id.webView)).loadUrl("file:///android_asset/agreement.html");
    }
}
