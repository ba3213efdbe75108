/*
 * Robolectric tests of the gesture settings screen. Each test resets the host through Host.start,
 * builds SettingsActivity and clicks into the gestures sub-screen. It then picks entries in a
 * row's list dialog and checks both the stored preference and the row's summary. A free start and
 * a paid start look for the preference fragment in different containers. Camera-permission answers
 * are delivered as activity results between a pause and a resume, as the permission dialog covers
 * the screen on a phone. The fields are filled by open and show and then read by every helper, so
 * open must run first in each test.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.preference.*;
import android.text.SpannedString;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import pt.me.daldeto.alwaysondisplay.ui.activities.*;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

    /**
     * The order matters: freeRefusesProActions uses each row's index parity to choose its free
     * pick, so even rows expect "none" and odd rows expect "dismiss".
     */
    private static final String[] ROWS = {"double_tap_action", "long_press_action", "swipe_up_action",
            "swipe_down_action", "swipe_left_action", "swipe_right_action"};
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ActivityController<SettingsActivity> controller;
    private Activity activity;
    private PreferenceFragment screen;

    /**
     * Host.start must run before the activity is built, so that the billing binder, the pro flag
     * and the cleared statics are in place when the screen reads them.
     */
    private void open(boolean pro) {
        Host.start(60, 0, pro);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        show(pro ? android.R.id.content : R.id.preferences_container);
    }

    private void show(int container) {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // This first lookup finds the top settings screen, which holds the "personalize_gestures"
        // row.
        screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
        click("personalize_gestures");
        // The click replaced the fragment in the same container, so a second lookup is needed;
        // without it, later clicks would search the old screen.
        screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(container);
    }

    private void click(String key) {
        Host.click(screen, key);
    }

    /**
     * Clicks item `item` of the newest dialog, then idles the main looper so the dismissal, the
     * preference write and the summary update finish before any assert runs.
     */
    private void pick(String row, int item) {
        click(row);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the grant state that the screen reads through checkSelfPermission; answer reports this
     * same state as the dialog's result.
     */
    private void camera(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(CAMERA);
        } else {
            shadowOf(app).denyPermissions(CAMERA);
        }
    }

    /** As a phone does for the purchase screen or the permission dialog: paused, then resumed. */
    private void leave() {
        controller.pause().resume();
    }

    private void kept(String row, String action, String entry) {
        assertEquals(action, prefs.getString(row, null));
        assertEquals(entry, screen.findPreference(row).getSummary());
    }

    /**
     * Consumes the most recent activity started for result, so a pick that asks for the camera
     * must come just before this call. The results array carries the current grant value, so
     * whatever camera() set last is the user's answer.
     */
    private void answer(String row, String action) {
        controller.pause();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{activity.checkSelfPermission(CAMERA)}));
        controller.resume();
        assertEquals(action, prefs.getString(row, null));
    }

    /** Each row stores a free action; free users are refused the pro actions, each time the screen is back. */
    @Test
    public void freeRefusesProActions() {
        open(false);
        for (int i = 0; i < ROWS.length; i++) {
            // Worked picks: row 0 takes item 0 and then item 2, row 1 takes item 1 and then item
            // 3, and row 5 takes item 1 and then item 3. The second pick is a pro item, so the
            // first one must stay stored and shown.
            pick(ROWS[i], i % 2);
            pick(ROWS[i], 2 + i % 4);
            kept(ROWS[i], i % 2 == 0 ? "none" : "dismiss", i % 2 == 0 ? "None" : "Dismiss");
            assertEquals(InAppPurchaseActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Pausing and resuming after every row shows that the refusal still holds once the
            // screen comes back from the purchase screen.
            leave();
        }
    }

    /** Pro actions are taken; a refused camera permission restores and shows the previous action, each time. */
    @Test
    public void cameraRefusalRestoresAction() {
        open(true);
        for (String row : ROWS) {
            // Item 2 needs no permission, so it is stored at once.
            pick(row, 2);
            assertEquals("dismiss_deactivate", prefs.getString(row, null));
            pick(row, 3);
            // Item 3 asks for the camera while it is not granted; the denied answer must put back
            // item 2's action.
            answer(row, "dismiss_deactivate");
            kept(row, "dismiss_deactivate", "Dismiss and turn off the app");
        }
    }

    /** A camera action taken, with or without asking, is the one a later refusal restores. */
    @Test
    public void takenCameraActionIsRestored() {
        open(true);
        // Trace: item 4 is answered with a grant and stored as "camera". A denied item 3 then
        // restores "camera". Item 3 picked while granted is stored without asking. Finally, a
        // denied item 4 restores that item 3 action, "flashlight".
        pick("swipe_left_action", 4);
        camera(true);
        answer("swipe_left_action", "camera");
        camera(false);
        pick("swipe_left_action", 3);
        answer("swipe_left_action", "camera");
        camera(true);
        pick("swipe_left_action", 3);
        camera(false);
        pick("swipe_left_action", 4);
        answer("swipe_left_action", "flashlight");
    }

    /** "app" lists the installed apps (styled labels too); a pick stores the package and shows its label;
     *  a later screen's list is its own; Cancel restores. */
    @Test
    public void openAppPicksInstalledApp() {
        open(true);
        for (CharSequence name : new CharSequence[]{new SpannedString("Zebra Notes"), "alpha maps"}) {
            // The package names come from the first character of each label: com.example.Z for the
            // styled SpannedString and com.example.a for the plain String.
            Host.install("com.example." + name.charAt(0), name, 0);
        }
        // The paused executor holds the app list's AsyncTask work until runAll. The looper idle
        // that follows then delivers the result that fills the dialog.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        pick("long_press_action", 5);
        background.runAll();
        ShadowLooper.idleMainLooper();
        ListView apps = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Only positions 0 and 2 are asserted. The list puts the lowercase "alpha maps" before
        // "Zebra Notes".
        assertEquals("alpha maps", apps.getItemAtPosition(0));
        assertEquals("Zebra Notes", apps.getItemAtPosition(2));
        apps.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // The package is stored under "open_app_action" followed by the row's key.
        assertEquals("com.example.Z", prefs.getString("open_app_actionlong_press_action", null));
        assertEquals("Zebra Notes", screen.findPreference("long_press_action").getSummary());
        // The first screen is destroyed before a second one is shown. The row views must then be
        // built with the new activity as their context, not with the destroyed one.
        controller.pause().stop().destroy();
        show(android.R.id.content);
        pick("swipe_up_action", 5);
        assertSame(activity, ShadowAlertDialog.getLatestAlertDialog().getListView().getChildAt(0).getContext());
        // Cancel must leave the row on "none" both in storage and in its summary.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("none", prefs.getString("swipe_up_action", null));
        assertEquals("None", screen.findPreference("swipe_up_action").getSummary());
    }
}
