package pt.me.daldeto.alwaysondisplay.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;

/**
 * Started and stopped by the settings. While it runs, the phone's screen going off shows the
 * always-on screen.
 */
public class ScreenOffService extends Service {

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only from TURNED_OFF: not while the screen shows, after a time-out or in pocket mode.
            if (DisplayController.getInstance().getState() == ScreenEvent.TURNED_OFF) {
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
