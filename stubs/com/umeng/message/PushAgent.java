// Stand-in for com.umeng.message.PushAgent of the Umeng push SDK (umsdk:push). No push server is
// reached: register() hands the callback a device token (made once per application) on the main thread
// after the call returns, and a test hands a message to the app's handler with deliverCustomMessage.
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
     * For tests: delivers a custom message, as the push server would, to the handler the app set with
     * setMessageHandler (on the calling thread). Does nothing before PushAgent.getInstance or without a
     * handler.
     */
    public static void deliverCustomMessage(UMessage msg) {
        PushAgent agent = sInstance;
        if (agent != null && agent.mMessageHandler != null) {
            agent.mMessageHandler.dealWithCustomMessage(agent.mContext, msg);
        }
    }
}
