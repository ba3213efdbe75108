/*
 * Tests of the notification grid on the always-on screen. setUp resets the host, enables
 * notifications for MAIL and CHAT only, and creates the NotificationListener service. The tests
 * feed posts and removals through that service and then check the grid in AlwaysOnScreenActivity.
 * GAME is never a chosen app, so its notifications must never reach the grid. The pro flag is
 * switched on partway through the second test to show that the count and the double tap depend on
 * it.
 */
package pt.me.daldeto.alwaysondisplay;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

import pt.me.daldeto.alwaysondisplay.services.NotificationListener;
import pt.me.daldeto.alwaysondisplay.ui.activities.AlwaysOnScreenActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String MAIL = "com.mail", CHAT = "com.chat", GAME = "com.game";
    private Application app;
    private SharedPreferences p;
    private NotificationListener service;
    private Activity screen;
    private GridView grid;

    @Before
    public void setUp() {
        Host.start(80, 0);
        app = RuntimeEnvironment.getApplication();
        p = PreferenceManager.getDefaultSharedPreferences(app);
        p.edit().putBoolean("notifications_enabled", true)
                .putStringSet("notification_apps", new HashSet<>(Arrays.asList(MAIL, CHAT))).commit();
        service = Robolectric.buildService(NotificationListener.class).create().get();
    }

    private StatusBarNotification sbn(String pkg) {
        // The green colour is set so that the icon's tint can be checked in the grid.
        Notification n = new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_battery_50_white_36dp)
                .setColor(Color.GREEN).build();
        // Every call builds the same id 1 with a null tag for a given package, so repeated posts
        // and removals all refer to one notification key.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    private void show() {
        screen = Robolectric.buildActivity(AlwaysOnScreenActivity.class).setup().get();
        grid = screen.findViewById(R.id.notification_grid_view);
    }

    private void post(String pkg, boolean posted) {
        if (posted) service.onNotificationPosted(sbn(pkg));
        else service.onNotificationRemoved(sbn(pkg));
        // The listener's update reaches the screen through posted work, so the looper is idled
        // before any check.
        ShadowLooper.idleMainLooper();
    }

    private View count() {
        return grid.getChildAt(0).findViewById(R.id.number_notifications);
    }

    /** The chosen apps' notifications fill and empty the grid. */
    @Test
    public void chosenAppsFillTheGrid() {
        // Only MAIL's notification comes from a chosen app, so the grid starts with one cell.
        shadowOf(service).addActiveNotification(sbn(MAIL));
        shadowOf(service).addActiveNotification(sbn(GAME));
        show();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getCount());
        post(CHAT, true);
        post(GAME, true);
        // MAIL now counts twice, once as active and once as posted, but it still takes a single
        // cell; GAME is ignored, leaving two cells in two columns.
        post(MAIL, true);
        assertEquals(2, grid.getCount());
        assertEquals(2, grid.getNumColumns());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) grid.getChildAt(0).findViewById(R.id.notification_icon)).getColorFilter());
        post(MAIL, false);
        assertEquals(2, grid.getCount());
        // The first MAIL removal leaves one MAIL notification behind, so only the second removal
        // frees its cell.
        post(MAIL, false);
        assertEquals(1, grid.getCount());
        post(CHAT, false);
        assertEquals(0, grid.getCount());
        assertEquals(View.GONE, grid.getVisibility());
    }

    private void doubleTap() {
        // Worked events: i=0 is a down at t and i=1 an up at t+50, both with down time t. i=2 is a
        // down at t+100 and i=3 an up at t+150, both with down time t+100. i%2 alternates
        // ACTION_DOWN (0) and ACTION_UP (1), all at point (9, 9).
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++)
            grid.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50, i % 2, 9, 9, 0));
    }

    /** The count and the double tap are pro. */
    @Test
    public void countsAndDoubleTapArePro() {
        ComponentName main = new ComponentName(MAIL, MAIL + ".Main");
        // The activity is registered with a launcher filter so that MAIL can be launched.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        p.edit().putBoolean("notifications_number", true).putBoolean("notifications_double_tap", true).commit();
        show();
        post(MAIL, true);
        post(MAIL, true);
        // MAIL has two notifications, but without pro the count stays hidden and the double tap
        // starts nothing.
        assertEquals(View.GONE, count().getVisibility());
        doubleTap();
        assertNull(shadowOf(app).getNextStartedActivity());
        p.edit().putBoolean("has_pro_version", true).commit();
        // Posting CHAT after the flag changes makes the grid rebuild, so the MAIL cell at position
        // 0 now shows "2".
        post(CHAT, true);
        assertEquals(View.VISIBLE, count().getVisibility());
        assertEquals("2", ((TextView) count()).getText().toString());
        post(MAIL, false);
        // With one MAIL notification left, the count is hidden again.
        assertEquals(View.GONE, count().getVisibility());
        doubleTap();
        assertEquals(MAIL, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(screen.isFinishing());
    }
}
