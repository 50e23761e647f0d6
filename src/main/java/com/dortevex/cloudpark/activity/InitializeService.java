package com.dortevex.cloudpark.activity;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import cn.com.dortevex.www.baidumap.BaiduService;

import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.util.MyUncaughtExceptionHandler;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class InitializeService extends IntentService {
    /**
     * Set in start() before the service is started, so performInit() on the worker thread can read
     * it.
     */
    private static Application application;
    private static final String ACTION_INIT_WHEN_APP_CREATE = "com.dortevex.cloudpark.service.action.INIT";

    public InitializeService() {
        super("InitializeService");
    }

    /**
     * Starts this service to perform the application initialization. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void start(Application application) {
        InitializeService.application = application;
        Intent intent = new Intent(application, InitializeService.class);
        intent.setAction(ACTION_INIT_WHEN_APP_CREATE);
        application.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may pass a null intent when it restarts the service, so nothing is done then.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT_WHEN_APP_CREATE.equals(action)) {
                performInit();
            }
        }
    }

    /**
     * Initializes the application components in the background thread.
     */
    private void performInit() {


        LifeKit.setDebug(false);

        // Debug was switched off on the line above, so this check depends on that setting.
        if (!LifeKit.isDebug()) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(application));
        }
        BaiduService.initialize(application);

        BluetoothControl.getInstance().startService(application);
        LeProxy.getInstance().startService(application);

        ImageLoaderUtil.getInstance().initImageLoader(application);
    }
}
