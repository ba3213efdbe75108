/*
 * Application subclass that stores the application context in a static field at startup and offers
 * static helpers that relaunch the app, open the always-on screen activity or finish it. onCreate
 * must run before any helper, since each one reads the stored context.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.classes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.crash.FirebaseCrash;

import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;

public class AlwaysOnScreen extends Application {

    /**
     * Set once in onCreate and null until then, so calling the getter or any helper earlier throws
     * a NullPointerException.
     */
    private static Context appContext;

    @Override
    public void onCreate() {

        super.onCreate();

        appContext = getApplicationContext();

        // Every uncaught exception is reported and the screen activity is closed so it does not
        // stay on screen; then the handler set before this one ends the app.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            FirebaseCrash.report(e);
            finishScreenActivity();
            e.printStackTrace();
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        });
    }

    public static Context getAppContext() {
        return AlwaysOnScreen.appContext;
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context, not from an
     * activity; CLEAR_TOP drops any activities above an existing instance.
     */
    public static void restartApp() {
        final Intent intent = getAppContext().getPackageManager()
                .getLaunchIntentForPackage(getAppContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Closes only the instance that AlwaysOnScreenActivity.getInstance reports; a null result
     * means there is nothing to close.
     */
    public static void finishScreenActivity() {
        AlwaysOnScreenActivity screenActivity = AlwaysOnScreenActivity.getInstance();
        if (screenActivity != null) {
            screenActivity.finish();
        }
    }

    public static void showScreenActivity() {
        Intent screenActivity = new Intent(appContext, AlwaysOnScreenActivity.class);
        screenActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screenActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(screenActivity);
    }
}
