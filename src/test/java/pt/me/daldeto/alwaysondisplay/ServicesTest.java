package pt.me.daldeto.alwaysondisplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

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

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void setUp() {
        Host.start(80, 0);
    }

    private Intent screen(String action) {
        shadowApp.clearNextStartedActivities();
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
        return shadowApp.getNextStartedActivity();
    }

    private ScreenEvent state() {
        return DisplayController.getInstance().getState();
    }

    /** Job 33: while ScreenOffService runs, the screen going off shows the always-on screen from TURNED_OFF only. */
    @Test
    public void screenOffShowsScreen() {
        ServiceController<ScreenOffService> service = Robolectric.buildService(ScreenOffService.class).create();
        assertEquals(AlwaysOnScreenActivity.class.getName(),
                screen(Intent.ACTION_SCREEN_OFF).getComponent().getClassName());
        assertEquals(ScreenEvent.TURNED_ON, state());
        for (ScreenEvent other : new ScreenEvent[]{ScreenEvent.TURNED_ON, ScreenEvent.SERVICE_TIMEOUT, ScreenEvent.POCKET_MODE}) {
            DisplayController.getInstance().setState(other);
            assertNull(screen(Intent.ACTION_SCREEN_OFF));
            assertEquals(other, state());
        }
        DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
        service.destroy();
        assertNull(screen(Intent.ACTION_SCREEN_OFF));
        assertEquals(ScreenEvent.TURNED_OFF, state());
    }

    /** Job 34: ScreenOnService keeps proximity listening; screen on after the time-out stops it and re-arms screen-off. */
    @Test
    public void screenOnAfterTimeout() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("proximity_wake", true).commit();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        Robolectric.buildService(ScreenOffService.class).create();
        DisplayController.getInstance().setState(ScreenEvent.TURNED_ON);
        ScreenOnService service = Robolectric.buildService(ScreenOnService.class).create().get();
        assertTrue(sensors.hasListener(ProximityController.getInstance(), sensor));
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(ScreenEvent.TURNED_ON, state());
        assertTrue(sensors.hasListener(ProximityController.getInstance(), sensor));
        assertFalse(shadowOf(service).isStoppedBySelf());
        DisplayController.getInstance().setState(ScreenEvent.SERVICE_TIMEOUT);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(ScreenEvent.TURNED_OFF, state());
        assertFalse(sensors.hasListener(ProximityController.getInstance(), sensor));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(screen(Intent.ACTION_SCREEN_OFF));
        assertEquals(ScreenEvent.TURNED_ON, state());
    }
}
