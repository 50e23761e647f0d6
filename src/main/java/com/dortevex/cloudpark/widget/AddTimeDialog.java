/*
 * Bottom-anchored, screen-wide dialog with hour and minute NumberPickerViews whose entries come
 * from two string resource arrays. Each picker's change listener stores the displayed string at
 * the new index in mHour or mMinute. OK and Cancel forward to the DialogListener without
 * dismissing; the listener gets the dialog and closes it itself.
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

/**
 * 时间选择器
 */

public class AddTimeDialog extends Dialog {

    private Context mContext;
    private TextView mOkTextView;
    private TextView mCancelTextView;
    private NumberPickerView mHourPicker;
    private NumberPickerView mMinutePicker;
    private String[] mHourValue;
    private String[] mMinuteValue;
    /**
     * Returned by OK as they are if the user never moves a picker, whatever entry each picker
     * first shows.
     */
    private String mHour = "0";
    private String mMinute = "0";
    private DialogListener listener;

    public interface DialogListener {

        void okListener(Dialog dialog, String hour, String minute);
        void cancelListener(Dialog dialog);
    }

    public AddTimeDialog(Context context, final DialogListener listener) {
        super(context, R.style.ActionSheetDialog);
        mContext = context;

        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setGravity(Gravity.BOTTOM); //底部对齐
        //获取屏幕的宽高
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width read here becomes the content width, so the sheet spans the display,
        // and its height wraps the layout.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        //设置宽高
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_time_selector, null);

        // 设置各View的大小
        setContentView(view, layoutParams);

        mOkTextView = (TextView) view.findViewById(R.id.okTextView);
        mCancelTextView = (TextView) view.findViewById(R.id.cancelTextView);

        mHourPicker = (NumberPickerView) view.findViewById(R.id.HourTimePicker);
        mMinutePicker = (NumberPickerView) view.findViewById(R.id.MinuteTimePicker);

        // The picker entries come from these resource arrays, and the strings passed to the
        // listener are taken from them.
        mHourValue = mContext.getResources().getStringArray(R.array.lease_hour_time);
        mMinuteValue = mContext.getResources().getStringArray(R.array.lease_hour_minute);

        // Both listeners are field initializers, so they already exist when onCreate runs.
        mHourPicker.setOnValueChangedListener(mLongChangeListener);
        mMinutePicker.setOnValueChangedListener(mWidthChangeListener);

        mHourPicker.refreshByNewDisplayedValues(mHourValue);
        mMinutePicker.refreshByNewDisplayedValues(mMinuteValue);

        // The listener is optional; without one, OK and Cancel do nothing and the dialog stays
        // open.
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.okListener(AddTimeDialog.this,mHour,mMinute);
                }
            }
        });

        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.cancelListener(AddTimeDialog.this);
                }
            }
        });



    }

    /**
     * Converts the picker value to an array index: with minValue 0 and newVal 3, mHour becomes
     * content[3].
     */
    private NumberPickerView.OnValueChangeListener mLongChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mHour = content[newVal - picker.getMinValue()];
        }
    };

    /**
     * Same lookup for the minute picker, stored in mMinute.
     */
    private NumberPickerView.OnValueChangeListener mWidthChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mMinute = content[newVal - picker.getMinValue()];
        }
    };


}
