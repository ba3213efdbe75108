package pt.me.daldeto.alwaysondisplay.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.util.ProximityController;

/**
 * Runs after the turn-off delay has closed the always-on screen and keeps proximity wake
 * listening. When the phone's screen comes on, the state goes back to TURNED_OFF so that the next
 * screen-off shows the always-on screen again.
 */
public class ScreenOnService extends Service {

    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DisplayController.getInstance().getState() == ScreenEvent.SERVICE_TIMEOUT) {
                DisplayController.getInstance().setState(ScreenEvent.TURNED_OFF);
                ProximityController.getInstance().stopListening();
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // a wave over the sensor brings the always-on screen back
        ProximityController.getInstance().startProximity();
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
