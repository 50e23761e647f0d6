/*
 * Lazily created holder that starts AppService and binds to it, exposing the bound instance.
 * startService must run before initBluetoothControl, because binding reuses the intent that
 * startService builds. mServiceConn stores the instance on connect and clears it on disconnect,
 * and unBine does the same after unbinding. getApplicationService returns the instance or null,
 * and on null it calls the registered AppServiceState listener. All state except the bound
 * instance is static.
 */
package com.dortevex.cloudpark.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BluetoothControl {
    private AppService mApplicationService;
    private static BluetoothControl mInstance;
    private static Intent mServiceIntent;
    private static Context mContext;
    private static boolean mIsInit = false;
    private static boolean mIsStart = false;
    private static AppServiceState mAppServiceState;

    public static void setAppServiceState(AppServiceState appServiceState){
        mAppServiceState = appServiceState;
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static BluetoothControl getInstance(){
        if(mInstance== null){
            mInstance = new BluetoothControl();
        }

        return mInstance;
    }

    public void startService(Context context){
        mServiceIntent = new Intent(context, AppService.class);
        context.startService(mServiceIntent);
    }

    /**
     * mIsInit becomes true only once onServiceConnected runs. The context is kept for later
     * stopService and unBine calls.
     */
    public void initBluetoothControl(Context context){
        if(!mIsInit){
            mContext = context;
            context.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isInit(){
        return mIsInit;
    }

    /**
     * Also records whether a service was available. isStart reports the result of the most recent
     * call here, not of startService.
     */
    public AppService getApplicationService(){
        if(mApplicationService ==null) {
            if(mAppServiceState!=null){
                mAppServiceState.onServiceNo();
            }
            mIsStart = false;
        }else{
            mIsStart = true;
        }
        return mApplicationService;
    }

    public boolean isStart(){
        return mIsStart;
    }

    /**
     * Stops the service through the context stored by initBluetoothControl. Any exception is
     * printed and dropped.
     */
    public void stopService(Context context){
        try {
            mContext.stopService(mServiceIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * mIsInit follows the service's initialize() result on connect, and is cleared along with the
     * instance on disconnect.
     */
    public ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mApplicationService = ((AppService.LocalBinder) service).getService();
            if (!mApplicationService.initialize()) {
                mIsInit = false;
            }else{
                mIsInit = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mApplicationService = null;
            mIsInit = false;
        }
    };

    /**
     * Clears the instance and mIsInit even if unbinding throws, so the next initBluetoothControl
     * binds again.
     */
    public void unBine(){
        try {
            mContext.unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mApplicationService = null;
        mIsInit = false;
    }

    /**
     * Callback fired by getApplicationService whenever no bound service is available.
     */
    public interface AppServiceState{
        void  onServiceNo();
    }
}
