/*
 * Turns touches on a view into user-configured actions. onTouch hands every event to a
 * GestureDetector. Its inner listener maps double taps, long presses and four fling directions to
 * preference keys, reads the chosen action name from default SharedPreferences and passes it to
 * performAction. All gestures share one timestamp, so an action within 700 ms of the previous one,
 * or of construction, is dropped.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.gesture;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.util.AppUtils;
import pt.me.daldeto.alwaysondisplay.domain_model.util.FlashController;

public class TouchHandler implements View.OnTouchListener {
    private final GestureDetector detector;
    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Time in ms of the last completed action, or of construction; read and written by
     * performAction's cooldown check.
     */
    private long lastActionTime;

    public TouchHandler(Context context) {
        this.context = context;
        detector = new GestureDetector(context, new SwipeListener());
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Starting the clock here means gestures in the first 700 ms after the handler is created
        // do nothing.
        lastActionTime = System.currentTimeMillis();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return detector.onTouchEvent(motionEvent);
    }


    private final class SwipeListener
            extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true claims the down event; with false the view would stop receiving the
            // rest of the gesture, and no tap, press or fling would be detected.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            String action = prefs.getString("double_tap_action", "dismiss");
            return performAction(action, "double_tap_action");
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

            String action = prefs.getString("long_press_action", "none");
            // onLongPress has no return value, so performAction's result is discarded.
            performAction(action, "long_press_action");
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {

            // A fling is tried as horizontal when vertical travel stays under 250 px, and, when
            // that gives no swipe, as vertical when horizontal travel stays under 250 px.
            // Either way it needs over 120 px of travel and over 200 px/s of speed.
            if (Math.abs(motionEvent.getY()
                    - motionEvent2.getY()) < 250) {

                // Example: a touch from (300, 500) to (150, 520) at velocityX -800 has vertical
                // travel 20, leftward travel 150 and speed 800, so it is read as a left swipe.
                if (motionEvent.getX() - motionEvent2.getX() > 120
                        && Math.abs(velocityX) > 200) { // right to left swipe
                    // Each swipe is named for the finger's direction, as up and down are, and
                    // passes the key whose action it read, which is also the key suffix used to
                    // look up the app to open.
                    String action = prefs.getString("swipe_left_action",
                            "none");
                    return performAction(action, "swipe_left_action");
                } else if (motionEvent2.getX() - motionEvent.getX() > 120
                        && Math.abs(velocityX) > 200) { //  left to right swipe
                    String action = prefs.getString("swipe_right_action",
                            "none");
                    return performAction(action, "swipe_right_action");
                }
            }
            // Reached when vertical travel was 250 px or more, or when the horizontal test found
            // no swipe; screen y grows downward, so end y minus start y over 120 is a downward
            // swipe.
            if (Math.abs(motionEvent.getX() - motionEvent2.getX()) < 250) {
                if (motionEvent2.getY()
                        - motionEvent.getY() > 120
                        && Math.abs(velocityY) > 200) {

                    String action = prefs.getString("swipe_down_action", "none");
                    return performAction(action, "swipe_down_action");
                } else if (motionEvent.getY()
                        - motionEvent2.getY() > 120
                        && Math.abs(velocityY) > 200) {
                    String action = prefs.getString("swipe_up_action", "none");
                    return performAction(action, "swipe_up_action");
                }
            }
            return false;
        }

        /**
         * Runs one named action and returns whether it counts as handled; pref is the gesture's
         * preference key, reused to find the app for the "app" action.
         */
        private boolean performAction(String action, String pref) {

            // With the last action at 1000 ms, a gesture at 1500 ms gives 1700 > 1500 and is
            // ignored, while one at 1800 ms proceeds.
            if (lastActionTime + 700 > System.currentTimeMillis())
                return false;
            try {
                boolean ret = false;
                switch (action) {
                    case "none":
                        ret = true;
                        break;
                    case "dismiss":
                        AlwaysOnScreen.finishScreenActivity();
                        DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
                        ret = true;
                        break;
                    case "dismiss_deactivate":
                        AlwaysOnScreen.finishScreenActivity();
                        prefs.edit().putBoolean("application_enabled",
                                false).apply(); // turn off the app
                        DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
                        ret = true;
                        break;
                    case "flashlight":
                        // forceOff is false, so each use toggles the torch.
                        FlashController.getInstance().setTorch(false);
                        ret = true;
                        break;
                    case "camera":
                        Intent secureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // NEW_TASK is needed to start an activity from a context that is not an
                        // Activity.
                        secureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AlwaysOnScreen.finishScreenActivity();
                        context.startActivity(secureIntent);
                        ret = true;
                        break;
                    case "app":
                        // The names are joined with no separator, e.g.
                        // "open_app_actionswipe_up_action"; an unset key gives the empty string.
                        String appName = prefs.getString("open_app_action" + pref, "");
                        // The screen closes only when the launch reports success; ret stays false
                        // here either way.
                        if (AppUtils.launchApp(context, appName)) {
                            AlwaysOnScreen.finishScreenActivity();
                        }
                        break;
                    default:
                        break;
                }
                // Unknown names and the "app" case still reset the cooldown, but a thrown
                // exception skips this line, so a failed action starts no new 700 ms wait.
                lastActionTime = System.currentTimeMillis();
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
