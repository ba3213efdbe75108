/*
 * Robolectric tests drive the screen services by sending screen-off and screen-on broadcasts
 * through the application, idling the main looper so the receivers run, then checking which
 * activity was started and the state held by the DisplayController singleton. Before each test the
 * app is enabled in default shared preferences. The singleton's state carries from one broadcast
 * to the next within a test, so each case sets it explicitly before sending. Once ScreenOffService
 * is destroyed, a screen-off starts nothing and leaves the state alone.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.util.ProximityController;
import pt.me.daldeto.alwaysondisplay.services.ScreenOffService;
import pt.me.daldeto.alwaysondisplay.services.ScreenOnService;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * shadowApp records the activities and services the app starts; prefs is the default
     * preference file whose keys every test writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        Host.start(80, 0);
        // Without this, every screen-off would show nothing, as the disabled case in
        // screenOffShowsScreen checks.
        prefs.edit().putBoolean("application_enabled", true).commit();
    }

    /**
     * Queued starts are cleared first so the returned intent comes only from this broadcast;
     * idling the main looper delivers the broadcast to registered receivers before returning, and
     * null means nothing was started.
     */
    private Intent screen(String action) {
        shadowApp.clearNextStartedActivities();
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        return shadowApp.getNextStartedActivity();
    }

    private ScreenEvent state() {
        return DisplayController.getInstance().getState();
    }

    /**
     * Formats the wall-clock time a number of minutes from now as HH:mm, the form the
     * inactive-time preferences hold; at 23:59, at(2) gives 00:01, so a window may cross midnight.
     */
    private static String at(int minutes) {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** In the inactive time, also one that passes midnight, a screen-off shows nothing; outside it, the screen. */
    @Test
    public void inactiveTimeShowsNothing() {
        // Created once, so its receiver stays registered across every turn of the loop.
        Robolectric.buildService(ScreenOffService.class).create();
        // start and end in minutes from now, inactive time on, screen shown
        for (int[] period : new int[][]{{-2, 2, 1, 0}, {-2, 2, 0, 1}, {-4, -2, 1, 1}, {-2, -4, 1, 0}, {2, -2, 1, 1}}) {
            // Reset each turn because a shown screen moves the state to TURNED_ON, which would
            // block the next screen-off.
            DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
            prefs.edit().putBoolean("inactive_time_enabled", period[2] == 1).putString("inactive_start_time", at(period[0]))
                    .putString("inactive_end_time", at(period[1])).commit();
            // For {-2, -4, 1, 0} the window runs from 2 minutes ago through midnight to 4 minutes
            // ago and so covers now, showing nothing; for {2, -2, 1, 1} it runs from 2 minutes
            // ahead to 2 minutes back, missing now, so the screen shows.
            assertEquals(period[3] == 1, screen(Intent.ACTION_SCREEN_OFF) != null);
        }
    }

    /** While ScreenOffService runs, the screen going off shows the always-on screen from TURNED_OFF only, while the app is enabled. */
    @Test
    public void screenOffShowsScreen() {
        // Keeps the controller so the service can be inspected and destroyed later.
        ServiceController<ScreenOffService> service = Robolectric.buildService(ScreenOffService.class).create();
        assertEquals(AlwaysOnScreenActivity.class.getName(),
                screen(Intent.ACTION_SCREEN_OFF).getComponent().getClassName());
        assertEquals(ScreenEvent.TURNED_ON, state());
        // Each of these states makes the broadcast start nothing and leaves the state as it was.
        for (ScreenEvent other : new ScreenEvent[]{ScreenEvent.TURNED_ON, ScreenEvent.SERVICE_TIMEOUT, ScreenEvent.POCKET_MODE}) {
            DisplayController.getInstance().setState(other);
            assertNull(screen(Intent.ACTION_SCREEN_OFF));
            assertEquals(other, state());
        }
        DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
        // With the app disabled, the screen-off starts nothing and the service stops itself rather
        // than being stopped from outside.
        prefs.edit().putBoolean("application_enabled", false).commit();
        assertNull(screen(Intent.ACTION_SCREEN_OFF));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After destroy no receiver answers: nothing starts and TURNED_OFF stays.
        service.destroy();
        assertNull(screen(Intent.ACTION_SCREEN_OFF));
        assertEquals(ScreenEvent.TURNED_OFF, state());
    }

    /** After the time-out ScreenOnService keeps proximity listening; screen on stops it and re-arms screen-off. */
    @Test
    public void screenOnAfterTimeout() {
        // The ten-second idle below reaches SERVICE_TIMEOUT with this turn_off_after value.
        prefs.edit().putBoolean("proximity_wake", true)
                .putString("turn_off_after", "10").commit();
        // Registering a proximity sensor on the shadow manager lets hasListener check
        // ProximityController's registration.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        Robolectric.buildService(ScreenOffService.class).create();
        // Built from the intent the screen-off started, so the activity runs with that intent.
        ActivityController<AlwaysOnScreenActivity> shown = Robolectric.buildActivity(AlwaysOnScreenActivity.class,
                screen(Intent.ACTION_SCREEN_OFF)).setup();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(ScreenEvent.SERVICE_TIMEOUT, state());
        shown.pause();
        // Robolectric only records started services, so ScreenOnService is built by hand from the
        // recorded intent.
        ScreenOnService service = Robolectric.buildService(ScreenOnService.class, shadowApp.getNextStartedService())
                .create().get();
        // Even with the activity destroyed, the proximity listener stays registered.
        shown.stop().destroy();
        assertTrue(sensors.hasListener(ProximityController.getInstance(), sensor));
        // Screen-on while TURNED_ON changes nothing: the listener stays and the service keeps
        // running.
        DisplayController.getInstance().setState(ScreenEvent.TURNED_ON);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(ScreenEvent.TURNED_ON, state());
        assertTrue(sensors.hasListener(ProximityController.getInstance(), sensor));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // From SERVICE_TIMEOUT, screen-on sets TURNED_OFF, drops the listener and stops the
        // service; the screen-off after that shows the screen again.
        DisplayController.getInstance().setState(ScreenEvent.SERVICE_TIMEOUT);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(ScreenEvent.TURNED_OFF, state());
        assertFalse(sensors.hasListener(ProximityController.getInstance(), sensor));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(screen(Intent.ACTION_SCREEN_OFF));
        assertEquals(ScreenEvent.TURNED_ON, state());
    }
}
