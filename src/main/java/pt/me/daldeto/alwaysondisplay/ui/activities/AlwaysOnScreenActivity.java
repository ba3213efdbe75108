/*
 * Full-screen activity that keeps the screen on, shows over the lock screen and hosts a single
 * overlay fragment under a fixed tag. On creation it reuses a fragment restored under that tag or
 * builds a new one, and records itself in the static field read through getInstance. After
 * creation it wakes the screen. On destroy it releases the DisplayController at once and, one
 * second later, sets the controller's state to turned off if it still reads turned on.
 */
package pt.me.daldeto.alwaysondisplay.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.ui.fragments.AlwaysOnScreenFragment;

public class AlwaysOnScreenActivity extends Activity {

    private static AlwaysOnScreenActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // After a configuration change the framework restores the fragment under this tag, so
        // reusing it avoids creating a second overlay.
        Fragment fragment = getFragmentManager().findFragmentByTag(FragmentTag.OVERLAY.getValue());

        if(fragment == null)
            fragment = AlwaysOnScreenFragment.newInstance();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, fragment, FragmentTag.OVERLAY.getValue());
        fragmentTransaction.commit();

        instance = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        acquireScreenWakeLock(this);
    }

    private void acquireScreenWakeLock(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
        // released at once, and FLAG_KEEP_SCREEN_ON then keeps the window lit.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "ScreenOnWakeLock");
        wakeLock.acquire();
        wakeLock.release();

    }
    public static AlwaysOnScreenActivity getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final DisplayController displayController = DisplayController.getInstance();

        // After a short delay, mark the screen as turned off if it is still on
        new Handler().postDelayed(() -> {
            if(displayController.getState() == ScreenEvent.TURNED_ON)
                displayController.setState(ScreenEvent.TURNED_OFF);
        }, 1000);

        // This runs immediately, before the delayed check, which reads the state when it runs
        // rather than now.
        displayController.release(this);

    }

    private enum FragmentTag {
        OVERLAY("overlay");

        private String value;

        FragmentTag(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
