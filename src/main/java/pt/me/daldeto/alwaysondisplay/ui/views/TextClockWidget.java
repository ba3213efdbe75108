/*
 * A TextClock with one style setter: applyStyle sets the typeface, the size in dp and the color,
 * and makes the clock visible; with useShortFormat it also sets h:mm as the 12-hour format.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextClock;

public class TextClockWidget extends TextClock {

    public TextClockWidget(Context context) {
        super(context);
    }

    public void applyStyle(Typeface typeface, boolean useShortFormat, int size, int color) {
        setTypeface(typeface);
        if (useShortFormat) {
            setFormat12Hour("h:mm");
        }
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        setTextColor(color);
        setVisibility(VISIBLE);
    }
}
