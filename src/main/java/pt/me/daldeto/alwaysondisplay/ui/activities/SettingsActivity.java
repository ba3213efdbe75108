/*
 * Builds the app's settings screen: one activity that hosts preference fragments for general,
 * appearance, behaviour and gesture options, plus a drag list that orders the display elements.
 * The activity binds to the in-app billing service and writes whether any in-app item is owned
 * into the "has_pro_version" preference. That flag decides whether fragments go into the ad
 * layout's preferences_container or straight into android.R.id.content. It also decides whether
 * banners and a timed interstitial are shown, and whether some options are reverted with
 * InAppPurchaseActivity opened instead. The fragments reach the activity and the preferences
 * through settingsActivity and prefs, and react to changed keys through SharedPreferences
 * listeners. Color picker results come back through the activity's onColorSelected, which hands
 * them to the appearance fragment by dialog id.
 */
package pt.me.daldeto.alwaysondisplay.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.github.danielnilsson9.colorpickerview.preference.ColorPreference;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.pavelsikun.seekbarpreference.SeekBarPreference;
import com.kobakei.ratethisapp.RateThisApp;
import com.woxthebox.draglistview.DragListView;

import daldeto.me.pt.fontpreferenceslistpicker.view.FontListPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ActivationCondition;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ClockFace;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ContentType;
import pt.me.daldeto.alwaysondisplay.domain_model.state.ScreenEvent;
import pt.me.daldeto.alwaysondisplay.domain_model.state.TouchAction;
import pt.me.daldeto.alwaysondisplay.domain_model.state.Widget;
import pt.me.daldeto.alwaysondisplay.domain_model.util.AppUtils;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.AlwaysOnScreen;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;
import pt.me.daldeto.alwaysondisplay.services.ScreenOffService;
import pt.me.daldeto.alwaysondisplay.ui.adapters.ElementAdapter;

