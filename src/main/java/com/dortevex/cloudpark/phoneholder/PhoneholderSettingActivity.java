/*
 * Shows and edits the settings of one phone holder device, picked by the JID passed in the
 * launching intent. onCreate finds the device's content-provider row by that JID, fills the screen
 * from it through upDataView, and watches the row so that later changes redraw the screen. Each
 * toggle or option tap sends a short "key:value" text through LeProxy, but only while the row says
 * the device is online. Map and music choices are instead stored on the local User object through
 * dialogs. mIsOnlne, set only in upDataView, is the state that every device-facing listener
 * checks.
 */
package com.dortevex.cloudpark.phoneholder;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.widget.MapTypeDialog;
import com.dortevex.cloudpark.widget.MusicTypeDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

public class PhoneholderSettingActivity extends BaseActivity {

    /**
     * JID of the device being edited, read from the launching intent and used both to find its row
     * in onCreate and as the target of every LeProxy send.
     */
    private String mJid;
    /**
     * Content URI of the device row, built from its _id; stays null when no row matches mJid,
     * which makes onCreate finish the activity.
     */
    private Uri mDeviceUri;
    /**
     * True until the first time upDataView sees the device online, so the "sync:yy" request goes
     * out at most once per activity instance.
     */
    private boolean mIsFirst;


    private String[] mMusicList;
    private String[] mMapList;

    private CheckBox mWirelessCheckBox;
    private CheckBox mInfraRedCheckBox;
    private CheckBox mElectrifyCheckBox;
    private CheckBox mDistinguishCheckBox;
    private CheckBox mAnswerCheckBox;
    private CheckBox mTireCheckBox;

    private RelativeLayout mInfraRedDefaultRelativeLayout;
    private RelativeLayout mTriggerRelativeLayout;

    private TextView mInfraRedDefaultTextView;
    private TextView mTriggerTextView;

    private RelativeLayout mCarRelativeLayout;
    private RelativeLayout mDoorRelativeLayout;
    private RelativeLayout mCurtainsRelativeLayout;

    private TextView mCarTextView;
    private TextView mDoorTextView;
    private TextView mCurtainsTextView;

    private RelativeLayout mMapRelativeLayout;
    private TextView mMapTextView;
    private RelativeLayout mMusicRelativeLayout;
    private TextView mMusicTextView;
    private TextView mMsgTextView;
    /**
     * Message text shown in mMsgTextView; only the clear button assigns it, always to the empty
     * string.
     */
    private String mMsgText;

    private Button mClearButton;
    /**
     * Online flag copied from the row's "online" column (1 means online); every device listener
     * checks it before sending anything.
     */
    private boolean mIsOnlne;

