/*
 * Static helpers used across the app: checking whether the device is charging, listing installed
 * apps or package names sorted by label, launching a package, turning "H:mm" text into a Calendar,
 * and checking notification-listener access. The methods share no state, and each reads what it
 * needs from the Context or PackageManager passed in.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.support.v4.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.ApplicationEntry;

public class AppUtils {

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver. The
     * plugged extra defaults to -1, so a missing extra reads as not charging, and wireless
     * charging also returns false here.
     */
    public static boolean isCharging(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Returns entries sorted by label, ignoring case. A system app is kept only when
     * getSysPackages is true and its masked flag equals FLAG_SYSTEM.
     */
    public static List<ApplicationEntry> getInstalledApps(PackageManager pm, boolean getSysPackages) {
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        List<ApplicationEntry> apps = new ArrayList<>();
        // The labels are compared as text, so styled labels sort with the plain ones.
        Collections.sort(packages, (pkgA, pkgB) -> pm.getApplicationLabel(pkgA).toString()
                .compareToIgnoreCase(pm.getApplicationLabel(pkgB).toString()));
        for (ApplicationInfo packageObj : packages) {
            // Example: with flags containing FLAG_SYSTEM and getSysPackages false, this is true &&
            // (false || true), so the entry is skipped. Non-system apps fail the first test and
            // are always kept.
            if ((packageObj.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && ((packageObj.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM || !getSysPackages)) {
                continue;
            }
            apps.add(new ApplicationEntry(pm, packageObj));
        }
        return apps;
    }

    public static List<String> getInstalledPackageNames(PackageManager pm, boolean getSysPackages) {
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        List<String> packagesNames = new ArrayList<>();
        // Same case-insensitive label order as getInstalledApps, written as an anonymous
        // comparator whose helper does the comparison.
        Collections.sort(packages, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo pkgA, ApplicationInfo pkgB) {
                return compareLabels(pkgA, pkgB);
            }

            public int compareLabels(ApplicationInfo pkgA, ApplicationInfo pkgB) {
                return pm.getApplicationLabel(pkgA).toString()
                        .compareToIgnoreCase(pm.getApplicationLabel(pkgB).toString());
            }

        });
        for (ApplicationInfo packageObj : packages) {
            // Same filter as in getInstalledApps, but only the package name of each kept entry is
            // collected.
            if ((packageObj.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && ((packageObj.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM || !getSysPackages)) {
                continue;
            }
            packagesNames.add(packageObj.packageName);
        }
        return packagesNames;
    }

    /**
     * Returns false when the package has no launch intent or when starting it throws. It returns
     * true only after startActivity returns.
     */
    public static boolean launchApp(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            } else {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hours come before the first colon and minutes after it; text without a colon or with
     * non-digits throws. Seconds and milliseconds keep the current time's values. For an alarm, a
     * time already past today moves one day ahead: at 22:00, "07:30" gives 07:30 tomorrow, while
     * "23:00" stays today.
     */
    public static Calendar getCalendarTime(String time, boolean isAlarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        String timeString[] = time.split(":");
        int hours = Integer.parseInt(timeString[0]);
        int minutes = Integer.parseInt(timeString[1]);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        if (isAlarm && calendar.getTime().getTime() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar;
    }

    /**
     * True only when this app's package is among the enabled notification listener packages.
     */
    public static boolean hasNotificationAccess(Context context) {
        String pkgName = context.getPackageName();
        final Set<String> notificationListeners = NotificationManagerCompat.getEnabledListenerPackages(context);
        return notificationListeners.contains(pkgName);
    }
}
