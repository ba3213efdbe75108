package pt.me.daldeto.alwaysondisplay.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.util.AppUtils;

/**
 * Started and stopped by the settings. While it runs, the phone's screen going off shows the
 * always-on screen, unless the app is turned off (then it stops itself) or it is the inactive time.
 */
public class ScreenOffService extends Service {

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The inactive period runs from its start to its end time, over midnight when the end
            // comes first (23:00 - 07:00).
            long start = AppUtils.getCalendarTime(prefs.getString("inactive_start_time", "12:00"), false).getTimeInMillis();
            long end = AppUtils.getCalendarTime(prefs.getString("inactive_end_time", "18:00"), false).getTimeInMillis();
            long now = System.currentTimeMillis();
            boolean inactive = prefs.getBoolean("inactive_time_enabled", false)
                    && (start <= end ? now >= start && now < end : now >= start || now < end);
            if (!prefs.getBoolean("application_enabled", false)) {
                // the app was turned off, e.g. by the "dismiss and turn off the app" gesture
                stopSelf();
            } else if (DisplayController.getInstance().getState() == ScreenEvent.TURNED_OFF && !inactive) {
                // Only from TURNED_OFF: not while the screen shows, after a time-out or in pocket
                // mode.
                AlwaysOnScreen.showScreenActivity();
                DisplayController.getInstance().setState(ScreenEvent.TURNED_ON);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
