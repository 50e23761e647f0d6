package com.dortevex.cloudpark.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

/**
 * Small progress box: a running spinner over a message while the work goes on. To report the
 * outcome, callers stop the spinner with setMessageRunnable(false), show a result icon with
 * setIcon and set the final message.
 */
public class MyProgressDialog extends Dialog {
    private ProgressBar mProgressBar;
    private ImageView mIconImageView;
    private TextView mMessageTextView;

    /**
     * Creates the dialog and shows it at once.
     */
    public static MyProgressDialog show(Context context) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.show();
        return dialog;
    }

    protected MyProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_progress_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        mProgressBar = (ProgressBar) findViewById(R.id.widget_progress_bar);
        mIconImageView = (ImageView) findViewById(R.id.widget_progress_icon);
        mMessageTextView = (TextView) findViewById(R.id.widget_progress_message);
    }

    public void setMessage(String message) {
        mMessageTextView.setText(message);
    }

    /**
     * Shows the icon above the message, in place of the spinner.
     */
    public void setIcon(int resId) {
        mProgressBar.setVisibility(View.GONE);
        mIconImageView.setImageResource(resId);
        mIconImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs (true) or stops and hides (false) the spinner above the message.
     */
    public void setMessageRunnable(boolean run) {
        if (run) {
            mIconImageView.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(run ? View.VISIBLE : View.GONE);
    }
}
