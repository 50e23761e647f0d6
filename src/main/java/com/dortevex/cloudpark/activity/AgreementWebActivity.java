/*
 * Displays one HTML page bundled in the app's assets, so nothing is fetched from the network, and
 * the toolbar title always matches the page chosen.
 */
package com.dortevex.cloudpark.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

/**
 * 用户协议和隐私政策："agreement"为true显示隐私政策，false显示用户协议
 */
public class AgreementWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = (WebView) findViewById(R.id.webView);
        // An intent without this extra reads as false.
        if (getIntent().getBooleanExtra("agreement", false)) {
            setToolBarTitle(R.string.privacy_title);
            webView.loadUrl("file:///android_asset/privacy.html");
        } else {
            setToolBarTitle(R.string.agreement_title);
            webView.loadUrl("file:///android_asset/agreement.html");
        }
    }
}
