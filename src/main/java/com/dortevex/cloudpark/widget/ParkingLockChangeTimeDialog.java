/*
 * Shows a bottom sheet with a caption for the day being edited and two wheels, both filled from
 * the edit_hour_time string array. The start wheel writes its shown entry into mHour and the end
 * wheel into mMinute, and OK passes those two strings to okListener as start and end time. Neither
 * wheel is scrolled to a starting position, and each field keeps its default until its wheel
 * moves. The day code given to the constructor only chooses the caption and is not sent back to
 * the listener.
 */
package com.dortevex.cloudpark.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.dortevex.cloudpark.R;

public class ParkingLockChangeTimeDialog extends Dialog {


    private DialogListener listener;
    private Context mContext;
    private NumberPickerView mStartTimePicker;
    private NumberPickerView mEndTimePicker;
    private TextView mOkTextView;
    private TextView mCancelTextView;
    private TextView mWeekTextView;
    /**
     * OK reports "00" here when the start wheel is never moved, whatever entry the wheel shows at
     * that time.
     */
    private String mHour = "00";
    /**
     * Likewise reported as "00" for the end time when the end wheel is never moved.
     */
    private String mMinute = "00";
    private String[] mHourValue;
    /**
     * Day code: 0 means every day and 1 to 7 mean Monday to Sunday; it is read once by getWeekText
     * while the view is built.
     */
    private int mType = 0;

    private NumberPickerView.OnValueChangeListener mLongChangeListener =new NumberPickerView.OnValueChangeListener() {
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            // Turns the raw value into the shown entry by subtracting the wheel's minimum; with
            // minimum 0 and newVal 5, content[5] is stored.
            mHour = content[newVal - picker.getMinValue()];
        }
    };
    private NumberPickerView.OnValueChangeListener mWidthChangeListener =new NumberPickerView.OnValueChangeListener() {
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            // Same lookup as the start wheel, but the entry lands in mMinute, which OK passes as
            // the end time.
            mMinute = content[newVal - picker.getMinValue()];
        }
    };

    public ParkingLockChangeTimeDialog(Context context, DialogListener listener,int type) {
        super(context, R.style.ActionSheetDialog);
        mContext = context;
        this.listener = listener;
        mType = type;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // 设置参数
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inflated without a parent, so the screen-wide params passed to setContentView set the
        // size.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_parking_lock_change_time_selector, null);
        setContentView(view, lp);
        mOkTextView = view.findViewById(R.id.okTextView);
        mCancelTextView = view.findViewById(R.id.cancelTextView);
        mWeekTextView = view.findViewById(R.id.weekTextView);

        mStartTimePicker = view.findViewById(R.id.startTime);
        mEndTimePicker = view.findViewById(R.id.endTimeView);
        mHourValue = mContext.getResources().getStringArray(R.array.edit_hour_time);

        mWeekTextView.setText(getWeekText());

        mStartTimePicker.setOnValueChangedListener(mLongChangeListener);
        mEndTimePicker.setOnValueChangedListener(mWidthChangeListener);
        // Both wheels get one array, so start and end offer the same choices.
        mStartTimePicker.refreshByNewDisplayedValues(mHourValue);
        mEndTimePicker.refreshByNewDisplayedValues(mHourValue);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads both fields at click time, so it reports the last entries scrolled to
                    // or the "00" defaults.
                    listener.okListener(ParkingLockChangeTimeDialog.this,mHour,mMinute);
                }
            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancelListener(ParkingLockChangeTimeDialog.this);
                }
            }
        });
    }


    public interface DialogListener {
        void okListener(Dialog dialog,String startTime,String EndTime);
        void cancelListener(Dialog dialog);
    }

    /**
     * Builds the caption from mType: 3 gives "周三共享时间", 0 gives "每天共享时间", and a code outside 0 to 7
     * matches no case, leaving just "共享时间".
     */
    private String getWeekText(){
        String weekText = "";
        switch (mType){
            case 0:
                weekText = "每天";
                break;
            case 1:
                weekText = "周一";
                break;
            case 2:
                weekText = "周二";
                break;
            case 3:
                weekText = "周三";
                break;
            case 4:
                weekText = "周四";
                break;
            case 5:
                weekText = "周五";
                break;
            case 6:
                weekText = "周六";
                break;
            case 7:
                weekText = "周日";
                break;
        }
        return weekText + "共享时间";
    }
}
