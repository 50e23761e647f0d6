/*
 * Shows a bottom sheet as wide as the screen, with one wheel listing the parkinglock_tilt string
 * array and OK and Cancel labels. The constructor stores a starting raw value and a listener, and
 * onCreate inflates the shared type-selector layout, loads the entries and scrolls the wheel to
 * that value. Each scroll overwrites the stored value through mTypeChangeListener, and OK hands
 * its current value to okListener. Neither label closes the dialog; both give the dialog to the
 * listener, which can dismiss it.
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

public class ParkingTiltDialog extends Dialog {
    private DialogListener listener;
    private Context mContext;
    private NumberPickerView mLongPick;
    private TextView mOkTextView;
    private TextView mCancelTextView;
    private String[] mTypeValue;
    /**
     * Holds the picker's raw value, not the displayed string. It starts as the constructor
     * argument, and the picker is scrolled to it, so OK without scrolling reports what the wheel
     * shows.
     */
    private int type;
    /**
     * Stores only the raw wheel value; no parkinglock_tilt text is looked up, so the listener gets
     * a number.
     */
    private NumberPickerView.OnValueChangeListener mTypeChangeListener =new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            type = newVal;
        }
    };
    public ParkingTiltDialog(Context context, int type,DialogListener listener) {
        super(context, R.style.ActionSheetDialog);
        mContext = context;
        this.listener = listener;
        this.type=type;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bottom gravity and the full-width params below place the dialog as a sheet along the
        // lower edge.
        getWindow().setGravity(Gravity.BOTTOM);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The default display's width in pixels becomes the content width, and the height follows
        // the layout.
        int screenWidth = displayMetrics.widthPixels;
        // 设置参数
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With no parent given, the params passed to setContentView decide the view's size.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_car_type_selector, null);
        setContentView(view, lp);
        mLongPick = view.findViewById(R.id.typePicker);
        mOkTextView = view.findViewById(R.id.okTextView);
        mCancelTextView = view.findViewById(R.id.cancelTextView);
        mTypeValue = mContext.getResources().getStringArray(R.array.parkinglock_tilt);
        mLongPick.setOnValueChangedListener(mTypeChangeListener);
        mLongPick.refreshByNewDisplayedValues(mTypeValue);
        // Placed after the refresh so the wheel is scrolled among the tilt entries; the value is
        // passed with no range check here.
        mLongPick.setValue(type);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the listener is null, both labels do nothing and the dialog stays open.
                if (listener != null) {
                    listener.okListener(ParkingTiltDialog.this,type);
                }
            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.cancelListener(ParkingTiltDialog.this);
                }
            }
        });
    }


    public interface DialogListener {
        void okListener(Dialog dialog,int mCarTypeValue);
        void cancelListener(Dialog dialog);

    }
}
