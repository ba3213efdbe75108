// Stand-in for kobakei's Android-RateThisApp: counts starts and days since install and, once both reach
// the criteria, asks the user to rate the app on the store.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String INSTALL_DATE = "install_date";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String OPT_OUT = "opt_out";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static Config config = new Config(7, 10);

    /** Days since install and number of starts after which the dialog shows. */
    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    /** Call on each start: stores the install date the first time and counts the start. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(INSTALL_DATE)) {
            editor.putLong(INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /** Shows the rate dialog when the criteria are met and the user has not opted out. */
    public static boolean showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = prefs(context);
        long days = (System.currentTimeMillis() - prefs.getLong(INSTALL_DATE, System.currentTimeMillis()))
            / DAY_MILLIS;
        if (prefs.getBoolean(OPT_OUT, false) || days < config.installDays
            || prefs.getInt(LAUNCH_TIMES, 0) < config.launchTimes) {
            return false;
        }
        new AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setMessage("If you enjoy this app, please rate it on the store. Thanks for your support!")
            .setPositiveButton("Rate now", (dialog, which) -> {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
                optOut(context);
            })
            .setNeutralButton("Later", (dialog, which) -> restart(context))
            .setNegativeButton("No, thanks", (dialog, which) -> optOut(context))
            .setOnCancelListener(dialog -> restart(context))
            .show();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(OPT_OUT, true).apply();
    }

    /** Starts a new period: the dialog shows again once the criteria are met anew. */
    private static void restart(Context context) {
        prefs(context).edit().putLong(INSTALL_DATE, System.currentTimeMillis()).putInt(LAUNCH_TIMES, 0).apply();
    }
}
