/*
 * Application entry point that, on process start, loads the current User, configures Umeng, starts
 * InitializeService and ServiceApi, and registers a push handler. Custom push payloads are parsed
 * as JSON and turned into broadcasts limited to this package, for order, parking-lock status and
 * parking-space updates. Lock status updates also write battery and lever state into the
 * DeviceMetaData content provider, but only for devices already stored there. The device token
 * from push registration is saved on the User held in mUser.
 */
package com.dortevex.cloudpark.activity;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.life.user.User;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyApplocation extends MultiDexApplication {
    /**存所有的activity*/
	public static ArrayList<Activity> mListActivity = new ArrayList<Activity>();
    /**
     * 是否是测试环境
     */
    public static boolean mIsDebug = true;
    /**
     * Assigned first in onCreate because initUpush runs later and its registration callback writes
     * the device token into this object.
     */
    private com.dortevex.life.user.User mUser;
    @Override
    public void onCreate() {
        super.onCreate();
        mUser = com.dortevex.life.user.User.get(this);
        //关闭log
        UMConfigure.setLogEnabled(false);
        //初始化友盟基础组件库
        UMConfigure.init(this, "YOUR_UMENG_APPKEY","YunQiXiangTin", 1, null);
        //初始化服务
        InitializeService.start(this);
        //初始化接口
        ServiceApi.initialize(this);
        //初始化推送
        initUpush();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes from them can be
        // loaded during startup.
        MultiDex.install(this);
    }

    /**
     * umeng初始化
     *
     */
    private void initUpush() {
       //获取消息推送代理示例
        PushAgent mPushAgent = PushAgent.getInstance(this);
        //设置提示音
        mPushAgent.setNotificationPlaySound(2);
        //设置消息接受类
        UmengMessageHandler messageHandler = new UmengMessageHandler(){
            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                //调用super，会展示通知，不调用super，则不展示通知。
                super.dealWithNotificationMessage(context, msg);
            }

            // Custom messages carry a JSON string in msg.custom. The three keys are checked in
            // order, and only the first one holding a JSON object is handled, so a payload with
            // both parkingspaceorder and parkinglockstatus yields only the order broadcast. A
            // payload with none of them sends nothing, and a parse error is caught and printed.
            @Override
            public void dealWithCustomMessage(Context context, final UMessage msg) {
                try{
                    JSONObject json = new JSONObject(msg.custom);
                    Intent it = new Intent();
                    // Restricting the intent to this package limits delivery to receivers inside
                    // the app.
                    it.setPackage(MyApplocation.this.getPackageName());
                    // isNull rules out a missing key or JSON null, and optJSONObject then rules
                    // out a value that is not an object, such as a plain string.
                    if(!json.isNull("parkingspaceorder") && json.optJSONObject("parkingspaceorder")!=null){
                    	JSONObject order = json.optJSONObject("parkingspaceorder");
                    	it.setAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
                    	it.putExtra("com.dortevex.umeng.EXTRA_ORDER_ID", order.optString("parkingspaceorderid"));
                    	it.putExtra("com.dortevex.umeng.EXTRA_ORDER_STATUS", order.optString("orderprocess"));
                    	sendBroadcast(it);
                    }else if(!json.isNull("parkinglockstatus") && json.optJSONObject("parkinglockstatus")!=null){
                    	JSONObject status = json.optJSONObject("parkinglockstatus");
                        //更新数据库
                        upDateDevice(status);
                    	// Sent only after upDateDevice has returned, so the stored row already
                    	// holds the new values unless the device is not stored or the update
                    	// threw.
                    	it.setAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
                    	it.putExtra("com.dortevex.umeng.EXTRA_STATUS_BATTERY", status.optString("batterypower"));
                    	it.putExtra("com.dortevex.umeng.EXTRA_STATUS_LOCK", status.optString("leverstatus"));
                    	it.putExtra("com.dortevex.umeng.EXTRA_STATUS_ERROR", status.optString("faultstatus"));
                    	it.putExtra("com.dortevex.umeng.EXTRA_STATUS_MAC", status.optString("mac"));
                		it.putExtra("com.dortevex.umeng.EXTRA_STATUS_HAS_PARKING_CAR", status.optString("carparkon"));
                    	sendBroadcast(it);
                    }else if(!json.isNull("parkingspace") && json.optJSONObject("parkingspace")!=null){
                    	JSONObject share = json.optJSONObject("parkingspace");
                    	it.setAction("com.dortevex.umeng.EXTRA_SHARE_DATA");
                        // The whole parking-space object is forwarded as its JSON text rather than
                        // split into separate extras.
                        it.putExtra("com.dortevex.umeng.EXTRA_DATA", share.toString());
                        sendBroadcast(it);
                    }
                    
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                int builder_id = msg.builder_id;
                // Every message uses the notification built by the superclass.
                return super.getNotification(context, msg);
            }
        };
        mPushAgent.setMessageHandler(messageHandler);
        // Registration completes asynchronously: the callback stores the token on the user on
        // success and sets it to null on failure.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                mUser.setUmeng(deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                mUser.setUmeng(null);
            }
        });
    }
    /**
     * 更新数据库
     * @param item
     */
    private void upDateDevice(JSONObject item){
    	try {
    		// The mac field is uppercased, then passed through BluetoothUtil.addMacColon, and the
    		// result is what both the existence check and the update match against the jid column.
    		String mac = BluetoothUtil.addMacColon(item.optString("mac").toUpperCase());
    		// Unknown devices are ignored, because the update only touches rows already present
    		// and nothing is inserted.
    		if(!hasExit(mac)) return;
    		ContentValues values = new ContentValues();
			// batterypower is stored as the text it arrives as, and a missing field becomes an
			// empty string from optString.
			values.put("battery", item.optString("batterypower"));
			// Stored as true (raised) when leverstatus is 1, as the lock list stores it.
			values.put("lock", item.optInt("leverstatus")==1);
			getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String [] {mac});
		}catch (Exception e){
			e.printStackTrace();
		}
    }
    /**
     * Returns true when the DeviceMetaData provider has at least one row whose jid equals mac, and
     * closes the cursor before returning.
     */
    private boolean hasExit(String mac){
		boolean exit = false;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String []{mac}, null);
		if(c.moveToFirst())
			exit = true;
		c.close();
		return exit;
	}
}
