/*
 * Robolectric tests of the behaviour settings screen. Each test opens SettingsActivity, moves into
 * the behaviour sub-screen and works its rows through list dialogs, buttons, a row switch and a
 * two-clock time picker. It then checks the stored preferences, row states, and the services and
 * activities that were started or stopped. setUp only seeds Host and fetches the default
 * preferences, so each test stores its preconditions before calling open.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.BatteryManager;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import pt.me.daldeto.alwaysondisplay.services.ScreenOffService;
import pt.me.daldeto.alwaysondisplay.ui.activities.SettingsActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BehaviourTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private PreferenceFragment screen;

    @Before
    public void setUp() {
        Host.start(60, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * screen is read again after the click because the behaviour screen takes over the container.
     */
    private void open() {
        FragmentManager fragments = Robolectric.buildActivity(SettingsActivity.class).setup().get().getFragmentManager();
        screen = (PreferenceFragment) fragments.findFragmentById(R.id.preferences_container);
        click("personalize_behaviour");
        screen = (PreferenceFragment) fragments.findFragmentById(R.id.preferences_container);
    }

    private void click(String key) {
        Host.click(screen, key);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Chooses by position in the open dialog's list, not by value; a null view is enough for the
     * click.
     */
    private void pick(String key, int item) {
        click(key);
        dialog().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the view tree depth-first in child order, so the pickers come back in layout order:
     * start time, then end time.
     */
    private static List<TimePicker> pickers(View view, List<TimePicker> found) {
        if (view instanceof RadialPickerLayout) {
            found.add((TimePicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Numbers are not padded, so a stored 07:05 reads as 7:5.
     */
    private static String time(TimePicker picker) {
        return picker.getHour() + ":" + picker.getMinute();
    }

    /** A delay enables proximity wake; never unchecks and disables it. */
    @Test
    public void turnOffDelaySetsProximityWake() {
        open();
        CheckBoxPreference wake = (CheckBoxPreference) screen.findPreference("proximity_wake");
        assertFalse(wake.isEnabled());
        // Item 2 stores "30" and enables proximity wake; going back to item 0 disables and
        // unchecks the row and clears the stored value.
        pick("turn_off_after", 2);
        assertEquals("30", prefs.getString("turn_off_after", null));
        assertTrue(wake.isEnabled());
        click("proximity_wake");
        assertTrue(prefs.getBoolean("proximity_wake", false));
        pick("turn_off_after", 0);
        assertFalse(wake.isEnabled() || wake.isChecked() || prefs.getBoolean("proximity_wake", true));
    }

    /** Always starts ScreenOffService; plugged-in / not-plugged-in follow the charging state. */
    @Test
    public void activationConditionFollowsCharging() {
        // The app has to be enabled for a condition to start anything, and the started-service
        // queue is cleared so only the picks count.
        prefs.edit().putBoolean("application_enabled", true).commit();
        open();
        ShadowApplication shadow = shadowOf(app);
        shadow.clearStartedServices();
        int ac = BatteryManager.BATTERY_PLUGGED_AC;
        // Each row is {item, plug state, 1 if ScreenOffService should start}. Item 0 starts it
        // even on the charger, item 1 only when plugged in and item 2 only when unplugged, and a
        // mismatch stops it. Exactly one start or one stop is expected per pick.
        for (int[] c : new int[][]{{1, 0, 0}, {2, ac, 0}, {1, ac, 1}, {2, 0, 1}, {0, ac, 1}}) {
            Host.battery(60, c[1]);
            pick("application_state", c[0]);
            Intent started = shadow.getNextStartedService();
            Intent stopped = shadow.getNextStoppedService();
            assertEquals(ScreenOffService.class.getName(), (c[2] == 1 ? started : stopped).getComponent().getClassName());
            assertNull(c[2] == 1 ? stopped : started);
        }
    }

    /** Without the plugin a click asks to install it; no unchecks, yes opens its store page. */
    @Test
    public void backlightAsksToInstallPlugin() {
        open();
        click("button_backlight");
        // Declining leaves both the row and the stored value unchecked; accepting opens the
        // plugin's store page.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(((CheckBoxPreference) screen.findPreference("button_backlight")).isChecked());
        assertFalse(prefs.getBoolean("button_backlight", true));
        click("button_backlight");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pt.me.daldeto.alwaysonscreenplugin", store.getDataString());
    }

    /**
     * Finds the inactive-time row's position in the list and builds its view to reach the switch
     * inside it.
     */
    private Switch inactiveSwitch() {
        ListView list = screen.getView().findViewById(android.R.id.list);
        int i = 0;
        while (list.getItemAtPosition(i) != screen.findPreference("inactive_time_enabled")) {
            i++;
        }
        return list.getAdapter().getView(i, null, list).findViewById(R.id.switchWidget);
    }

    /** The switch turns the inactive time on and off; a tap opens the picker at the stored times and keeps the switch; the pair is stored and shown. */
    @Test
    public void inactiveTimeIsPickedAndStored() {
        prefs.edit().putString("inactive_start_time", "07:05").putString("inactive_end_time", "22:30").commit();
        open();
        // The switch is not focusable, and tapping it alone turns inactive time on; tapping the
        // row afterwards keeps it on and opens the time dialog.
        assertFalse(inactiveSwitch().isFocusable());
        inactiveSwitch().performClick();
        assertTrue(prefs.getBoolean("inactive_time_enabled", false));
        click("inactive_time_enabled");
        assertTrue(prefs.getBoolean("inactive_time_enabled", false));
        List<TimePicker> pickers = pickers(dialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals("7:5", time(pickers.get(0)));
        assertEquals("22:30", time(pickers.get(1)));
        // Saving stores both times zero-padded, shows them as "start - end" in the summary, and
        // leaves the switch on.
        pickers.get(0).setHour(9);
        pickers.get(0).setMinute(3);
        pickers.get(1).setHour(23);
        pickers.get(1).setMinute(45);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("09:03", prefs.getString("inactive_start_time", null));
        assertEquals("23:45", prefs.getString("inactive_end_time", null));
        assertEquals("09:03 - 23:45", screen.findPreference("inactive_time_enabled").getSummary());
        assertTrue(inactiveSwitch().isChecked());
        inactiveSwitch().performClick();
        assertFalse(prefs.getBoolean("inactive_time_enabled", true));
    }

    /** A disabled app starts nothing; an installed plugin asks nothing; times default to 12:00-18:00. */
    @Test
    public void otherBranchesAndDefaults() {
        // With the plugin installed, the backlight click opens no new dialog and stores true. With
        // application_enabled unset, picking conditions starts and stops nothing.
        Host.install("pt.me.daldeto.alwaysonscreenplugin", null, 0);
        open();
        shadowOf(app).clearStartedServices();
        pick("application_state", 2);
        pick("application_state", 0);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
        AlertDialog last = dialog();
        click("button_backlight");
        assertSame(last, dialog());
        assertTrue(prefs.getBoolean("button_backlight", false));
        assertEquals("12:00 - 18:00", screen.findPreference("inactive_time_enabled").getSummary());
        click("inactive_time_enabled");
        List<TimePicker> pickers = pickers(dialog().getWindow().getDecorView(), new ArrayList<>());
        assertEquals("12:0", time(pickers.get(0)));
        assertEquals("18:0", time(pickers.get(1)));
    }
}
