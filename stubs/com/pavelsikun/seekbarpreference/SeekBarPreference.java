// Stand-in for Pavel Sikun's SeekBarPreference: an int between android:min and android:max, shown as
// the summary and picked in a dialog with a slider.
package com.pavelsikun.seekbarpreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private final int min;
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        value = min;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    @Override
    public CharSequence getSummary() {
        return String.valueOf(value);
    }

    /** Opens a dialog with a slider over min..max; OK stores the value. */
    @Override
    protected void onClick() {
        // The library draws its slider inline in the preference row. Here a click opens a dialog
        // with the slider, and the summary is replaced by the number.
        final SeekBar bar = new SeekBar(getContext());
        bar.setMax(max - min);
        bar.setProgress(value - min);
        new AlertDialog.Builder(getContext())
            .setTitle(getTitle())
            .setView(bar)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                int picked = bar.getProgress() + min;
                if (callChangeListener(picked)) {
                    value = picked;
                    persistInt(picked);
                    notifyChanged();
                }
            })
            .show();
    }
}
