/*
 * Tests of how AlwaysOnScreenActivity applies its settings. They cover brightness, orientation,
 * font, clock face, calendar, battery display, widget order, movement, the time-out and waking by
 * a proximity wave. setUp resets the host, and each test writes preferences before show builds and
 * resumes the screen. The static helpers read the layout back through view ids. timeOut and wave
 * share the sensors and sensor fields, so wave can only be used after timeOut.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.services.ScreenOnService;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;
import pt.me.daldeto.alwaysondisplay.ui.views.*;

import static android.provider.Settings.System.*;
import static android.widget.RelativeLayout.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Application app;
    private SharedPreferences p;
    private ContentResolver cr;
    private SensorManager sensors;
    private Sensor sensor;

    @Before
    public void setUp() {
        Host.start(80, 0);
        app = RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
        cr = app.getContentResolver();
    }

    private static ActivityController<AlwaysOnScreenActivity> show() {
        return Robolectric.buildActivity(AlwaysOnScreenActivity.class).setup();
    }

    /**
     * Only the vertical bits are kept, so horizontal gravity does not affect the comparisons.
     */
    private static int gravity(Activity a) {
        return ((RelativeLayout) a.findViewById(R.id.alwayson_display_relative_layout)).getGravity()
                & Gravity.VERTICAL_GRAVITY_MASK;
    }

    /**
     * getRules holds, for each verb, either RelativeLayout.TRUE for a boolean rule or the id of
     * the anchor view.
     */
    private static int rule(Activity a, int id, int verb) {
        return ((RelativeLayout.LayoutParams) a.findViewById(id).getLayoutParams()).getRules()[verb];
    }

    private static View clock(Activity a) {
        return ((ViewGroup) a.findViewById(R.id.clock_layout)).getChildAt(0);
    }

    private static Typeface font(Activity a) {
        return ((TextView) a.findViewById(R.id.battery_percentage)).getTypeface();
    }

    /** The screen applies the settings and the widgets' order. */
    @Test
    public void showingAppliesSettings() throws Exception {
        // The battery is set before the screen is shown, so the sticky broadcast gives it 12% from
        // the start.
        Host.battery(12, 0);
        // Worked order: battery index 0, clock 1, calendar 2 and notifications 3. The battery
        // widget is aligned to the top, the clock goes below it, and the calendar goes below the
        // clock. The 5% threshold is below 12%, so the screen stays open.
        p.edit().putInt("screen_brightness", 40).putBoolean("landscape_mode", true)
                .putString("aos_initial_position", "top").putString("real_font_family", "serif")
                .putString("clock_type", "analog").putString("calendar_type", "0").putInt("min_battery_turn_off", 5)
                .putInt("low_battery_information_color", 0xFFFF0000).putLong("battery_information_index", 0)
                .putLong("clock_index", 1).putLong("calendar_index", 2).putLong("notifications_index", 3).commit();
        ActivityController<AlwaysOnScreenActivity> c = show();
        Activity a = c.get();
        assertEquals(40, getInt(cr, SCREEN_BRIGHTNESS));
        assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, getInt(cr, SCREEN_BRIGHTNESS_MODE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        assertEquals(Gravity.TOP, gravity(a));
        assertEquals(Typeface.SERIF, font(a));
        assertTrue(clock(a) instanceof AnalogClock);
        assertEquals(VISIBLE, a.findViewById(R.id.calendar_text).getVisibility());
        TextView level = a.findViewById(R.id.battery_percentage);
        // 12% is shown in the low-battery red.
        assertEquals("12%", level.getText().toString());
        assertEquals(0xFFFF0000, level.getCurrentTextColor());
        ImageView icon = a.findViewById(R.id.battery_icon);
        // 12% maps to the 10 icon, and 42% later maps to the 40 icon.
        assertEquals(R.drawable.ic_battery_10_white_36dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Host.battery(42, 0);
        idleMainLooper();
        assertEquals(R.drawable.ic_battery_40_white_36dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(TRUE, rule(a, R.id.battery_widget, ALIGN_PARENT_TOP));
        assertEquals(R.id.battery_widget, rule(a, R.id.clock_layout, BELOW));
        assertEquals(R.id.clock_layout, rule(a, R.id.calendar_layout, BELOW));
        // Closing the screen must put back the brightness level and mode set by Host.start.
        c.pause().stop().destroy();
        assertEquals(120, getInt(cr, SCREEN_BRIGHTNESS));
        assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, getInt(cr, SCREEN_BRIGHTNESS_MODE));
    }

    /**
     * Counts CheckedTextView cells recursively. Each enabled, unchecked day must have white text.
     * A view that is neither a CheckedTextView nor a ViewGroup counts 0.
     */
    private static int days(View view) {
        if (view instanceof CheckedTextView) {
            if (view.isEnabled() && !((CheckedTextView) view).isChecked()) {
                assertEquals(Color.WHITE, ((TextView) view).getCurrentTextColor());
            }
            return 1;
        }
        int count = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += days(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /** The five faces, AM/PM, the calendar widget's readable days, the font asset or a missing one. */
    @Test
    public void facesCalendarAndFonts() {
        // Each key is paired with the view class expected at the same index.
        String[] keys = {"digital", "analog", "s7_analog_green", "s7_analog_blue", "s7_digital"};
        Class<?>[] views = {TextClockWidget.class, AnalogClock.class, AnalogClockView.class,
                AnalogClockView.class, DigitalClockS7.class};
        p.edit().putString("real_font_family", "fonts/DejaVuSerif.ttf").commit();
        for (int i = 0; i < 5; i++) {
            p.edit().putString("clock_type", keys[i]).commit();
            Activity a = show().get();
            assertEquals(views[i], clock(a).getClass());
            // Only s7_digital (i=4) hides the calendar widget. The other faces must show more than
            // 27 day cells.
            assertEquals(i < 4 ? VISIBLE : GONE, a.findViewById(R.id.calendar_widget).getVisibility());
            assertTrue(i == 4 || days(a.findViewById(R.id.calendar_widget)) > 27);
            // The font asset was loaded, so the typeface is neither of the built-in fallbacks.
            assertTrue(font(a) != Typeface.SANS_SERIF && font(a) != Typeface.SERIF);
        }
        for (boolean ampm : new boolean[]{true, false}) {
            p.edit().putString("clock_type", "digital").putBoolean("show_ampm_key", ampm).commit();
            // The 12-hour format contains the "a" marker only when show_ampm_key is on.
            assertEquals(ampm, ((TextClock) clock(show().get())).getFormat12Hour().toString().contains("a"));
        }
        p.edit().putString("real_font_family", "fonts/Missing.ttf").commit();
        // A missing asset falls back to sans serif and rewrites both font preferences.
        assertEquals(Typeface.SANS_SERIF, font(show().get()));
        assertEquals("sans_serif", p.getString("real_font_family", ""));
        assertEquals("sans_serif", p.getString("font_family", ""));
    }

    /** The phone's brightness, charging, no moving, defaults. */
    @Test
    public void phoneBrightnessAndDefaults() throws Exception {
        show().pause().stop().destroy();
        // The phone's own brightness is set to 200 before this screen is shown, so 200 is what the
        // screen must put back.
        putInt(cr, SCREEN_BRIGHTNESS, 200);
        Host.battery(60, 1);
        p.edit().putBoolean("phone_brightness_configuration", true).putBoolean("move_around_the_screen", false).commit();
        ActivityController<AlwaysOnScreenActivity> c = show();
        Activity a = c.get();
        // -1 leaves the window to follow the phone's brightness setting, and the default
        // orientation is portrait.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        ImageView icon = a.findViewById(R.id.battery_icon);
        // A plugged value of 1 selects the charging icon.
        assertEquals(R.drawable.ic_battery_charging_white_36dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Host.battery(60, 0);
        // Ten minutes pass with movement off, so the widgets stay centred, and no service is
        // started.
        idleMainLooper(600000);
        assertEquals(R.drawable.ic_battery_60_white_36dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(Gravity.CENTER_VERTICAL, gravity(a));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        // With the default threshold, 15% finishes the screen.
        Host.battery(15, 0);
        idleMainLooper();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertEquals(200, getInt(cr, SCREEN_BRIGHTNESS));
    }

    /** Every 30 s the widgets move. */
    @Test
    public void movesEvery30Seconds() {
        Activity a = show().get();
        // The widgets cycle from centre to bottom to top and back to centre, one step every 30
        // seconds of looper time.
        for (int g : new int[]{Gravity.CENTER_VERTICAL, Gravity.BOTTOM, Gravity.TOP, Gravity.CENTER_VERTICAL}) {
            assertEquals(g, gravity(a));
            idleMainLooper(30000);
        }
    }

    /**
     * Gives the sensor a maximum range of 5 and a 10-second turn-off delay. After 9900 ms the
     * screen is still open, and the last 100 ms reach the delay; the caller checks the result.
     */
    private ActivityController<AlwaysOnScreenActivity> timeOut() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(5);
        shadowOf(sensors).addSensor(sensor);
        p.edit().putString("turn_off_after", "10").putBoolean("proximity_wake", true).commit();
        ActivityController<AlwaysOnScreenActivity> c = show();
        idleMainLooper(9900);
        assertFalse(c.get().isFinishing());
        idleMainLooper(100);
        return c;
    }

    /**
     * Sends each value as its own event to every listener on the shared sensor.
     */
    private void wave(float... values) {
        for (float v : values) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{v}).build());
        }
    }

    /** The screen times out; a wave brings it back, also after the phone destroyed the screen. */
    @Test
    public void turnOffDelayThenWaveWakes() {
        ActivityController<AlwaysOnScreenActivity> c = timeOut();
        assertTrue(c.get().isFinishing());
        assertEquals(ScreenEvent.SERVICE_TIMEOUT, DisplayController.getInstance().getState());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenOnService.class.getName(), service.getComponent().getClassName());
        // The service is created while the activity is paused, and the activity is destroyed
        // afterwards, as when the phone destroys the screen.
        c.pause();
        Robolectric.buildService(ScreenOnService.class, service).create();
        c.stop().destroy();
        idleMainLooper(3000);
        // With a range of 5, the values go far, near, far, near; this must start the screen again
        // and set TURNED_ON.
        wave(5, 0, 5, 0);
        assertEquals(AlwaysOnScreenActivity.class.getName(), shadowOf(app)
                .getNextStartedActivity().getComponent().getClassName());
        assertEquals(ScreenEvent.TURNED_ON, DisplayController.getInstance().getState());
    }

    /** One-sided or slow waves do not wake. */
    @Test
    public void oneSidedOrSlowWavesDoNotWake() throws Exception {
        timeOut();
        // Far, near, near, near is one-sided, so it must not wake the screen.
        wave(5, 0, 0, 0);
        // A real 2.1-second sleep, not a looper idle, separates this wave from the next one.
        Thread.sleep(2100);
        wave(5, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(ScreenEvent.SERVICE_TIMEOUT, DisplayController.getInstance().getState());
    }
}
