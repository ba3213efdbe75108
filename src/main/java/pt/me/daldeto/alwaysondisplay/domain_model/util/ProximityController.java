/*
 * Uses the proximity sensor for two preference-driven features. The first wakes the always-on
 * screen with a hand wave while DisplayController reports SERVICE_TIMEOUT. The second is pocket
 * mode, which sets POCKET_MODE when the sensor is covered and wakes the device when it is
 * uncovered. startProximity and startPocketMode register this object as the listener,
 * onSensorChanged reads and sets the shared DisplayController state, and stopListening, stop and
 * shutdown unregister it.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.services.ScreenOnService;

public class ProximityController implements SensorEventListener {

    private static ProximityController instance;

    private SensorManager sensorManager;

    private Sensor proximitySensor;

    private PowerManager.WakeLock wakeLock;

    private final Context context;

    /**
     * A wave counts only if requiredChanges near/far crossings happen within windowMillis of the
     * last reset.
     */
    private final int windowMillis = 2000;

    private final int requiredChanges = 3;

    private long lastEventTime = 0;

    /**
     * Only changeCount has an explicit initializer; lastValue and maxRange start at 0 as field
     * defaults.
     */
    private float lastValue, maxRange, changeCount = 0;

    private final SharedPreferences prefs;

    private boolean pocketMode = false;

    public static ProximityController getInstance() {
        if (instance == null) {
            instance = new ProximityController();
        }
        return instance;
    }

    public ProximityController() {
        context = AlwaysOnScreen.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * In pocket mode the listener stays registered so covering the sensor is still detected, and
     * while the state is SERVICE_TIMEOUT so that waving still wakes the screen.
     */
    public void stopListening() {
        if (!pocketMode && DisplayController.getInstance().getState() != ScreenEvent.SERVICE_TIMEOUT) {
            if (sensorManager != null && proximitySensor != null) {
                sensorManager.unregisterListener(this, proximitySensor);
            }
        }
    }

    /**
     * Unlike stopListening, this ignores pocket mode. It still keeps the listener and
     * ScreenOnService running while the state is SERVICE_TIMEOUT, and it releases the wake locks
     * either way.
     */
    public void stop() {
        WakeLocks.release();
        if (sensorManager != null && proximitySensor != null) {
            if (DisplayController.getInstance().getState() != ScreenEvent.SERVICE_TIMEOUT) {
                sensorManager.unregisterListener(this, proximitySensor);
                context.stopService(new Intent(context, ScreenOnService.class));
            }
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Releases everything regardless of state, then forces TURNED_OFF and tells DisplayController
     * to stop listening.
     */
    public void shutdown() {
        WakeLocks.release();
        if (sensorManager != null && proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
            context.stopService(new Intent(context, ScreenOnService.class));
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
        DisplayController.getInstance().stopListening();
    }

    /**
     * maxRange is cached because onSensorChanged treats a reading equal to it as far and any other
     * reading as near.
     */
    public void startProximity() {
        if (prefs.getBoolean("proximity_wake", false)) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (proximitySensor != null)
                maxRange = proximitySensor.getMaximumRange();
        }
    }

    public void startPocketMode() {
        if (prefs.getBoolean("pocket_mode", true)) {
            // Only Samsung devices and devices below Lollipop use the listener; the others rely on
            // the WakeLocks proximity screen-off lock.
            if (Build.MANUFACTURER.toLowerCase().equals("samsung")
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                pocketMode = true;
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                sensorManager.registerListener(this, proximitySensor, 10000);
            } else {
                pocketMode = false;
                WakeLocks.acquire();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (DisplayController.getInstance().getState() == ScreenEvent.SERVICE_TIMEOUT
                && prefs.getBoolean("proximity_wake", false)) {
            //ScreenOn service is up then use proximity sensor to ignite screen
            if (lastEventTime + windowMillis < System.currentTimeMillis()) {
                //reset
                lastEventTime = System.currentTimeMillis();
                // When the window has lapsed, the event only starts a new count from its reading.
                changeCount = 0;
                lastValue = event.values[0];
            } else if ((event.values[0] != maxRange && lastValue == maxRange) || (event.values[0] == maxRange && lastValue != maxRange)) {
                // Example: readings far, near, far, near within 2000 ms give three crossings after
                // the reset reading, which shows the screen and sets TURNED_ON. Two different near
                // readings in a row do not count.
                changeCount++;
                lastValue = event.values[0];
                if (changeCount == requiredChanges) {
                    AlwaysOnScreen.showScreenActivity();
                    lastEventTime = System.currentTimeMillis();
                    changeCount = 0;
                    DisplayController.getInstance().setState(ScreenEvent.TURNED_ON);
                }
            }
        } else if (pocketMode) {
            // Pocket mode check
            if (event.values[0] <= 0 && DisplayController.getInstance().getState() != ScreenEvent.POCKET_MODE) {
                // A reading of 0 or less counts as covered; the state is set only once, not on
                // every event.
                DisplayController.getInstance().setState(ScreenEvent.POCKET_MODE);
            } else if (event.values[0] > 0 && DisplayController.getInstance().getState() == ScreenEvent.POCKET_MODE) {
                // Uncovering sets TURNED_OFF at once. 500 ms later, on the current thread's
                // looper, a full wake lock that also wakes the device is taken.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // the lock taken at an earlier uncovering is let go before it is replaced
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
                        // Not reference counted, so one release in stop, shutdown or the next
                        // uncovering frees it.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire();
                    }
                }, 500);
                DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
            }
        }
    }
}
