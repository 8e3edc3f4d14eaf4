/*
 * Stand-in for the maker's number picker library (not served): a small dialog around
 * android.widget.NumberPicker.
 */
package com.calvaria.android.numberpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * Asks for a whole number from MIN_VALUE to MAX_VALUE, or the range given. OK reports the chosen
 * number to the listener; Cancel and back report nothing.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public static final int MIN_VALUE = 1;
    public static final int MAX_VALUE = 60;

    public interface OnNumberSetListener {
        void onNumberSet(int selectedNumber);
    }

    private final NumberPicker _picker;
    private OnNumberSetListener _listener;

    /**
     * @param theme a dialog theme as AlertDialog takes it (a theme resource, or one of the
     *              AlertDialog.THEME_* constants such as 4, THEME_DEVICE_DEFAULT_LIGHT)
     * @param initialValue the number shown first, kept within MIN_VALUE..MAX_VALUE
     */
    public NumberPickerDialog(Context context, int theme, int initialValue) {
        this(context, theme, initialValue, MIN_VALUE, MAX_VALUE);
    }

    /** @param initialValue the number shown first, kept within min..max */
    public NumberPickerDialog(Context context, int theme, int initialValue, int min, int max) {
        super(context, theme);

        _picker = new NumberPicker(getContext());
        _picker.setMinValue(min);
        _picker.setMaxValue(max);
        _picker.setWrapSelectorWheel(false);
        _picker.setValue(Math.max(min, Math.min(max, initialValue)));

        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(_picker, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setView(frame);

        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setOnNumberSetListener(OnNumberSetListener listener) {
        _listener = listener;
    }

    /** The number currently shown. */
    public int getValue() {
        return _picker.getValue();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && _listener != null) {
            _picker.clearFocus();
            _listener.onNumberSet(_picker.getValue());
        }
    }
}
