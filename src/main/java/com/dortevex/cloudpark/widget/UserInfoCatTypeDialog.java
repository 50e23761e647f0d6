/*
 * Bottom sheet wheel for choosing a type label from the string array resource cat_type and
 * returning the label text. The constructor keeps the starting label and the listener. onCreate
 * loads the array, lets ParkingSizeDialog.select place the wheel and settle the starting value,
 * and wires the buttons. Scrolling rewrites type with the shown label, so OK reports that label,
 * and neither button dismisses the dialog.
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
 * 类型滚轮选择
 */
public class UserInfoCatTypeDialog extends Dialog {

    private Context mContext;
    private NumberPickerView mLongPick;  // 数字选择器
    private TextView mOkTextView;  // 确定按钮
    private TextView mCancelTextView;  // 取消按钮

    private DialogListener listener;

    /**
     * Holds the constructor value until the wheel is scrolled. The wheel is positioned at it when
     * shown, or at its first entry, which then becomes the value, when the value isn't one of them.
     */
    private String type; // 当前选择的类型

    public interface DialogListener {
        public void okListener(Dialog dialog,String type);

        public void cancelListener(Dialog dialog);
    }

    /**
     * Loaded from resources in onCreate and used to position the wheel, while the change listener
     * reads the labels back from the picker instead.
     */
    private String[] mTypeValue;  // 显示数据源

    public UserInfoCatTypeDialog(Context context, String type, DialogListener listener) {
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
        // Spans the full screen width in pixels, with the height taken from the content.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_car_type_selector, null);
        setContentView(view, lp);
        mLongPick = (NumberPickerView) view.findViewById(R.id.typePicker);
        mOkTextView = (TextView) view.findViewById(R.id.okTextView);
        mCancelTextView = (TextView) view.findViewById(R.id.cancelTextView);
        mTypeValue = mContext.getResources().getStringArray(R.array.cat_type);
        mLongPick.setOnValueChangedListener(mTypeChangeListener);
        mLongPick.refreshByNewDisplayedValues(mTypeValue);
        // Must come after refreshByNewDisplayedValues so the wheel already holds the labels.
        // Assigning the result keeps type and the shown entry in agreement from the start.
        type = ParkingSizeDialog.select(mLongPick, mTypeValue, type);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.okListener(UserInfoCatTypeDialog.this, type);
                }
            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.cancelListener(UserInfoCatTypeDialog.this);
                }
            }
        });
    }

    private NumberPickerView.OnValueChangeListener mTypeChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] data = picker.getDisplayedValues();
            // Subtracting getMinValue maps the wheel value to an array index. For example, a
            // minimum of 0 and newVal 2 select the third label in cat_type.
            type = data[newVal-picker.getMinValue()];
        }
    };
}
