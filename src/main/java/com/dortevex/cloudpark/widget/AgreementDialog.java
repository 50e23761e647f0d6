/*
 * Full-width agreement dialog built from a layout whose tip text gets two clickable, blue,
 * non-underlined ranges. Tapping the first range calls onRightBtnClick with type 1, the second
 * with type 2, and the confirm area calls onLeftBtnClick. initDialog then blocks outside-touch
 * dismissal, makes the back key dismiss, and widens the window to the display width.
 */
package com.dortevex.cloudpark.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

/**
 * 用于与用户协议对话框
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private DialogClickListener listener;
    private RelativeLayout mSureRelativeLayout;
    private TextView mTipText;
    /**
     * The listener is called without a null check by every click path, so it must be non-null.
     */
    public AgreementDialog(Context context, DialogClickListener listener) {
        super(context, R.style.CabinetSelectorDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        mSureRelativeLayout = (RelativeLayout) findViewById(R.id.sureRelativeLayout);
        mTipText = (TextView) findViewById(R.id.tipText);

        mSureRelativeLayout.setOnClickListener(this);

        // The span offsets index into this layout string, so it must be at least 32 characters
        // long or setSpan throws IndexOutOfBoundsException.
        String str = mTipText.getText().toString();
        Spannable spannableString = Spannable.Factory.getInstance().newSpannable(str);
        // Covers indices 19 to 24 (end is exclusive); tapping it reports type 1.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onRightBtnClick(AgreementDialog.this,1);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Turns off the default underline; the colour comes from the separate
                // ForegroundColorSpan on the same range.
                ds.setUnderlineText(false);
            }
        }, 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        spannableString.setSpan(new ForegroundColorSpan(0xFF3E9CD6), 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers indices 26 to 31; index 25 is left unstyled between the two ranges; tapping
        // reports type 2.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onRightBtnClick(AgreementDialog.this,2);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 26, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF3E9CD6), 26, 32, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTipText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        mTipText.setMovementMethod(LinkMovementMethod.getInstance());//不设置 没有点击事件
        initDialog(context);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.sureRelativeLayout:
                // The confirm area does not dismiss; the listener receives the dialog to close it.
                listener.onLeftBtnClick(this);
                break;
            default:
                break;
        }
    }

    public interface DialogClickListener {

        void onLeftBtnClick(Dialog dialog);
        void onRightBtnClick(Dialog dialog,int type);
    }


    private void initDialog(Context context) {
        // Touching outside does not cancel, so the dialog closes only through the key listener or
        // a callback.
        setCanceledOnTouchOutside(false);
        //按下返回键时关闭dialog
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a key event with repeat count 0 dismisses; returning true stops the event
                // from reaching other handlers.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

                    dialog.dismiss();
                    //处理完后不再向上传递按键事件
                    return true;
                }
                return false;
            }
        });

        // 设置宽度为屏宽
        final Window window = getWindow();
        final WindowManager wm = window.getWindowManager();
        final Display d = wm.getDefaultDisplay();
        final WindowManager.LayoutParams lp = window.getAttributes();
        // Uses the display's full width so the window matches the screen regardless of the style's
        // width.
        lp.width = d.getWidth(); //设置宽度
        window.setAttributes(lp);
    }

}
