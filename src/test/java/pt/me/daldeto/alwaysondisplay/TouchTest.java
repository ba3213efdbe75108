/*
 * Robolectric tests feed synthetic MotionEvents into the always-on screen's root layout and check
 * what the gesture preferences make happen: the activity finishing, started intents, camera flash
 * mode, the app-enabled flag and the DisplayController state. show() builds the activity and sets
 * TURNED_ON. gesture() turns an offset into a double tap or a swipe starting at (500, 500), after
 * sleeping a given time, with event times taken from SystemClock.uptimeMillis. Swipes are named
 * for the finger's direction: negative dy is up, positive dx is right.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.*;
import android.content.*;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.util.FlashController;
import pt.me.daldeto.alwaysondisplay.services.ScreenOffService;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private Application app;
    private SharedPreferences p;
    private Activity screen;

    @Before
    public void setUp() {
        // The fields are set after Host.start in every test.
        Host.start(80, 0);
        app = RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void show() {
        screen = Robolectric.buildActivity(AlwaysOnScreenActivity.class).setup().get();
        DisplayController.getInstance().setState(ScreenEvent.TURNED_ON);
    }

    /**
     * Offsets are added to (500, 500), so every gesture starts at the same point; down is the
     * gesture's start time, at the event's time, with meta state 0.
     */
    private void touch(int action, long down, long at, float dx, float dy) {
        screen.findViewById(R.id.alwayson_display_relative_layout)
                .dispatchTouchEvent(obtain(down, at, action, 500 + dx, 500 + dy, 0));
    }

    /**
     * A zero offset gives a double tap: DOWN at t, UP at t+50, DOWN and UP at t+100. Otherwise it
     * gives a swipe: DOWN at t, MOVE halfway at t+50, UP at the full offset at t+150. For example,
     * (0, -400) moves to y 300 and then to y 100, an upward swipe.
     */
    private void gesture(long wait, float dx, float dy) throws Exception {
        Thread.sleep(wait);
        long t = SystemClock.uptimeMillis();
        boolean tap = dx == 0 && dy == 0;
        touch(ACTION_DOWN, t, t, 0, 0);
        touch(tap ? ACTION_UP : ACTION_MOVE, t, t + 50, dx / 2, dy / 2);
        if (tap) touch(ACTION_DOWN, t + 100, t + 100, 0, 0);
        touch(ACTION_UP, tap ? t + 100 : t, t + 150, dx, dy);
    }

    /** A double tap dismisses the screen by default. */
    @Test
    public void doubleTapDismisses() throws Exception {
        show();
        // The double tap uses default preferences only.
        gesture(710, 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(ScreenEvent.TURNED_OFF, DisplayController.getInstance().getState());
    }

    /** None, flashlight (the camera let go when off), camera, dismiss-and-turn-off (the next screen-off shows nothing). */
    @Test
    public void gestureActions() throws Exception {
        // Registers camera 0 so Camera.open(0) succeeds for the flashlight and for the checks
        // below.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        p.edit().putString("swipe_up_action", "flashlight").putString("swipe_down_action", "camera")
                .putString("long_press_action", "dismiss_deactivate").putBoolean("application_enabled", true).commit();
        ScreenOffService service = Robolectric.buildService(ScreenOffService.class).create().get();
        show();
        // No action is set for a right swipe, so this gesture does nothing.
        gesture(710, 400, 0);
        gesture(710, 0, -400);
        assertEquals("torch", Camera.open(0).getParameters().getFlashMode());
        // Read before the torch goes off so that, afterwards, this same camera can be checked as
        // released.
        Camera torch = ReflectionHelpers.getField(FlashController.getInstance(), "camera");
        gesture(710, 0, -400);
        assertEquals("off", Camera.open(0).getParameters().getFlashMode());
        assertTrue(shadowOf(torch).isReleased());
        // The flashlight leaves the screen shown and starts no activity.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The camera action starts an image-capture intent and finishes the screen.
        gesture(710, 0, 400);
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
        Thread.sleep(710);
        long t = SystemClock.uptimeMillis();
        // A DOWN with no UP while the looper idles 1000 ms makes a long press, whose action writes
        // application_enabled false and sets TURNED_OFF.
        touch(ACTION_DOWN, t, t, 0, 0);
        ShadowLooper.idleMainLooper(1000);
        assertFalse(p.getBoolean("application_enabled", true));
        assertEquals(ScreenEvent.TURNED_OFF, DisplayController.getInstance().getState());
        // The next screen-off starts nothing, and the service has stopped itself.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Each swipe, named for the finger's direction, opens its app; a missing app or a quick swipe does not. */
    @Test
    public void swipesOpenTheirOwnApps() throws Exception {
        String[] keys = {"swipe_left_action", "swipe_right_action", "swipe_down_action", "swipe_up_action"};
        // Pairs moves[2i], moves[2i+1] as the offset for keys[i]: left (-400, 0), right (400, 0),
        // down (0, 400), up (0, -400).
        float[] moves = {-400, 0, 400, 0, 0, 400, 0, -400};
        // The app for an action is stored under open_app_action followed by that action's key;
        // com.gone has no launcher activity, so the double tap starts nothing and keeps the
        // screen.
        SharedPreferences.Editor e = p.edit().putString("double_tap_action", "app")
                .putString("open_app_actiondouble_tap_action", "com.gone");
        for (String key : keys) {
            // Each key gets a package com.<key> with a Main activity holding a MAIN/LAUNCHER
            // filter, so its launch intent resolves.
            ComponentName main = new ComponentName("com." + key, "com." + key + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
            e.putString(key, "app").putString("open_app_action" + key, "com." + key);
        }
        e.commit();
        show();
        gesture(710, 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        for (int i = 0; i < 4; i++) {
            gesture(710, moves[2 * i], moves[2 * i + 1]);
            assertEquals("com." + keys[i], shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        }
        // The swipes have left the screen finishing.
        assertTrue(screen.isFinishing());
        // A swipe sent with no wait after the last gesture starts nothing.
        gesture(0, 0, -400);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
