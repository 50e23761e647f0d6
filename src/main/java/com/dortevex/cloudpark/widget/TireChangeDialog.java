/*
 * Confirmation dialog that shows two caller-supplied tire labels with OK and cancel buttons. The
 * constructor only stores the texts and the listener. onCreate inflates the layout, finds the four
 * views, attaches the button handlers and then fills in the labels.
 */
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
    private TextView mTire2TextView;
    private TextView mCancelTextView;
    private TextView mOkTextView;

    private String mTire1Text;
    private String mTire2Text;
    private DialogListener listener;

    public interface DialogListener{
        void okListener(Dialog dialog);

        void cancelListener(Dialog dialog);
    }

    /**
     * tire1Text and tire2Text fill the two tire labels as given. Neither button dismisses the
     * dialog, and with a null listener both buttons do nothing.
     */
    public TireChangeDialog(Context context, String tire1Text, String tire2Text, DialogListener listener) {
        super(context, R.style.ActionSheetDialog);
        this.mContext = context;
        this.mTire1Text = tire1Text;
        this.mTire2Text = tire2Text;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the plain layout id with no width or gravity override, unlike the picker dialogs,
        // so size and position come from the layout and the ActionSheetDialog style.
        setContentView(R.layout.dialog_tire_change);
        mTire1TextView = (TextView) findViewById(R.id.tire1TextView);
        mTire2TextView = (TextView) findViewById(R.id.tire2TextView);
        mCancelTextView = (TextView) findViewById(R.id.cancelTextView);
        mOkTextView = (TextView) findViewById(R.id.okTextView);
        // The handlers are attached before the labels are set. Both only forward to the listener,
        // so any further action, such as dismissing, is done there.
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
        // The stored strings are copied in here only; the class offers no later way to change
        // them.
        mTire1TextView.setText(mTire1Text);
        mTire2TextView.setText(mTire2Text);
    }

}
