/*
 * Lets the user set a car's upper and lower tire pressure limits and upper temperature limit with
 * three seek bars, choose pressure and temperature unit indexes from dialogs, or restore defaults.
 * Each change is written to the car's row in a content provider, keyed by the car ID passed in the
 * intent, and initView reads that row back into the fields and widgets. After a limit change or a
 * reset, sendTirePressureSetting finds the phone holders linked to this car and the current user,
 * and sends three text commands to each one marked online. Unit choices only update the provider
 * and the labels.
 */
package com.dortevex.cloudpark.pressure;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.PressureTypeDialog;
import com.dortevex.cloudpark.widget.TemperatureTypeDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for one car, handling clicks on the four rows through onClick.
 */
public class PressureSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Pressure limits as parsed from the provider row, which stores them as strings; set by
     * initView.
     */
    private double mMaxPressure;
    private double mMinPressure;

    private int mMaxTemperature;
    /**
     * Indexes into temperatuerValues and pressureValues; stored as temperature_company and
     * pressure_company.
     */
    private int mTemperatureType;
    private int mPressureType;

    private SeekBar mPressureMaxSeekBar;
    private SeekBar mPressureMinSeekBar;
    private SeekBar mTemperatureMasSeekBar;

    private TextView mPressureTextView;
    private TextView mTemperatureTextView;
    private RelativeLayout mPressureRelativeLayout;
    private RelativeLayout mTemperatureRelativeLayout;
    private RelativeLayout mPhoneholderRelativeLayout;
    private TextView mMaxPressureTextView;
    private TextView mMinPressureTextView;
    private TextView mMaxTemperatureTextView;
    private RelativeLayout mDefaultRelativeLayout;

    private TemperatureTypeDialog mTemperatureTypeDialog;
    private PressureTypeDialog mPressureTypeDialog;

    /**
     * Car ID from the intent; it is the key for every car_id query and update and for the phone
     * holder lookup.
     */
    private String mCardId;

    private MyProgressDialog mMyProgressDialog;

    /**
     * Unit labels loaded in onCreate and indexed by mTemperatureType and mPressureType.
     */
    private String[] temperatuerValues;
    private String[] pressureValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pressure_setting);
        setToolBarTitle(R.string.pressure_setting_title);

        mCardId = getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");

        //获取温度胎压类型
        temperatuerValues = getResources().getStringArray(R.array.pressure_temperature_list);
        pressureValues = getResources().getStringArray(R.array.pressure_pressure_list);

        //初始化
        mPressureRelativeLayout = (RelativeLayout) findViewById(R.id.pressureRelativeLayout);
        mTemperatureRelativeLayout = (RelativeLayout) findViewById(R.id.temperatureRelativeLayout);
        mPhoneholderRelativeLayout = (RelativeLayout) findViewById(R.id.phoneholderRelativeLayout);

        mPressureTextView = (TextView) findViewById(R.id.pressureTextView);
        mTemperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
        mMaxPressureTextView = (TextView) findViewById(R.id.maxPressureTextView);
        mMinPressureTextView = (TextView) findViewById(R.id.minPressureTextView);
        mMaxTemperatureTextView = (TextView) findViewById(R.id.macTemperatureTextView);

        mPressureMaxSeekBar = (SeekBar) findViewById(R.id.pressureMaxSeekBar);
        mPressureMinSeekBar = (SeekBar) findViewById(R.id.pressureMinSeekBar);
        mTemperatureMasSeekBar = (SeekBar) findViewById(R.id.temperatureMasSeekBar);

        mDefaultRelativeLayout = (RelativeLayout) findViewById(R.id.defaultRelativeLayout);

        // The listeners are built by field initializers, so they already exist here. Attaching
        // them before initView means the progress set there also refreshes the labels through
        // onProgressChanged.
        mPressureMaxSeekBar.setOnSeekBarChangeListener(mMaxPressureChangeListener);
        mPressureMinSeekBar.setOnSeekBarChangeListener(mMinPressureChangeListener);
        mTemperatureMasSeekBar.setOnSeekBarChangeListener(mMaxTemperatureChangeListener);
        mPressureRelativeLayout.setOnClickListener(this);
        mTemperatureRelativeLayout.setOnClickListener(this);
        mPhoneholderRelativeLayout.setOnClickListener(this);
        mDefaultRelativeLayout.setOnClickListener(this);
        // Runs last because it needs the views, the label arrays and mCardId.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing so none outlives the activity's window.
        disDialog();
        if (mTemperatureTypeDialog != null && mTemperatureTypeDialog.isShowing()) {
            mTemperatureTypeDialog.dismiss();
        }
        if (mPressureTypeDialog != null && mPressureTypeDialog.isShowing()) {
            mPressureTypeDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phoneholderRelativeLayout:
                Intent it = new Intent(this, PressureRelationCarActivity.class);
                it.putExtra("com.dortevex.EXTRA_CAR_ID", mCardId);
                startActivity(it);
                break;
            case R.id.pressureRelativeLayout:
                // A new dialog is built on each click, preselecting the current index; OK stores
                // the chosen index and writes only pressure_company, with nothing sent to devices.
                mPressureTypeDialog = new PressureTypeDialog(this, mPressureType, new PressureTypeDialog.DialogListener() {
                    @Override
                    public void cancelListener(Dialog dlg) {
                        dlg.dismiss();
                    }

                    @Override
                    public void okListener(Dialog dlg, int i) {
                        dlg.dismiss();
                        mPressureType = i;
                        // The dialog's index is used directly on the label array, so it must be
                        // below that array's length.
                        mPressureTextView.setText(pressureValues[mPressureType]);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("pressure_company", i);
                        getContentResolver().update(CarMetaData.CONTENT_URI, contentValues, "car_id=?", new String[]{mCardId});
                    }
                });

                mPressureTypeDialog.show();

                break;
            case R.id.temperatureRelativeLayout:
                mTemperatureTypeDialog = new TemperatureTypeDialog(this, mTemperatureType, new TemperatureTypeDialog.DialogListener() {
                    @Override
                    public void cancelListener(Dialog dlg) {
                        dlg.dismiss();
                    }

                    @Override
                    public void okListener(Dialog dlg, int i) {
                        dlg.dismiss();
                        mTemperatureType = i;
                        mTemperatureTextView.setText(temperatuerValues[mTemperatureType]);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("temperature_company", i);
                        getContentResolver().update(CarMetaData.CONTENT_URI, contentValues, "car_id=?", new String[]{mCardId});
                    }
                });
                mTemperatureTypeDialog.show();
                break;
            // Reset writes all five columns, reloads the screen from the provider, pushes the
            // limits to devices, then shows a brief confirmation.
            case R.id.defaultRelativeLayout:
                ContentValues contentValues = new ContentValues();
                // Through initView these defaults give progress 13 for 3.3, 8 for 1.8 and 0 for
                // 60.
                contentValues.put("max_pressure", "3.3");
                contentValues.put("min_pressure", "1.8");
                contentValues.put("max_temperature", 60);
                contentValues.put("pressure_company", 0);
                contentValues.put("temperature_company", 0);
                getContentResolver().update(CarMetaData.CONTENT_URI, contentValues, "car_id=?", new String[]{mCardId});
                // Must follow the update because it re-reads the row; sendTirePressureSetting also
                // re-queries, so it sends the new defaults.
                initView();
                sendTirePressureSetting();

                showDialog("恢复默认成功", R.drawable.ic_reset_success_icon);

                break;
            default:

                break;
        }
    }

    /**
     * Loads the first matching car row, shows the raw values, and turns each value back into seek
     * bar progress using the inverse of the listener formulas.
     */
    private void initView() {

        Cursor cursor = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?", new String[]{mCardId}, null);

        // With no matching row the fields keep their earlier values, which are zero on the first
        // call.
        if (cursor.moveToFirst()) {
            mMaxPressure = Double.valueOf(cursor.getString(cursor.getColumnIndex("max_pressure")));
            mMinPressure = Double.valueOf(cursor.getString(cursor.getColumnIndex("min_pressure")));
            mMaxTemperature = cursor.getInt(cursor.getColumnIndex("max_temperature"));
            mTemperatureType = cursor.getInt(cursor.getColumnIndex("temperature_company"));
            mPressureType = cursor.getInt(cursor.getColumnIndex("pressure_company"));
        }
        cursor.close();

        mMaxPressureTextView.setText(mMaxPressure + "");
        mMinPressureTextView.setText(mMinPressure + "");
        mMaxTemperatureTextView.setText(mMaxTemperature + "");

        // 四舍五入，避免浮点误差导致进度少一格
        mPressureMaxSeekBar.setProgress((int) Math.round(mMaxPressure * 10) - 20);
        mPressureMinSeekBar.setProgress((int) Math.round(mMinPressure * 10) - 10);
        mTemperatureMasSeekBar.setProgress(mMaxTemperature - 60);

        mTemperatureTextView.setText(temperatuerValues[mTemperatureType]);
        mPressureTextView.setText(pressureValues[mPressureType]);
    }

    /**
     * Progress p shows as (p + 20) / 10.0, so 0 is 2.0 and each step adds 0.1; progress 13 shows
     * 3.3.
     */
    private SeekBar.OnSeekBarChangeListener mMaxPressureChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only the label changes while dragging; this also runs when initView calls
            // setProgress.
            mMaxPressureTextView.setText("" + ((progress + 20) / 10.0));

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // On release the value is stored as a string in max_pressure and pushed to devices.
        // SeekBar does not call this for setProgress, so initView writes and sends nothing.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            mMaxPressureTextView.setText("" + ((seekBar.getProgress() + 20) / 10.0));

            ContentValues contentValues = new ContentValues();
            contentValues.put("max_pressure", "" + ((seekBar.getProgress() + 20) / 10.0));
            getContentResolver().update(CarMetaData.CONTENT_URI, contentValues, "car_id=?", new String[]{mCardId});

            sendTirePressureSetting();
        }
    };

    /**
     * Progress p shows as (p + 10) / 10.0, so 0 is 1.0 and progress 8 is 1.8.
     */
    private SeekBar.OnSeekBarChangeListener mMinPressureChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Label only; storing and sending wait for the release below.
            mMinPressureTextView.setText("" + ((progress + 10) / 10.0));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mMinPressureTextView.setText("" + ((seekBar.getProgress() + 10) / 10.0));

            ContentValues contentValues = new ContentValues();
            contentValues.put("min_pressure", "" + ((seekBar.getProgress() + 10) / 10.0));
            getContentResolver().update(CarMetaData.CONTENT_URI, contentValues, "car_id=?", new String[]{mCardId});
            sendTirePressureSetting();
        }
    };

    /**
     * Progress p shows as p + 60 degrees, so 0 is 60.
     */
    private SeekBar.OnSeekBarChangeListener mMaxTemperatureChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Label only; storing and sending wait for the release below.
            mMaxTemperatureTextView.setText("" + (progress + 60));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mMaxTemperatureTextView.setText("" + (seekBar.getProgress() + 60));
            ContentValues contentValues = new ContentValues();
            contentValues.put("max_temperature", "" + (seekBar.getProgress() + 60));
            getContentResolver().update(CarMetaData.CONTENT_URI, contentValues, "car_id=?", new String[]{mCardId});
            sendTirePressureSetting();
        }
    };

    /**
     * Sends the stored limits to every linked phone holder that is marked online; an empty list
     * sends nothing.
     */
    private void sendTirePressureSetting() {
        List<String> phoneHolderMacList = getPhoneHolderMac();
        if (phoneHolderMacList.size() > 0) {
            for (int i = 0; i < phoneHolderMacList.size(); i++) {
                String mac = phoneHolderMacList.get(i);
                // Null addresses and devices whose online flag is not 1 are skipped.
                if (mac != null && isOnline(mac)) {
                    String max_pressure = null;
                    String min_pressure = null;
                    String max_tem = null;
                    // The row is re-read for each device, so every send uses the values most
                    // recently written to the provider.
                    Cursor cursor = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?", new String[]{mCardId}, null);

                    if (cursor.moveToFirst()) {
                        max_pressure = cursor.getString(cursor.getColumnIndex("max_pressure"));
                        min_pressure = cursor.getString(cursor.getColumnIndex("min_pressure"));
                        max_tem = cursor.getInt(cursor.getColumnIndex("max_temperature")) + "";
                    }
                    cursor.close();

                    //发送上限压力
                    LeProxy.getInstance().send(mac, ("tmaxval:" + max_pressure).getBytes(), true);
                    // Waits 100 ms between the three commands on the calling thread, which is the
                    // UI thread for every caller here.
                    SystemClock.sleep(100);
                    //发送下限压力
                    LeProxy.getInstance().send(mac, ("tminval:" + min_pressure).getBytes(), true);
                    SystemClock.sleep(100);
                    //发送温度
                    LeProxy.getInstance().send(mac, ("thigtemp:" + max_tem).getBytes(), true);
                }
            }
        }
    }

    //根据车辆ID获取当前用户关联的手机支架
    private List<String> getPhoneHolderMac() {
        List<String> macs = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null, "card_id=? and add_user=?",
                new String[]{mCardId, User.get(this).getUsername()}, null);
        while (cursor.moveToNext()) {
            String mac = cursor.getString(cursor.getColumnIndex("jid"));
            macs.add(mac);
        }
        cursor.close();
        return macs;
    }

    /**
     * Returns false when the device has no row or its online column is not 1.
     */
    private boolean isOnline(String mac) {
        boolean ret = false;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        if (cursor.moveToFirst()) {
            ret = cursor.getInt(cursor.getColumnIndex("online")) == 1;
        }
        cursor.close();
        return ret;
    }

    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Checking isShowing makes this a no-op when the dialog is already gone, as when the delayed
     * dismiss runs after onDestroy.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Replaces the held dialog reference with a new dialog showing an icon and message, then posts
     * a dismiss 1000 ms later on the Handler of the thread that calls it, the UI thread here.
     */
    private void showDialog(String msg, int id) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setIcon(id);
        mMyProgressDialog.setMessage(msg);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }
}
