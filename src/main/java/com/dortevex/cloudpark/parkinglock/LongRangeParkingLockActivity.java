/*
 * Screen for remotely raising or lowering one parking lock, identified by the JID intent extra. On
 * creation it fetches the lock's battery level and lever state from the server by colon-free MAC
 * and draws them. Each button click, sometimes after confirmation dialogs, sends a text command
 * through setControlToNB. A successful send starts a once-a-second countdown from 300 that keeps a
 * "command sent" notice on screen until a status broadcast for the same MAC arrives; that
 * broadcast refreshes the battery and lock views and stops the countdown. mButtary and mIsLock are
 * written by the query callback and the receiver and read by the click handler; the receiver lives
 * from onCreate to onDestroy.
 */
package com.dortevex.cloudpark.parkinglock;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity is itself the click listener for the three controls wired up in onCreate.
 */
public class LongRangeParkingLockActivity extends BaseActivity implements View.OnClickListener {

    private MyProgressDialog mDialog;
    private RelativeLayout mForceRelativeLayout;
    private ImageView mLockStateImageView;
    private ImageView mBatteryImageView;
    private TextView mBatteryTextView;
    private Button mUpButton;
    private Button mDownButton;
    /**
     * True only when the reported lever status is 1, shown as raised; it drives button
     * highlighting and the lock image level, 100 for raised and 0 for lowered.
     */
    private boolean mIsLock;
    private String mJid;
    /**
     * Last reported battery percentage; it starts at 0, so until the query answers every action
     * passes through the low-battery prompt, since 0 <= 5.
     */
    private int mButtary;
    /**
     * Seconds left in the post-send countdown, set to 300 on a successful send.
     */
    private int mControlTimeOut;
    /**
     * Created while the activity is constructed on the main thread, so the countdown runnable runs
     * there and may update views.
     */
    private Handler mHandler = new Handler();
    private TextView mNameTextView;
    private TextView mSensitTextView;
    /**
     * While the count is above 0 it decrements, reschedules itself one second later and shows the
     * remaining seconds: 300 becomes 299 on the first tick. At 0 it stops rescheduling and shows
     * timeout text. A matching status broadcast removes it earlier.
     */
    private Runnable mControlTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mControlTimeOut > 0) {
                mControlTimeOut--;
                mHandler.postDelayed(this, 1000);
                mNameTextView.setText("指令已发送...");
                mSensitTextView.setText("指令未到达，请等待大约" + mControlTimeOut + "秒后重试");
            } else {
                mNameTextView.setText("操作超时");
                mSensitTextView.setText("操作超时，请重试");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("远程控制");
        setContentView(R.layout.activity_long_range);
        // Kept in colon form: colons are stripped for server calls, and broadcast MACs get colons
        // added before being compared with this value.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mLockStateImageView = (ImageView) findViewById(R.id.lockStateImageView);
        mForceRelativeLayout = (RelativeLayout) findViewById(R.id.forceRelativeLayout);
        mUpButton = (Button) findViewById(R.id.upButton);
        mDownButton = (Button) findViewById(R.id.downButton);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mSensitTextView = (TextView) findViewById(R.id.sensitTextView);
        mForceRelativeLayout.setOnClickListener(this);
        mUpButton.setOnClickListener(this);
        mDownButton.setOnClickListener(this);

        // Asynchronous; the views are filled in later on the UI thread, when the response arrives.
        queryParkingInfoOnMac(BluetoothUtil.deleteMacColon(mJid));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
        filter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
        // Registered only after the views are bound, because the receiver writes to them directly.
        registerReceiver(mOrderReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing keeps the progress dialog from outliving the window, and removing callbacks
        // stops a pending tick from touching views after destruction; unregistering pairs with
        // onCreate.
        disDialog();
        mHandler.removeCallbacks(mControlTimeOutRunnable);
        unregisterReceiver(mOrderReceiver);
    }

    /**
     * All three controls share one rule: battery at or below 5 adds a confirmation before anything
     * is sent. The force area always asks for a force confirmation as well, so at low battery it
     * needs two. Up sends "lock:true", down "lock:false", force "force:lock".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forceRelativeLayout:
                // For example, battery 5 shows both dialogs, while battery 6 shows only the force
                // dialog.
                if (mButtary <= 5) {
                    new AlertDialog.Builder(this)
                            .setTitle("操作提示")
                            .setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(LongRangeParkingLockActivity.this)
                                            .setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                                            .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String msg = "force:lock";
                                                    setControlToNB(msg);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .show();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    new AlertDialog.Builder(LongRangeParkingLockActivity.this)
                            .setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                            .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String msg = "force:lock";
                                    setControlToNB(msg);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                break;
            case R.id.upButton:
                // Above 5 percent the raise command is sent at once, with no dialog.
                if (mButtary <= 5) {
                    new AlertDialog.Builder(this)
                            .setTitle("操作提示")
                            .setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String msg = "lock:true";
                                    setControlToNB(msg);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    String msg = "lock:true";
                    setControlToNB(msg);
                }
                break;
            case R.id.downButton:
                // Same rule as the up button, with the lowering command.
                if (mButtary <= 5) {
                    new AlertDialog.Builder(this)
                            .setTitle("操作提示")
                            .setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String msg = "lock:false";
                                    setControlToNB(msg);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    String msg = "lock:false";
                    setControlToNB(msg);
                }
                break;

        }
    }

    /**
     * Each call creates a new dialog and overwrites mDialog, so disDialog can dismiss only the
     * most recent one.
     */
    private void showDialog() {
        mDialog = MyProgressDialog.show(this);
        mDialog.setMessage("正在发送远程指令");
    }

    /**
     * The null check covers onDestroy before any command was sent; isShowing avoids dismissing a
     * dialog that is already closed.
     */
    private void disDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Exactly one button gets the checked background: up when raised, down when lowered.
     */
    private void setButtonBackground(boolean lock) {
        mUpButton.setBackgroundResource(lock ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
        mDownButton.setBackgroundResource(!lock ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
    }


    /**
     * The okhttp callback runs on a background thread, so fields are set there and view updates
     * are posted with runOnUiThread. A network failure does nothing, and any parse exception is
     * printed; either way the views keep their defaults.
     */
    private void queryParkingInfoOnMac(String mac) {
        ServiceApi.queryParkingInfoOnMac(mac, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    Log.e("车位锁信息", "车位锁信息=" + json);
                    JSONObject item = json.optJSONObject("record");
                    // The same number serves as percentage text and image level, for example 42
                    // gives "42%" and level 42.
                    mButtary = item.optInt("parkinglockbatterypower");
                    // Only status 1 counts as raised; any other value, or a missing key (optInt
                    // returns 0), counts as lowered.
                    mIsLock = item.optInt("parkinglockleverstatus")==1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBatteryImageView.setImageLevel(mButtary);
                            mBatteryTextView.setText(mButtary + "%");
                            setButtonBackground(mIsLock);
                            mLockStateImageView.setImageLevel(mIsLock ? 100 : 0);
                            // The colour threshold is 15, gray above and red at or below; this
                            // differs from the threshold of 5 used for the confirmation prompt.
                            if (mButtary > 15) {
                                mBatteryTextView.setTextColor(Color.GRAY);
                            } else {
                                mBatteryTextView.setTextColor(Color.RED);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Shows a progress dialog, then posts the colon-free MAC and the command text. Every outcome
     * dismisses the dialog on the UI thread: a network failure shows a retry toast, code 200
     * starts the countdown, another code toasts the server's message, and an unparsable body
     * toasts a parse error. The lock state is not changed here; only a status broadcast updates
     * it.
     */
    private void setControlToNB(String control) {
        showDialog();
        Map<String, String> args = new HashMap<>();
        args.put("mac", BluetoothUtil.deleteMacColon(mJid));
        args.put("args", control);
        ServiceApi.sendControlToNB(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "发送失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Final so that the UI-thread runnable can read it.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                mControlTimeOut = 300;
                                // Removing the runnable before posting it again stops a second
                                // send during a countdown from starting two chains that tick twice
                                // per second.
                                mHandler.removeCallbacks(mControlTimeOutRunnable);
                                mNameTextView.setText("指令已发送...");
                                // Set directly because the first tick runs only a second later,
                                // and it then shows 299.
                                mSensitTextView.setText("指令未到达，请等待大约300秒后重试");
                                mHandler.postDelayed(mControlTimeOutRunnable, 1000);
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Registered without a handler, so it runs on the main thread and can update views directly.
     * Status broadcasts carry battery, lock and MAC as strings; a number that cannot be parsed or
     * a missing extra throws, the exception is caught, and the broadcast is ignored.
     */
    private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.dortevex.umeng.EXTRA_STATUS_DATA":
                        int buttary = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_BATTERY"));
                        boolean isLock = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_LOCK")) == 1;
                        // The MAC is uppercased and given colons so it matches mJid's form;
                        // equalsIgnoreCase makes the case of mJid irrelevant.
                        String mac = BluetoothUtil.addMacColon(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_MAC").toUpperCase());
                        // Broadcasts about other locks are ignored.
                        if (mJid.equalsIgnoreCase(mac)) {
                            mButtary = buttary;
                            mBatteryImageView.setImageLevel(mButtary);
                            mBatteryTextView.setText(mButtary + "%");
                            mIsLock = isLock;
                            setButtonBackground(mIsLock);
                            mNameTextView.setText("操作成功");
                            mSensitTextView.setText("操作成功，车位锁已" + (mIsLock ? "升起" : "降下"));
                            // Stopping the countdown keeps a later tick from overwriting the
                            // success text with the waiting or timeout message.
                            mHandler.removeCallbacks(mControlTimeOutRunnable);
                            mLockStateImageView.setImageLevel(mIsLock ? 100 : 0);
                            if (mButtary > 15) {
                                mBatteryTextView.setTextColor(Color.GRAY);
                            } else {
                                mBatteryTextView.setTextColor(Color.RED);
                            }
                        }
                        break;
                    // Received because it is in the filter, but no action is taken for it.
                    case "com.dortevex.umeng.EXTRA_ORDER_DATA":

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}
