/*
 * Shows a bottom sheet with three wheels for a parking space's length, width and height, filled
 * from the parking_long, parking_width and parking_height string arrays. The constructor stores
 * three starting texts, and onCreate loads each wheel and aligns it with its text through select,
 * which may replace that text. After that each wheel's change listener overwrites its field with
 * the displayed entry, and OK passes the three current strings to okListener. The labels do not
 * close the dialog themselves; the listener receives the dialog to do so.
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

import java.util.Arrays;

public class ParkingSizeDialog extends Dialog {
    private DialogListener listener;
    private Context mContext;
    private NumberPickerView mLongPick;
    private NumberPickerView mWidthPick;
    private NumberPickerView mHeightPick;
    private TextView mOkTextView;
    private TextView mCancelTextView;
    private String[] mLongValue;
    private String[] mWidthValue;
    private String[] mHeightValue;
    /**
     * Seeded from the constructor and returned unchanged on OK for any picker the user never
     * moves. Each picker is scrolled to its value when shown, or to its first entry, which then
     * becomes the value, when the value isn't one of its entries (a null argument among them).
     */
    private String mLong;
    private String mWidth;
    private String mHeight;
    private NumberPickerView.OnValueChangeListener mLongChangeListener =new NumberPickerView.OnValueChangeListener() {
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            // The raw value minus the wheel's minimum indexes the displayed entries; with minimum
            // 0 and newVal 2, the third entry is stored.
            mLong = content[newVal - picker.getMinValue()];
        }
    };
    private NumberPickerView.OnValueChangeListener mWidthChangeListener =new NumberPickerView.OnValueChangeListener() {
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            // Same lookup for the width wheel, writing into mWidth.
            mWidth = content[newVal - picker.getMinValue()];
        }
    };
    private NumberPickerView.OnValueChangeListener mHeightChangeListener =new NumberPickerView.OnValueChangeListener() {
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            // Same lookup for the height wheel, writing into mHeight.
            mHeight = content[newVal - picker.getMinValue()];
        }
    };
    public ParkingSizeDialog(Context context, String sizeLong,String sizeWidth,String sizeHeight,DialogListener listener) {
        super(context, R.style.ActionSheetDialog);
        mContext = context;
        this.listener = listener;
        mLong = sizeLong;
        mWidth =sizeWidth;
        mHeight = sizeHeight;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The default display's pixel width becomes the content width, so the sheet spans the
        // screen while its height wraps the layout.
        int screenWidth = displayMetrics.widthPixels;
        // 设置参数
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // No parent is given, so the params passed to setContentView size the view rather than the
        // layout root's own.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_car_size_selector, null);
        setContentView(view, lp);

        mLongPick = view.findViewById(R.id.longPicker);
        mWidthPick = view.findViewById(R.id.widthPicker);
        mHeightPick = view.findViewById(R.id.heightPicker);
        mOkTextView = view.findViewById(R.id.okTextView);
        mCancelTextView = view.findViewById(R.id.cancelTextView);
        mLongValue = mContext.getResources().getStringArray(R.array.parking_long);
        mWidthValue = mContext.getResources().getStringArray(R.array.parking_width);
        mHeightValue = mContext.getResources().getStringArray(R.array.parking_height);
        mLongPick.setOnValueChangedListener(mLongChangeListener);
        mWidthPick.setOnValueChangedListener(mWidthChangeListener);
        mHeightPick.setOnValueChangedListener(mHeightChangeListener);
        mLongPick.refreshByNewDisplayedValues(mLongValue);
        mWidthPick.refreshByNewDisplayedValues(mWidthValue);
        mHeightPick.refreshByNewDisplayedValues(mHeightValue);
        // Must come after the refresh calls, since select scrolls among the entries just loaded.
        mLong = select(mLongPick, mLongValue, mLong);
        mWidth = select(mWidthPick, mWidthValue, mWidth);
        mHeight = select(mHeightPick, mHeightValue, mHeight);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The fields are read at click time, so OK reports the last entries scrolled
                    // to or chosen by select.
                    listener.okListener(ParkingSizeDialog.this,mLong,mWidth,mHeight);
                }
            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancelListener(ParkingSizeDialog.this);
                }
            }
        });
    }

    /**
     * Scrolls the picker to the value, or to its first entry when the value isn't one; returns the entry
     * shown. The other dialogs that pick a text use it too.
     */
    static String select(NumberPickerView picker, String[] values, String value) {
        // indexOf gives -1 for a value not in the array, null included, and Math.max lifts that to
        // 0: with values {"4.5","5.0"}, "5.0" yields index 1 and "6.0" yields 0. An empty array
        // makes values[0] below throw ArrayIndexOutOfBoundsException.
        int index = Math.max(0, Arrays.asList(values).indexOf(value));
        // The array index is used directly as the wheel's raw value.
        picker.setValue(index);
        return values[index];
    }


    /**
     * The three texts arrive in length, width, height order, matching the three wheels.
     */
    public interface DialogListener {
        void okListener(Dialog dialog,String longTime,String width,String height);
        void cancelListener(Dialog dialog);

    }
}
