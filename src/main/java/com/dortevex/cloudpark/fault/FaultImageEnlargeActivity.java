/*
 * Shows one fault picture full screen: the image address comes from the intent extra
 * "com.dortevex.EXTRA_NAME" and is loaded into the enlarge view with ImageLoaderUtil's plain
 * options, which cache in memory and on disk.
 */
package com.dortevex.cloudpark.fault;

import android.os.Bundle;
import android.widget.ImageView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.life.core.BaseActivity;

/**
 * 故障图片放大显示，图片地址为"com.dortevex.EXTRA_NAME"
 */
public class FaultImageEnlargeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.fault_image_enlarge_title);
        setContentView(R.layout.activity_fault_image_enlarge);
        ImageView imageView = (ImageView) findViewById(R.id.enlargeImageView);
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, getIntent().getStringExtra("com.dortevex.EXTRA_NAME"), imageView);
    }
}
