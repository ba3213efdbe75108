/*
 * Subclass of MaterialCalendarView set up through configure. configure passes today's date to setSelectedDate and
 * sets a dp-based width with wrapping height. It applies the selection color and switches paging
 * and selection mode together from one flag: single selection with paging, none without.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Calendar;

public class CalendarWidget extends MaterialCalendarView {

    public CalendarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure(int size, int color, boolean paging) {
        setSelectedDate(Calendar.getInstance().getTime());
        ViewGroup.LayoutParams params = getLayoutParams();

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // size is in dp and is converted to pixels for the display; for example, 300 at density
        // 2.0 gives 600 px.
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        setLayoutParams(params);

        setSelectionColor(color);
        if (!paging) {
            setPagingEnabled(false);
            setSelectionMode(SELECTION_MODE_NONE);
        } else {
            setPagingEnabled(true);
            setSelectionMode(SELECTION_MODE_SINGLE);
        }
        setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        // The superclass attach logic runs only while VISIBLE; GONE only disables the view and
        // INVISIBLE does neither.
        switch (getVisibility()) {
            case VISIBLE:
                super.onAttachedToWindow();
                setEnabled(true);
                break;
            case GONE:
                setEnabled(false);
                break;
        }
    }
}
