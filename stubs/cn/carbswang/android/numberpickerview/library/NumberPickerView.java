// Stand-in for cn.carbswang.android.numberpickerview.library.NumberPickerView (carbswang's NumberPickerView
// library): a picker of displayed strings, handed to android.widget.NumberPicker. Layouts inflate it.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class NumberPickerView extends NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    public NumberPickerView(Context context) {
        super(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows these values from the current minimum value up. NumberPicker keeps the value, or the new
     * maximum if the value was above it.
     */
    public void refreshByNewDisplayedValues(String[] display) {
        int min = getMinValue();
        // NumberPicker reads the displayed values across its whole range, so they must cover it at each step.
        if (getDisplayedValues() == null || display.length > getDisplayedValues().length) {
            setDisplayedValues(display);
            setMaxValue(min + display.length - 1);
        } else {
            setMaxValue(min + display.length - 1);
            setDisplayedValues(display);
        }
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null : new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPickerView.this, oldVal, newVal);
            }
        });
    }
}