    private MusicTypeDialog mMusicTypeDialog;
    private MapTypeDialog mMapTypeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_holder_setting);
        setToolBarTitle(R.string.phoneholder_setting_title);
        // A null JID here makes the query below match no row, and the activity then finishes.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");

        mMusicList = getResources().getStringArray(R.array.music_list);
        mMapList = getResources().getStringArray(R.array.map_list);

        mWirelessCheckBox = (CheckBox) findViewById(R.id.wirelessCheckBox);
        mInfraRedCheckBox = (CheckBox) findViewById(R.id.infraRedCheckBox);
        mElectrifyCheckBox = (CheckBox) findViewById(R.id.electrifyCheckBox);
        mDistinguishCheckBox = (CheckBox) findViewById(R.id.distinguishCheckBox);
        mAnswerCheckBox = (CheckBox) findViewById(R.id.answerCheckBox);
        mTireCheckBox = (CheckBox) findViewById(R.id.tireCheckBox);

        mMapRelativeLayout = (RelativeLayout) findViewById(R.id.mapRelativeLayout);
        mMapTextView = (TextView) findViewById(R.id.mapTextView);
        mMusicRelativeLayout = (RelativeLayout) findViewById(R.id.musicRelativeLayout);
        mMusicTextView = (TextView) findViewById(R.id.musicTextView);

        mInfraRedDefaultRelativeLayout = (RelativeLayout) findViewById(R.id.infraRedDefaultRelativeLayout);
        mTriggerRelativeLayout = (RelativeLayout) findViewById(R.id.triggerRelativeLayout);
        mInfraRedDefaultTextView = (TextView) findViewById(R.id.infraRedDefaultTextView);
        mTriggerTextView = (TextView) findViewById(R.id.triggerTextView);

        mCarRelativeLayout = (RelativeLayout) findViewById(R.id.carRelativeLayout);
        mDoorRelativeLayout = (RelativeLayout) findViewById(R.id.doorRelativeLayout);
        mCurtainsRelativeLayout = (RelativeLayout) findViewById(R.id.curtainsRelativeLayout);

        mCarTextView = (TextView) findViewById(R.id.carTextView);
        mDoorTextView = (TextView) findViewById(R.id.doorTextView);
        mCurtainsTextView = (TextView) findViewById(R.id.curtainsTextView);

        mClearButton = (Button) findViewById(R.id.clearButton);
        mMsgTextView = (TextView) findViewById(R.id.msgTextView);

        mWirelessCheckBox.setOnClickListener(mWirelessCheckBoxListener);
        mInfraRedCheckBox.setOnClickListener(mInfraRedCheckBoxListener);
        mElectrifyCheckBox.setOnClickListener(mElectrifyCheckBoxListener);
        mDistinguishCheckBox.setOnClickListener(mDistinguishCheckBoxListener);
        mAnswerCheckBox.setOnClickListener(mAnswerCheckBoxListener);
        mTireCheckBox.setOnClickListener(mTautoCheckBoxListener);

        mInfraRedDefaultRelativeLayout.setOnClickListener(mInfraRedClickListener);
        mTriggerRelativeLayout.setOnClickListener(mInfraRedClickListener);
        mCarRelativeLayout.setOnClickListener(mModeClickListener);
        mDoorRelativeLayout.setOnClickListener(mModeClickListener);
        mCurtainsRelativeLayout.setOnClickListener(mModeClickListener);

        mMusicRelativeLayout.setOnClickListener(mMusicClickListener);

        mMapRelativeLayout.setOnClickListener(mMapClickListener);

        // The map label uses index 0 when isBaiDu() is true and index 1 otherwise, the same
        // mapping the map dialog writes back through setIsBaiBu.
        mMapTextView.setText(User.get(this).isBaiDu() ? mMapList[0] : mMapList[1]);
        // getMusicType() is used directly as an index, so it must stay inside the bounds of the
        // music_list array.
        mMusicTextView.setText(mMusicList[User.get(this).getMusicType()]);
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?",
                new String[]{mJid}, null);
        // Only the first matching row is used; if several rows share the JID, the others are
        // ignored.
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        c.close();
        if (mDeviceUri == null) {
            finish();
            return;
        }
        // mIsFirst must be set before this first upDataView call so that a device already online
        // gets its sync request right away.
        mIsFirst = true;
        upDataView();
        // The observer is registered only after the first fill and only when a row exists, since
        // the method returns above when mDeviceUri is null.
        getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMsgText = "";
                mMsgTextView.setText(mMsgText);
            }
        });
    }

    /**
     * Unregisters the observer and receiver and dismisses any open dialog; the try block catches
     * exceptions from these calls, for example when onCreate returned before registering anything.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            getContentResolver().unregisterContentObserver(mDevicesObserver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            if (mMusicTypeDialog != null && mMusicTypeDialog.isShowing()) {
                mMusicTypeDialog.dismiss();
            }
            if (mMapTypeDialog != null && mMapTypeDialog.isShowing()) {
                mMapTypeDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the device row again and copies its values into the checkboxes and option highlights.
     * It runs once from onCreate and then on every change the observer reports. Any exception,
     * such as a missing column or a mode string that is not a number, is printed and swallowed,
     * leaving the views partly updated: the checkboxes are set before the infrared and mode views.
     * The cursor is always closed in the finally block.
     */
    private void upDataView() {
        Cursor c = null;
        try {
            c = getContentResolver().query(mDeviceUri, null, null, null, null);
            // An empty result means the row was deleted, so the activity finishes.
            if (c.moveToFirst()) {
                mIsOnlne = c.getInt(c.getColumnIndex("online")) == 1;
                // The first time the device is seen online, whether in onCreate or in a later
                // observer callback, a one-off "sync:yy" request is sent.
                if (mIsFirst && mIsOnlne) {
                    mIsFirst = false;
                    LeProxy.getInstance().send(mJid, "sync:yy".getBytes(), true);
                }
                if (mIsOnlne) {
                    boolean wireless;
                    if (c.getInt(c.getColumnIndex("charge")) == 1) {
                        wireless = true;
                    } else {
                        wireless = false;
                    }
                    mWirelessCheckBox.setChecked(wireless);

                    boolean infraRed;
                    if (c.getInt(c.getColumnIndex("infred")) == 1) {
                        infraRed = true;
                    } else {
                        infraRed = false;
                    }
                    mInfraRedCheckBox.setChecked(infraRed);

                    boolean tone;
                    if (c.getInt(c.getColumnIndex("tone")) == 1) {
                        tone = true;
                    } else {
                        tone = false;
                    }
                    mElectrifyCheckBox.setChecked(tone);

                    boolean speech;
                    if (c.getInt(c.getColumnIndex("speech")) == 1) {
                        speech = true;
                    } else {
                        speech = false;
                    }
                    mDistinguishCheckBox.setChecked(speech);

                    boolean answer;
                    if (c.getInt(c.getColumnIndex("answer")) == 1) {
                        answer = true;
                    } else {
                        answer = false;
                    }
                    mAnswerCheckBox.setChecked(answer);

                    // Each flag column counts as on only when it holds exactly 1; any other value,
                    // such as 2, shows as unchecked.
                    boolean tauto = c.getInt(c.getColumnIndex("tauto")) == 1;
                    mTireCheckBox.setChecked(tauto);

                    int infra = c.getInt(c.getColumnIndex("irmode"));
                    setInfraRedView(infra);

                    // The mode column is read as a string and parsed to an int, so the strings
                    // "01", "10" and "11" become 1, 10 and 11, which match the cases in
                    // setModeView.
                    int mode = Integer.valueOf(c.getString(c.getColumnIndex("mode")));
                    setModeView(mode);
                } else {
                    // While offline, every toggle shows unchecked and the views fall back to
                    // infrared mode 0 and mode 1 (the trigger and car options highlighted). The
                    // stored values are not shown.
                    mWirelessCheckBox.setChecked(false);
                    mInfraRedCheckBox.setChecked(false);
                    mElectrifyCheckBox.setChecked(false);
                    mDistinguishCheckBox.setChecked(false);
                    mAnswerCheckBox.setChecked(false);
                    mTireCheckBox.setChecked(false);
                    setInfraRedView(0);
                    setModeView(1);
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Highlights one of the two infrared options: 1 selects the default option and 0 selects the
     * trigger option. Any other value leaves both views as they were.
     */
    private void setInfraRedView(int infra) {
        if (infra == 1) {
            mInfraRedDefaultRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
            mInfraRedDefaultTextView.setTextColor(Color.WHITE);
            mTriggerRelativeLayout.setBackgroundColor(0x00FFFFFF);
            mTriggerTextView.setTextColor(Color.BLACK);
        } else if (infra == 0) {
            mTriggerRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
            mTriggerTextView.setTextColor(Color.WHITE);
            mInfraRedDefaultRelativeLayout.setBackgroundColor(0x00FFFFFF);
            mInfraRedDefaultTextView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Clears all three mode highlights and then highlights the one that matches the parsed mode. A
     * value outside 1, 10 and 11 leaves none highlighted.
     */
    private void setModeView(int mode) {

        mCarRelativeLayout.setBackgroundColor(0x00FFFFFF);
        mDoorRelativeLayout.setBackgroundColor(0x00FFFFFF);
        mCurtainsRelativeLayout.setBackgroundColor(0x00FFFFFF);

        mCarTextView.setTextColor(Color.BLACK);
        mDoorTextView.setTextColor(Color.BLACK);
        mCurtainsTextView.setTextColor(Color.BLACK);

        switch (mode) {
            // The literal 01 is octal in Java but equals 1, the value that parsing "01" gives in
            // upDataView.
            case 01:
                mCarRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                mCarTextView.setTextColor(Color.WHITE);
                break;
            case 10:
                mDoorRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                mDoorTextView.setTextColor(Color.WHITE);
                break;
            case 11:
                mCurtainsRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                mCurtainsTextView.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Receives the LeProxy broadcasts chosen by makeFilter; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    break;
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    break;
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    break;
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    try {
                        byte[] data = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                        String revice = new String(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ".LeProxy.ACTION_RSSI_AVAILABLE":
                    break;
            }
        }
    };

    /**
     * A CheckBox changes its checked state before onClick runs, so isChecked() gives the new
     * state; turning it on sends "charge:true". The same pattern holds for the five checkbox
     * listeners that follow.
     */
    private View.OnClickListener mWirelessCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When offline only a toast is shown and nothing is sent, even though the checkbox has
            // already changed on screen until the next upDataView.
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                boolean isChecked = mWirelessCheckBox.isChecked();
                String msg = "charge:" + isChecked;
                sendMessage(msg);
            }
        }
    };

    private View.OnClickListener mInfraRedCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                boolean isChecked = mInfraRedCheckBox.isChecked();
                String msg = "infred:" + isChecked;
                sendMessage(msg);
            }
        }
    };

    private View.OnClickListener mElectrifyCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                boolean isChecked = mElectrifyCheckBox.isChecked();
                String msg = "tone:" + isChecked;
                sendMessage(msg);
            }
        }
    };

    private View.OnClickListener mDistinguishCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                boolean isChecked = mDistinguishCheckBox.isChecked();
                String msg = "speech:" + isChecked;
                sendMessage(msg);
            }
        }
    };

    private View.OnClickListener mAnswerCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                boolean isChecked = mAnswerCheckBox.isChecked();
                String msg = "answer:" + isChecked;
                sendMessage(msg);
            }
        }
    };

    /**
     * Bound to mTireCheckBox and sends its state under the "tauto" key, the same column that
     * upDataView reads back into that checkbox.
     */
    private View.OnClickListener mTautoCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                boolean isChecked = mTireCheckBox.isChecked();
                String msg = "tauto:" + isChecked;
                sendMessage(msg);
            }
        }
    };

    /**
     * Shared by both infrared option layouts, and tells them apart by view id. It highlights the
     * tapped option at once and sends "irmode:01" (default) or "irmode:00" (trigger). When the row
     * later changes, setInfraRedView redraws from the stored int value.
     */
    private View.OnClickListener mInfraRedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                mInfraRedDefaultRelativeLayout.setBackgroundColor(0x00FFFFFF);
                mTriggerRelativeLayout.setBackgroundColor(0x00FFFFFF);
                mInfraRedDefaultTextView.setTextColor(Color.BLACK);
                mTriggerTextView.setTextColor(Color.BLACK);
                // msg stays null when the view id matches neither case, and then nothing is sent.
                String msg = null;
                switch (v.getId()) {
                    case R.id.infraRedDefaultRelativeLayout:
                        msg = "irmode:01";
                        mInfraRedDefaultRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                        mInfraRedDefaultTextView.setTextColor(Color.WHITE);
                        break;
                    case R.id.triggerRelativeLayout:
                        msg = "irmode:00";
                        mTriggerRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                        mTriggerTextView.setTextColor(Color.WHITE);
                        break;
                }
                if (msg != null) {
                    sendMessage(msg);
                }
            }
        }
    };

    /**
     * Shared by the car, door and curtains layouts. It clears all three highlights, highlights the
     * tapped one and sends "mode:01", "mode:10" or "mode:11", the same strings setModeView later
     * parses as 1, 10 and 11.
     */
    private View.OnClickListener mModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnlne) {
                Toast.makeText(getApplication(), "设备不在线", Toast.LENGTH_SHORT).show();
            } else {
                mCarRelativeLayout.setBackgroundColor(0x00FFFFFF);
                mDoorRelativeLayout.setBackgroundColor(0x00FFFFFF);
                mCurtainsRelativeLayout.setBackgroundColor(0x00FFFFFF);

                mCarTextView.setTextColor(Color.BLACK);
                mDoorTextView.setTextColor(Color.BLACK);
                mCurtainsTextView.setTextColor(Color.BLACK);

                String msg = null;
                switch (v.getId()) {
                    case R.id.carRelativeLayout:
                        msg = "mode:01";
                        mCarRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                        mCarTextView.setTextColor(Color.WHITE);
                        break;
                    case R.id.doorRelativeLayout:
                        msg = "mode:10";
                        mDoorRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                        mDoorTextView.setTextColor(Color.WHITE);
                        break;
                    case R.id.curtainsRelativeLayout:
                        msg = "mode:11";
                        mCurtainsRelativeLayout.setBackgroundResource(R.drawable.ic_rounded_blue_button_bg);
                        mCurtainsTextView.setTextColor(Color.WHITE);
                        break;
                }
                if (msg != null) {
                    sendMessage(msg);
                }
            }
        }
    };

    /**
     * Opens a map choice dialog preselected from the stored flag (0 when isBaiDu() is true,
     * otherwise 1). The choice is kept locally and never sent to the device.
     */
    private View.OnClickListener mMapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is kept in a field so that onDestroy can dismiss it if it is still
            // showing; each tap replaces the previous reference.
            mMapTypeDialog = new MapTypeDialog(PhoneholderSettingActivity.this,
                    User.get(PhoneholderSettingActivity.this).isBaiDu() ? 0 : 1,
                    new MapTypeDialog.DialogListener() {
                        @Override
                        public void cancelListener(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void okListener(Dialog dialog, int type) {
                            dialog.dismiss();
                            // The chosen index selects the label, and only index 0 stores true
                            // through setIsBaiBu; for example, choosing 1 shows mMapList[1] and
                            // stores false.
                            mMapTextView.setText(mMapList[type]);
                            User.get(PhoneholderSettingActivity.this).setIsBaiBu(type == 0);
                        }
                    });
            mMapTypeDialog.show();
        }
    };

    /**
     * Opens a music choice dialog preselected with the stored music type. On confirm it shows the
     * matching label and saves the index on the User object, without sending anything to the
     * device.
     */
    private View.OnClickListener mMusicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMusicTypeDialog = new MusicTypeDialog(PhoneholderSettingActivity.this,
                    User.get(PhoneholderSettingActivity.this).getMusicType(),
                    new MusicTypeDialog.DialogListener() {
                        @Override
                        public void cancelListener(Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void okListener(Dialog dialog, int type) {
                            dialog.dismiss();
                            mMusicTextView.setText(mMusicList[type]);
                            User.get(PhoneholderSettingActivity.this).setMusicType(type);
                        }
                    });
            mMusicTypeDialog.show();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so onChange and its view updates run there. The observer watches only mDeviceUri
     * itself, because notifyForDescendants is false in onCreate.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDataView();
        }
    };

    /**
     * Encodes the message with the platform default charset and sends it to the device identified
     * by mJid.
     */
    private void sendMessage(String msg) {
        LeProxy.getInstance().send(mJid, msg.getBytes(), true);
    }

    /**
     * Builds the filter of LeProxy action strings for mLocalReceiver; the strings must match the
     * case labels in its onReceive exactly for a broadcast to reach them.
     */
    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_RSSI_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

}
