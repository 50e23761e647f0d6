/*
 * Bottom sheet wheel for choosing a pressure option from the string array resource
 * pressure_pressure_list, reporting the choice as an int. The constructor keeps the starting int
 * and the listener. onCreate loads the array into the wheel, moves the wheel to that int and hooks
 * up the buttons. Every scroll overwrites type with the wheel's value, and OK passes it to the
 * listener unchanged.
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
 * 气压选择
 */
public class PressureTypeDialog extends Dialog {

    private Context mContext;
    private NumberPickerView mLongPick;  // 数字选择器
    private TextView mOkTextView;  // 确定按钮
    private TextView mCancelTextView;  // 取消按钮

    private DialogListener listener;

    /**
     * Holds the wheel's own value, not a label or an index adjusted by the minimum. The same
     * number goes into setValue and comes back through onValueChange, so callers store and pass
     * back that numbering.
     */
    private int type;  // 当前选择的类型

    public interface DialogListener {
        public void okListener(Dialog dialog, int type);

        public void cancelListener(Dialog dialog);
    }

    private String[] mTypeValue;  // 显示数据源

    /**
     * type is only kept until the wheel moves. The wheel is positioned at it when shown.
     * Neither button closes the dialog, so the listener has to.
     */
    public PressureTypeDialog(Context context, int type, DialogListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mContext = context;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM); // 居下方显示
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // 获取屏幕宽度
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_car_type_selector, null);
        setContentView(view, lp);
        mLongPick = (NumberPickerView) view.findViewById(R.id.typePicker);
        mOkTextView = (TextView) view.findViewById(R.id.okTextView);
        mCancelTextView = (TextView) view.findViewById(R.id.cancelTextView);
        // The options come from resources, so their number and text are set by the array, not by
        // code; the wheel reuses the car-type selector layout.
        mTypeValue = mContext.getResources().getStringArray(R.array.pressure_pressure_list);
        mLongPick.setOnValueChangedListener(mTypeChangeListener);
        mLongPick.refreshByNewDisplayedValues(mTypeValue);
        // Must follow refreshByNewDisplayedValues, so that the wheel's range already covers the
        // loaded entries when type is applied.
        mLongPick.setValue(type);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.okListener(PressureTypeDialog.this, type);
                }
            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.cancelListener(PressureTypeDialog.this);
                }
            }
        });
    }

    private NumberPickerView.OnValueChangeListener mTypeChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            // Stores newVal directly, unlike the string dialogs that turn it into a label, so OK
            // reports the wheel's number rather than text.
            type = newVal;
        }
    };
}
