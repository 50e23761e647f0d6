package com.dortevex.cloudpark.util;

import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Loads network images into ImageViews with Universal Image Loader, cached in memory and on disk.
 * initImageLoader must run once (InitializeService does it at start) before anything is shown.
 */
public class ImageLoaderUtil {
    /** The loader itself, for callers that clear its caches. */
    public static ImageLoader imageLoader = ImageLoader.getInstance();

    private static ImageLoaderUtil mInstance;

    private final DisplayImageOptions mCustomOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /** Avatars: the picture is drawn as a circle. */
    private final DisplayImageOptions mCircularOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new CircleBitmapDisplayer())
            .build();

    private ImageLoaderUtil() {
    }

    public static synchronized ImageLoaderUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ImageLoaderUtil();
        }
        return mInstance;
    }

    public void initImageLoader(Application application) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application)
                .defaultDisplayImageOptions(mCustomOptions)
                .build();
        imageLoader.init(config);
    }

    /** Shows the image at url as it is. */
    public void disPlayCustomIcon(Context context, String url, ImageView imageView) {
        imageLoader.displayImage(url, imageView, mCustomOptions);
    }

    /** Shows the image at url cut to a circle. */
    public void disCircularIcon(Context context, String url, ImageView imageView) {
        imageLoader.displayImage(url, imageView, mCircularOptions);
    }
}
