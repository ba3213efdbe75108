/*
 * Describes the four screen widgets, each with a layout id, a display label and a preference key
 * holding its position. getIndex and setIndex read and write that position in default
 * SharedPreferences. isEnabled reads a per-widget on/off flag, and getSortedValues orders the
 * widgets by their stored positions. Labels come from string resources through AlwaysOnScreen's
 * app context when the enum loads.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.state;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;

/**
 * Determines the "state" of a widget. Also acts as a static builder.
 */
public enum Widget {
    CLOCK(R.id.clock_layout, 0, AlwaysOnScreen.getAppContext().getString(R.string.clock_widget), "clock_index"),
    CALENDAR(R.id.calendar_layout, 1, AlwaysOnScreen.getAppContext().getString(R.string.calendar_widget), "calendar_index"),
    NOTIFICATION(R.id.notification_grid_view, 2, AlwaysOnScreen.getAppContext().getString(R.string.notifications), "notifications_index"),
    BATTERY_INFORMATION(R.id.battery_widget, 3, AlwaysOnScreen.getAppContext().getString(R.string.battery_widget), "battery_information_index");
    private int layoutId;
    private String prefKey;
    /**
     * Fallback position when none is stored; starts as 0 to 3 in declaration order and is
     * overwritten by setIndex.
     */
    private long defaultIndex;
    private String label;

    Widget(int layoutId, long defaultIndex, String label, String prefKey) {
        this.layoutId = layoutId;
        this.defaultIndex = defaultIndex;
        this.label = label;
        this.prefKey = prefKey;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public long getIndex() {
        return PreferenceManager.getDefaultSharedPreferences(AlwaysOnScreen.getAppContext())
                .getLong(prefKey, defaultIndex);
    }

    public void setIndex(long index) {
        PreferenceManager.getDefaultSharedPreferences(AlwaysOnScreen.getAppContext()).edit().putLong(prefKey, index).apply();
        // The fallback also changes on the shared enum constant, so it holds the last set index
        // for the rest of the process even if the stored key is later removed.
        this.defaultIndex = index;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AlwaysOnScreen.getAppContext());
        // Identifies the widget by comparing its label with freshly resolved strings;
        // notifications default to off, the others to on, and an unmatched label gives false.
        if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.clock_widget)))
            return preferences.getBoolean("clock_widget_enabled", true);
        else if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.calendar_widget)))
            return preferences.getBoolean("calendar_widget_enabled", true);
        else if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.notifications)))
            return preferences.getBoolean("notifications_enabled", false);
        else if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.battery_widget)))
            return preferences.getBoolean("battery_information_enabled", true);
        return false;
    }

    public static Widget fromLabel(String label) {
        if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.clock_widget))) {
            return CLOCK;
        } else if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.calendar_widget))) {
            return CALENDAR;
        } else if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.notifications))) {
            return NOTIFICATION;
        } else if (label.equals(AlwaysOnScreen.getAppContext().getString(R.string.battery_widget))) {
            return BATTERY_INFORMATION;
        }
        // Returns null for a label matching none of the four; a null label throws
        // NullPointerException.
        return null;
    }

    /**
     * Orders by ascending stored position: stored CLOCK 2, CALENDAR 0, NOTIFICATION 1,
     * BATTERY_INFORMATION 3 gives CALENDAR, NOTIFICATION, CLOCK, BATTERY_INFORMATION. Each
     * comparison reads preferences anew.
     */
    public static ArrayList<Widget> getSortedValues() {
        // values() returns a fresh array, so sorting this list view does not reorder the enum
        // itself.
        List<Widget> widgets = Arrays.asList(values());
        Collections.sort(widgets, new Comparator<Widget>() {
            @Override
            public int compare(Widget o1, Widget o2) {
                return compareIndex(o1, o2);
            }

            public int compareIndex(Widget o1, Widget o2) {
                return o1.getIndex() > o2.getIndex() ? 1 : -1;
            }
        });
        // Copied because the Arrays.asList view has a fixed size; the ArrayList can be added to or
        // removed from.
        return new ArrayList<>(widgets);
    }
}
