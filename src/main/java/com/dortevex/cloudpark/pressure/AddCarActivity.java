/*
 * Lets the signed-in user register a car by plate number. A tap on the add button trims the plate
 * and rejects it if it is empty or if this user already has it in the local car table; otherwise
 * it shows a progress dialog and sends the plate and user id to the server. On code 200 with a
 * record, the car is written to the local provider with the returned pressure id, and the screen
 * closes one second later. Every failure path dismisses the dialog and shows a toast, leaving the
 * screen open for another try.
 */
package com.dortevex.cloudpark.pressure;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class AddCarActivity extends BaseActivity implements View.OnClickListener {
    private Button mAddButton;
    private EditText mCarIdEditText;
    private EditText mCarTypeEditText;
    /**
     * Plate from the last add tap. addCar reads this field, not its argument, to choose between
     * update and insert, so onClick must set it before the server call.
     */
    private String mCarId;
    private String mCarType = "1";
    private MyProgressDialog mMyProgressDialog;
    /**
     * A Handler built in the constructor binds to the thread that creates the activity, which is
     * the main thread, so the delayed close runs there.
     */
    private Handler mHandler;

    public AddCarActivity() {
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        setToolBarTitle(R.string.add_car_title);
        mCarIdEditText = (EditText) findViewById(R.id.carIdEditText);
        mCarTypeEditText = (EditText) findViewById(R.id.carTypeEditText);
        mAddButton = (Button) findViewById(R.id.addButton);
        mAddButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addButton:
                // Surrounding whitespace is trimmed, so a plate made only of spaces counts as
                // empty.
                mCarId = mCarIdEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mCarId)) {
                    Toast.makeText(getApplication(), "请输入车牌号", Toast.LENGTH_SHORT).show();
                } else if(hasCarUserExit(mCarId)){
                    Toast.makeText(getApplication(), "车辆已存在，请勿重复添加", Toast.LENGTH_SHORT).show();
                } else{
                    showDialog("正在添加车辆");
                    updataCarToServer(mCarId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog that is still showing so it does not outlive the activity.
        disDialog();
    }

    /**
     * True when the local table already has a row with this plate and the current username. The
     * cursor is closed before returning.
     */
    private boolean hasCarUserExit(String carid){
        boolean exit = false;
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, CarMetaData.CAR_ID + "=? and " + CarMetaData.ADD_USER + "=?",
                new String[] { carid, User.get(this).getUsername() }, null);
        if (c.moveToFirst()) {
            exit = true;
        }
        c.close();
        return exit;
    }

    /**
     * Same check as hasCarUserExit but for any user, which matches the UNIQUE car_id column.
     */
    private boolean hasCarExit(String carid){
        boolean exit = false;
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, CarMetaData.CAR_ID + "=?",
                new String[] { carid }, null);
        if (c.moveToFirst()) {
            exit = true;
        }
        c.close();
        return exit;
    }

    /**
     * Writes the car under the current user with default thresholds, zero pressure and temperature
     * company values, and pressid from the server.
     */
    private void addCar(String pressid) {
        ContentValues values = new ContentValues();
        values.put(CarMetaData.TYPE, mCarType);
        values.put(CarMetaData.ADD_USER, User.get(this).getUsername());
        values.put(CarMetaData.MAX_PRESSURE, CarMetaData.DEFAULT_MAX_PRESSURE);
        values.put(CarMetaData.MIN_PRESSURE, CarMetaData.DEFAULT_MIN_PRESSURE);
        values.put(CarMetaData.MAX_TEMPERATURE, CarMetaData.DEFAULT_MAX_TEMPERATURE);
        values.put(CarMetaData.PRESSURE_COMPANY, 0);
        values.put(CarMetaData.TEMPERATURE_COMPANY, 0);
        values.put(CarMetaData.ADD_USER_ID, User.get(this).getUserId());
        values.put(CarMetaData.PRESSUER_ID, pressid);
        // car_id is UNIQUE, so a plate already stored for another user is updated in place, taking
        // over its owner fields, because an insert would fail on the constraint. CAR_ID is put
        // only for inserts, since the update matches rows on it.
        if(hasCarExit(mCarId)){
            getContentResolver().update(CarMetaData.CONTENT_URI, values, CarMetaData.CAR_ID + "=?", new String[]{mCarId});
        } else {
            values.put(CarMetaData.CAR_ID, mCarId);
            getContentResolver().insert(CarMetaData.CONTENT_URI, values);
        }
        showDialogState(R.drawable.ic_reset_success_icon, "添加成功");
    }

    /**
     * Sends userid and platenumber to the server. The callback may run off the main thread, so
     * every dialog and toast step is posted with runOnUiThread.
     */
    private void updataCarToServer(String carId) {
        Map<String, String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("platenumber", carId);
        ServiceApi.addPressureDevice(args, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AddCarActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "添加车辆失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed here. A read or parse error lands in the catch
                    // below and is reported like a network failure.
                    final JSONObject json = new JSONObject(response.body().string());
                    AddCarActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 200 with a non-null record counts as success. Any other
                            // code shows the server's message field as the toast.
                            if (json.optInt("code") == 200) {
                                JSONObject record = json.optJSONObject("record");
                                if (record == null) {
                                    disDialog();
                                    Toast.makeText(getApplication(), "添加车辆失败，请重试", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The record's tmpssuitid is stored as this car's pressure id.
                                String pressure_id = record.optString("tmpssuitid");
                                addCar(pressure_id);
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    AddCarActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "添加车辆失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Switches any open dialog to a static icon and message. After 1000 ms it dismisses the dialog
     * and finishes the activity, and this happens even when no dialog was open.
     */
    private void showDialogState(int resId, String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
            mMyProgressDialog.setMessage(msg);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                finish();
            }
        }, 1000);
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }
}
