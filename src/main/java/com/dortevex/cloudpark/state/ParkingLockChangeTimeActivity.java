/*
 * Lets a user view or edit, day by day, the hours during which a parking space is shared, and
 * uploads the edited schedule. onCreate reads an operator flag, a parking id and a property JSON
 * from the launching Intent. upDataView then fills the seven day rows and their checkboxes from
 * that JSON, decoding each comma-separated hour list with getTimeDetails. Tapping a row opens a
 * time dialog, and setText writes its result into the row or rows chosen by mType. The change
 * button re-encodes every row with getOpenTime and, only if all seven pass, upDataOpenTime posts
 * them with the enable flags and closes the page on success.
 */
package com.dortevex.cloudpark.state;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.ParkingLockChangeTimeDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity is its own OnClickListener, so one switch on the view id in onClick handles every
 * checkbox, every row and the change button.
 */
public class ParkingLockChangeTimeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Per-day start and end labels hold "HH:00" and "HH:59" texts. On upload, getOpenTime reads
     * these labels and nothing else, so the hours shown are the hours sent.
     */
    private TextView mMondayStartTime;
    private TextView mMondayEndTime;
    private TextView mTuesdayStartTime;
    private TextView mTuesdayEndTime;
    private TextView mWednesdayStartTime;
    private TextView mWednesdayEndTime;
    private TextView mThursdayStartTime;
    private TextView mThursdayEndTime;
    private TextView mFridayStartTime;
    private TextView mFridayEndTime;
    private TextView mSaturdayStartTime;
    private TextView mSaturdayEndTime;
    private TextView mSundayStartTime;
    private TextView mSundayEndTime;
    /**
     * The every-day labels are for display only. setText case 0 copies the chosen range from them
     * into all seven day labels, and the upload never reads these two.
     */
    private TextView mEveryStartTime;
    private TextView mEveryEndTime;
    private CheckBox mMondayCheckBox;
    private CheckBox mTuesdayCheckBox;
    private CheckBox mWednesdayCheckBox;
    private CheckBox mThursdayCheckBox;
    private CheckBox mFridayCheckBox;
    private CheckBox mSaturdayCheckBox;
    private CheckBox mSundayCheckBox;
    private CheckBox mEveryCheckBox;
    /**
     * Tapping a day's row, rather than its checkbox, opens the time dialog for that day.
     */
    private LinearLayout mMondayLinearLayout;
    private LinearLayout mTuesdayLinearLayout;
    private LinearLayout mWednesdayLinearLayout;
    private LinearLayout mThursdayLinearLayout;
    private LinearLayout mFridayLinearLayout;
    private LinearLayout mSaturdayLinearLayout;
    private LinearLayout mSundayLinearLayout;
    private LinearLayout mEveryLinearLayout;
    private TextView mTimeTipTextView;
    private TextView mEveryDayTextView;
    private RelativeLayout mEveryDayRelativeLayout;
    private Button mChangeButton;

    /**
     * Each field mirrors a checkbox and is flipped by hand in onClick. These fields, not the
     * CheckBox states, are sent as the enable flags. They start true, but upDataView replaces the
     * seven day values from the JSON; mIsEveryCheck is never loaded from it.
     */
    private boolean mIsMondayCheck = true;
    private boolean mIsTuesdayCheck = true;
    private boolean mIsWednesdayCheck = true;
    private boolean mIsThursdayCheck = true;
    private boolean mIsFridayCheck = true;
    private boolean mIsSaturdayCheck = true;
    private boolean mIsSundayCheck = true;
    private boolean mIsEveryCheck = true;

    /**
     * When false, the page is read-only. The value comes from the Intent and defaults to false
     * when the extra is absent.
     */
    private boolean mIsOperator;
    /**
     * Holds only the most recently created dialog, so that onDestroy can dismiss it.
     */
    private ParkingLockChangeTimeDialog mParkingLockChangeTimeDialog;

    /**
     * Tells which row the open dialog edits: 0 for every day, and 1 to 7 for Monday to Sunday. It
     * is set just before the dialog is shown and read by setText when the user confirms.
     */
    private int mType = 0;
    private String mParkingId;
    /**
     * True while the space has an order in progress; the change button then refuses to upload.
     */
    private boolean mIsOrder;

    /**
     * Stays null if the extra is missing or is not valid JSON, and upDataView then leaves the
     * views as the layout defines them.
     */
    private JSONObject mParkingJson;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("共享时间");
        setContentView(R.layout.activity_parking_lock_change_time);

        // Set before the try so that it stays false if the parsing below throws.
        mIsOrder = false;
        try {
            mIsOperator = getIntent().getBooleanExtra("com.dortevex.EXTRA_HAS_OPERATOR", false);
            mParkingId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
            // new JSONObject throws on a null or malformed extra. The catch then leaves
            // mParkingJson null, while the operator flag and the parking id read above keep their
            // values.
            mParkingJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_PROPERTY_INFO"));
            // Only orderprocess values 1, 2 and 11 count as an order in progress. A missing or
            // null key, or any other value, leaves editing allowed.
            if (!mParkingJson.isNull("orderprocess")) {
                if (mParkingJson.optInt("orderprocess") == 1 || mParkingJson.optInt("orderprocess") == 2 || mParkingJson.optInt("orderprocess") == 11) {
                    mIsOrder = true;
                } else {
                    mIsOrder = false;
                }
            } else {
                mIsOrder = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMondayStartTime = (TextView) findViewById(R.id.mondayStartTime);
        mMondayEndTime = (TextView) findViewById(R.id.mondayEndTime);
        mTuesdayStartTime = (TextView) findViewById(R.id.tuesdayStartTime);
        mTuesdayEndTime = (TextView) findViewById(R.id.tuesdayEndTime);
        mWednesdayStartTime = (TextView) findViewById(R.id.wednesdayStartTime);
        mWednesdayEndTime = (TextView) findViewById(R.id.wednesdayEndTime);
        mThursdayStartTime = (TextView) findViewById(R.id.thursdayStartTime);
        mThursdayEndTime = (TextView) findViewById(R.id.thursdayEndTime);
        mFridayStartTime = (TextView) findViewById(R.id.fridayStartTime);
        mFridayEndTime = (TextView) findViewById(R.id.fridayEndTime);
        mSaturdayStartTime = (TextView) findViewById(R.id.saturdayStartTime);
        mSaturdayEndTime = (TextView) findViewById(R.id.saturdayEndTime);
        mSundayStartTime = (TextView) findViewById(R.id.sundayStartTime);
        mSundayEndTime = (TextView) findViewById(R.id.sundayEndTime);
        mEveryStartTime = (TextView) findViewById(R.id.everyStartTime);
        mEveryEndTime = (TextView) findViewById(R.id.everyEndTime);
        mMondayCheckBox = (CheckBox) findViewById(R.id.mondayCheckBox);
        mTuesdayCheckBox = (CheckBox) findViewById(R.id.tuesdayCheckBox);
        mWednesdayCheckBox = (CheckBox) findViewById(R.id.wednesdayCheckBox);
        mThursdayCheckBox = (CheckBox) findViewById(R.id.thursdayCheckBox);
        mFridayCheckBox = (CheckBox) findViewById(R.id.fridayCheckBox);
        mSaturdayCheckBox = (CheckBox) findViewById(R.id.saturdayCheckBox);
        mSundayCheckBox = (CheckBox) findViewById(R.id.sundayCheckBox);
        mEveryCheckBox = (CheckBox) findViewById(R.id.everyCheckBox);
        mMondayLinearLayout = (LinearLayout) findViewById(R.id.mondayLinearLayout);
        mTuesdayLinearLayout = (LinearLayout) findViewById(R.id.tuesdayLinearLayout);
        mWednesdayLinearLayout = (LinearLayout) findViewById(R.id.wednesdayLinearLayout);
        mThursdayLinearLayout = (LinearLayout) findViewById(R.id.thursdayLinearLayout);
        mFridayLinearLayout = (LinearLayout) findViewById(R.id.fridayLinearLayout);
        mSaturdayLinearLayout = (LinearLayout) findViewById(R.id.saturdayLinearLayout);
        mSundayLinearLayout = (LinearLayout) findViewById(R.id.sundayLinearLayout);
        mEveryLinearLayout = (LinearLayout) findViewById(R.id.everyLinearLayout);
        mTimeTipTextView = (TextView) findViewById(R.id.timeTipTextView);
        mEveryDayTextView = (TextView) findViewById(R.id.everyDayTextView);
        mEveryDayRelativeLayout = (RelativeLayout) findViewById(R.id.everyDayRelativeLayout);
        mChangeButton = (Button) findViewById(R.id.changeButton);

        mMondayCheckBox.setOnClickListener(this);
        mTuesdayCheckBox.setOnClickListener(this);
        mWednesdayCheckBox.setOnClickListener(this);
        mThursdayCheckBox.setOnClickListener(this);
        mFridayCheckBox.setOnClickListener(this);
        mSaturdayCheckBox.setOnClickListener(this);
        mSundayCheckBox.setOnClickListener(this);
        mEveryCheckBox.setOnClickListener(this);
        mMondayLinearLayout.setOnClickListener(this);
        mTuesdayLinearLayout.setOnClickListener(this);
        mWednesdayLinearLayout.setOnClickListener(this);
        mThursdayLinearLayout.setOnClickListener(this);
        mFridayLinearLayout.setOnClickListener(this);
        mSaturdayLinearLayout.setOnClickListener(this);
        mSundayLinearLayout.setOnClickListener(this);
        mEveryLinearLayout.setOnClickListener(this);
        mChangeButton.setOnClickListener(this);
        // Applies the default states, all true. upDataView, called just below, overwrites the
        // seven day boxes when the JSON is present; the every-day box stays ticked either way.
        mMondayCheckBox.setChecked(mIsMondayCheck);
        mTuesdayCheckBox.setChecked(mIsTuesdayCheck);
        mWednesdayCheckBox.setChecked(mIsWednesdayCheck);
        mThursdayCheckBox.setChecked(mIsThursdayCheck);
        mFridayCheckBox.setChecked(mIsFridayCheck);
        mSaturdayCheckBox.setChecked(mIsSaturdayCheck);
        mSundayCheckBox.setChecked(mIsSundayCheck);
        mEveryCheckBox.setChecked(mIsEveryCheck);

        // Must run after the view lookups above, because it writes into those views.
        upDataView();

        // Viewers get a read-only page titled as "shared time details". All checkboxes and rows
        // are disabled so their clicks never reach onClick, and the change button and the
        // every-day row are hidden. Operators get the "shared time period settings" title with
        // everything enabled.
        if (!mIsOperator) {
            mTimeTipTextView.setText("共享时间详情");
            mMondayCheckBox.setEnabled(false);
            mTuesdayCheckBox.setEnabled(false);
            mWednesdayCheckBox.setEnabled(false);
            mThursdayCheckBox.setEnabled(false);
            mFridayCheckBox.setEnabled(false);
            mSaturdayCheckBox.setEnabled(false);
            mSundayCheckBox.setEnabled(false);
            mEveryCheckBox.setEnabled(false);
            mMondayLinearLayout.setEnabled(false);
            mTuesdayLinearLayout.setEnabled(false);
            mWednesdayLinearLayout.setEnabled(false);
            mThursdayLinearLayout.setEnabled(false);
            mFridayLinearLayout.setEnabled(false);
            mSaturdayLinearLayout.setEnabled(false);
            mSundayLinearLayout.setEnabled(false);
            mEveryLinearLayout.setEnabled(false);
            mChangeButton.setEnabled(false);
            mChangeButton.setVisibility(View.GONE);
            mEveryDayTextView.setVisibility(View.GONE);
            mEveryDayRelativeLayout.setVisibility(View.GONE);
        } else {
            mTimeTipTextView.setText("共享时间段设置");
            mMondayCheckBox.setEnabled(true);
            mTuesdayCheckBox.setEnabled(true);
            mWednesdayCheckBox.setEnabled(true);
            mThursdayCheckBox.setEnabled(true);
            mFridayCheckBox.setEnabled(true);
            mSaturdayCheckBox.setEnabled(true);
            mSundayCheckBox.setEnabled(true);
            mEveryCheckBox.setEnabled(true);
            mMondayLinearLayout.setEnabled(true);
            mTuesdayLinearLayout.setEnabled(true);
            mWednesdayLinearLayout.setEnabled(true);
            mThursdayLinearLayout.setEnabled(true);
            mFridayLinearLayout.setEnabled(true);
            mSaturdayLinearLayout.setEnabled(true);
            mSundayLinearLayout.setEnabled(true);
            mEveryLinearLayout.setEnabled(true);
            mChangeButton.setVisibility(View.VISIBLE);
            mEveryDayTextView.setVisibility(View.VISIBLE);
            mEveryDayRelativeLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog and the last time dialog if they are still open, so that
        // neither outlives the activity window.
        disDialog();
        if (mParkingLockChangeTimeDialog != null) {
            mParkingLockChangeTimeDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changeButton:
                // While an order is running, only a toast is shown and nothing is encoded or
                // uploaded.
                if (mIsOrder) {
                    Toast.makeText(getApplication(), "当前有订单正在执行，请等待订单完成后再进行收费规则修改", Toast.LENGTH_SHORT).show();
                } else {
                    // Encodes each day's visible labels. A null result means that day's range was
                    // rejected or unreadable.
                    String mondayTime = getOpenTime(mMondayStartTime.getText().toString().trim(), mMondayEndTime.getText().toString().trim());
                    String tuesdayTime = getOpenTime(mTuesdayStartTime.getText().toString().trim(), mTuesdayEndTime.getText().toString().trim());
                    String wednesdayTime = getOpenTime(mWednesdayStartTime.getText().toString().trim(), mWednesdayEndTime.getText().toString().trim());
                    String thursdayTime = getOpenTime(mThursdayStartTime.getText().toString().trim(), mThursdayEndTime.getText().toString().trim());
                    String fridayTime = getOpenTime(mFridayStartTime.getText().toString().trim(), mFridayEndTime.getText().toString().trim());
                    String saturdayTime = getOpenTime(mSaturdayStartTime.getText().toString().trim(), mSaturdayEndTime.getText().toString().trim());
                    String sundayTime = getOpenTime(mSundayStartTime.getText().toString().trim(), mSundayEndTime.getText().toString().trim());

                    // Checks the days in order from Monday to Sunday and reports only the first
                    // rejected day. The break leaves the switch, so no upload happens until every
                    // day is valid.
                    if (mondayTime == null) {
                        Toast.makeText(getApplication(), "周一时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (tuesdayTime == null) {
                        Toast.makeText(getApplication(), "周二时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (wednesdayTime == null) {
                        Toast.makeText(getApplication(), "周三时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (thursdayTime == null) {
                        Toast.makeText(getApplication(), "周四时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (fridayTime == null) {
                        Toast.makeText(getApplication(), "周五时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (saturdayTime == null) {
                        Toast.makeText(getApplication(), "周六时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else if (sundayTime == null) {
                        Toast.makeText(getApplication(), "周日时间段必须大于两小时，且结束时间必须大于起始时间", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        // Reached only when all seven strings are non-null.
                        upDataOpenTime(mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime, sundayTime);
                    }
                }
                break;
            case R.id.mondayLinearLayout:
                // Each row records which day the dialog will edit before opening it. setText
                // relies on this value.
                mType = 1;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.mondayCheckBox:
                // The CheckBox flips its own checked state on click. This toggle keeps the field
                // in step with what is shown; the same pattern repeats for each day below.
                if (mIsMondayCheck) {
                    mIsMondayCheck = false;
                } else {
                    mIsMondayCheck = true;
                }
                break;
            case R.id.tuesdayLinearLayout:
                mType = 2;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.tuesdayCheckBox:
                if (mIsTuesdayCheck) {
                    mIsTuesdayCheck = false;
                } else {
                    mIsTuesdayCheck = true;
                }
                break;
            case R.id.wednesdayLinearLayout:
                mType = 3;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.wednesdayCheckBox:
                if (mIsWednesdayCheck) {
                    mIsWednesdayCheck = false;
                } else {
                    mIsWednesdayCheck = true;
                }
                break;
            case R.id.thursdayLinearLayout:
                mType = 4;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.thursdayCheckBox:
                if (mIsThursdayCheck) {
                    mIsThursdayCheck = false;
                } else {
                    mIsThursdayCheck = true;
                }
                break;
            case R.id.fridayLinearLayout:
                mType = 5;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.fridayCheckBox:
                if (mIsFridayCheck) {
                    mIsFridayCheck = false;
                } else {
                    mIsFridayCheck = true;
                }
                break;
            case R.id.saturdayLinearLayout:
                mType = 6;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.saturdayCheckBox:
                if (mIsSaturdayCheck) {
                    mIsSaturdayCheck = false;
                } else {
                    mIsSaturdayCheck = true;
                }
                break;
            case R.id.sundayLinearLayout:
                mType = 7;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.sundayCheckBox:
                if (mIsSundayCheck) {
                    mIsSundayCheck = false;
                } else {
                    mIsSundayCheck = true;
                }
                break;
            case R.id.everyLinearLayout:
                // Type 0 makes the dialog's result apply to the every-day labels and to all seven
                // days.
                mType = 0;
                showParkingLockChangeTimeDialog();
                break;
            case R.id.everyCheckBox:
                // Flipping the every-day box forces all seven boxes and fields to its new value
                // and overrides any per-day choices. For example, unticking it disables every day
                // in the upload.
                if (mIsEveryCheck) {
                    mIsEveryCheck = false;
                } else {
                    mIsEveryCheck = true;
                }
                mMondayCheckBox.setChecked(mIsEveryCheck);
                mTuesdayCheckBox.setChecked(mIsEveryCheck);
                mWednesdayCheckBox.setChecked(mIsEveryCheck);
                mThursdayCheckBox.setChecked(mIsEveryCheck);
                mFridayCheckBox.setChecked(mIsEveryCheck);
                mSaturdayCheckBox.setChecked(mIsEveryCheck);
                mSundayCheckBox.setChecked(mIsEveryCheck);
                mIsMondayCheck = mIsEveryCheck;
                mIsTuesdayCheck = mIsEveryCheck;
                mIsWednesdayCheck = mIsEveryCheck;
                mIsThursdayCheck = mIsEveryCheck;
                mIsFridayCheck = mIsEveryCheck;
                mIsSaturdayCheck = mIsEveryCheck;
                mIsSundayCheck = mIsEveryCheck;
                break;
        }

    }

    /**
     * Copies the enable flags and hour lists from mParkingJson into the fields and views. Nothing
     * changes when the JSON is null.
     */
    private void upDataView() {
        try {
            if (mParkingJson != null) {
                // Only the value 1 enables a day, so a missing key reads as 0 and disables it.
                // Wednesday's keys use "web" both here and in upDataOpenTime, and the two sides
                // must stay matched.
                mIsMondayCheck = mParkingJson.optInt("openperiodmonenable") == 1 ? true : false;
                mIsTuesdayCheck = mParkingJson.optInt("openperiodtueenable") == 1 ? true : false;
                mIsWednesdayCheck = mParkingJson.optInt("openperiodwebenable") == 1 ? true : false;
                mIsThursdayCheck = mParkingJson.optInt("openperiodthuenable") == 1 ? true : false;
                mIsFridayCheck = mParkingJson.optInt("openperiodfrienable") == 1 ? true : false;
                mIsSaturdayCheck = mParkingJson.optInt("openperiodsatenable") == 1 ? true : false;
                mIsSundayCheck = mParkingJson.optInt("openperiodsunenable") == 1 ? true : false;

                mMondayCheckBox.setChecked(mIsMondayCheck);
                mTuesdayCheckBox.setChecked(mIsTuesdayCheck);
                mWednesdayCheckBox.setChecked(mIsWednesdayCheck);
                mThursdayCheckBox.setChecked(mIsThursdayCheck);
                mFridayCheckBox.setChecked(mIsFridayCheck);
                mSaturdayCheckBox.setChecked(mIsSaturdayCheck);
                mSundayCheckBox.setChecked(mIsSundayCheck);

                // Each day's list is decoded twice, once for its start label and once for its end
                // label. A missing key yields an empty string, which getTimeDetails turns into an
                // empty label.
                mMondayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodmon"), true));
                mMondayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodmon"), false));
                mTuesdayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodtue"), true));
                mTuesdayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodtue"), false));
                mWednesdayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodweb"), true));
                mWednesdayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodweb"), false));
                mThursdayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodthu"), true));
                mThursdayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodthu"), false));
                mFridayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodfri"), true));
                mFridayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodfri"), false));
                mSaturdayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodsat"), true));
                mSaturdayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodsat"), false));
                mSundayStartTime.setText(getTimeDetails(mParkingJson.optString("openperiodsun"), true));
                mSundayEndTime.setText(getTimeDetails(mParkingJson.optString("openperiodsun"), false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a comma-separated list of hour numbers, each one above the clock hour it covers,
     * into a start "HH:00" or an end "HH:59" label. A leading 0 is skipped, so "0,9,10,...,18"
     * gives "08:00" as start and "17:59" as end, which is the reverse of getOpenTime. Any parse
     * failure, including an empty string, returns "".
     */
    private String getTimeDetails(String time, boolean isStart) {
        String curTime = "";
        try {
            String timeStr[] = time.split(",");
            int strStart = Integer.valueOf(timeStr[0]);
            // When the first entry is 0, the second entry becomes the start. If the list has only
            // two entries or fewer, such as "0" or "0,5", both the start and the end label read
            // "00:00".
            if (strStart == 0) {
                if (timeStr.length > 2) {
                    strStart = Integer.valueOf(timeStr[1]);
                } else {
                    curTime = "00:00";
                    return curTime;
                }
            }
            // The last entry gives the end hour; for example, 18 becomes "17:59".
            int stopStart = Integer.valueOf(timeStr[timeStr.length - 1]);

            if (isStart) {
                // Values up to 10 become single-digit hours, so a 0 is prefixed: 9 becomes "08:00"
                // and 10 becomes "09:00", while 11 becomes "10:00" with no padding.
                if (strStart <= 10) {
                    curTime = "0" + (strStart - 1) + ":00";
                } else {
                    curTime = strStart - 1 + ":00";
                }
            } else {
                if (stopStart <= 10) {
                    curTime = "0" + (stopStart - 1) + ":59";
                } else {
                    curTime = stopStart - 1 + ":59";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return curTime;
    }

    /**
     * Builds a new dialog on each call and passes the current mType. The field is overwritten, so
     * onDestroy only reaches the newest dialog. On OK, the dialog is dismissed and its start and
     * end texts go to setText.
     */
    private void showParkingLockChangeTimeDialog() {
        mParkingLockChangeTimeDialog = new ParkingLockChangeTimeDialog(this,
                new ParkingLockChangeTimeDialog.DialogListener() {
                    @Override
                    public void cancelListener(Dialog dialogInterface) {
                        dialogInterface.dismiss();
                    }

                    @Override
                    public void okListener(Dialog dialogInterface, String startTime, String endTime) {
                        dialogInterface.dismiss();
                        setText(startTime, endTime);
                    }
                }, mType);
        mParkingLockChangeTimeDialog.show();
    }

    /**
     * Treats the dialog's values as bare hour texts and appends ":00" and ":59". For example, "08"
     * and "17" become "08:00" and "17:59", the form getOpenTime reads back on upload.
     */
    private void setText(String startTime, String endTime) {
        switch (mType) {
            // Case 0 writes one range into the every-day labels and all seven days; later per-day
            // edits can still change single days.
            case 0:
                mEveryStartTime.setText(startTime + ":00");
                mEveryEndTime.setText(endTime + ":59");

                mMondayStartTime.setText(startTime + ":00");
                mMondayEndTime.setText(endTime + ":59");

                mTuesdayStartTime.setText(startTime + ":00");
                mTuesdayEndTime.setText(endTime + ":59");

                mWednesdayStartTime.setText(startTime + ":00");
                mWednesdayEndTime.setText(endTime + ":59");

                mThursdayStartTime.setText(startTime + ":00");
                mThursdayEndTime.setText(endTime + ":59");

                mFridayStartTime.setText(startTime + ":00");
                mFridayEndTime.setText(endTime + ":59");

                mSaturdayStartTime.setText(startTime + ":00");
                mSaturdayEndTime.setText(endTime + ":59");

                mSundayStartTime.setText(startTime + ":00");
                mSundayEndTime.setText(endTime + ":59");
                break;
            case 1:
                mMondayStartTime.setText(startTime + ":00");
                mMondayEndTime.setText(endTime + ":59");
                break;
            case 2:
                mTuesdayStartTime.setText(startTime + ":00");
                mTuesdayEndTime.setText(endTime + ":59");
                break;
            case 3:
                mWednesdayStartTime.setText(startTime + ":00");
                mWednesdayEndTime.setText(endTime + ":59");
                break;
            case 4:
                mThursdayStartTime.setText(startTime + ":00");
                mThursdayEndTime.setText(endTime + ":59");
                break;
            case 5:
                mFridayStartTime.setText(startTime + ":00");
                mFridayEndTime.setText(endTime + ":59");
                break;
            case 6:
                mSaturdayStartTime.setText(startTime + ":00");
                mSaturdayEndTime.setText(endTime + ":59");
                break;
            case 7:
                mSundayStartTime.setText(startTime + ":00");
                mSundayEndTime.setText(endTime + ":59");
                break;
        }
    }

    /**
     * Converts "HH:mm" texts into the upload format: a leading "0", then each clock hour plus one
     * from start to end. Example: "08:00" to "17:59" gives "0,9,10,...,18". Returns null when the
     * range is rejected. Only the hour is used; minutes are ignored. A text whose hour part is not
     * numeric, such as an empty one, also returns null.
     */
    private String getOpenTime(String startTime, String stopTime) {
        String openTime = null;
        // Only the text before the first colon is parsed. "08:30" counts as hour 8, exactly like
        // "08:00".
        String startTimeStr[] = startTime.split(":");
        String stopTimeStr[] = stopTime.split(":");
        int startTimeStart;
        int stopTimeStart;
        try {
            startTimeStart = Integer.valueOf(startTimeStr[0]);
            stopTimeStart = Integer.valueOf(stopTimeStr[0]);
        } catch (NumberFormatException e) {
            return null;
        }

        // Rejects ranges whose hours differ by less than 2 in either direction. For example,
        // "08:00" to "09:59" differs by 1 and gives null, while "08:00" to "10:59" differs by 2
        // and passes as "0,9,10,11". Equal hours also give null.
        if (Math.abs(stopTimeStart - startTimeStart) < 2) {
            //时间段无效；
            openTime = null;
        } else if (startTimeStart < stopTimeStart) {
            openTime = "0";
            // Adds start+1 through stop+1 inclusive, one entry per clock hour, end hour included.
            // For hours 8 to 10 this appends 9, 10 and 11.
            for (int i = startTimeStart + 1; i <= stopTimeStart + 1; i++) {
                openTime += "," + i;
            }
        } else {
            //时间段错误；
            openTime = null;
        }
        Log.e("上传的时间", "上传的时间=" + openTime);
        return openTime;
    }

    /**
     * Replaces any earlier progress dialog reference with a new dialog showing the saving message.
     * disDialog later dismisses whichever dialog is current.
     */
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.parkinglock_state_set_info_ing));
    }

    /**
     * Checks for null and for not-showing, so onDestroy and every network callback path can call
     * it even when no dialog is up.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Sends the seven encoded hour lists with their enable flags, the user id and the parking
     * space id, then reports the outcome. The enable flags come from the mIs...Check fields, not
     * from the checkbox views.
     */
    private void upDataOpenTime(String mondayTime, String tuesdayTime, String wednesdayTime,
                                String thursdayTime, String fridayTime, String saturdayTime,
                                String sundayTime) {

        Map<String, String> args = new HashMap<>();
        args.put("openperiodmon", mondayTime);
        // Enable flags are sent as "1" or "0", the same coding that upDataView reads back.
        args.put("openperiodmonenable", mIsMondayCheck ? "1" : "0");
        args.put("openperiodtue", tuesdayTime);
        args.put("openperiodtueenable", mIsTuesdayCheck ? "1" : "0");
        args.put("openperiodweb", wednesdayTime);
        args.put("openperiodwebenable", mIsWednesdayCheck ? "1" : "0");
        args.put("openperiodthu", thursdayTime);
        args.put("openperiodthuenable", mIsThursdayCheck ? "1" : "0");
        args.put("openperiodfri", fridayTime);
        args.put("openperiodfrienable", mIsFridayCheck ? "1" : "0");
        args.put("openperiodsat", saturdayTime);
        args.put("openperiodsatenable", mIsSaturdayCheck ? "1" : "0");
        args.put("openperiodsun", sundayTime);
        args.put("openperiodsunenable", mIsSundayCheck ? "1" : "0");

        args.put("userid", User.get(ParkingLockChangeTimeActivity.this).getUserId());
        args.put("parkingspaceid", mParkingId);

        // The progress dialog is shown before the request, and each callback path below dismisses
        // it.
        showDialog();

        // The callbacks may run off the main thread, so each one posts its dialog and toast work
        // through runOnUiThread.
        ServiceApi.setParkingLockInfo(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        // A network failure leaves the page open, so the user can retry with the
                        // same edits.
                        Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed here, before posting. A read error or invalid
                    // JSON therefore falls into the catch below, not into the UI runnable.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Only code 200 counts as success, and the page then closes. Any other
                            // code shows the server's message text and keeps the page open for
                            // another attempt.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_success, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable reply still dismisses the progress dialog and shows a separate
                    // failure message, distinct from the network one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.parkinglock_state_set_info_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }


}
