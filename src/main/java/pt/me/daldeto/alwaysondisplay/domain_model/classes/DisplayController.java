package pt.me.daldeto.alwaysondisplay.domain_model.classes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.gesture.TouchHandler;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ClockFace;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ContentType;
import pt.me.daldeto.alwaysondisplay.domain_model.state.Rotation;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.state.VerticalAlignment;
import pt.me.daldeto.alwaysondisplay.domain_model.state.Widget;
import pt.me.daldeto.alwaysondisplay.domain_model.util.AppUtils;
import pt.me.daldeto.alwaysondisplay.domain_model.util.ProximityController;
import pt.me.daldeto.alwaysondisplay.services.ScreenOnService;
import pt.me.daldeto.alwaysondisplay.ui.adapters.NotificationAdapter;
import pt.me.daldeto.alwaysondisplay.ui.views.BatteryWidget;
import pt.me.daldeto.alwaysondisplay.ui.views.CalendarWidget;
import pt.me.daldeto.alwaysondisplay.ui.views.TextCalendarWidget;

/**
 * Builds and tears down the always-on screen: brightness, orientation, font, widgets, notification
 * and alarm receivers, and the timers that move, close or time out the screen.
 */
public class DisplayController {

	/**
	 * Shared singleton, created lazily by getInstance with no locking, so it is meant to be
	 * reached from the main thread only.
	 */
	public static DisplayController instance;
	// reference to the GridView holding the notification entries
	private GridView notificationGrid;
	// reference to the adapter for the gridview holding the notification entries
	private NotificationAdapter notificationAdapter;
	// the receiver waiting for a notification
	private BroadcastReceiver notificationReceiver;
	// moves the widgets around the screen periodically
	private Handler moveHandler;
	private Runnable moveRunnable;
	// the receiver listening for alarms
	private BroadcastReceiver alarmReceiver;
	// list of actions to listen on for the alarm receiver
	private final ArrayList<String> alarmActions;
	// the layout holding all the widgets
	private RelativeLayout mainLayout;
	// the configured font
	private Typeface typeface;
	// the object handling all the setting from the preferences
	private SharedPreferences prefs;

	// saved brightness values
	private int savedBrightnessMode = -101;
	/**
	 * -101 is the "not saved" marker, so release restores brightness only when setupScreen
	 * overwrote the system values.
	 */
	private int savedBrightness = -101;

	private Handler inactiveHandler;
	private Runnable inactiveRunnable;
	
	private Handler turnOffHandler;
	private Runnable turnOffRunnable;

	/**
	 * Starts as TURNED_OFF; scheduleTurnOff changes it to SERVICE_TIMEOUT before closing the
	 * screen.
	 */
	private ScreenEvent state = ScreenEvent.TURNED_OFF;

	public static DisplayController getInstance() {
		if (instance == null) {
			instance = new DisplayController();
		}
		return instance;
	}

	public DisplayController() {
		// Alarm broadcasts from several clock apps; any of these closes the screen so the alarm UI
		// can show.
		alarmActions = new ArrayList<String>() {
			{
				add("com.android.deskclock.ALARM_ALERT");

				add("com.android.alarmclock.ALARM_ALERT");

				add("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT");// Samsung

				add("com.htc.android.worldclock.ALARM_ALERT");// HTC

				add("com.sonyericsson.alarm.ALARM_ALERT");// Sony

				add("zte.com.cn.alarmclock.ALARM_ALERT");// ZTE

				add("com.motorola.blur.alarmclock.ALARM_ALERT");// Motorola,
																// Blur-based
																// Rom

				add("com.mobitobi.android.gentlealarm.ALARM_INFO");// Gentle
																	// Alarm app

				add("com.urbandroid.sleep.alarmclock.ALARM_ALERT");

				add("com.splunchy.android.alarmclock.ALARM_ALERT");
			}
		};
	}

