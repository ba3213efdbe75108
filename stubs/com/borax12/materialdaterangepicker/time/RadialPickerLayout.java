// Stand-in for borax12's MaterialDateRangePicker RadialPickerLayout: the platform time picker, one for
// the start and one for the end of the range.
package com.borax12.materialdaterangepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