/**
 * Deprecation warnings are suppressed because the class uses PreferenceActivity-era APIs such as
 * addPreferencesFromResource and Configuration.locale. The activity also implements the color
 * picker listener, so a picker opened by AppearanceFragment reports its result here rather than to
 * the fragment.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatPreferenceActivity
    implements ColorPickerDialogFragment.ColorPickerDialogListener {

    /**
     * Static so the fragments can reach it. It is set only when the billing connection completes
     * and reset to null on disconnect, so it can be null for a short time after onCreate.
     */
    public static IInAppBillingService billingService;
    /**
     * One instance of each screen is created in onCreate. Navigation clicks in the fragments read
     * these fields through settingsActivity, so every visit to a screen reuses the same fragment
     * object rather than building a new one.
     */
    private GeneralFragment generalFragment;
    private AppearanceFragment appearanceFragment;
    private BehaviourFragment behaviourFragment;
    private GesturesFragment gesturesFragment;
    private OrderOfElementsFragment orderOfElementsFragment;
    /**
     * Default shared preferences, assigned in onCreate. The billing callback can safely use it
     * because onServiceConnected is delivered on the main thread, which cannot happen until
     * onCreate has returned.
     */
    private SharedPreferences prefs;
    /**
     * interstitialAd, handler and adRefreshRunnable are created only by setupInterstitialAd when
     * the pro flag is off, and stay null otherwise. That is why onPause, onDestroy and onResume
     * test handler before touching them.
     */
    private InterstitialAd interstitialAd;
    private Handler handler;
    private Runnable adRefreshRunnable;
    /**
     * Receives the bound billing service and refreshes the stored pro flag from its purchase list
     * each time the connection is made.
     */
    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);

            try {
                // Asks the billing service (API version 3) for items of type "inapp" with no
                // continuation token. The owned product ids are read from the returned Bundle
                // under "INAPP_PURCHASE_ITEM_LIST".
                final ArrayList<String> ownedSkus = billingService.getPurchases(3,
                    getPackageName(), "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                // Any owned item at all counts as pro. A null or empty list writes false, so the
                // flag follows the purchase list returned on the latest connection.
                if (ownedSkus != null && ownedSkus.size() > 0) {
                    prefs.edit().putBoolean("has_pro_version", true).apply();
                } else {
                    prefs.edit().putBoolean("has_pro_version", false).apply();
                }

            } catch (final RemoteException e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
        // Records the launch with the rating library on every start. The library's Config
        // thresholds, 2 install days and 3 launches, decide when showRateDialogIfNeeded actually
        // shows the dialog.
        RateThisApp.onCreate(this);
        RateThisApp.init(new RateThisApp.Config(2, 3));
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts first so the purchase check can finish while the rest of setup runs.
        // Setting the package makes the intent explicit and aims it at the Play Store app that
        // hosts the billing service.
        final Intent intent = new Intent(
            "com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);

        // Check android 6 permissions
        checkPermissions();

        // Registered before any fragment transaction so the Up arrow follows every later change to
        // the back stack.
        setupBackStackListener();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // "first_run" defaults to true, so this block runs on a fresh install and again after
        // reset_preferences clears everything. The readAgain flag of true makes setDefaultValues
        // write the XML defaults even if they were applied before.
        if (prefs.getBoolean("first_run", true)) {
            //for first run initialize default values
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);
            PreferenceManager.setDefaultValues(this,
                R.xml.pref_personalize_appearance, true);
            PreferenceManager.setDefaultValues(this,
                R.xml.pref_personalize_behaviour, true);
            PreferenceManager.setDefaultValues(this,
                R.xml.pref_personalize_gestures, true);
            // Seeds the two values that syncCalendarWidgetColor swaps in and out of
            // calendar_widget_color: white for text calendars and, for selected dates, the same
            // number the appearance code uses as the calendar widget default. The swap matches the
            // current color against these keys, so they need values from the start.
            prefs.edit().putInt("calendar_text_color", Color.WHITE).apply();
            prefs.edit().putInt("selected_date_color", -16733441).apply();
            prefs.edit().putBoolean("first_run", false).apply();
            // Sends the user to notification-listener settings only on first run. Later, access is
            // asked for again when the notifications_enabled box is turned on.
            requestNotificationAccess();
        }

        // Applied before any fragment is created so that every string the fragments inflate uses
        // the forced locale. Changing force_english restarts the app through GeneralFragment's
        // listener, so this block runs again with the new value.
        if (prefs.getBoolean("force_english", false)) {
            final Locale locale = new Locale("en", "US");
            Locale.setDefault(locale);
            final Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, null);

        }

        //initialize all fragments
        generalFragment = new GeneralFragment();
        appearanceFragment = new AppearanceFragment();
        behaviourFragment = new BehaviourFragment();
        gesturesFragment = new GesturesFragment();
        // The fragments are only instantiated here. Each one sets its own layout, title and ads
        // when the FragmentManager creates it.
        orderOfElementsFragment = new OrderOfElementsFragment();

        // The pro flag picks the container. Without pro, custom_preferences_layout supplies
        // preferences_container and an adView. With pro, the fragment fills android.R.id.content.
        // Every later transaction in the fragments tests the same flag, so they always target the
        // container that exists.
        if (!prefs.getBoolean("has_pro_version", false)) {

            setContentView(R.layout.custom_preferences_layout);

            getFragmentManager()
                .beginTransaction()
                .replace(R.id.preferences_container, generalFragment)
                .commit();
        } else {

            getFragmentManager().beginTransaction()
                .replace(android.R.id.content,
                    generalFragment).commit();
        }

        // Runs for all users. Only the banner and interstitial requests below depend on the pro
        // flag.
        MobileAds.initialize(getApplicationContext(),
            getResources().getString(R.string.bottom_banner_ad_unit_id));
        initNotificationApps();

        setupInterstitialAd();

    }

    /**
     * Shows the Up arrow only while a child screen is on the back stack. The root GeneralFragment
     * is added without addToBackStack, so a count of 0 means the root is showing.
     */
    private void setupBackStackListener() {
        getFragmentManager().addOnBackStackChangedListener(
            () -> {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            });
    }

    /**
     * Only on API 23 and later. Each request fires only while its permission is missing, so it
     * repeats on every creation until granted. The phone-state request uses code 666; the
     * write-settings and overlay screens are started for result with code 0.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    666);
            }
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 0);
            }
            if (!Settings.canDrawOverlays(this)) {
                Intent i = new Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, 0);
            }
        }
    }

    /**
     * Pro users get no interstitial at all. Otherwise the ad is loaded now and reloaded after
     * every close, so one is ready for the next tick. The runnable shows a loaded ad and reposts
     * itself every 45000 ms (45 s). Its first post happens in onResume, not here.
     */
    private void setupInterstitialAd() {
        if (!prefs.getBoolean("has_pro_version", false)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd
                .setAdUnitId(getResources().getString(R.string.interstitial_banner_ad_unit_id));
            //setup the listener for ending the ad
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAdRequest();
                }
            });
            loadAdRequest();

            handler = new Handler(getMainLooper());
            adRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                    handler.postDelayed(this, 45000);
                }

            };
        }
    }

    /**
     * Builds a request that registers four fixed test device ids and loads it into the shared
     * interstitial. This is called at setup and from onAdClosed.
     */
    private void loadAdRequest() {
        final AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("D9983C71B6FBFAA33DC45BADDAC9C6DC")
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("05CB9B505BE7B535FEF3FCAC4960B1F5")
            .addTestDevice("0F2DD28F6D66F8E58921900B9E2FFAD1").build();
        interstitialAd.loadAd(adRequest);

    }

    /**
     * PreferenceActivity calls this only when a fragment is launched by class name, for example
     * through an intent. The FragmentManager transactions in this class add fragments directly and
     * do not go through this check.
     */
    @Override
    protected boolean isValidFragment(final String fragmentName) {
        if (PreferenceFragment.class.getName().equals(fragmentName)
            || GeneralFragment.class.getName().equals(fragmentName)
            || AppearanceFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * One-time seeding of the notification app filter, guarded by is_notifications_apps_saved. The
     * seed is every package returned by AppUtils (called with false) plus the telecom package. The
     * HashSet drops the telecom entry if it is already in the list.
     */
    private void initNotificationApps() {

        if (!prefs.getBoolean("is_notifications_apps_saved", false)) {
            //save all applications to notifications apps filter
            final List<String> apps = AppUtils
                .getInstalledPackageNames(getPackageManager(),
                    false);
            apps.add("com.android.server.telecom");
            final Set<String> selectedPackages = new HashSet<String>();
            selectedPackages.addAll(apps);
            prefs.edit().putStringSet("notification_apps",
                selectedPackages).apply();
            prefs.edit().putBoolean("is_notifications_apps_saved", true).apply();
        }
    }

    /**
     * dialogId is the colorType that showColorPicker passed to the picker, from 1 to 6. The simple
     * picker uses id 0, which setColorPreferenceValue passes over, so nothing is written through
     * this path for it.
     */
    @Override
    public void onColorSelected(final int dialogId, final int color) {
        appearanceFragment.setColorPreferenceValue(dialogId, color);
    }

    /**
     * Stops the interstitial loop while the activity is not visible. onResume posts it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (handler != null && adRefreshRunnable != null) {
            handler.removeCallbacks(adRefreshRunnable);
        }
    }

    /**
     * The service is unbound only while billingService is non-null, which means it was connected
     * and has not reported a disconnect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingService != null) {
            unbindService(billingConnection);
        }

        if (handler != null && adRefreshRunnable != null) {
            handler.removeCallbacks(adRefreshRunnable);
        }
    }

    /**
     * Starts the interstitial loop, with the first show after 45 s. handler exists only for
     * non-pro users; the pro flag is checked again because the billing callback may have set it
     * since onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (handler != null && !prefs.getBoolean("has_pro_version", false)) {
            handler.postDelayed(adRefreshRunnable, 45000);
        }

    }

    /**
     * On API 22 and later, opens the system notification-listener settings when AppUtils reports
     * no access. Below that level nothing happens. FLAG_ACTIVITY_NEW_TASK starts the settings
     * screen in its own task.
     */
    public void requestNotificationAccess() {
        //check if notifications permission is granted

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!AppUtils.hasNotificationAccess(getApplicationContext())) {
                Intent intent = new Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * "preview_app" opens the always-on screen and forces the display controller to TURNED_ON so
     * the preview is visible straight away. Home pops the back stack through onBackPressed, which
     * works together with the Up arrow set by the back stack listener.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.preview_app:
                AlwaysOnScreen.showScreenActivity();
                //in order to preview the display force power on
                DisplayController.getInstance()
                    .setState(ScreenEvent.TURNED_ON);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Left empty. The color picker listener interface requires this method, and a dismissed picker
     * needs no action.
     */
    @Override
    public void onDialogDismissed(final int dialogId) {

    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralFragment extends
        SettingsPreferenceFragment {

        /**
         * Kept as a field because SharedPreferences holds its listeners only weakly; a lambda
         * passed inline could be collected. It is registered in onCreate and onResume and removed
         * in onPause, so it reacts only while this screen is shown. Registering the same listener
         * twice adds it only once.
         */
        final OnSharedPreferenceChangeListener preferenceListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                final SharedPreferences sharedPrefs, final String key) {
                switch (key) {
                    // Both keys change how the app is built at start-up, so a restart is used to
                    // apply them. force_english is read in the activity's onCreate.
                    case "preferences_separator":
                    case "force_english":
                        //restart app if any of the following
                        //settings is changed
                        AlwaysOnScreen.restartApp();
                        break;
                    // Turning the app on starts ScreenOffService and turning it off stops it.
                    // BehaviourFragment's applyApplicationState can start or stop the same service
                    // for the charging conditions.
                    case "application_enabled":
                        if (sharedPrefs.getBoolean("application_enabled",
                            false)) {
                            startScreenOffService();
                        } else {
                            stopScreenOffService();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without pro, each fragment creation resets the activity to custom_preferences_layout
            // and loads a banner into that layout's adView. The same block appears in every screen
            // of this activity.
            if (!prefs.getBoolean("has_pro_version", false)) {

                settingsActivity.setContentView(R.layout.custom_preferences_layout);

                adView = (AdView) settingsActivity.findViewById(R.id.adView);
                final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("D9983C71B6FBFAA33DC45BADDAC9C6DC")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("05CB9B505BE7B535FEF3FCAC4960B1F5")
                    .addTestDevice("0F2DD28F6D66F8E58921900B9E2FFAD1").build();
                adView.loadAd(adRequest);
            }

            addPreferencesFromResource(R.xml.pref_general);

            settingsActivity.setTitle(getString(R.string.app_name));

            // Registered here as well as in onResume. SharedPreferences keeps listeners as a set,
            // so the second call does not add a duplicate.
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

            setupNavigationClicks();

        }

        /**
         * Initialize all preference's click listeners
         * Open the corresponding fragment with respective listeners
         */
        private void setupNavigationClicks() {

            // Each navigation item swaps in the activity's own fragment instance, in the container
            // that matches the pro flag used in onCreate. addToBackStack lets Back return here and
            // makes the back stack listener show the Up arrow.
            findPreference("personalize_appearance")
                .setOnPreferenceClickListener((preference) -> {

                    if (!prefs.getBoolean("has_pro_version", false)) {
                        getFragmentManager()
                            .beginTransaction()
                            .replace(
                                R.id.preferences_container,
                                settingsActivity.appearanceFragment)
                            .addToBackStack(null).commit();
                    } else {
                        getFragmentManager()
                            .beginTransaction()
                            .replace(
                                android.R.id.content,
                                settingsActivity.appearanceFragment)
                            .addToBackStack(null).commit();
                    }

                    return true;
                });
            findPreference("personalize_behaviour")
                .setOnPreferenceClickListener((preference) -> {

                    if (!prefs.getBoolean("has_pro_version", false)) {
                        getFragmentManager()
                            .beginTransaction()
                            .replace(
                                R.id.preferences_container,
                                settingsActivity.behaviourFragment)
                            .addToBackStack(null).commit();
                    } else {
                        getFragmentManager()
                            .beginTransaction()
                            .replace(
                                android.R.id.content,
                                settingsActivity.behaviourFragment)
                            .addToBackStack(null).commit();
                    }
                    return true;
                });
            findPreference("personalize_gestures")
                .setOnPreferenceClickListener((preference) -> {

                    if (!prefs.getBoolean("has_pro_version", false)) {
                        getFragmentManager()
                            .beginTransaction()
                            .replace(
                                R.id.preferences_container,
                                settingsActivity.gesturesFragment)
                            .addToBackStack(null).commit();
                    } else {
                        getFragmentManager()
                            .beginTransaction()
                            .replace(
                                android.R.id.content,
                                settingsActivity.gesturesFragment)
                            .addToBackStack(null).commit();
                    }
                    return true;
                });

            findPreference("uninstall_app")
                .setOnPreferenceClickListener((preference) -> {
                    uninstallApp();
                    return true;
                });

            // Reset clears every key, including first_run, has_pro_version and
            // is_notifications_apps_saved. After the restart, onCreate sees first_run as true
            // again and reseeds the defaults, and the billing callback writes the pro flag again
            // once it connects.
            findPreference("reset_preferences")
                .setOnPreferenceClickListener((preference) -> {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
                    builder.setMessage(R.string.reset_preferences_alert)
                        .setTitle(R.string.reset_preferences);

                    // Add the buttons
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        //remove all preferences
                        prefs.edit().clear().apply();
                        //restart app
                        AlwaysOnScreen.restartApp();
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

                    // Create the AlertDialog
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                });
        }

        /**
         * Child screens change the activity title, so the root title is set again when this screen
         * returns from the back stack.
         */
        @Override
        public void onResume() {
            super.onResume();
            settingsActivity.setTitle(getString(R.string.app_name));
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        }

        public void startScreenOffService() {
            settingsActivity.startService(new Intent(settingsActivity,
                ScreenOffService.class));
        }

        public void stopScreenOffService() {
            settingsActivity.stopService(new Intent(settingsActivity,
                ScreenOffService.class));
        }

        /**
         * Starts the system uninstall flow for this app's own package. FLAG_ACTIVITY_NEW_TASK lets
         * it run in its own task.
         */
        public void uninstallApp() {
            final Uri packageUri = Uri.parse("package:"
                + settingsActivity.getPackageName());
            final Intent intent = new Intent(
                Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsActivity.startActivity(intent);
        }

        @Override
        public void onPause() {
            super.onPause();
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

    }

    /**
     * This fragment shows appearance preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppearanceFragment extends
        SettingsPreferenceFragment {

        /**
         * Handles the appearance keys that need more than the stored value. Pro-only choices are
         * reverted and InAppPurchaseActivity is opened. A change of clock face or calendar type
         * also updates the related preferences and the calendar color.
         */
        final OnSharedPreferenceChangeListener preferenceListener = (preferences, key) -> {

            switch (key) {
                case "font_family":
                    // isCustomFontFamily reads the value just written, so it tests the new choice.
                    // real_font_family holds the last accepted family. Example: with
                    // real_font_family "serif", a non-pro user who picks anything other than
                    // monospace, sans_serif or serif gets "serif" back in the summary, the store
                    // and the list.
                    if (isCustomFontFamily()
                        && !preferences.getBoolean(
                        "has_pro_version", false)) {
                        String realFontFamily = preferences.getString("real_font_family", "sans_serif");
                        ((FontListPreference) findPreference("font_family"))
                            .showEntryAsSummary(realFontFamily);
                        // Writing the reverted value fires this listener again. If the restored
                        // family is one of the three built-in ones, that second pass takes the
                        // else branch and stores the same value back into real_font_family.
                        preferences.edit()
                            .putString("font_family",
                                realFontFamily).apply();
                        ((ListPreference) findPreference("font_family"))
                            .setValue(realFontFamily);
                        Intent intent = new Intent(settingsActivity,
                            InAppPurchaseActivity.class);
                        settingsActivity.startActivity(intent);
                    } else {
                        // Accepted choices are copied to real_font_family. That copy is what a
                        // later refused choice falls back to and what the summary shows in
                        // onCreate and onResume.
                        preferences.edit()
                            .putString(
                                "real_font_family",
                                preferences
                                    .getString(
                                        "font_family",
                                        "sans_serif"))
                            .apply();
                    }
                    break;

                case "clock_type":
                    updateClockPreferences();
                    break;
                case "calendar_type":
                    // The calendar color has a separate saved value for text and widget calendars,
                    // so changing the calendar type swaps the shown color.
                    syncCalendarWidgetColor();
                    break;
                case "notifications_number":
                    // Pro-only option: turning it on without pro unchecks the box and writes
                    // false. The write fires the listener again with false, which does nothing.
                    if (preferences.getBoolean("notifications_number", false) && !preferences.getBoolean("has_pro_version", false)) {
                        //show the notifications number preference as disabled
                        ((CheckBoxPreference) findPreference("notifications_number"))
                            .setChecked(false);
                        preferences.edit()
                            .putBoolean("notifications_number", false)
                            .apply();
                        //start InAppPurchaseActivity to allow user to purchase app if it wishes to
                        Intent intent = new Intent(settingsActivity, InAppPurchaseActivity.class);
                        settingsActivity.startActivity(intent);
                    }
                    break;
                case "notifications_double_tap":
                    if (preferences.getBoolean("notifications_double_tap", false) && !preferences.getBoolean("has_pro_version", false)) {
                        //show the notifications double tap preference as disabled
                        ((CheckBoxPreference) findPreference("notifications_double_tap"))
                            .setChecked(false);
                        preferences.edit()
                            .putBoolean("notifications_double_tap", false)
                            .apply();
                        //start InAppPurchaseActivity to allow user to purchase app if it wishes to
                        Intent intent = new Intent(settingsActivity,
                            InAppPurchaseActivity.class);
                        settingsActivity.startActivity(intent);
                    }
                    break;
                case "notifications_enabled":

                    // Only the switch to true is handled, and only when access is missing.
                    // onResume later sets the checkbox to the real access state.
                    if (preferences.getBoolean("notifications_enabled",
                        false) && !AppUtils
                        .hasNotificationAccess(getActivity())) {
                        settingsActivity.requestNotificationAccess();
                    }
                    break;
                default:
                    break;
            }
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Without pro, the activity is reset to the ad layout and a banner is loaded. This
            // must happen before the preferences are added.
            if (!prefs.getBoolean("has_pro_version", false)) {

                settingsActivity.setContentView(R.layout.custom_preferences_layout);

                adView = (AdView) settingsActivity.findViewById(R.id.adView);
                final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("D9983C71B6FBFAA33DC45BADDAC9C6DC")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("05CB9B505BE7B535FEF3FCAC4960B1F5")
                    .addTestDevice("0F2DD28F6D66F8E58921900B9E2FFAD1").build();
                adView.loadAd(adRequest);
            }

            addPreferencesFromResource(R.xml.pref_personalize_appearance);

            settingsActivity.setTitle(getString(R.string.appearance));

            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

            ((FontListPreference) findPreference("font_family"))
                .showEntryAsSummary(prefs.getString("real_font_family", "sans_serif"));

            //initialize the color preferences' click listeners for opening color picker dialogs
            //and for simple colors
            final ColorPreference clockTimeColor = (ColorPreference) findPreference("widget_clock_color");
            // A click on the row opens the full picker with dialog id 1. The show-dialog hook
            // opens the simple picker for the current color. The rows below use ids 2 to 6 in the
            // same way, and setColorPreferenceValue maps those ids back to these keys.
            clockTimeColor.setOnPreferenceClickListener((preference) -> {
                showColorPicker(1,
                    "widget_clock_color", Color.WHITE);
                return true;
            });
            clockTimeColor
                .setOnShowDialogListener((title, color) -> showSimpleColorPicker(color));

            final ColorPreference calendarWidgetPreference = (ColorPreference) findPreference("calendar_widget_color");
            calendarWidgetPreference
                .setOnPreferenceClickListener((preference) -> {
                    // Falls back to the same default as the calendar color reads in
                    // syncCalendarWidgetColor and the value seeded for selected_date_color on
                    // first run.
                    showColorPicker(
                        2,
                        "calendar_widget_color",
                        -16733441);
                    return true;
                });

            calendarWidgetPreference
                .setOnShowDialogListener((title, color) -> showSimpleColorPicker(color));

            final ColorPreference batteryInfoColor = (ColorPreference) findPreference("battery_information_color");
            batteryInfoColor
                .setOnPreferenceClickListener((preference) -> {
                    showColorPicker(
                        3,
                        "battery_information_color",
                        Color.WHITE);
                    return true;
                });

            batteryInfoColor
                .setOnShowDialogListener((title, color) -> showSimpleColorPicker(color));

            //init the other preferences' click listeners
            final ColorPreference lowBatteryInfoColor = (ColorPreference) findPreference("low_battery_information_color");
            lowBatteryInfoColor
                .setOnPreferenceClickListener((preference) -> {
                    showColorPicker(
                        4,
                        "low_battery_information_color",
                        Color.RED);
                    return true;
                });
            lowBatteryInfoColor
                .setOnShowDialogListener((title, color) -> showSimpleColorPicker(color));

            final ColorPreference batteryIconInfoColor = (ColorPreference) findPreference("battery_icon_information_color");
            batteryIconInfoColor
                .setOnPreferenceClickListener((preference) -> {
                    showColorPicker(
                        5,
                        "battery_icon_information_color",
                        Color.RED);
                    return true;
                });
            batteryIconInfoColor
                .setOnShowDialogListener((title, color) -> showSimpleColorPicker(color));

            final ColorPreference notificationsColor = (ColorPreference) findPreference("notifications_custom_color");
            notificationsColor
                .setOnPreferenceClickListener((preference) -> {
                    showColorPicker(
                        6,
                        "notifications_custom_color",
                        Color.WHITE);
                    return true;
                });
            notificationsColor
                .setOnShowDialogListener((title, color) -> showSimpleColorPicker(color));

            // Sets the calendar row's title and enabled state from the stored calendar type and
            // clock face before the screen is shown.
            updateCalendarPreferences();
            // Below API 21, notifications_original_color is removed from its category, and the
            // custom color row is made to depend on notifications_enabled so that it is enabled
            // together with notifications.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final CheckBoxPreference notificationsColorOriginal = (CheckBoxPreference) findPreference("notifications_original_color");
                final PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference("notifications_category");
                notificationsColor.setDependency("notifications_enabled");
                notificationsCategory.removePreference(notificationsColorOriginal);
            }

            // Opens the drag list of elements, in the same container the activity chose from the
            // pro flag.
            findPreference("order_of_elements").setOnPreferenceClickListener(preference -> {
                if (!prefs.getBoolean("has_pro_version", false)) {
                    getFragmentManager()
                        .beginTransaction()
                        .replace(
                            R.id.preferences_container,
                            settingsActivity.orderOfElementsFragment)
                        .addToBackStack(null).commit();
                } else {
                    getFragmentManager()
                        .beginTransaction()
                        .replace(
                            android.R.id.content,
                            settingsActivity.orderOfElementsFragment)
                        .addToBackStack(null).commit();
                }
                return true;
            });
        }

        private void updateCalendarPreferences() {

            final ColorPreference calendarWidgetPreference = (ColorPreference) findPreference("calendar_widget_color");
            final Preference calendarWidgetInteraction = findPreference("calendar_widget_interaction");
            final ListPreference stringCalendarFormat = (ListPreference) findPreference("string_calendar_format");

            // A text calendar, or the S7_DIGITAL face, draws the calendar as text. In that case
            // the color row edits the text color, the format list applies and the interaction
            // option does not. Any combination that matches neither branch leaves the rows as they
            // were.
            if (ContentType.fromIndex(prefs.getString("calendar_type", "1")) == ContentType.TEXT ||
                ClockFace.fromKey(prefs.getString("clock_type", "digital")) == ClockFace.S7_DIGITAL) {
                calendarWidgetPreference.setTitle(AlwaysOnScreen.getAppContext().getResources()
                    .getString(
                        R.string.calendar_text_color));
                // calendar_widget_interaction does not make sense with this format
                calendarWidgetInteraction.setEnabled(false);
                stringCalendarFormat.setEnabled(true);
            }
            else if (ContentType.fromIndex(prefs.getString("calendar_type", "1")) == ContentType.WIDGET) {
                calendarWidgetPreference.setTitle(AlwaysOnScreen.getAppContext().getResources()
                    .getString(
                        R.string.selected_date_color));
                calendarWidgetInteraction.setEnabled(true);
                stringCalendarFormat.setEnabled(false);
            }
        }

        /**
         * Open color picker dialog from library
         */
        public void showColorPicker(final int colorType,
                                    final String preferenceKey, final int defaultColor) {

            // The dialog id is set to colorType, so onColorSelected can tell which row chose the
            // color. The picker starts on the stored color, or on defaultColor when the key is
            // unset. The last argument turns the alpha slider on for this full picker.
            final ColorPickerDialogFragment diag = ColorPickerDialogFragment
                .newInstance(colorType, null, null,
                    prefs.getInt(preferenceKey,
                        defaultColor), true);
            diag.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.LightPickerDialogTheme);
            diag.show(getFragmentManager(), "d");
        }

        /**
         * Open simple color picker for preference's current color shown as summary
         */
        public void showSimpleColorPicker(final int color) {
            // Uses dialog id 0 and turns the alpha slider off. The "pre_dialog" tag keeps it apart
            // from the full picker's "d".
            final ColorPickerDialogFragment diag = ColorPickerDialogFragment
                .newInstance(0, "Color Picker", null,
                    color, false);
            diag.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.LightPickerDialogTheme);
            diag.show(getFragmentManager(), "pre_dialog");
        }

        private void updateClockPreferences() {
            final SeekBarPreference clockFontSize = (SeekBarPreference) findPreference("widget_clock_font_size");
            final ColorPreference clockColor = (ColorPreference) findPreference("widget_clock_color");
            final CheckBoxPreference clockAMPM = (CheckBoxPreference) findPreference("show_ampm_key");
            final ListPreference calendarType = (ListPreference) findPreference("calendar_type");

            // Enables only the options that apply to the chosen face. The S7 faces are pro-only;
            // without pro, clock_type is restored from real_clock_type and InAppPurchaseActivity
            // is opened. Writing the restored face fires the listener again, which runs this
            // method for that face.
            switch (ClockFace.fromKey(prefs.getString("clock_type", "digital"))) {

                case ANALOG:
                    // font size is user selectable
                    clockFontSize.setEnabled(true);
                    // color option does not make sense with analog clock
                    clockColor.setEnabled(false);
                    //AM/PM does not apply to analog clocks
                    clockAMPM.setEnabled(false);
                    calendarType.setEnabled(true);
                    break;

                case DIGITAL:
                    // font size is user selectable
                    clockFontSize.setEnabled(true);
                    // color option is user selectable
                    clockColor.setEnabled(true);
                    //show AM/pm for digital clock
                    clockAMPM.setEnabled(true);
                    calendarType.setEnabled(true);
                    break;

                case S7_DIGITAL:
                    // Example: with real_clock_type "digital", a non-pro user who picks S7_DIGITAL
                    // has clock_type written back to "digital". The line after the switch then
                    // stores "digital" as real_clock_type again.
                    if (!prefs.getBoolean("has_pro_version", false)) {
                        String realClockType = prefs.getString("real_clock_type", "digital");
                        prefs.edit().putString("clock_type", realClockType).apply();
                        ((ListPreference) findPreference("clock_type")).setValue(realClockType);
                        Intent intent = new Intent(settingsActivity, InAppPurchaseActivity.class);
                        settingsActivity.startActivity(intent);

                    } else {
                        //calendar type is not selectable for this clock face
                        calendarType.setEnabled(false);

                        // font size is user selectable
                        clockFontSize.setEnabled(true);

                        clockColor.setEnabled(true);

                        //AM/pm for this clock face
                        clockAMPM.setEnabled(true);
                    }
                    break;

                case S7_ANALOG_GREEN:
                case S7_ANALOG_BLUE:
                    if (!prefs.getBoolean("has_pro_version", false)) {
                        String realClockType = prefs.getString("real_clock_type", "digital");
                        prefs.edit().putString("clock_type", realClockType).apply();
                        ((ListPreference) findPreference("clock_type")).setValue(realClockType);
                        Intent intent = new Intent(settingsActivity, InAppPurchaseActivity.class);
                        settingsActivity.startActivity(intent);

                    } else {
                        // font size is user selectable
                        clockFontSize.setEnabled(true);

                        // clock color does not make sense for the two green and blue
                        clockColor.setEnabled(false);

                        //AM/PM does not apply to analog clocks
                        clockAMPM.setEnabled(false);

                        // calendar type is user selectable
                        calendarType.setEnabled(true);
                    }
                    break;

                default:
                    break;
            }
            // the face in use, which a refused face reverts to
            prefs.edit().putString("real_clock_type", prefs.getString("clock_type", "digital")).apply();

            // A switch to or from S7_DIGITAL changes which calendar color is in use, so the colors
            // are synced after every clock change.
            syncCalendarWidgetColor();
        }

        /**
         * Anything other than the three built-in names counts as custom and so as pro-only. A
         * missing key reads as "sans_serif", which is not custom.
         */
        private boolean isCustomFontFamily() {
            String fontFamily = prefs.getString("font_family", "sans_serif");

            return !(fontFamily.equals("monospace") || fontFamily.equals("sans_serif") || fontFamily.equals("serif"));
        }

        /**
         * calendar_widget_color is the color shown and edited. calendar_text_color and
         * selected_date_color keep one saved color for each calendar mode. This method works out
         * which mode should be active and which mode the current color belongs to, and swaps when
         * they differ.
         */
        private void syncCalendarWidgetColor() {

            String key;

            // determine which color should be running based on calendar
            // and clock style
            if (prefs.getString("calendar_type", "1").equals("0") ||
                ClockFace.fromKey(prefs.getString("clock_type", "digital")) == ClockFace.S7_DIGITAL) {
                key = "calendar_text_color";
            }
            else if (ContentType.fromIndex(prefs.getString("calendar_type", "1")) == ContentType.WIDGET) {
                key = "selected_date_color";
            }
            //otherwise just return
            else {
                return;
            }
            int calendarColor = prefs.getInt("calendar_widget_color", -16733441);

            // determine which color is running now
            String lastKey = "";
            int selectedDateColor = prefs.getInt("selected_date_color", -16733441);
            int defValue = Color.WHITE;
            // The current color is matched against the saved values, with selected_date_color
            // checked first. If both saved values equal it, the color is taken to belong to the
            // selected-date mode. defValue is the fallback when the target key has never been
            // saved.
            if (calendarColor == selectedDateColor) {
                lastKey = "selected_date_color";
            } else if (calendarColor == prefs.getInt("calendar_text_color", Color.WHITE)) {
                lastKey = "calendar_text_color";
                defValue = -16733441;
            }

            // swap colors if necessary
            if (!key.equals(lastKey)) {

                //retrieve calendar color preference
                ColorPreference calendarWidgetPreference = (ColorPreference) findPreference("calendar_widget_color");

                int appliedCalendarColor = prefs.getInt(key, defValue);

                prefs.edit().putInt(lastKey, calendarColor).apply();

                prefs.edit().putInt("calendar_widget_color", appliedCalendarColor).apply();

                //set new color preference for calendar color
                calendarWidgetPreference.saveValue(appliedCalendarColor);
                // The new color is both saved and set as the row's default, so the preference
                // shows it right away.
                calendarWidgetPreference.setDefaultValue(appliedCalendarColor);

                // Refreshes the title and enabled rows only after a swap. onCreate calls
                // updateCalendarPreferences itself.
                updateCalendarPreferences();
            }
        }

        /**
         * Called by the activity with the picker's dialog id. Ids 1 to 6 match the rows set up in
         * onCreate, and any other id, such as the simple picker's 0, returns without writing.
         */
        public void setColorPreferenceValue(final int colorType, final int newColor) {

            ColorPreference colorPref;
            switch (colorType) {
                case 1:
                    colorPref = (ColorPreference) findPreference("widget_clock_color");
                    break;
                case 2:
                    // The new color is also stored under the key for the current calendar mode,
                    // using the same test as updateCalendarPreferences. That lets
                    // syncCalendarWidgetColor match the color to its mode and bring it back after
                    // a switch to the other mode and back.
                    colorPref = (ColorPreference) findPreference("calendar_widget_color");
                    // the colour belongs to the calendar type in use, so that switching back brings it back
                    prefs.edit().putInt(ContentType.fromIndex(prefs.getString("calendar_type", "1")) == ContentType.TEXT
                        || ClockFace.fromKey(prefs.getString("clock_type", "digital")) == ClockFace.S7_DIGITAL
                        ? "calendar_text_color" : "selected_date_color", newColor).apply();
                    break;
                case 3:
                    colorPref = (ColorPreference) findPreference("battery_information_color");
                    break;
                case 4:
                    colorPref = (ColorPreference) findPreference("low_battery_information_color");
                    break;
                case 5:
                    colorPref = (ColorPreference) findPreference("battery_icon_information_color");
                    break;
                case 6:
                    colorPref = (ColorPreference) findPreference("notifications_custom_color");
                    break;
                default:
                    return;
            }
            // saveValue writes the color under the row's own key and updates the row's swatch.
            colorPref.saveValue(newColor);
        }

        @Override
        public void onPause() {
            super.onPause();

            prefs
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onResume() {
            // Runs after onCreate and after returning from the purchase screen or from system
            // settings. The values that those screens can change are read again here.
            super.onResume();

            ((FontListPreference) findPreference("font_family"))
                .showEntryAsSummary(prefs.getString("real_font_family", "sans_serif"));

            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
            settingsActivity.setTitle(getString(R.string.appearance));
            // Re-applies the clock face rules, re-records real_clock_type and syncs the calendar
            // color, in case the stored face changed while the screen was hidden.
            updateClockPreferences();

            //check permissions when opening this fragment to update saved values, if necessary
            final boolean notificationsPermission = AppUtils
                .hasNotificationAccess(AlwaysOnScreen
                    .getAppContext());
            // The checkbox is forced to match the real notification access, written with a
            // synchronous commit. The listener is already registered; a change to true only
            // happens when access exists, so the listener makes no access request.
            prefs.edit()
                .putBoolean("notifications_enabled", notificationsPermission)
                .commit();
            ((CheckBoxPreference) findPreference("notifications_enabled"))
                .setChecked(notificationsPermission);

        }
    }

    /**
     * This fragment shows behaviour preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BehaviourFragment extends SettingsPreferenceFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Keeps proximity_wake usable only while turn_off_after is not "-1", and re-applies the
         * service state when application_state changes. The turn_off_after branch repeats
         * updateProximityPreference, which covers the first display in onCreate.
         */
        final OnSharedPreferenceChangeListener preferenceListener = (preferences, key) -> {
            switch (key) {
                case "turn_off_after":
                    final CheckBoxPreference proximityWake = (CheckBoxPreference) findPreference("proximity_wake");
                    if (!preferences.getString("turn_off_after", "-1").equals("-1")) {
                        proximityWake.setEnabled(true);
                    } else {
                        proximityWake.setChecked(false);
                        proximityWake.setEnabled(false);
                        preferences.edit().putBoolean("proximity_wake", false).apply();
                    }
                    break;
                case "application_state":
                    applyApplicationState();
                    break;
            }
        };

        /**
         * Both are assigned in setupClickListeners from onCreate. onResume and onTimeSet use them,
         * so they rely on onCreate having run first.
         */
        private Preference inactiveTimePreference;
        private CheckBoxPreference backlightPreference;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // As in the other screens, a non-pro user gets the ad layout and a banner before the
            // preferences are added.
            super.onCreate(savedInstanceState);

            if (!prefs.getBoolean("has_pro_version", false)) {

                settingsActivity.setContentView(R.layout.custom_preferences_layout);

                adView = (AdView) settingsActivity.findViewById(R.id.adView);
                final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("D9983C71B6FBFAA33DC45BADDAC9C6DC")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("05CB9B505BE7B535FEF3FCAC4960B1F5")
                    .addTestDevice("0F2DD28F6D66F8E58921900B9E2FFAD1").build();
                adView.loadAd(adRequest);

            }

            addPreferencesFromResource(R.xml.pref_personalize_behaviour);

            settingsActivity.setTitle(getString(R.string.behaviour));

            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

            // setupClickListeners must run before onResume, which reads backlightPreference and
            // inactiveTimePreference.
            setupClickListeners();
            updateProximityPreference();
        }

        /**
         * Update the proximity wake option according to the turn off delay
         */
        @SuppressLint("NewApi")
        private void updateProximityPreference() {
            // When the display never turns off by itself ("-1"), the option is unchecked, disabled
            // and stored as false, so an old true value cannot stay in effect.
            final CheckBoxPreference proximityWake = (CheckBoxPreference) findPreference("proximity_wake");

            //only allow users to enable this option if the display turns off automatically
            if (!prefs.getString("turn_off_after", "-1").equals("-1")) {
                proximityWake.setEnabled(true);
            } else {
                proximityWake.setChecked(false);
                proximityWake.setEnabled(false);
                prefs.edit().putBoolean("proximity_wake", false).apply();
            }
        }

        /**
         * Initialize all preference's click listeners
         * Create the listeners for the plugin and enabling
         * inactive times
         */
        private void setupClickListeners() {
            // The backlight option depends on the companion plugin package. Without the plugin the
            // box is cleared here and in onResume. A click opens a dialog where both buttons leave
            // it unchecked, and the positive button opens the plugin's market page.
            backlightPreference = (CheckBoxPreference) findPreference("button_backlight");

            // Show plugin not installed  preference as unchecked
            if (!isPackageInstalled("pt.me.daldeto.alwaysonscreenplugin")) {
                backlightPreference.setChecked(false);
            }
            backlightPreference.setOnPreferenceClickListener(preference -> {

                if (!isPackageInstalled("pt.me.daldeto.alwaysonscreenplugin")) {
                    //prompt user to download plugin
                    new AlertDialog.Builder(settingsActivity)
                        .setTitle(settingsActivity.getResources().getString(R.string.install_plugin))
                        .setMessage(settingsActivity.getResources().getString(R.string.install_plugin_summary))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //unmark plugin preference
                                backlightPreference.setChecked(false);
                                //send the user to plugin page
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("market://details?id=pt.me.daldeto.alwaysonscreenplugin"));
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            //mark user's chosen value as unchecked
                            backlightPreference.setChecked(false);
                        })
                        .show();
                }
                // Returns true with or without the plugin, so no further click handling takes
                // place.
                return true;
            });

            inactiveTimePreference = findPreference("inactive_time_enabled");
            // The stored times use the zero-padded "HH:mm" format that onTimeSet writes; they are
            // split on ':' and parsed into hour and minute. The defaults are 12:00 and 18:00. The
            // Calendar objects only carry those fields into a 24-hour range picker, whose result
            // arrives in onTimeSet.
            inactiveTimePreference.setOnPreferenceClickListener(preference -> {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();

                String startTime = prefs.getString("inactive_start_time", "12:00");
                String[] startParts = startTime.split(":");
                start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startParts[0]));
                start.set(Calendar.MINUTE, Integer.parseInt(startParts[1]));

                String endTime = prefs.getString("inactive_end_time", "18:00");
                String[] endParts = endTime.split(":");
                end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endParts[0]));
                end.set(Calendar.MINUTE, Integer.parseInt(endParts[1]));

                TimePickerDialog tpd = TimePickerDialog.newInstance(
                    BehaviourFragment.this,
                    start.get(Calendar.HOUR_OF_DAY),
                    start.get(Calendar.MINUTE),
                    true
                );
                tpd.setEndTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
                tpd.setTitle(getString(R.string.inactive_time));
                tpd.setThemeDark(false);
                tpd.show(settingsActivity.getFragmentManager(), "Timepickerdialog");
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

            if (!isPackageInstalled("pt.me.daldeto.alwaysonscreenplugin")) {
                backlightPreference.setChecked(false);
            }

            // The summary is rebuilt from the stored range every time the screen is shown.
            inactiveTimePreference.setSummary(prefs.getString("inactive_start_time", "12:00") + " - " + prefs.getString("inactive_end_time", "18:00"));

            settingsActivity.setTitle(getString(R.string.behaviour));
        }

        /**
         * Apply application state
         * Start or stop the service according to the option
         * chosen through the application_state preference
         */
        private void applyApplicationState() {
            // Does nothing while application_enabled is false. ALWAYS starts the service; the two
            // charging conditions start or stop it from the current charging state. A state that
            // matches no case leaves the service as it is.
            if (prefs.getBoolean("application_enabled", false)) {
                ActivationCondition state = ActivationCondition.fromIndex(prefs.getString("application_state", "0"));
                switch (state) {
                    case ALWAYS:
                        settingsActivity.startService(new Intent(settingsActivity, ScreenOffService.class));
                        break;
                    case PLUGGED_IN:
                        if (AppUtils.isCharging(settingsActivity)) {
                            settingsActivity.startService(new Intent(settingsActivity, ScreenOffService.class));
                        } else {
                            settingsActivity.stopService(new Intent(settingsActivity, ScreenOffService.class));
                        }
                        break;
                    case NOT_PLUGGED_IN:
                        if (!AppUtils.isCharging(settingsActivity)) {
                            settingsActivity.startService(new Intent(settingsActivity, ScreenOffService.class));
                        } else {
                            settingsActivity.stopService(new Intent(settingsActivity, ScreenOffService.class));
                        }
                        break;
                }
            }
        }

        /**
         * Check whether a package is installed
         *
         * @param packageName package name to find
         * @return true if the package is installed false if it's not
         */
        private boolean isPackageInstalled(final String packageName) {
            // Scans the full list of installed applications (flags 0) and compares package names.
            // The scan runs again on each call, including on every onResume.
            final List<ApplicationInfo> packages = settingsActivity.getPackageManager()
                .getInstalledApplications(0);

            for (final ApplicationInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPause() {
            super.onPause();
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

        @Override
        public void onTimeSet(final RadialPickerLayout view, final int hourOfDay, final int minute, final int hourOfDayEnd, final int minuteEnd) {
            // Each value is zero-padded to two digits. Example: 7:05 to 22:30 gives "07:05 -
            // 22:30", and the two halves are stored as "07:05" and "22:30", the format the click
            // listener parses back.
            final String hourString = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;
            final String minuteString = minute < 10 ? "0" + minute : "" + minute;
            final String hourStringEnd = hourOfDayEnd < 10 ? "0" + hourOfDayEnd : "" + hourOfDayEnd;
            final String minuteStringEnd = minuteEnd < 10 ? "0" + minuteEnd : "" + minuteEnd;
            inactiveTimePreference.setSummary(hourString + ":" + minuteString + " - " + hourStringEnd + ":" + minuteStringEnd);
            prefs.edit().putString("inactive_start_time", hourString + ":" + minuteString).apply();
            prefs.edit().putString("inactive_end_time", hourStringEnd + ":" + minuteStringEnd).apply();
        }
    }

    /**
     * This fragment shows gestures preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GesturesFragment extends SettingsPreferenceFragment {

        /**
         * The ListPreferences are kept so that a refused choice can be shown as reverted. The
         * action strings hold the last accepted value of each gesture, which is what a revert
         * restores.
         */
        private ListPreference doubleTapPreference;
        private ListPreference longPressPreference;
        private ListPreference swipeUpPreference;
        private ListPreference swipeDownPreference;
        private ListPreference swipeLeftPreference;
        private ListPreference swipeRightPreference;

        private String doubleTapAction, longPressAction, swipeUpAction, swipeDownAction, swipeLeftAction, swipeRightAction;

        /**
         * Each gesture key is paired with a fixed request code from 1 to 6.
         * onRequestPermissionsResult uses the same codes to find the gesture when a camera
         * permission request returns. A revert write fires this listener again with the previous
         * value, which is accepted unchanged.
         */
        final OnSharedPreferenceChangeListener preferenceListener = (preferences, key) -> {
            switch (key) {
                case "double_tap_action":
                    doubleTapAction = updateGestureAction("double_tap_action", doubleTapPreference, doubleTapAction, 1);
                    break;
                case "long_press_action":
                    longPressAction = updateGestureAction("long_press_action", longPressPreference, longPressAction, 2);
                    break;
                case "swipe_up_action":
                    swipeUpAction = updateGestureAction("swipe_up_action", swipeUpPreference, swipeUpAction, 3);
                    break;
                case "swipe_down_action":
                    swipeDownAction = updateGestureAction("swipe_down_action", swipeDownPreference, swipeDownAction, 4);
                    break;
                case "swipe_left_action":
                    swipeLeftAction = updateGestureAction("swipe_left_action", swipeLeftPreference, swipeLeftAction, 5);
                    break;
                case "swipe_right_action":
                    swipeRightAction = updateGestureAction("swipe_right_action", swipeRightPreference, swipeRightAction, 6);
                    break;
            }
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!prefs.getBoolean("has_pro_version", false)) {

                settingsActivity.setContentView(R.layout.custom_preferences_layout);

                adView = (AdView) settingsActivity.findViewById(R.id.adView);
                final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("D9983C71B6FBFAA33DC45BADDAC9C6DC")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("05CB9B505BE7B535FEF3FCAC4960B1F5")
                    .addTestDevice("0F2DD28F6D66F8E58921900B9E2FFAD1").build();
                adView.loadAd(adRequest);
            }

            addPreferencesFromResource(R.xml.pref_personalize_gestures);

            settingsActivity.setTitle(getString(R.string.gestures));

            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
            doubleTapPreference = (ListPreference) findPreference("double_tap_action");
            longPressPreference = (ListPreference) findPreference("long_press_action");
            swipeUpPreference = (ListPreference) findPreference("swipe_up_action");
            swipeDownPreference = (ListPreference) findPreference("swipe_down_action");
            swipeLeftPreference = (ListPreference) findPreference("swipe_left_action");
            swipeRightPreference = (ListPreference) findPreference("swipe_right_action");
            // Captures the values stored at creation as the first accepted values, so the first
            // change has something to revert to.
            doubleTapAction = doubleTapPreference.getValue();
            longPressAction = longPressPreference.getValue();
            swipeUpAction = swipeUpPreference.getValue();
            swipeDownAction = swipeDownPreference.getValue();
            swipeLeftAction = swipeLeftPreference.getValue();
            swipeRightAction = swipeRightPreference.getValue();
        }

        /**
         * Ask for permission for special PRO actions and update the chosen preference
         */
        private String updateGestureAction(String preferenceKey, ListPreference preference, String previousValue, int requestCode) {

            // Returns the value to remember as accepted. Flashlight, dismiss-and-deactivate,
            // camera and open-app are pro-only: without pro the stored value, the list and the
            // summary go back to previousValue and InAppPurchaseActivity opens. Any other action
            // is accepted as its key.
            String updateValue = previousValue;
            TouchAction updatedAction = TouchAction.fromKey(prefs.getString(preferenceKey, "none"));
            //ensure the actions which need pro version are not being enabled
            if (updatedAction == TouchAction.TOGGLE_FLASHLIGHT
                || updatedAction == TouchAction.DISMISS_DEACTIVATE_APP
                || updatedAction == TouchAction.OPEN_CAMERA
                || updatedAction == TouchAction.OPEN_APP) {
                //check if device is pro
                if (!(prefs.getBoolean("has_pro_version", false))) {
                    prefs.edit().putString(preferenceKey, previousValue)
                        .apply();
                    preference.setValue(previousValue);
                    preference.setSummary(preference.getEntry());
                    final Intent intent = new Intent(settingsActivity,
                        InAppPurchaseActivity.class);
                    settingsActivity.startActivity(intent);
                }
                else {
                    //only for Marshmallow versions ask for camera permission
                    if (updatedAction == TouchAction.TOGGLE_FLASHLIGHT || updatedAction == TouchAction.OPEN_CAMERA) {
                        // On API 23 and later, the camera actions need CAMERA. If it is not
                        // granted, the request goes out on this fragment with the gesture's code
                        // and previousValue is returned while the new value stays stored;
                        // handlePermissionResult then keeps it or reverts it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (settingsActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                this.requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    requestCode);
                            } else {
                                updateValue = updatedAction.getKey();
                            }
                        } else {
                            updateValue = updatedAction.getKey();
                        }
                    } else {
                        updateValue = updatedAction.getKey();
                    }
                }
            } else {
                updateValue = updatedAction.getKey();
            }
            return updateValue;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            // Maps the request code back to its gesture, using the same codes as the listener. Any
            // other code, such as a request started by the activity, is left alone.
            switch (requestCode) {
                case 3: {
                    swipeUpAction = handlePermissionResult(grantResults, "swipe_up_action", swipeUpAction, swipeUpPreference);
                    break;
                }
                case 5: {
                    swipeLeftAction = handlePermissionResult(grantResults, "swipe_left_action", swipeLeftAction, swipeLeftPreference);
                    break;
                }
                case 6: {
                    swipeRightAction = handlePermissionResult(grantResults, "swipe_right_action", swipeRightAction, swipeRightPreference);
                    break;
                }
                case 4: {
                    swipeDownAction = handlePermissionResult(grantResults, "swipe_down_action", swipeDownAction, swipeDownPreference);
                    break;
                }
                case 1: {
                    doubleTapAction = handlePermissionResult(grantResults, "double_tap_action", doubleTapAction, doubleTapPreference);
                    break;
                }
                case 2: {
                    longPressAction = handlePermissionResult(grantResults, "long_press_action", longPressAction, longPressPreference);
                    break;
                }
            }
        }

        /**
         * A grant accepts the value still stored under the key. A denial, or an empty result from
         * a cancelled request, writes previousValue back and resets the list and summary.
         */
        private String handlePermissionResult(int[] grantResults, String preferenceKey, String previousValue, ListPreference preference) {

            String gesturePreferenceValue = previousValue;
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gesturePreferenceValue = prefs.getString(preferenceKey, previousValue);
            } else {
                //restore preference values
                prefs.edit().putString(preferenceKey, previousValue)
                    .apply();
                preference.setValue(previousValue);
                preference.setSummary(preference.getEntry());
            }

            return gesturePreferenceValue;
        }

        @Override
        public void onResume() {
            super.onResume();
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

            // For open-app gestures, the summary comes from a per-gesture key built from a fixed
            // prefix plus the gesture key, and is empty when that key is unset. double_tap_action
            // defaults to "dismiss" here and the other gestures to "none".
            if (prefs.getString("double_tap_action", "dismiss").equals(
                TouchAction.OPEN_APP.getKey())) {
                doubleTapPreference
                    .setSummary(prefs
                        .getString(
                            "pt.me.daldeto.summryapplicationlist.summaryopen_app_actiondouble_tap_action",
                            ""));
            }
            if (prefs.getString("long_press_action", "none").equals(
                TouchAction.OPEN_APP.getKey())) {
                longPressPreference
                    .setSummary(prefs
                        .getString(
                            "pt.me.daldeto.summryapplicationlist.summaryopen_app_actionlong_press_action",
                            ""));

            }

            if (prefs.getString("swipe_up_action", "none").equals(
                TouchAction.OPEN_APP.getKey())) {
                swipeUpPreference
                    .setSummary(prefs
                        .getString(
                            "pt.me.daldeto.summryapplicationlist.summaryopen_app_actionswipe_up_action",
                            ""));

            }

            if (prefs.getString("swipe_down_action", "none").equals(
                TouchAction.OPEN_APP.getKey())) {
                swipeDownPreference
                    .setSummary(prefs
                        .getString(
                            "pt.me.daldeto.summryapplicationlist.summaryopen_app_actionswipe_down_action",
                            ""));

            }

            if (prefs.getString("swipe_left_action", "none").equals(
                TouchAction.OPEN_APP.getKey())) {
                swipeLeftPreference
                    .setSummary(prefs
                        .getString(
                            "pt.me.daldeto.summryapplicationlist.summaryopen_app_actionswipe_left_action",
                            ""));

            }


            if (prefs.getString("swipe_right_action", "none").equals(
                TouchAction.OPEN_APP.getKey())) {
                swipeRightPreference
                    .setSummary(prefs
                        .getString(
                            "pt.me.daldeto.summryapplicationlist.summaryopen_app_actionswipe_right_action",
                            ""));
            }

            settingsActivity.setTitle(getString(R.string.gestures));
        }

        @Override
        public void onPause() {
            super.onPause();

            prefs
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }

    }

    /**
     * Uses AdFragment rather than the preference base class, because this screen is a custom drag
     * list view, not a preference list. It still gets the ad layout and a banner when the pro flag
     * is off.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class OrderOfElementsFragment extends
        AdFragment {

        private ArrayList<Pair<Long, String>> elements;
        private DragListView dragListView;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            settingsActivity
                .setTitle(getString(R.string.order_of_elements));

            // Reads its own default SharedPreferences instance here, through getActivity, to check
            // the pro flag.
            final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

            if (!prefs.getBoolean("has_pro_version", false)) {

                getActivity().setContentView(R.layout.custom_preferences_layout);

                adView = (AdView) settingsActivity.findViewById(R.id.adView);
                final AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("D9983C71B6FBFAA33DC45BADDAC9C6DC")
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("05CB9B505BE7B535FEF3FCAC4960B1F5")
                    .addTestDevice("0F2DD28F6D66F8E58921900B9E2FFAD1").build();
                adView.loadAd(adRequest);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(
                R.layout.define_order_of_elements,
                container, false);

            //get elements from enum in the order saved in enum
            elements = new ArrayList<Pair<Long, String>>();
            // Builds the list from Widget.getSortedValues, so the rows appear in the order the
            // widgets' indexes currently give. Each row is a pair of index and label.
            for (Widget widget : Widget.getSortedValues()) {
                elements.add(new Pair<>(widget.getIndex(), widget.getLabel()));
            }

            dragListView = (DragListView) v.findViewById(R.id.drag_list_view);

            dragListView.getRecyclerView()
                .setVerticalScrollBarEnabled(true);
            dragListView
                .setDragListListener(new DragListView.DragListListenerAdapter() {
                    @Override
                    public void onItemDragStarted(int position) {
                    }

                    // After a move, only the rows between fromPosition and toPosition get new
                    // indexes. Each is looked up by its label and given its list position.
                    // Example: dragging from 4 to 1 sets the moved row to 1 and rows 2 to 4 to
                    // their positions; dragging from 1 to 4 sets the moved row to 4 and then rows
                    // 3 down to 1.
                    @Override
                    public void onItemDragEnded(int fromPosition, int toPosition) {
                        if (fromPosition != toPosition) {
                            Widget.fromLabel(elements.get(toPosition).second).setIndex(toPosition);
                            if (fromPosition > toPosition) {
                                for (int i = toPosition + 1; i <= fromPosition; i++) {
                                    Widget.fromLabel(elements.get(i).second).setIndex(i);
                                }
                            } else {
                                for (int i = toPosition - 1; i >= fromPosition; i--) {
                                    Widget.fromLabel(elements.get(i).second).setIndex(i);
                                }
                            }
                        }
                    }
                });

            // A first adapter is set here with R.id.image. setupAdapter then replaces it over the
            // same list with R.id.item_layout and turns dragging on, so the adapter from
            // setupAdapter is the one that stays.
            dragListView.setLayoutManager(new LinearLayoutManager(settingsActivity));
            ElementAdapter listAdapter = new ElementAdapter(elements, R.layout.order_of_elements_list_item, R.id.image, true);
            dragListView.setAdapter(listAdapter, true);
            dragListView.setCanDragHorizontally(false);

            setupAdapter();

            return v;
        }

        /**
         * Enables dragging and installs the final adapter over elements with R.id.item_layout.
         * Horizontal dragging is turned off again, so rows can only move vertically.
         */
        private void setupAdapter() {
            dragListView.setDragEnabled(true);
            dragListView.setLayoutManager(new LinearLayoutManager(settingsActivity));
            ElementAdapter listAdapter = new ElementAdapter(elements, R.layout.order_of_elements_list_item, R.id.item_layout, true);
            dragListView.setAdapter(listAdapter, true);
            dragListView.setCanDragHorizontally(false);
        }

    }
}