	/**
	 * Any exception during setup is reported, a toast is shown and the screen is closed, so a
	 * partly configured screen is never left open.
	 */
	public View setupScreen(View view, final Activity context) {
		try {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(AlwaysOnScreen.getAppContext());
			WindowManager.LayoutParams params = context.getWindow()
					.getAttributes();

			if (prefs.getBoolean("phone_brightness_configuration", false)) {
				// using brightness from the phone
				params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			} else {
				// configuring the preferred brightness temporarily
				// save current values
				savedBrightnessMode = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				// Both values must be saved before the putInt calls below; release needs both to
				// be different from -101 to restore them.
				savedBrightness = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
				// change brightness
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				// Writing system settings needs the write-settings permission; a failure here
				// lands in the outer catch and closes the screen.
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS,
						prefs.getInt("screen_brightness", 0));
			}
			// In the phone-brightness branch, BRIGHTNESS_OVERRIDE_NONE tells the window to follow
			// the system brightness.
			context.getWindow().setAttributes(params);

			if (prefs.getBoolean("landscape_mode", false))
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			else
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// get main layout
			mainLayout = (RelativeLayout) view
					.findViewById(R.id.alwayson_display_relative_layout);
			// The starting gravity is also where the move runnable's cycle begins.
			mainLayout
					.setGravity(VerticalAlignment.fromName(
							prefs.getString("aos_initial_position", "center"))
							.getGravity());

			switch (prefs.getString("real_font_family", "sans_serif")) {
			case "monospace":
				typeface = Typeface.MONOSPACE;
				break;
			case "sans_serif":
				typeface = Typeface.SANS_SERIF;
				break;
			case "serif":
				typeface = Typeface.SERIF;
				break;
			default:
				// Any other value is taken as an asset path; on failure both font keys are reset
				// so the next start does not fail again.
				try {
					// a custom font, can break the app if wrong
					typeface = Typeface.createFromAsset(AlwaysOnScreen
							.getAppContext().getAssets(),
							prefs.getString("real_font_family", "sans_serif"));
				} catch (Exception e) {
					// reset to default font
					typeface = Typeface.SANS_SERIF;
					prefs.edit().putString("real_font_family", "sans_serif").apply();
					prefs.edit().putString("font_family", "sans_serif").apply();
				}
				break;
			}

			if (prefs.getBoolean("inactive_time_enabled", false)) {
				// Closes the screen at the configured clock time, such as "12:00", taken from
				// AppUtils.getCalendarTime.
				inactiveRunnable = () -> {
					// Close the screen
					AlwaysOnScreen.finishScreenActivity();
					ProximityController.getInstance().shutdown();
				};
				inactiveHandler = new Handler();
				// postAtTime takes uptimeMillis, so the wall-clock start time is turned into the
				// same moment on the uptime clock.
				inactiveHandler.postAtTime(
						inactiveRunnable,
						SystemClock.uptimeMillis() + AppUtils.getCalendarTime(
								prefs.getString("inactive_start_time", "12:00"),
								true).getTime().getTime() - System.currentTimeMillis());
			}
			
			// Pocket mode starts before the widgets; startProximity runs only after the layout is
			// built.
			ProximityController.getInstance().startPocketMode();
			// set up the battery widget if needed
			setupBatteryWidget(view);
			// set up clock
			setupClockWidget(view);
			// set up the calendar widget
			setupCalendarWidget(view);
			// set up the notifications widget
			setupNotifications(view, context);
			// set up the alarm just to detect if an alarm goes off
			registerAlarmReceiver(context);
			// make the clock move around the screen
			startMovingAround();
			// will close the screen after the configured delay
			scheduleTurnOff(context);
			// stack the widgets vertically in their configured order
			layoutWidgets(view);

			ProximityController.getInstance().startProximity();
			
			// handle touch on the screen
			view.setOnTouchListener(new TouchHandler(context));
		} catch (Exception e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
			Toast.makeText(context,
					context.getResources().getText(R.string.app_crashed),
					Toast.LENGTH_LONG).show();
			AlwaysOnScreen.finishScreenActivity();
		}
		return view;
	}

	/**
	 * Cancels only the inactive-time close; the turn-off timer keeps running.
	 */
	public void cancelInactiveTimeout(){
		if(inactiveHandler != null){
			inactiveHandler.removeCallbacks(inactiveRunnable);
		}
	}
	
	private void scheduleTurnOff(Context context) {
		// The preference is in seconds; "-1" turns the timeout off. A value that is not a number
		// throws and closes the screen through the outer catch.
		int turnOffTime = Integer.valueOf(prefs.getString("turn_off_after", "-1"));
		if(turnOffTime != -1){
			turnOffHandler = new Handler();
			turnOffRunnable = () ->{
				setState(ScreenEvent.SERVICE_TIMEOUT);
				ProximityController.getInstance().stop();
				AlwaysOnScreen.finishScreenActivity(); // close this
				// screen
				Intent intent = new Intent(context, ScreenOnService.class);
				context.startService(intent); // start the service
			};
			// For example, "60" gives 60000 ms.
			turnOffHandler.postDelayed(turnOffRunnable, turnOffTime * 1000);
		}
		
	}
	
	private void setupBatteryWidget(View view) {
		if (prefs.getBoolean("battery_information_enabled",true)) {
			BatteryWidget widget = (BatteryWidget) view
					.findViewById(R.id.battery_widget);
			// The default low-battery color is red, as in the settings.
			widget.configure(prefs.getInt("min_battery_turn_off", 15),
					typeface,
					prefs.getInt("battery_information_color", Color.WHITE),
					prefs.getInt("low_battery_information_color", Color.RED),
					prefs.getInt("battery_icon_information_color", Color.WHITE),
					Rotation.fromIndex(
							prefs.getString("battery_icon_style", "2"))
							.getDegrees());
		}
	}

	private void setupClockWidget(View view) {
		RelativeLayout layout = (RelativeLayout) view
				.findViewById(R.id.clock_layout);
		if (prefs.getBoolean("clock_widget_enabled", true)) {

			layout.addView(ClockFace.createView(ClockFace.fromKey(prefs
					.getString("clock_type", "digital")), typeface));
		}
	}

	private void setupCalendarWidget(View view) {
		if (prefs.getBoolean("calendar_widget_enabled", true)
				&& ClockFace.fromKey(prefs.getString("clock_type", "digital")) != ClockFace.S7_DIGITAL) {
			if (ContentType.fromIndex(prefs
					.getString("calendar_type", "1")) == ContentType.WIDGET) {

				CalendarWidget widget = (CalendarWidget) view
						.findViewById(R.id.calendar_widget);
				// Size level 3 gives 3*50+200 = 350 for the widget.
				widget.configure(prefs.getInt("calendar_widget_size", 3)
						* 50 + 200,
						prefs.getInt("calendar_widget_color",
								Color.rgb(0, 170, 255)), prefs
								.getBoolean("calendar_widget_interaction",
										true));
			} else if (ContentType.fromIndex(prefs.getString(
					"calendar_type", "1")) == ContentType.TEXT) {

				TextCalendarWidget widget = (TextCalendarWidget) view
						.findViewById(R.id.calendar_text);
				// The text size is the level plus 2.5, so level 3 gives 5.5.
				widget.applyStyle(typeface, prefs.getInt(
						"calendar_widget_size", 3)
						+ 2.5f, prefs.getInt("calendar_widget_color",
						Color.WHITE), prefs.getString(
						"string_calendar_format", "EEE, d MMM"));
			}
		}
	}

	private void setupNotifications(View view, final Context context) {
		if (prefs.getBoolean("notifications_enabled", false)) {
			// set up the grids and number of columns and such
			notificationAdapter = new NotificationAdapter(context,
					new ArrayList<NotificationEntry>());
			notificationGrid = (GridView) view
					.findViewById(R.id.notification_grid_view);
			notificationGrid.setAdapter(notificationAdapter);
			// create a handler for the notifications
			// when a new notification is posted
			notificationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A broadcast without a "command" extra throws a NullPointerException here.
					if (intent.getStringExtra("command").equals(
							"notification_posted")) {
						// show the notification tray
						notificationGrid.setVisibility(View.VISIBLE);
						String packageName = intent.getStringExtra("package");
						Bitmap icon = intent.getParcelableExtra("iconID");
						int color = intent.getIntExtra("color", Color.WHITE);

						NotificationEntry entry = new NotificationEntry(
								packageName, icon, color);
						notificationAdapter.add(entry);
						notificationAdapter.notifyDataSetChanged();

					} else if (intent.getStringExtra("command").equals(
							"notification_removed")) {
						// to remove the icon
						String packageName = intent.getStringExtra("package");

						// Only the first entry with a matching package is removed; if none
						// matches, remove is called with null.
						NotificationEntry entryParaRemover = null;
						for (NotificationEntry app : notificationAdapter
								.getNotifications()) {
							if (app.getPackageName().equals(packageName)) {
								entryParaRemover = app;
								break;
							}
						}

						// removes it from the grid
						notificationAdapter.remove(entryParaRemover);
						notificationAdapter.notifyDataSetChanged();
						// if the grid is empty, hide it
						if (notificationAdapter.isEmpty()) {
							notificationGrid.setVisibility(View.GONE);
						}
					}
					// Runs after both commands so the grid size always follows the current entry
					// count.
					updateNotificationGrid(notificationAdapter.getCount(),
							context);
				}
			};
			// registers the handler
			LocalBroadcastManager.getInstance(context).registerReceiver(
					notificationReceiver, new IntentFilter("notifications"));
			// list the icons already there
			Intent intentSend = new Intent("notifications_list");
			intentSend.putExtra("command", "list");
			LocalBroadcastManager.getInstance(context)
					.sendBroadcast(intentSend);
		}
	}

	private void updateNotificationGrid(int count, Context context) {
		ViewGroup.LayoutParams params = notificationGrid.getLayoutParams();
		// The icon width in dp is size*12+24 for each entry. At size 2 with 3 icons that is 48*3 =
		// 144dp before the adjustment below.
		int gridWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				(prefs.getInt("notification_icon_size", 2) * 12 + 24) * count,
				context.getResources().getDisplayMetrics()));

		int toSum = 0;
		// The adjustment is in raw pixels, not dp. Size 3 and any unlisted size add nothing.
		switch (prefs.getInt("notification_icon_size", 2)) {
		case 1:
			toSum += 15;
			break;
		case 2:
			toSum += 20;
			break;
		case 4:
			toSum -= 25;
			break;
		case 5:
			toSum -= 50;
			break;
		}
		params.width = gridWidth + toSum;
		// The height uses the full-row width, before the adjustment.
		params.height = gridWidth;
		notificationGrid.setLayoutParams(params);
		notificationGrid.setNumColumns(count);
	}

	private void registerAlarmReceiver(Context context) {
		// create the receiver
		alarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String alarmAction = intent.getAction();
				// checking for an alarm
				if (alarmActions.contains(alarmAction)) {
					// finishes the screen
					AlwaysOnScreen.finishScreenActivity();
				}
			}
		};
		// Create an IntentFilter instance.
		IntentFilter intentFilter = new IntentFilter();
		// Add the alarm actions.
		for (String action : alarmActions) {
			intentFilter.addAction(action);
		}
		// start listening
		context.registerReceiver(alarmReceiver, intentFilter);
	}

	private void startMovingAround() {
		if (prefs.getBoolean("move_around_the_screen", true)) {
			// prepares the thread to move the clock
			moveHandler = new Handler();

			// creating the runnable to move over the screen
			moveRunnable = () -> {
				// move the widgets around: center -> bottom -> top -> center
				switch (mainLayout.getGravity()) {
				case Gravity.CENTER_VERTICAL:
					mainLayout.setGravity(Gravity.BOTTOM);
					break;
				case Gravity.TOP:
					mainLayout.setGravity(Gravity.CENTER_VERTICAL);
					break;
				case Gravity.BOTTOM:
					mainLayout.setGravity(Gravity.TOP);
					break;
				// START-combined gravities go through the same cycle but drop START.
				case Gravity.START | Gravity.CENTER_VERTICAL:
					mainLayout.setGravity(Gravity.BOTTOM);
					break;
				case Gravity.START | Gravity.TOP:
					mainLayout.setGravity(Gravity.CENTER_VERTICAL);
					break;
				case Gravity.START | Gravity.BOTTOM:
					mainLayout.setGravity(Gravity.TOP);
					break;
				}
				// set the handler to repeat the action
				moveHandler.postDelayed(moveRunnable, 30 * 1000); // every 30 seconds
			};
			// set the handler to repeat the action
			moveHandler.postDelayed(moveRunnable, 30 * 1000); // every 30 seconds
		}
	}
	
	/**
	 * The first widget is pinned to the top and each next one is placed BELOW the one before it.
	 * Widget.getSortedValues must not be empty.
	 */
	private void layoutWidgets(View view){
		ArrayList<Widget> widgets = Widget.getSortedValues();
		View previous = view.findViewById(widgets.get(0).getLayoutId());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previous.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		previous.setLayoutParams(params);
		for (int i = 0; i < widgets.size()-1; i++){
			View widget = view.findViewById(widgets.get(i+1).getLayoutId());
			RelativeLayout.LayoutParams widgetParams = (RelativeLayout.LayoutParams) widget.getLayoutParams();
			widgetParams.addRule(RelativeLayout.BELOW, widgets.get(i).getLayoutId());
			widget.setLayoutParams(widgetParams);
		}
	}

	/**
	 * Errors while unregistering, such as a receiver that is already unregistered, are ignored so
	 * the timers and brightness are still cleaned up.
	 */
	public void release(Context context) {
		ProximityController.getInstance().stopListening();
		// unregisters the alarm receiver
		try {
			if (alarmReceiver != null) {
				context.unregisterReceiver(alarmReceiver);
			}
			if (notificationReceiver != null) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						notificationReceiver);
			}
		} catch (Exception e) {
			// if it's already unregistered
			// do nothing
		}

		// cancel inactive handler
		if (inactiveHandler != null) {
			// Passing null removes every callback and message on this handler.
			inactiveHandler.removeCallbacksAndMessages(null);
		}
		
		if(turnOffHandler != null){
			turnOffHandler.removeCallbacksAndMessages(null);
		}
		// stop moving the widgets around
		stopListening();
		
		// Restores the values saved in setupScreen.
		if (savedBrightnessMode != -101 && savedBrightness != -101) {
			// return the old brightness
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
			savedBrightnessMode = savedBrightness = -101;
		}
	}

	/**
	 * Called by ProximityController.shutdown at the inactive time, and by release: unregisters the
	 * notification receiver and stops the move-around timer.
	 */
	public void stopListening() {
		if (notificationReceiver != null) {
			LocalBroadcastManager.getInstance(AlwaysOnScreen.getAppContext())
					.unregisterReceiver(notificationReceiver);
		}
		if (moveHandler != null) {
			moveHandler.removeCallbacks(moveRunnable);
		}
	}

	public ScreenEvent getState() {
		return state;
	}

	public void setState(ScreenEvent state) {
		System.out.println("changing state from: " + this.state + " to: " + state);
		this.state = state;
	}
}
