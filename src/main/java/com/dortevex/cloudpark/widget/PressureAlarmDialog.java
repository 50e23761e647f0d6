/*
 * Centered alert dialog that names a tire and can show up to three warning rows, for pressure,
 * leak and temperature, chosen by the constructor flags. The constructor only stores the text,
 * flags and listener. onCreate inflates the layout, sizes it, fills the tire label and reveals the
 * flagged rows. The single OK button just forwards to the listener, which has to dismiss the
 * dialog.
 */
package com.dortevex.cloudpark.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

/**
 * 胎压警报
 */
public class PressureAlarmDialog extends Dialog {

    private Context mContext;

    private TextView mTireTextView;
    private LinearLayout mPressureLinearLayout;
    private LinearLayout mBlowLinearLayout;
    private LinearLayout mTempLinearLayout;
    private TextView mOkTextView;

    private String mTireText;  // 第N胎
    private boolean mIsPressure;  // 是否超出气压
    private boolean mIsBlow;  // 放时泄漏
    private boolean mIsTemp;  // 是否高温
    /**
     * May be null, in which case OK does nothing and the dialog stays open.
     */
    private DialogOkListener listener; // 确认按钮回调

    public interface DialogOkListener{
        void okListener(Dialog dialog);
    }

    public PressureAlarmDialog(Context context, String tireText, boolean isPressure, boolean isBlow, boolean isTemp, DialogOkListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mContext = context;
        this.mTireText = tireText;
        this.mIsPressure = isPressure;
        this.mIsBlow = isBlow;
        this.mIsTemp = isTemp;
        this.listener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // 获取屏幕宽度
        // Integer division runs first: a 1080-pixel screen gives 1080 / 7 = 154, and 154 times 6 =
        // 924, slightly under six sevenths of the width.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_pressure_alarm, null);
        setContentView(view, lp);
        mTireTextView = (TextView) view.findViewById(R.id.tireTextView);
        mPressureLinearLayout = (LinearLayout) view.findViewById(R.id.pressureLinearLayout);
        mBlowLinearLayout = (LinearLayout) view.findViewById(R.id.blowLinearLayout);
        mTempLinearLayout = (LinearLayout) view.findViewById(R.id.tempLinearLayout);
        mOkTextView = (TextView) view.findViewById(R.id.okTextView);
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.okListener(PressureAlarmDialog.this);
                }
            }
        });

        mTireTextView.setText(mTireText);
        // Rows are only ever switched to visible. A false flag leaves a row at whatever visibility
        // the layout declares, so hiding it relies on the layout.
        if(mIsPressure)
            mPressureLinearLayout.setVisibility(View.VISIBLE);
        if(mIsBlow)
            mBlowLinearLayout.setVisibility(View.VISIBLE);
        if(mIsTemp)
            mTempLinearLayout.setVisibility(View.VISIBLE);
    }

}
