/*
 * Bottom-anchored, screen-wide hour and minute picker. The hours come from a string resource
 * array, and the minutes are generated as two-digit strings from 00 to 59. Each picker's change
 * listener stores the displayed string at the new index in mHour or mMinute. OK passes both
 * strings to the DialogListener, Cancel only notifies it, and neither dismisses the dialog itself.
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

public class EditTimeDialog extends Dialog {

    private Context mContext;
    private TextView mOkTextView;
    private TextView mCancelTextView;
    private NumberPickerView mHourPicker;
    private NumberPickerView mMinutePicker;
    private String[] mHourValue;
    /**
     * Exactly 60 slots, filled in onCreate with one entry per minute.
     */
    private String[] mMinuteValue = new String[60];
    /**
     * Two-digit defaults, returned by OK when the user never moves a picker.
     */
    private String mHour = "00";
    private String mMinute = "00";
    private DialogListener listener;

    public interface DialogListener {

        void okListener(Dialog dialog, String hour, String minute);
        void cancelListener(Dialog dialog);
    }

    public EditTimeDialog(Context context, final DialogListener listener) {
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
        // The screen width read here sets the content width, so the sheet spans the display.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        //设置宽高
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_edit_time_selector, null);

        // 设置各View的大小
        setContentView(view, layoutParams);

        mOkTextView = (TextView) view.findViewById(R.id.okTextView);
        mCancelTextView = (TextView) view.findViewById(R.id.cancelTextView);

        mHourPicker = (NumberPickerView) view.findViewById(R.id.HourTimePicker);
        mMinutePicker = (NumberPickerView) view.findViewById(R.id.MinuteTimePicker);

        // Hour entries come from a resource, unlike the minutes, which are built in code.
        mHourValue = mContext.getResources().getStringArray(R.array.edit_hour_time);

        mMinuteValue[0] = "00";

        // Pads single digits with a leading zero: i = 7 gives "07" and i = 42 gives "42", so every
        // entry has two characters.
        for(int i=0;i<60;i++){
            if(i<10){
                mMinuteValue[i] = "0"+i;
            }else{
                mMinuteValue[i] = i+"";
            }
        }

        // Both listeners are field initializers, so they exist before onCreate attaches them.
        mHourPicker.setOnValueChangedListener(mLongChangeListener);
        mMinutePicker.setOnValueChangedListener(mWidthChangeListener);

        mHourPicker.refreshByNewDisplayedValues(mHourValue);
        mMinutePicker.refreshByNewDisplayedValues(mMinuteValue);

        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; without one, OK and Cancel leave the dialog open.
                if(listener != null){
                    listener.okListener(EditTimeDialog.this,mHour,mMinute);
                }
            }
        });

        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.cancelListener(EditTimeDialog.this);
                }
            }
        });



    }

    /**
     * Converts the picker value to an index: with minValue 0 and newVal 5, mHour becomes
     * content[5].
     */
    private NumberPickerView.OnValueChangeListener mLongChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mHour = content[newVal - picker.getMinValue()];
        }
    };

    /**
     * Same lookup for minutes; with minValue 0 and newVal 9, mMinute becomes "09".
     */
    private NumberPickerView.OnValueChangeListener mWidthChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mMinute = content[newVal - picker.getMinValue()];
        }
    };


}
