/*
 * Shows the hour, a smaller minute, an optional AM/PM marker and an optional date, all from the
 * digital_clock_s7 layout. configure has to run before attachment, since it finds the child views
 * and stores the flags and date pattern that the ticker reads. On attach, a Runnable fills the
 * views and reposts itself on a Handler for the start of the next minute. Detach removes the
 * posted run and sets the flag, which ends the loop.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pt.me.daldeto.alwaysondisplay.R;

public class DigitalClockS7 extends RelativeLayout {


    private TextView amPmView;
    private TextView hourView;
    private TextView minuteView;
    private TextView dateView;
    private Handler handler;
    private Runnable ticker;

    private String datePattern;
    private boolean showAmPm;
    private boolean showDate;
    /**
     * Read by the ticker on every run; it is cleared on attach and set on detach.
     */
    private boolean detached = false;

    public DigitalClockS7(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.digital_clock_s7, null);
        addView(view);
    }

    public DigitalClockS7(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.digital_clock_s7, null);
        addView(view);
    }

    public void configure(Typeface typeface, float timeSize, int color, boolean showAmPm, boolean showDate, String datePattern, int dateColor, float dateSize) {
        hourView = (TextView) findViewById(R.id.s7_hour_tv);
        minuteView = (TextView) findViewById(R.id.s7_minute_tv);
        amPmView = (TextView) findViewById(R.id.s7_am_pm);
        dateView = (TextView) findViewById(R.id.s7_date_tv);
        this.showDate = showDate;
        this.datePattern = datePattern;
        this.showAmPm = showAmPm;

        hourView.setTypeface(typeface);
        hourView.setTextColor(color);
        hourView.setTextSize(timeSize);

        minuteView.setTypeface(typeface);
        // Minutes are drawn at about 42% of the hour size; for example, timeSize 60 gives 25.
        minuteView.setTextSize(timeSize / 2.4f);

        // Bottom padding is 80% of the truncated time size in pixels: 60.7 becomes 60 and then 48.
        findViewById(R.id.s7_mini_wrapper).setPadding(0,0,0, (int) ((int) timeSize * 0.8f));

        // The AM/PM view is hidden whenever the device uses 24-hour time, even if showAmPm is set.
        if (showAmPm && !DateFormat.is24HourFormat(getContext())) {
            amPmView.setTypeface(typeface);
        } else {
            amPmView.setVisibility(GONE);
        }

        if (!showDate) {
            dateView.setVisibility(GONE);
        } else {
            // The date is written here once, on one line, using the default locale; after this the
            // ticker rewrites it only during hour 00.
            SimpleDateFormat sFormat = new SimpleDateFormat(datePattern);
            dateView.setText(sFormat.format(Calendar.getInstance().getTime()));
            dateView.setTextColor(dateColor);
            dateView.setTypeface(typeface);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dateSize);
        }
    }

    @Override
    protected void onAttachedToWindow() {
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
                SimpleDateFormat hourFormat;
                Date today = new Date();

                if (DateFormat.is24HourFormat(getContext())) {
                    // "HH" gives two-digit hours from 00 to 23, while "h" gives 1 to 12 without
                    // padding.
                    hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
                } else {
                    hourFormat = new SimpleDateFormat("h", Locale.getDefault());
                }
                String hour = hourFormat.format(today);
                hourView.setText(hour);
                minuteView.setText(new SimpleDateFormat("mm", Locale.getDefault()).format(today));
                invalidate();

                if (showAmPm) {
                    if (!DateFormat.is24HourFormat(getContext())) {
                        amPmView.setText(new SimpleDateFormat("aa", Locale.getDefault()).format(today));
                    }
                }
                if (showDate) {
                    // Refresh the date during the first hour of the day
                    String hourOfDay = new SimpleDateFormat("HH", Locale.getDefault()).format(today);
                    if (hourOfDay.equals("00")) {
                        SimpleDateFormat sDateFormat = new SimpleDateFormat(datePattern);
                        String pureDate = sDateFormat.format(Calendar.getInstance().getTime());
                        // Splits the date after its first comma onto two lines and drops the
                        // spaces that follow the comma, so "Monday, 5 June" becomes "Monday,"
                        // and "5 June"; a date without a comma stays on one line.
                        int commaIndex = pureDate.indexOf(",");
                        dateView.setText(commaIndex < 0 ? pureDate : pureDate.substring(0, commaIndex + 1) + "\n" + pureDate.substring(commaIndex + 1).trim());
                    }
                }
                // Run again at the start of the next minute
                handler.postDelayed(ticker, (60 - Long.valueOf(new SimpleDateFormat("ss", Locale.getDefault()).format(today))) * 1000);
            }
        };
        // Runs once right away so the time shows immediately instead of after the first delay.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The posted ticker is removed, so a quick reattach starts only its own new ticker.
        detached = true;
        handler.removeCallbacks(ticker);
    }
}
