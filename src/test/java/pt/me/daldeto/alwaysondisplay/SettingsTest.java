/*
 * Robolectric tests of SettingsActivity build it through its full lifecycle, then check the
 * default shared preferences, the activity and service starts Robolectric records, and the
 * fragment on top. Helpers find that fragment in preferences_container, or else in the content
 * view, and click preference rows by key through the fragment's ListView. A compatibility change
 * is disabled in setUp and the overrides are cleared in tearDown, so it holds within each test
 * only. started() drains the queue of started activities, so tests clear or drain it before the
 * starts they check.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.compat.Compatibility;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.services.ScreenOffService;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;
import pt.me.daldeto.alwaysondisplay.ui.activities.SettingsActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** A phone with targetSdkVersion 28 calls no listener with a null key on clear() (change 119147584). */
    @Before
    public void setUp() {
        Host.start(80, 0);
        // The first set holds enabled change ids and the second disabled ones, so this single
        // change is off.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), Collections.singleton(119147584L)));
    }

    @After
    public void tearDown() {
        Compatibility.clearOverrides();
    }

    private SettingsActivity start() {
        // setup() runs create, start, post-create, resume and visible, so the fragments are
        // attached and laid out when the activity is returned.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Drains every queued start in order; an intent with a component is named by its class, an
     * implicit one by action, a space and data, which reads "null" when there is no data.
     */
    private List<String> started() {
        List<String> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            list.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData());
        }
        return list;
    }

    /**
     * preferences_container is checked first; when it holds nothing, as on the pro start in
     * paidVersion, the fragment in the content view is used.
     */
    private Fragment top(SettingsActivity a) {
        Fragment f = a.getFragmentManager().findFragmentById(R.id.preferences_container);
        return f != null ? f : a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private ListView list(SettingsActivity a) {
        return top(a).getView().findViewById(android.R.id.list);
    }

    /**
     * Every row must hold a Preference; each row whose key matches is clicked, and an unknown key
     * clicks nothing. Idling afterwards runs the fragment changes and dialogs the click posted.
     */
    private void click(SettingsActivity a, String key) {
        ListView list = list(a);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** First start stores defaults, notification apps, asks for access, shows General with the ad. */
    @Test
    public void firstStart() {
        // Two plain apps and one flagged as system are installed; the expected set below keeps the
        // two plain ones, the app itself and com.android.server.telecom, but not com.android.sys.
        Host.install("com.a.mail", null, 0);
        Host.install("com.b.chat", null, 0);
        Host.install("com.android.sys", null, ApplicationInfo.FLAG_SYSTEM);
        SettingsActivity a = start();
        // Each boolean is read with the opposite fallback, so passing proves the key was written
        // false, not merely absent.
        assertFalse(prefs.getBoolean("first_run", true));
        assertFalse(prefs.getBoolean("force_english", true));
        assertEquals("digital", prefs.getString("clock_type", null));
        assertEquals("-1", prefs.getString("turn_off_after", null));
        assertEquals("dismiss", prefs.getString("double_tap_action", null));
        assertEquals(new HashSet<>(Arrays.asList(app.getPackageName(), "com.a.mail", "com.b.chat",
                "com.android.server.telecom")), prefs.getStringSet("notification_apps", null));
        // Notification access is asked for by an implicit intent with no data.
        assertTrue(started().contains("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS null"));
        assertTrue(top(a) instanceof SettingsActivity.GeneralFragment);
        assertNotNull(a.findViewById(R.id.adView));
        // The key is written as false rather than left out.
        assertTrue(prefs.contains("has_pro_version"));
        assertFalse(prefs.getBoolean("has_pro_version", true));
    }

    /** The enable switch starts ScreenOffService; the next start shows it on, and off stops it. */
    @Test
    public void enableSwitch() {
        Switch s = top(start()).getView().findViewById(R.id.switchWidget);
        // Cleared so the next started service comes from this click.
        shadowOf(app).clearStartedServices();
        s.performClick();
        assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A fresh activity reads the stored flag, so its switch shows checked; clicking it again
        // writes false and stops the service.
        s = top(start()).getView().findViewById(R.id.switchWidget);
        assertTrue(s.isChecked());
        s.performClick();
        assertFalse(prefs.getBoolean("application_enabled", true));
        assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The General rows open Appearance, Behaviour and Gestures; Up and back return. */
    @Test
    public void navigation() {
        SettingsActivity a = start();
        click(a, "personalize_appearance");
        assertTrue(top(a) instanceof SettingsActivity.AppearanceFragment);
        // The mask tests only the Up flag, which is set on a sub-screen and cleared again on
        // General.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Up arrives as the home menu item, the same path a tap on the action bar takes.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(top(a) instanceof SettingsActivity.GeneralFragment);
        click(a, "personalize_behaviour");
        assertTrue(top(a) instanceof SettingsActivity.BehaviourFragment);
        // Back from Behaviour must return to General, or the Gestures row would not be found
        // below.
        a.onBackPressed();
        click(a, "personalize_gestures");
        assertTrue(top(a) instanceof SettingsActivity.GesturesFragment);
        a.onBackPressed();
        assertTrue(top(a) instanceof SettingsActivity.GeneralFragment);
        assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Back at General the activity stays open.
        assertFalse(a.isFinishing());
    }

    /** Reset's Cancel keeps the preferences, OK clears them all and restarts the app. */
    @Test
    public void resetPreferences() {
        SettingsActivity a = start();
        shadowOf(app).clearNextStartedActivities();
        click(a, "reset_preferences");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the defaults stored and starts nothing.
        ShadowLooper.idleMainLooper();
        assertEquals("digital", prefs.getString("clock_type", null));
        assertTrue(started().isEmpty());
        click(a, "reset_preferences");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK empties the preference file and restarts SettingsActivity as the only started
        // activity.
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(Arrays.asList(SettingsActivity.class.getName()), started());
    }

    /** The uninstall row asks to uninstall the app's own package. */
    @Test
    public void uninstall() {
        SettingsActivity a = start();
        shadowOf(app).clearNextStartedActivities();
        click(a, "uninstall_app");
        // The data is a package URI naming the app's own package.
        assertEquals(Arrays.asList(Intent.ACTION_UNINSTALL_PACKAGE + " package:" + app.getPackageName()), started());
    }

    /** The Preview menu item shows the always-on screen and sets the state TURNED_ON. */
    @Test
    public void preview() {
        SettingsActivity a = start();
        shadowOf(app).clearNextStartedActivities();
        // Only AlwaysOnScreenActivity is started.
        shadowOf(a).clickMenuItem(R.id.preview_app);
        assertEquals(Arrays.asList(AlwaysOnScreenActivity.class.getName()), started());
        assertEquals(ScreenEvent.TURNED_ON, DisplayController.getInstance().getState());
    }

    /** Changing force_english or preferences_separator restarts the app; then the list has separators. */
    @Test
    public void restartOnChange() {
        SettingsActivity a = start();
        // The default list has no divider.
        assertNull(list(a).getDivider());
        shadowOf(app).clearNextStartedActivities();
        // Each toggle writes true and starts SettingsActivity once; started() drains between the
        // checks, so the second check sees only the second restart.
        click(a, "force_english");
        assertTrue(prefs.getBoolean("force_english", false));
        assertEquals(Arrays.asList(SettingsActivity.class.getName()), started());
        click(a, "preferences_separator");
        assertTrue(prefs.getBoolean("preferences_separator", false));
        assertEquals(Arrays.asList(SettingsActivity.class.getName()), started());
        // A new activity built after the change shows a divider.
        assertNotNull(list(start()).getDivider());
    }

    /** With the install date 2 days back, the third start shows the rate dialog, once. */
    @Test
    public void ratePrompt() {
        // The install date lives in its own RateThisApp preference file, set two days back.
        app.getSharedPreferences("RateThisApp", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        start();
        start();
        // The shown-dialog list grows over the whole test, so a size of one below means the first
        // two starts showed none.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Rate now", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    /** A later start keeps the chosen notification apps and asks for notification access no more. */
    @Test
    public void laterStart() {
        start();
        // The choice is narrowed to one app and a new app is installed before the second start.
        prefs.edit().putStringSet("notification_apps", Collections.singleton("com.a.mail")).commit();
        Host.install("com.b.chat", null, 0);
        shadowOf(app).clearNextStartedActivities();
        start();
        assertFalse(started().contains("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS null"));
        // The set is not rebuilt from the installed apps on a later start.
        assertEquals(Collections.singleton("com.a.mail"), prefs.getStringSet("notification_apps", null));
    }

    /** The store's bought answer sets has_pro_version; a pro start shows no ad and opens rows in the content. */
    @Test
    public void paidVersion() {
        // Host.start is called again with an extra true; the test expects has_pro_version to come
        // out true.
        Host.start(80, 0, true);
        // Removed so the value must come from this first start, not from a leftover.
        prefs.edit().remove("has_pro_version").commit();
        start();
        assertTrue(prefs.getBoolean("has_pro_version", false));
        // The second start reads the stored flag: no ad view, and a row replaces the content view
        // instead of preferences_container.
        SettingsActivity a = start();
        assertNull(a.findViewById(R.id.adView));
        click(a, "personalize_gestures");
        assertTrue(a.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsActivity.GesturesFragment);
    }
}
