/*
 * Wraps an AddressSelector in a title-less dialog pinned to the bottom edge at full width. Every
 * listener setter forwards straight to the selector, so the dialog keeps no state of its own.
 */
package com.dortevex.address.address;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Bottom sheet holding an AddressSelector. The listeners are handed to the selector; the caller
 * feeds the levels through getAddressSelector() and closes the sheet from its listener.
 */
public class AddressSelectorDialog extends Dialog {
    private AddressSelector mAddressSelector;

    public AddressSelectorDialog(Context context) {
        super(context);
        mAddressSelector = new AddressSelector(context);
        // This must come before setContentView, because Android refuses window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mAddressSelector.getView());
        Window window = getWindow();
        // The transparent window background lets the selector's own layout decide how the sheet's
        // edges look.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // The sheet spans the screen width, and its height follows the selector's content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public AddressSelector getAddressSelector() {
        return mAddressSelector;
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener listener) {
        mAddressSelector.setOnAddressSelectedListener(listener);
    }

    public void setOnAddressSelectorChangeListener(OnAddressSelectorChangeListener listener) {
        mAddressSelector.setOnAddressSelectorChangeListener(listener);
    }

    public void setOnAddressValueListener(OnAddressValueListener listener) {
        mAddressSelector.setOnAddressValueListener(listener);
    }
}
