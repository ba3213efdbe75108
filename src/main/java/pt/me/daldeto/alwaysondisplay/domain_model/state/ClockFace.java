/*
 * Maps stored clock-style keys to the five clock styles and builds the matching clock View.
 * fromKey turns a preference string into a constant. createView reads font size, colours, AM/PM
 * and date settings from default SharedPreferences to configure one of several custom views or a
 * platform AnalogClock. Every constant resolves its label through AlwaysOnScreen's app context
 * when the enum is first loaded, so that context must already be available.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AnalogClock;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.ui.views.AnalogClockView;
import pt.me.daldeto.alwaysondisplay.ui.views.DigitalClockS7;
import pt.me.daldeto.alwaysondisplay.ui.views.TextClockWidget;

/**
 * Different styles of clocks. Also acts as a static builder
 */

public enum ClockFace {
    DIGITAL(AlwaysOnScreen.getAppContext().getString(R.string.digital)),
    ANALOG(AlwaysOnScreen.getAppContext().getString(R.string.analog)),
    S7_ANALOG_GREEN(AlwaysOnScreen.getAppContext().getString(R.string.s7_analog_green)),
    S7_ANALOG_BLUE(AlwaysOnScreen.getAppContext().getString(R.string.s7_analog_blue)),
    S7_DIGITAL(AlwaysOnScreen.getAppContext().getString(R.string.s7_digital));
    /**
     * Localized display name, fixed in the locale active when the enum was initialized.
     */
    private String mLabel;

    ClockFace(String label) {
        mLabel = label;
    }

    /**
     * Unknown keys fall back to DIGITAL; a null key throws NullPointerException, as a String
     * switch does on null.
     */
    public static ClockFace fromKey(String key) {
        switch (key) {
            case "digital":
                return DIGITAL;
            case "analog":
                return ANALOG;
            case "s7_analog_green":
                return S7_ANALOG_GREEN;
            case "s7_analog_blue":
                return S7_ANALOG_BLUE;
            case "s7_digital":
                return S7_DIGITAL;
            default:
                return DIGITAL;
        }
    }

    /**
     * Builds a new view with the application context on each call and reads settings at call time,
     * so a rebuilt view picks up changed preferences. A null clockFace throws NullPointerException
     * at the switch.
     */
    public static View createView(ClockFace clockFace, Typeface typeface) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AlwaysOnScreen.getAppContext());
        int clockTextSize;
        switch (clockFace) {
            case DIGITAL:
                TextClockWidget textWidget = new TextClockWidget(AlwaysOnScreen.getAppContext());
                // Without AM/PM the short format is used. The stored font size is scaled by 6,
                // so the default setting of 10 gives a text size of 60.
                textWidget.applyStyle(typeface,
                        !preferences.getBoolean("show_ampm_key", true),
                        preferences.getInt("widget_clock_font_size", 10) * 6,
                        preferences.getInt("widget_clock_color", Color.WHITE));
                return textWidget;
            case ANALOG:
                // The platform analog clock takes none of the size, colour or AM/PM settings, and
                // the typeface argument is not applied.
                return new AnalogClock(AlwaysOnScreen.getAppContext());
            case S7_ANALOG_GREEN:
                // The cast truncates: the default size 10 gives 135, and a size of 7 gives 94.5,
                // stored as 94.
                clockTextSize = (int) (preferences.getInt("widget_clock_font_size", 10) * 13.5F);
                AnalogClockView analogClockView = new AnalogClockView(AlwaysOnScreen.getAppContext());
                analogClockView.initialize(clockTextSize,
                        ResourcesCompat.getDrawable(AlwaysOnScreen.getAppContext().getResources(), R.drawable.s7_dial, null),
                        ResourcesCompat.getDrawable(AlwaysOnScreen.getAppContext().getResources(), R.drawable.s7_hand_hour, null),
                        ResourcesCompat.getDrawable(AlwaysOnScreen.getAppContext().getResources(), R.drawable.s7_hand_minute, null));
                return analogClockView;
            case S7_ANALOG_BLUE:
                clockTextSize = (int) (preferences.getInt("widget_clock_font_size", 10) * 13.5F);
                AnalogClockView analogClockView2 = new AnalogClockView(AlwaysOnScreen.getAppContext());
                // Same as the green face except for the dial drawable; the hour and minute hands
                // are shared.
                analogClockView2.initialize(clockTextSize,
                        ResourcesCompat.getDrawable(AlwaysOnScreen.getAppContext().getResources(), R.drawable.s7_dial_blue, null),
                        ResourcesCompat.getDrawable(AlwaysOnScreen.getAppContext().getResources(), R.drawable.s7_hand_hour, null),
                        ResourcesCompat.getDrawable(AlwaysOnScreen.getAppContext().getResources(), R.drawable.s7_hand_minute, null));
                return analogClockView2;
            case S7_DIGITAL:
                LayoutInflater inflater = (LayoutInflater) AlwaysOnScreen.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the root element's layout parameters are not
                // applied; the cast requires the layout's root to be a DigitalClockS7.
                DigitalClockS7 textClock7 = (DigitalClockS7) inflater.inflate(R.layout.aos_s7_digital_clock, null);
                int color = preferences.getInt("widget_clock_color", Color.WHITE);
                boolean showAmPm = preferences.getBoolean("show_ampm_key", true);
                // Scaled by 12 here rather than 6 or 13.5, so the default 10 gives a text size of
                // 120.
                float textSize = preferences.getInt("widget_clock_font_size", 10) * 12;
                String formatDate = preferences.getString("string_calendar_format", "EEE, d MMM");
                int textColor = preferences.getInt("calendar_widget_color", Color.WHITE);
                boolean enabled = preferences.getBoolean("calendar_widget_enabled", true);
                // The date size is an offset, not a multiple: the default 3 gives 14.
                float dateTextSize = preferences.getInt("calendar_widget_size", 3) + 11;
                textClock7.configure(typeface,
                        textSize,
                        color,
                        showAmPm,
                        enabled,
                        formatDate,
                        textColor,
                        dateTextSize);
                return textClock7;
            default:
                return null;
        }
    }
}
