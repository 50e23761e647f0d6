package com.dortevex.cloudpark.widget;

import android.content.Context;

/**
 * Spinner with a message that the caller rewrites while it waits, such as a countdown.
 */
public class WaitDialog extends MyProgressDialog {

    /**
     * Creates the dialog and shows it at once.
     */
    public static WaitDialog show(Context context) {
        WaitDialog dialog = new WaitDialog(context);
        dialog.show();
        return dialog;
    }

    private WaitDialog(Context context) {
        super(context);
    }
}
