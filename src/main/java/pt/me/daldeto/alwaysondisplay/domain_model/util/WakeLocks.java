/*
 * Holds one shared proximity screen-off wake lock that turns the screen off while the sensor is
 * covered. acquire creates it only when it is absent, and release frees and clears it, so repeated
 * calls do nothing.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.util;

import android.content.Context;
import android.os.PowerManager;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;

public class WakeLocks {
    private static PowerManager.WakeLock wakeLock = null;

    public static void acquire(){
        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager) AlwaysOnScreen.getAppContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "wakeLock");
            wakeLock.acquire();
        }
    }

    public static void release(){
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
