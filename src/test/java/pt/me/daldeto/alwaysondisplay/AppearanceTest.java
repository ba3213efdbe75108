/*
 * Robolectric tests of the appearance settings screen. Each test builds SettingsActivity, opens
 * the appearance sub-screen and drives its rows as a user would. It then checks the stored
 * preferences, row summaries and enabled states, and which activity was started. open has to run
 * first in each test, since it sets the activity, fragment and preferences fields that the helpers
 * use. Free runs expect paid choices to be refused and InAppPurchaseActivity started. The last
 * tests follow the data out into AlwaysOnScreenActivity's layout and into the preferences file on
 * disk.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.TreeSet;

import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;
import pt.me.daldeto.alwaysondisplay.ui.activities.ApplicationListActivity;
import pt.me.daldeto.alwaysondisplay.ui.activities.InAppPurchaseActivity;
import pt.me.daldeto.alwaysondisplay.ui.activities.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {

    /**
     * This is the class name started() returns when a refused choice opens the purchase screen.
     */
    private static final String BUY = InAppPurchaseActivity.class.getName();
    private SettingsActivity a;
    private PreferenceFragment f;
    private SharedPreferences p;
    private DragListView d;

    /**
     * Builds the settings activity and moves into the appearance screen. f is read again after the
     * click because the appearance screen becomes the top fragment. The loop afterwards empties
     * the started-activity queue, so started() in a test only sees what that test caused.
     */
    private void open(boolean pro) {
        Host.start(80, 0, pro);
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        p = PreferenceManager.getDefaultSharedPreferences(a);
        f = (PreferenceFragment) top();
        click("personalize_appearance");
        f = (PreferenceFragment) top();
        while (shadowOf(a).getNextStartedActivity() != null) ;
    }

    /**
     * Idles the main looper first so that pending fragment transactions have run. It then looks in
     * preferences_container and falls back to android.R.id.content when that holds no fragment.
     */
    private Fragment top() {
        ShadowLooper.idleMainLooper();
        Fragment x = a.getFragmentManager().findFragmentById(R.id.preferences_container);
        return x != null ? x : a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference row(String key) {
        return f.findPreference(key);
    }

    /**
     * performClick needs the screen the row is in; idling afterwards lets the dialogs and
     * listeners posted by the click run before the test checks anything.
     */
    private void click(String key) {
        row(key).performClick(f.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Chooses by value, not by position: the row's ListPreference turns the value into its index
     * in the open dialog's list.
     */
    private void pick(String key, String value) {
        click(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) row(key)).findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next started activity off the queue and returns null when there is none, the class
     * name for an explicit intent, or the action for an implicit one such as the listener
     * settings.
     */
    private String started() {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    /** A built-in font is taken and shown; the custom font is refused for free users. */
    @Test
    public void fontFree() {
        open(false);
        pick("font_family", "serif");
        // The choice is kept under real_font_family, and the row's summary shows the entry rather
        // than the value.
        assertEquals("serif", p.getString("real_font_family", null));
        assertEquals("Serif", row("font_family").getSummary());
        // On a refused pick, the stored value, the row's value and its summary all stay on serif,
        // and the purchase screen is started.
        pick("font_family", "fonts/DejaVuSerif.ttf");
        assertEquals("serif", p.getString("font_family", null));
        assertEquals("serif", ((ListPreference) row("font_family")).getValue());
        assertEquals("Serif", row("font_family").getSummary());
        assertEquals(BUY, started());
    }

    /** Pro users take the custom font. */
    @Test
    public void fontPro() {
        open(true);
        pick("font_family", "fonts/DejaVuSerif.ttf");
        // A pro pick is kept, its entry is shown, and no purchase screen opens.
        assertEquals("fonts/DejaVuSerif.ttf", p.getString("real_font_family", null));
        assertEquals("DejaVu Serif", row("font_family").getSummary());
        assertNull(started());
    }

    /** Digital and analog enable their options; the S7 faces are refused for free users, back to the face in use. */
    @Test
    public void clockFaceFree() {
        open(false);
        // Digital turns on the clock colour and AM/PM rows; analog turns both off.
        pick("clock_type", "digital");
        assertTrue(row("widget_clock_color").isEnabled());
        assertTrue(row("show_ampm_key").isEnabled());
        pick("clock_type", "analog");
        assertFalse(row("widget_clock_color").isEnabled());
        assertFalse(row("show_ampm_key").isEnabled());
        // Each refused S7 face leaves clock_type on analog, both in storage and on the row, and
        // starts the purchase screen once per face.
        for (String face : new String[]{"s7_analog_blue", "s7_digital"}) {
            pick("clock_type", face);
            assertEquals("analog", p.getString("clock_type", null));
            assertEquals("analog", ((ListPreference) row("clock_type")).getValue());
            assertEquals(BUY, started());
        }
    }

    /** Pro users take the S7 faces; S7 digital shows the calendar as text. */
    @Test
    public void clockFacePro() {
        open(true);
        pick("clock_type", "s7_analog_green");
        // An S7 analog face keeps the clock colour row off, as analog does.
        assertEquals("s7_analog_green", p.getString("real_clock_type", null));
        assertFalse(row("widget_clock_color").isEnabled());
        pick("clock_type", "s7_digital");
        // S7 digital turns the calendar type row off and the clock colour row on. It also retitles
        // the calendar colour row as the text colour and stores white there.
        assertEquals("s7_digital", p.getString("clock_type", null));
        assertFalse(row("calendar_type").isEnabled());
        assertTrue(row("widget_clock_color").isEnabled());
        assertEquals(a.getString(R.string.calendar_text_color), row("calendar_widget_color").getTitle());
        assertEquals(Color.WHITE, p.getInt("calendar_widget_color", 0));
        assertNull(started());
    }

    /**
     * Opens the colour picker for key and sets the seek bars at children 2, 3 and 4, which the
     * asserts read as red, green and blue. So colour(key, 200) stores Color.rgb(200, 7, 9) once
     * the positive button saves it.
     */
    private void colour(String key, int red) {
        click(key);
        AlertDialog g = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup v = (ViewGroup) shadowOf(g).getView();
        ((SeekBar) v.getChildAt(2)).setProgress(red);
        ((SeekBar) v.getChildAt(3)).setProgress(7);
        ((SeekBar) v.getChildAt(4)).setProgress(9);
        g.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Text and widget calendars swap the calendar colour, each type's picked colour comes back, rows follow. */
    @Test
    public void calendarType() {
        open(false);
        // Type 0 is the text calendar: the colour row shows the text colour, white by default,
        // while selected_date_color holds -16733441.
        pick("calendar_type", "0");
        assertEquals(Color.WHITE, p.getInt("calendar_widget_color", 0));
        assertEquals(-16733441, p.getInt("selected_date_color", 0));
        assertEquals(a.getString(R.string.calendar_text_color), row("calendar_widget_color").getTitle());
        assertFalse(row("calendar_widget_interaction").isEnabled());
        assertTrue(row("string_calendar_format").isEnabled());
        colour("calendar_widget_color", 200);
        // Switching to type 1 keeps the picked text colour under calendar_text_color and puts the
        // selected date colour, -16733441, into calendar_widget_color.
        pick("calendar_type", "1");
        assertEquals(-16733441, p.getInt("calendar_widget_color", 0));
        assertEquals(Color.rgb(200, 7, 9), p.getInt("calendar_text_color", 0));
        assertEquals(a.getString(R.string.selected_date_color), row("calendar_widget_color").getTitle());
        assertTrue(row("calendar_widget_interaction").isEnabled());
        assertFalse(row("string_calendar_format").isEnabled());
        colour("calendar_widget_color", 100);
        // Each switch back restores that type's own pick: red 200 for text, then red 100 for the
        // widget.
        pick("calendar_type", "0");
        assertEquals(Color.rgb(200, 7, 9), p.getInt("calendar_widget_color", 0));
        pick("calendar_type", "1");
        assertEquals(Color.rgb(100, 7, 9), p.getInt("calendar_widget_color", 0));
        assertFalse(p.contains(""));
    }

    /** Each colour row opens the picker and stores the chosen colour under its key. */
    @Test
    public void colours() {
        open(false);
        String[] keys = {"widget_clock_color", "calendar_widget_color", "battery_information_color",
            "low_battery_information_color", "battery_icon_information_color", "notifications_custom_color"};
        // Red runs 0, 40, ... 200 over the six keys, so each key gets a different colour and a
        // value stored under the wrong key would show up.
        for (int i = 0; i < keys.length; i++) {
            colour(keys[i], i * 40);
            assertEquals(Color.rgb(i * 40, 7, 9), p.getInt(keys[i], 0));
        }
    }

    /** Notifications without access ask for it; count and double tap are refused for free users. */
    @Test
    public void notificationsFree() {
        open(false);
        click("notifications_enabled");
        // Without listener access, the row opens the system notification listener settings instead
        // of turning on.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", started());
        // Each paid switch stays off and starts the purchase screen exactly once; the second
        // started() proves nothing else was queued.
        for (String key : new String[]{"notifications_number", "notifications_double_tap"}) {
            click(key);
            assertFalse(p.getBoolean(key, true));
            assertEquals(BUY, started());
            assertNull(started());
        }
    }

    /** With access the row shows notifications on; pro users turn on count and double tap. */
    @Test
    public void notificationsPro() {
        // Lists the app's listener component in the secure setting before the screen opens, so the
        // row starts checked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            "enabled_notification_listeners", "pt.me.daldeto.alwaysondisplay/.services.NotificationListener");
        open(true);
        assertTrue(((CheckBoxPreference) row("notifications_enabled")).isChecked());
        click("notifications_number");
        click("notifications_double_tap");
        assertTrue(p.getBoolean("notifications_number", false));
        assertTrue(p.getBoolean("notifications_double_tap", false));
        assertNull(started());
    }

    /**
     * Opens the order screen and returns the DragListView's private drag listener by reflection,
     * so a test can end a drag by hand; d keeps the list for its adapter.
     */
    private DragListView.DragListListener order() throws Exception {
        click("order_of_elements");
        d = (DragListView) top().getView().findViewById(R.id.drag_list_view);
        Field x = DragListView.class.getDeclaredField("mDragListListener");
        x.setAccessible(true);
        return (DragListView.DragListListener) x.get(d);
    }

    /** The drag list shows the stored order; a drag stores it and the screen stacks by it. */
    @Test
    public void orderOfElements() throws Exception {
        open(false);
        // Only the calendar and clock indexes are stored; notifications and battery follow them in
        // the shown list.
        p.edit().putLong("calendar_index", 0).putLong("clock_index", 1).commit();
        DragListView.DragListListener l = order();
        assertEquals("[Pair{0 Calendar}, Pair{1 Clock}, Pair{2 Notifications}, Pair{3 Battery}]",
            d.getAdapter().getItemList().toString());
        // Moves the adapter item first, as a real drag does, then reports the end so the listener
        // stores each item's new index: Battery 0, Calendar 1, Clock 2, Notifications 3.
        d.getAdapter().changeItemPosition(3, 0);
        l.onItemDragEnded(3, 0);
        assertEquals(0, p.getLong("battery_information_index", -1));
        assertEquals(1, p.getLong("calendar_index", -1));
        assertEquals(2, p.getLong("clock_index", -1));
        assertEquals(3, p.getLong("notifications_index", -1));
        // The always-on screen stacks its views in the stored order: the first sits at the
        // parent's top and each next one is laid out below the one before.
        AlwaysOnScreenActivity s = Robolectric.buildActivity(AlwaysOnScreenActivity.class).setup().get();
        int[] ids = {R.id.battery_widget, R.id.calendar_layout, R.id.clock_layout, R.id.notification_grid_view};
        assertEquals(RelativeLayout.TRUE,
            ((RelativeLayout.LayoutParams) s.findViewById(ids[0]).getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
        for (int i = 1; i < ids.length; i++) {
            assertEquals(ids[i - 1],
                ((RelativeLayout.LayoutParams) s.findViewById(ids[i]).getLayoutParams()).getRule(RelativeLayout.BELOW));
        }
    }

    /** A drag down shifts the rows between up by one. */
    @Test
    public void orderDragDown() throws Exception {
        open(true);
        DragListView.DragListListener l = order();
        // With nothing stored, moving row 0 to 2 has to leave clock last and move calendar and
        // notifications up, so the default order starts with clock, calendar, notifications.
        d.getAdapter().changeItemPosition(0, 2);
        l.onItemDragEnded(0, 2);
        assertEquals(0, p.getLong("calendar_index", -1));
        assertEquals(1, p.getLong("notifications_index", -1));
        assertEquals(2, p.getLong("clock_index", -1));
    }

    /**
     * Gives one entry per row: the label, then "+ " when its switch is on or "- " when it is off,
     * for example "Chat+ ".
     */
    private static String rows(ListView v) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < v.getCount(); i++) {
            View r = v.getAdapter().getView(i, null, v);
            s.append(((TextView) r.findViewById(R.id.application_name)).getText())
                .append(((Switch) r.findViewById(R.id.switch1)).isChecked() ? "+ " : "- ");
        }
        return s.toString();
    }

    /**
     * Builds the row view and clicks it at position i with id i, as the list would for a tap.
     */
    private void tap(ListView v, int i) {
        v.performItemClick(v.getAdapter().getView(i, null, v), i, i);
    }

    /** The app list (styled labels too) switches apps in and out of notification_apps, kept in its file; the menu
     *  adds system apps. */
    @Test
    public void notificationApps() throws Exception {
        // Mail has a SpannedString label and Calls has the system flag, so both styled labels and
        // the system-app filter are covered.
        Host.install("com.b.mail", new SpannedString("Mail"), 0);
        Host.install("com.a.chat", "Chat", 0);
        Host.install("com.c.phone", "Calls", ApplicationInfo.FLAG_SYSTEM);
        // Runs AsyncTask work at once on the calling thread, so the app list is filled before it
        // is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open(false);
        ((PreferenceCategory) row("notifications_category")).getPreference(1).performClick(f.getPreferenceScreen());
        ApplicationListActivity l = Robolectric.buildActivity(ApplicationListActivity.class,
            shadowOf(a).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ListView v = l.findViewById(R.id.application_list);
        // Rows are sorted by label, the system app is hidden, and every shown app starts switched
        // on.
        assertEquals("Always On Display+ Chat+ Mail+ ", rows(v));
        // Chat is tapped twice and Mail once, so only Mail ends up off.
        tap(v, 1);
        tap(v, 2);
        tap(v, 1);
        assertEquals("Always On Display+ Chat+ Mail- ", rows(v));
        // Flushes pending apply() writes, then reads the preferences file through a new
        // SharedPreferencesImpl to check that the set reached disk and not only memory. The
        // TreeSet sorts the set for a stable string.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        SharedPreferences stored = (SharedPreferences) ReflectionHelpers.callConstructor(Class.forName("android.app.SharedPreferencesImpl"),
            ClassParameter.from(File.class, new File(a.getDataDir(), "shared_prefs/" + a.getPackageName() + "_preferences.xml")),
            ClassParameter.from(int.class, 0));
        assertEquals("[com.a.chat, com.android.server.telecom, pt.me.daldeto.alwaysondisplay]",
            new TreeSet<>(stored.getStringSet("notification_apps", null)).toString());
        // The menu item brings in the system app switched off; tapping it adds its package to the
        // set.
        shadowOf(l).clickMenuItem(R.id.show_system_apps);
        ShadowLooper.idleMainLooper();
        assertEquals("Always On Display+ Calls- Chat+ Mail- ", rows(v));
        tap(v, 1);
        assertTrue(p.getStringSet("notification_apps", null).contains("com.c.phone"));
    }
}
