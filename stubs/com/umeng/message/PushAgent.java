// Stand-in for com.umeng.message.PushAgent of the Umeng push SDK (umsdk:push) and for the push service
// behind it: register() hands the callback a device token (made once per application) on the main thread
// after the call returns, and a server sends a custom message to a device token with send().
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {

    private static PushAgent sInstance;

    private final Context mContext;
    private final String mDeviceToken = UUID.randomUUID().toString().replace("-", "");
    private int mNotificationPlaySound;
    private UmengMessageHandler mMessageHandler;

    private PushAgent(Context context) {
        mContext = context;
    }

    /** One agent per application. */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PushAgent(app);
        }
        return sInstance;
    }

    /** How a notification sounds: 0 as the server says, 1 on, 2 off. */
    public void setNotificationPlaySound(int mode) {
        mNotificationPlaySound = mode;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public void register(final IUmengRegisterCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mDeviceToken);
            }
        });
    }

    /**
     * The push service: a server sends a custom message to a device token. It reaches the app's handler
     * (set with setMessageHandler) on the main thread a second later, as a push arrives after the
     * server's answer; a token that no running app holds gets nothing.
     */
    public static void send(String deviceToken, final String custom) {
        final PushAgent agent = sInstance;
        if (agent == null || agent.mMessageHandler == null || !agent.mDeviceToken.equals(deviceToken)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                UMessage msg = new UMessage();
                msg.custom = custom;
                agent.mMessageHandler.dealWithCustomMessage(agent.mContext, msg);
            }
        }, 1000);
    }
}
