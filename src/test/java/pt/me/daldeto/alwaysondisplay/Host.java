/*
 * Test support shared by the test classes, with methods that stand in for the phone. It swaps the
 * back key's behaviour through a Robolectric shadow and fakes the store's billing binder. It also
 * sends the sticky battery broadcast, sets the system brightness, installs packages and clicks
 * preference rows. start also clears static singletons by reflection, so every test begins from
 * the same state. start should run first in a test, before any activity or service is built,
 * because those read the binder, the battery, the brightness and the statics when they are
 * created.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.Widget;
import pt.me.daldeto.alwaysondisplay.domain_model.util.FlashController;
import pt.me.daldeto.alwaysondisplay.domain_model.util.ProximityController;
import pt.me.daldeto.alwaysondisplay.domain_model.util.WakeLocks;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;
import pt.me.daldeto.alwaysondisplay.ui.activities.SettingsActivity;
import pt.me.daldeto.applist.ApplicationListPreference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone plays: the store's billing binder, the sticky battery broadcast, the
 * system brightness and the back key (registered in robolectric.properties); and the static state
 * that lives on between tests, set back to a new start.
 */
public class Host {

    /** Robolectric's Activity.onBackPressed only finishes; a phone pops the fragment back stack first. */
    @Implements(Activity.class)
    public static class PhoneBack extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands behind.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected void onBackPressed() {
            // popBackStackImmediate returns true when an entry was popped. So back from a pushed
            // sub-screen returns to the previous screen, and the activity finishes only when
            // nothing is left to pop.
            if (!real.getFragmentManager().popBackStackImmediate()) {
                real.finish();
            }
        }
    }

    /**
     * Test-only store that answers that the app was bought: the one way a purchase succeeds.
     */
    public static class PaidStore extends StoreBillingService {
        public PaidStore(Application app) {
            super(app);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // The base answer is kept and only its item list is replaced, so a purchase query
            // lists the single product "always_on_display_support" as owned.
            Bundle result = super.getPurchases(apiVersion, packageName, type, token);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                    new ArrayList<>(Collections.singletonList("always_on_display_support")));
            return result;
        }
    }

    /**
     * This is a free start: the plain store is bound and has_pro_version is not written.
     */
    public static void start(int batteryLevel, int plugged) {
        start(batteryLevel, plugged, false);
    }

    /**
     * A paid start also stores has_pro_version, as the store's answer does once the settings bind it.
     */
    public static void start(int batteryLevel, int plugged, boolean paid) {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow returns the fake store only for a bind intent that matches this action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // A later call with the same intent replaces this binding, which is how PurchaseTest
        // installs its recording store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"),
                paid ? new PaidStore(app) : new StoreBillingService(app));
        if (paid) {
            // commit writes synchronously, so the flag is already visible when the first activity
            // reads preferences.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("has_pro_version", true).commit();
        }
        battery(batteryLevel, plugged);
        // Automatic mode and level 120 form the baseline that the screen tests expect to get back
        // after the screen closes.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        // These statics outlive a test. Without resetting them, a previous test's controller, wake
        // lock, cached app list or LocalBroadcastManager, which holds receivers registered with
        // the old application, would carry over.
        DisplayController.instance = null;
        SettingsActivity.billingService = null;
        set(ProximityController.class, "instance", null, null);
        set(FlashController.class, "instance", null, null);
        set(WakeLocks.class, "wakeLock", null, null);
        set(AlwaysOnScreenActivity.class, "instance", null, null);
        set(ApplicationListPreference.class, "cachedApps", null, null);
        set(LocalBroadcastManager.class, "mInstance", null, null);
        // Each Widget's defaultIndex is set back to its ordinal as a long; for example, the
        // constant with ordinal 2 gets 2L.
        for (Widget widget : Widget.values()) {
            set(Widget.class, "defaultIndex", widget, (long) widget.ordinal());
        }
    }

    /** Installs an app on the phone; a null label leaves it unnamed. */
    public static void install(String packageName, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is used as given, so a styled CharSequence keeps its spans.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Clicks the row of a settings screen as the user does. */
    public static void click(PreferenceFragment screen, String key) {
        // The rows are matched by identity with the Preference object at each list position, and
        // the item is clicked at that position. If no row matches, nothing is clicked and no error
        // is raised.
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling lets the click's fragment transaction or dialog finish before the caller
        // continues.
        ShadowLooper.idleMainLooper();
    }

    public static void battery(int level, int plugged) {
        // The broadcast is sticky, so receivers registered later still get the latest level and
        // plug state; a plugged value of 0 means the phone is not charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * Passing a null target sets a static field. Any reflection failure becomes an AssertionError,
     * so the test fails and shows the cause.
     */
    public static void set(Class<?> type, String name, Object target, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
