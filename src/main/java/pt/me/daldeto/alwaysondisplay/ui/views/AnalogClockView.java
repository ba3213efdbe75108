/*
 * Draws an analog clock from three drawables: the dial over the whole view, and the hour and
 * minute hands, each drawn over the whole view and rotated about the centre for the current time.
 * initialize has to run before the view is measured. While attached, a Runnable redraws the view
 * and reposts itself on a Handler for the start of the next minute; detach removes it.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import java.util.Calendar;

public class AnalogClockView extends View {

    private int size;
    private Drawable dial;
    private Drawable hourHand;
    private Drawable minuteHand;
    private Handler handler;
    private Runnable ticker;

    public AnalogClockView(Context context) {
        super(context);
    }

    /**
     * The view is size x size pixels; the hands are drawn pointing to 12 and turned from there.
     */
    public void initialize(int size, Drawable dial, Drawable hourHand, Drawable minuteHand) {
        this.size = size;
        this.dial = dial;
        this.hourHand = hourHand;
        this.minuteHand = minuteHand;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dial.setBounds(0, 0, getWidth(), getHeight());
        dial.draw(canvas);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        // 30 degrees per hour plus half a degree per minute, so 3:30 gives 105
        drawHand(canvas, hourHand, now.get(Calendar.HOUR) * 30 + minute * 0.5f);
        drawHand(canvas, minuteHand, minute * 6);
    }

    private void drawHand(Canvas canvas, Drawable hand, float degrees) {
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
        hand.setBounds(0, 0, getWidth(), getHeight());
        hand.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler = new Handler();
        ticker = () -> {
            invalidate();
            // Run again at the start of the next minute
            Calendar now = Calendar.getInstance();
            handler.postDelayed(ticker, 60 * 1000 - now.get(Calendar.SECOND) * 1000
                    - now.get(Calendar.MILLISECOND));
        };
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(ticker);
    }
}
