package com.dortevex.cloudpark.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

/**
 * 胎压标识转换
 */
public class TireChangeDialog extends Dialog {

    private Context mContext;

    private TextView mTire1TextView;
    private TextView mTire2extView;
    private TextView mCancelTextView;
    private TextView mOkTextView;

    private String mStr1;
    private String mStr2;
    private DialogListener listener;

    public interface DialogListener{
        void okListener(Dialog dialog);

        void cancelListener(Dialog dialog);
    }

    /**
     * str1 and str2 fill the two tire labels as given. Neither button dismisses the dialog, and
     * with a null listener both buttons do nothing.
     */
    public TireChangeDialog(Context context, String str1, String str2, DialogListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mContext = context;
        this.mStr1 = str1;
        this.mStr2 = str2;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by resource id with no explicit size or gravity, unlike the other dialogs here, so
        // the layout and style decide placement.
        setContentView(R.layout.dialog_tire_change);
        mTire1TextView = (TextView) findViewById(R.id.tire1TextView);
        mTire2extView = (TextView) findViewById(R.id.tire2TextView);
        mCancelTextView = (TextView) findViewById(R.id.cancelTextView);
        mOkTextView = (TextView) findViewById(R.id.okTextView);
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.cancelListener(TireChangeDialog.this);
                }
            }
        });
        mOkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.okListener(TireChangeDialog.this);
                }
            }
        });
        // The labels are filled only after the views exist, which is why this happens after
        // setContentView.
        mTire1TextView.setText(mStr1);
        mTire2extView.setText(mStr2);
    }

}
