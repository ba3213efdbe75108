/*
 * Forwards notification events inside the process through LocalBroadcastManager. Posted and
 * removed notifications, and the active ones when a "notifications_list" broadcast carries the
 * "list" command, all go through send. send filters by the notification_apps preference set and
 * packs the package name, small icon and colour into a "notifications" intent. The receiver lives
 * from onCreate to onDestroy, so list requests are only answered while the service exists.
 */
package pt.me.daldeto.alwaysondisplay.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;

/**
 * Hands the notifications of the apps chosen in notification_apps to the always-on screen through
 * the local "notifications" broadcast, and answers its "list" request with those already there.
 */
public class NotificationListener extends NotificationListenerService {

    /**
     * Replays each active notification as "notification_posted", in the same form as a new post;
     * any other command on this action is ignored.
     */
    private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("list".equals(intent.getStringExtra("command"))) {
                for (StatusBarNotification sbn : getActiveNotifications()) {
                    send(sbn, "notification_posted");
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(listReceiver,
                new IntentFilter("notifications_list"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        send(sbn, "notification_posted");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        send(sbn, "notification_removed");
    }

    /**
     * Sends the notification with the given command, with its small icon drawn into a Bitmap, when
     * its package is one of the chosen apps.
     */
    private void send(StatusBarNotification sbn, String command) {
        // The set is read on every call, so a change to the chosen apps applies to the next
        // notification; with no set stored, the empty default drops everything, removals included.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("notification_apps", new HashSet<String>())
                .contains(sbn.getPackageName())) {
            return;
        }
        // The icon is drawn into a Bitmap at its intrinsic size so it can travel as an intent
        // extra; setBounds is needed because a Drawable draws into its bounds, which start empty.
        Drawable icon = sbn.getNotification().getSmallIcon().loadDrawable(this);
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);

        Intent intent = new Intent("notifications");
        intent.putExtra("command", command);
        intent.putExtra("package", sbn.getPackageName());
        // The extra named "iconID" carries the bitmap itself.
        intent.putExtra("iconID", bitmap);
        intent.putExtra("color", sbn.getNotification().color);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
