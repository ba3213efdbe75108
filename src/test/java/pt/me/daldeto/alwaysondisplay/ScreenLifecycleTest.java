/*
 * Tests of how AlwaysOnScreenActivity starts, runs and closes. They cover the inactive time, alarm
 * broadcasts, pocket mode by manufacturer, the release of receivers, timers and brightness on
 * close, and the handling of failures. setUp resets the host and registers a proximity sensor that
 * each test can drive with sense. Time is advanced only by idling the main looper, not by waiting.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.util.ProximityController;
import pt.me.daldeto.alwaysondisplay.domain_model.util.WakeLocks;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleTest {

    /**
     * JUnit builds a new instance for each test, so these fields refer to that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowSensorManager sensors;
    private Sensor sensor;

    @Before
    public void setUp() {
        Host.start(80, 0);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // The sensor is added before any screen is shown, so the screen can find it when it
        // starts.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(sensor);
    }

    private ActivityController<AlwaysOnScreenActivity> show() {
        return Robolectric.buildActivity(AlwaysOnScreenActivity.class).setup();
    }

    private void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private void sense(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{value}).setTimestamp(1).build());
    }

    /** At inactive_start_time the screen closes and proximity and the controller stop. */
    @Test
    public void inactiveTimeClosesScreen() {
        // The start time is formatted to the minute from now plus 180000 ms. After truncation it
        // falls between 120 and 180 seconds ahead, so the screen is still open at 90 seconds and
        // closed by 180.
        prefs.edit().putBoolean("inactive_time_enabled", true).putBoolean("proximity_wake", true)
                .putString("inactive_start_time", new SimpleDateFormat("HH:mm")
                        .format(new Date(System.currentTimeMillis() + 180000))).commit();
        AlwaysOnScreenActivity activity = show().get();
        // The state is forced to TURNED_ON so that the close can be seen turning it to TURNED_OFF.
        DisplayController.getInstance().setState(ScreenEvent.TURNED_ON);
        assertTrue(sensors.hasListener(ProximityController.getInstance(), sensor));
        idle(90);
        assertFalse(activity.isFinishing());
        idle(90);
        assertTrue(activity.isFinishing());
        assertEquals(ScreenEvent.TURNED_OFF, DisplayController.getInstance().getState());
        assertFalse(sensors.hasListener(ProximityController.getInstance(), sensor));
        RelativeLayout layout = activity.findViewById(R.id.alwayson_display_relative_layout);
        int gravity = layout.getGravity();
        // A further 60 seconds with no change in gravity shows that the movement timer stopped
        // when the screen closed.
        idle(60);
        assertEquals(gravity, layout.getGravity());
    }
    /** An alarm broadcast of the listed clock apps closes the screen; other actions do not. */
    @Test
    public void alarmClosesScreen() {
        AlwaysOnScreenActivity activity = show().get();
        // An action not on the list is ignored, while the deskclock alert closes the screen.
        app.sendBroadcast(new Intent("com.example.clock.ALARM_ALERT"));
        idle(1);
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        idle(1);
        assertTrue(activity.isFinishing());
    }

    /** On Samsung a covered sensor sets POCKET_MODE and uncovering wakes the phone, holding one lock. */
    @Test
    public void pocketModeOnSamsung() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        show();
        // A value of 0 means the sensor is covered, which gives POCKET_MODE; 5 means uncovered,
        // which gives TURNED_OFF. The one-second idle lets the screen take its wake lock.
        sense(0);
        assertEquals(ScreenEvent.POCKET_MODE, DisplayController.getInstance().getState());
        sense(5);
        assertEquals(ScreenEvent.TURNED_OFF, DisplayController.getInstance().getState());
        idle(1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(lock, "mFlags"));
        // On this path the proximity wake lock in WakeLocks is never taken.
        assertNull(ReflectionHelpers.getStaticField(WakeLocks.class, "wakeLock"));
        // A second cover and uncover must release the first lock and hold a new one, so only one
        // is held at a time.
        sense(0);
        sense(5);
        idle(1);
        assertFalse(lock.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Elsewhere the proximity wake lock is taken and the sensor is left alone. */
    @Test
    public void pocketModeElsewhere() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        show();
        // On other makers the proximity screen-off lock is held, and ProximityController listens
        // to no sensor at all.
        PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakeLocks.class, "wakeLock");
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertFalse(sensors.hasListener(ProximityController.getInstance()));
    }

    /** Closing the screen unregisters its receivers, stops its timers and restores brightness. */
    @Test
    public void closingReleases() {
        // Each of these settings makes the screen register a receiver or schedule a timer, so
        // closing has something to release.
        prefs.edit().putBoolean("inactive_time_enabled", true).putBoolean("notifications_enabled", true)
                .putString("turn_off_after", "60").putInt("screen_brightness", 30).putString("clock_type", "s7_digital").commit();
        ActivityController<AlwaysOnScreenActivity> screen = show();
        Intent alarm = new Intent("com.android.deskclock.ALARM_ALERT");
        assertTrue(shadowOf(app).hasReceiverForIntent(alarm));
        assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        screen.pause().stop().destroy();
        idle(1);
        assertFalse(shadowOf(app).hasReceiverForIntent(alarm));
        // sendBroadcast returns false when no receiver matched, so the "notifications" receiver
        // must be gone.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("notifications")));
        // A next scheduled time of Duration.ZERO means the main looper has no pending task, so
        // every timer was removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // These are the brightness level and mode set by Host.start.
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
    }

    /** A failure while setting up shows app_crashed and closes; an uncaught exception is reported, closes and ends the app. */
    @Test
    public void failuresCloseScreen() {
        // A turn_off_after value that is not a number makes setup fail: the screen shows
        // app_crashed and finishes.
        prefs.edit().putString("turn_off_after", "one minute").commit();
        assertTrue(show().get().isFinishing());
        assertEquals(app.getString(R.string.app_crashed), ShadowToast.getTextOfLatestToast());
        // "-1" is accepted, so this screen stays open and can be closed by the uncaught exception
        // below.
        prefs.edit().putString("turn_off_after", "-1").commit();
        ShadowLog.clear();
        AlwaysOnScreenActivity activity = show().get();
        assertFalse(activity.isFinishing());
        Throwable[] ended = new Throwable[1];
        // The recording handler is installed first. app.onCreate then installs the app's own
        // handler, which must pass exceptions on to this one.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> ended[0] = x);
        app.onCreate(); // as on a phone, where the system's handler is set before the app starts
        RuntimeException e = new RuntimeException("boom");
        // The app's handler must finish the screen, log the same throwable under the
        // "FirebaseCrash" tag, and hand it on to the previous handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), e);
        assertTrue(activity.isFinishing());
        assertSame(e, ShadowLog.getLogsForTag("FirebaseCrash").get(0).throwable);
        assertSame(e, ended[0]);
    }
}
