// Stand-in for borax12's MaterialDateRangePicker TimePickerDialog: picks a start and an end time in one
// dialog and hands both to the listener on OK.
package com.borax12.materialdaterangepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int hourOfDayEnd, int minuteEnd);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private int endHour;
    private int endMinute;
    private boolean is24HourMode;
    private boolean themeDark;
    private String title;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hour, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hour = hour;
        dialog.minute = minute;
        dialog.endHour = hour;
        dialog.endMinute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    public void setEndTime(int hour, int minute) {
        endHour = hour;
        endMinute = minute;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThemeDark(boolean themeDark) {
        this.themeDark = themeDark;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeDark
            ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
        LinearLayout layout = new LinearLayout(builder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Both platform TimePickers sit stacked on one scrolling page under plain "Start" and
        // "End" labels. The library instead puts start and end on two tabs of its own radial
        // clock.
        final RadialPickerLayout start = addPicker(layout, "Start", hour, minute);
        final RadialPickerLayout end = addPicker(layout, "End", endHour, endMinute);
        ScrollView scroll = new ScrollView(builder.getContext());
        scroll.addView(layout);
        return builder.setTitle(title)
            .setView(scroll)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onTimeSet(start,
                start.getHour(), start.getMinute(), end.getHour(), end.getMinute()))
            .create();
    }

    private RadialPickerLayout addPicker(LinearLayout layout, String label, int hour, int minute) {
        TextView text = new TextView(layout.getContext());
        text.setText(label);
        layout.addView(text);
        RadialPickerLayout picker = new RadialPickerLayout(layout.getContext());
        picker.setIs24HourView(is24HourMode);
        picker.setHour(hour);
        picker.setMinute(minute);
        layout.addView(picker);
        return picker;
    }
}
