/*
 * Shows the battery percentage and a level or charging icon, updated from ACTION_BATTERY_CHANGED
 * broadcasts. The constructor inflates battery_information. configure has to run before the widget
 * is attached, because it looks up the child views and stores the threshold and colors that the
 * receiver reads. onAttachedToWindow registers the receiver on the app context only while the
 * widget is VISIBLE. onDetachedFromWindow sets a flag that turns later broadcasts into no-ops and
 * unregisters the receiver. When the level falls to minLevel or below, the screen activity is
 * finished through AlwaysOnScreen.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.util.AppUtils;

public class BatteryWidget extends RelativeLayout {

    private TextView percentageView;
    private ImageView iconView;
    private BroadcastReceiver batteryReceiver;
    /**
     * Holds the last charging state drawn by updateBatteryIcon; the receiver redraws the icon when
     * the live state differs from it or the level enters another step of ten.
     */
    private boolean charging;
    private int minLevel;
    private int iconColor;
    private int lowLevelColor;
    private int wordColor;
    /**
     * Holds the level from the previous broadcast; configure resets it to -1 so the first
     * broadcast always reaches the text update.
     */
    private int lastLevel;

    /**
     * Set on detach so that a broadcast delivered afterwards returns before touching the views.
     */
    private boolean detached = false;

    public BatteryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.battery_information, null);
        addView(view);
    }


    public void configure(int minLevel, Typeface typeface, int wordColor, int lowLevelColor, int iconColor, int iconRotation) {
        this.lastLevel = -1;
        percentageView = (TextView) findViewById(R.id.battery_percentage);
        iconView = (ImageView) findViewById(R.id.battery_icon);
        this.minLevel = minLevel;
        this.lowLevelColor = lowLevelColor;
        this.wordColor = wordColor;
        this.iconColor = iconColor;

        percentageView.setTypeface(typeface);
        percentageView.setTextColor(wordColor);

        iconView.setRotation(iconRotation);
        setVisibility(VISIBLE);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        switch (getVisibility()) {
            case VISIBLE:
                detached = false;
                // Start with the opposite state so the first broadcast draws the icon
                charging = !AppUtils.isCharging(AlwaysOnScreen.getAppContext());
                setEnabled(true);
                batteryReceiver = new BroadcastReceiver() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (detached){
                            return;
                        }
                        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                            // A missing EXTRA_LEVEL reads as 0, which is at or below any
                            // non-negative minLevel and so finishes the screen.
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            if (charging != AppUtils.isCharging(AlwaysOnScreen.getAppContext()) || level / 10 != lastLevel / 10) {
                                updateBatteryIcon(level);
                            }
                            // Repeated broadcasts with the same level skip this block. For
                            // example, with minLevel 5 a level of 12 shows "12%" in lowLevelColor,
                            // while a level of 5 finishes the screen activity.
                            if (level != lastLevel) {
                                if (level > minLevel) {
                                    percentageView.setText(level + "%");
                                    if (level < 15) {
                                        percentageView.setTextColor(lowLevelColor);
                                    } else {
                                        percentageView.setTextColor(wordColor);
                                    }
                                } else {
                                    AlwaysOnScreen.finishScreenActivity();
                                }
                            }
                            lastLevel = level;
                        }
                    }
                };
                // The current sticky ACTION_BATTERY_CHANGED intent is delivered right after
                // registration, so the icon and text fill in without waiting for a change.
                AlwaysOnScreen.getAppContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                break;
            // A GONE widget registers nothing and is only disabled; INVISIBLE matches neither
            // case.
            case GONE:
                setEnabled(false);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        // The receiver is null when the widget was never attached while visible, so there is
        // nothing to unregister.
        if (batteryReceiver != null) {
            AlwaysOnScreen.getAppContext().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    /**
     * Picks the drawable by name at runtime, tints it with iconColor using MULTIPLY, and records
     * the drawn state in charging.
     */
    private void updateBatteryIcon(int level) {
        boolean isCharging = AppUtils.isCharging(AlwaysOnScreen.getAppContext());
        if (isCharging) {
            iconView.setImageResource(iconView.getContext().getResources().getIdentifier("ic_battery_charging_white_36dp", "drawable", AlwaysOnScreen.getAppContext().getPackageName()));
            iconView.getDrawable().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            charging = true;
        } else {
            // Rounds the level down to a step of ten: level 47 gives ic_battery_40_white_36dp and
            // level 100 gives ic_battery_100_white_36dp.
            String batteryName = "ic_battery_" + (level / 10) + "0_white_36dp";
            int id = AlwaysOnScreen.getAppContext().getResources().getIdentifier(batteryName, "drawable", AlwaysOnScreen.getAppContext().getPackageName());
            iconView.setImageResource(id);
            // getIdentifier returns 0 when no drawable has that name, which leaves the view
            // without a drawable, so the 50 icon is used as a fallback before tinting.
            if (iconView.getDrawable() == null) {
                iconView.setImageResource(R.drawable.ic_battery_50_white_36dp);
            }
            iconView.getDrawable().setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            charging = false;
        }
    }
}
