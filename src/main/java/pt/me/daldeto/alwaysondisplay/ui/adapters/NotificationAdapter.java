/*
 * Shows one icon per package for the current notifications, backed by the list passed to the
 * constructor. Adding an entry for a package already listed only raises that entry's count, and
 * removing an entry whose count is above one only lowers it. getView sizes each icon from
 * "notification_icon_size" and tints it. When "has_pro_version" is true, it can also add a
 * double-tap that launches the package and a count badge. The holder field is reassigned at the
 * start of every getView call.
 */
package pt.me.daldeto.alwaysondisplay.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.NotificationEntry;

public class NotificationAdapter extends ArrayAdapter<NotificationEntry>
{
    private final List<NotificationEntry> notifications;
    private final LayoutInflater inflater;
    private final SharedPreferences prefs;
    private final int layoutId;

    private ViewHolder holder;

    public NotificationAdapter(Context context, List<NotificationEntry> notifications)
    {
        super(context, R.layout.notification_layout, notifications);
        this.layoutId = R.layout.notification_layout;
        this.notifications = notifications;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Caches a row's views. Each lookup runs on first use, and its result is reused on later binds
     * of the same row.
     */
    private class ViewHolder
    {

        private ImageView icon;
        private TextView count;
        private View view;

        public ViewHolder(View view)
        {
            this.view = view;
        }

        public ImageView getIcon()
        {
            if (this.icon == null)
            {
                this.icon = (ImageView) this.view.findViewById(R.id.notification_icon);
            }
            return this.icon;
        }

        public TextView getCount()
        {
            if (this.count == null)
                this.count = (TextView) this.view.findViewById(R.id.number_notifications);

            return this.count;
        }

        public View getView()
        {
            return this.view;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            // A new row carries its holder as a tag, so a recycled view can hand that holder back.
            view = this.inflater.inflate(this.layoutId, null);
            this.holder = new ViewHolder(view);
            view.setTag(this.holder);
        }
        else this.holder = (ViewHolder) view.getTag();


        int offset, size;

        offset = 0;
        // The icon is 24 dp plus 12 dp per size step, converted to pixels. Example: step 2 gives
        // 48 dp, which is 96 px at density 2.
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f +
                (prefs.getInt("notification_icon_size", 2) * 12f), getContext().getResources().getDisplayMetrics());

        // Width adjustment for each icon size setting
        switch (this.prefs.getInt("notification_icon_size", 2))
        {
            case 0:
                break;
            case 1:
                offset = 15;
                break;
            case 2:
                offset = 20;
                break;
            case 3:
                break;
            case 4:
                offset = -25;
                break;
            case 5:
                offset = -50;
                break;
        }
        // offset is added in pixels after the dp conversion and changes only the width. Steps 0
        // and 3, and any value above 5, leave it at 0. Example: step 2 at density 2 gives a row
        // 116 px wide and 96 px high.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size + offset, size);
        this.holder.getView().setLayoutParams(params);

        NotificationEntry entry = notifications.get(position);
        this.holder.getIcon().setImageBitmap(entry.getIcon());
        // The entry's own color is used only on Lollipop or later when the original-color setting
        // is on, which is its default. Otherwise the custom color is used, with white as its
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.prefs.getBoolean("notifications_original_color", true))
        {
            this.holder.getIcon().setColorFilter(entry.getColor());
        }
        else
        {
            this.holder.getIcon().setColorFilter(this.prefs.getInt("notifications_custom_color", Color.WHITE));
        }

        if(this.prefs.getBoolean("has_pro_version", false)) {
            if(this.prefs.getBoolean("notifications_double_tap", false))
            {
                DoubleTapListener listener = new DoubleTapListener(entry);
                final GestureDetector detector = new GestureDetector(getContext(), listener, null, true);
                this.holder.getView().setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        detector.onTouchEvent(event);
                        v.invalidate();
                        // Returning true claims the whole touch sequence, so the detector sees
                        // both taps of a double tap.
                        return true;
                    }
                });
            }

            if (this.prefs.getBoolean("notifications_number", false) && entry.getCount() > 1)
            {
                // Badge text starts at 13 dp and grows 1.5 dp per size step, so step 2 gives 16
                // dp.
                this.holder.getCount().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f + ((prefs.getInt("notification_icon_size", 2) * 1.5f)));
                this.holder.getCount().setVisibility(View.VISIBLE);
                this.holder.getCount().setText(Integer.toString(entry.getCount()));
            } else if(entry.getCount() <= 1) {
                this.holder.getCount().setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void add(NotificationEntry object)
    {
        // Routes ArrayAdapter's add through the merge, so any caller of add also gets one entry
        // per package.
        this.addNotification(object);
    }

    public void addNotification(NotificationEntry entry)
    {
        // super.add appends to the same list the constructor gave ArrayAdapter, so findEntry sees
        // every entry added earlier. Example: adding a second entry for one package keeps a single
        // row, whose count goes from 1 to 2.
        NotificationEntry existingEntry = this.findEntry(entry.getPackageName());

        if (existingEntry == null)
        {
            super.add(entry);
        }
        else existingEntry.incrementCount();
    }

    public List<NotificationEntry> getNotifications()
    {
        return notifications;
    }

    @Override
    public void remove(NotificationEntry object)
    {
        this.removeNotification(object);
    }

    /**
     * A null entry is ignored. Example: an entry with count 3 drops to 2 and keeps its row, while
     * an entry at count 1 is removed from the list.
     */
    public void removeNotification(NotificationEntry entry)
    {

        if (entry != null)
        {
            if (entry.getCount() == 1)
            {
                super.remove(entry);
            }
            else
            {
                entry.decrementCount();
            }
        }
    }

    /**
     * Linear search by package name. Every stored entry must have a non-null package name, and
     * null is returned when nothing matches.
     */
    private NotificationEntry findEntry(String packageName) {
        for(NotificationEntry entry : this.notifications) {
            if(entry.getPackageName().equals(packageName))
                return entry;
        }
        return null;
    }

    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        private final NotificationEntry entry;

        public DoubleTapListener(NotificationEntry entry)
        {
            this.entry = entry;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // getLaunchIntentForPackage returns null for a package with no launcher activity. In
            // that case the tap is consumed and nothing else happens.
            Intent startAppIntent = getContext().getApplicationContext().getPackageManager().getLaunchIntentForPackage(this.entry.getPackageName());
            if(startAppIntent != null)
            {
                getContext().startActivity(startAppIntent);
                // AlwaysOnScreen.finishScreenActivity is called only after the launch has been
                // started.
                AlwaysOnScreen.finishScreenActivity();
            }
            return true;
        }
    }

}
