package com.dortevex.cloudpark.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

/**
 * Menu sliding up from the bottom of the screen: one row per item added, in the order added,
 * and a cancel row under them. Tapping a row closes the sheet and then runs that row's listener.
 */
public class ActionSheet extends Dialog {
    private LayoutInflater mInflater;
    private LinearLayout mItemsLayout;
    private TextView mCancelTextView;
    private View.OnClickListener mCancelListener;

    public ActionSheet(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_action_sheet);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mItemsLayout = (LinearLayout) findViewById(R.id.widget_action_sheet_items);
        mCancelTextView = (TextView) findViewById(R.id.widget_action_sheet_cancel);
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
            }
        });
    }

    /**
     * Adds a row with the text of resId. The listener may be null, then the row only closes the
     * sheet.
     */
    public void addMenuItem(int resId, final View.OnClickListener listener) {
        TextView item = (TextView) mInflater.inflate(R.layout.widget_action_sheet_item, mItemsLayout, false);
        item.setText(resId);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        if (mItemsLayout.getChildCount() > 0) {
            mInflater.inflate(R.layout.widget_action_sheet_divider, mItemsLayout, true);
        }
        mItemsLayout.addView(item);
    }

    /**
     * Sets the text of the cancel row and what runs after it closes the sheet (null for nothing).
     */
    public void setCancelButton(int resId, View.OnClickListener listener) {
        mCancelTextView.setText(resId);
        mCancelListener = listener;
    }
}
