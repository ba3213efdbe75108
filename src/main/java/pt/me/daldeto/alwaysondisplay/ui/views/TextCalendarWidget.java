/*
 * A TextView that shows the current date in a caller-supplied SimpleDateFormat pattern and
 * refreshes it at each midnight. applyStyle has to set the pattern before the view is attached
 * while visible. Attaching starts a Handler Runnable that formats with the pattern immediately and
 * then reposts itself for the next midnight, until detach removes it and sets the flag.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TextCalendarWidget extends TextView {

    private Handler handler;
    private Runnable ticker;
    private String format;
    private boolean detached = false;

    public TextCalendarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyStyle(Typeface typeface, float size, int color, String format) {
        this.format = format;
        setTypeface(typeface);
        // The size is in millimetres, not sp.
        setTextSize(TypedValue.COMPLEX_UNIT_MM, size);
        setTextColor(color);
        setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        // INVISIBLE matches neither case, so such a view neither starts the ticker nor calls
        // super.onAttachedToWindow.
        switch (getVisibility()) {
            case VISIBLE:
                setEnabled(true);
                detached = false;
                super.onAttachedToWindow();
                handler = new Handler();
                ticker = new Runnable() {
                    @Override
                    public void run() {
                        if (detached){
                            return;
                        }
                        Calendar calendar = Calendar.getInstance();
                        Date today = calendar.getTime();
                        SimpleDateFormat sFormat = new SimpleDateFormat(format);
                        // Next run at the coming midnight
                        calendar.add(Calendar.DATE, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        long when = calendar.getTimeInMillis();
                        // The delay runs from now to the next local midnight; at 22:30 it is about
                        // 5,400,000 ms.
                        long diff = when - System.currentTimeMillis();
                        // The text is formatted from the instant read before the calendar was
                        // moved forward, so it shows today's date.
                        setText(sFormat.format(today));
                        handler.postDelayed(this, diff);
                    }
                };
                ticker.run();
                break;
            case GONE:
                setEnabled(false);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending midnight run is removed, so a reattach starts only its own new ticker.
        detached = true;
        if (handler != null) {
            handler.removeCallbacks(ticker);
        }
    }

}
