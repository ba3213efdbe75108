// Stand-in for danielnilsson9's ColorPickerView ColorPreference: an int colour under its key, shown as
// a swatch in the row; a click on the swatch asks the listener to show a picker.
package com.github.danielnilsson9.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class ColorPreference extends Preference {

    /** Called when the swatch is clicked, with the row's title and its colour. */
    public interface OnShowDialogListener {
        void onShowColorPickerDialog(String title, int currentColor);
    }

    private OnShowDialogListener listener;
    private int color = Color.BLACK;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShowDialogListener(OnShowDialogListener listener) {
        this.listener = listener;
    }

    /** Stores the colour and shows it. */
    public void saveValue(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    /** android:defaultValue: an int, a colour resource, or a "#rrggbb" string. */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        TypedValue value = a.peekValue(index);
        return value.type == TypedValue.TYPE_STRING ? Color.parseColor(value.string.toString()) : value.data;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            color = getPersistedInt(color);
        } else {
            saveValue((Integer) defaultValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        View swatch = new View(getContext());
        swatch.setBackgroundColor(color);
        swatch.setOnClickListener(v -> {
            if (listener != null) {
                listener.onShowColorPickerDialog(String.valueOf(getTitle()), color);
            }
        });
        frame.removeAllViews();
        frame.addView(swatch, new ViewGroup.LayoutParams(size, size));
        frame.setVisibility(View.VISIBLE);
    }
}
