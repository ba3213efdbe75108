/*
 * Preference fragment hosted by SettingsActivity. It opens the default preferences through its
 * host and removes the preference list's dividers unless "preferences_separator" is true. When its
 * AdView field is set, it pauses and resumes that view with its own lifecycle.
 */
package pt.me.daldeto.alwaysondisplay.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

public class SettingsPreferenceFragment extends PreferenceFragment {

    SettingsActivity settingsActivity;
    SharedPreferences prefs;
    AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // settingsActivity is already set here because the framework calls onAttach before
        // onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(settingsActivity);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException under any other host.
        settingsActivity = (SettingsActivity)activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settingsActivity = (SettingsActivity)context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prefs comes from onCreate, which runs before onViewCreated. With the default of false,
        // dividers are removed unless the user turns the setting on.
        if (!prefs.getBoolean("preferences_separator", false)) {
            ListView list = (ListView) getView().findViewById(android.R.id.list);
            list.setDivider(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if(adView != null)
            adView.resume();
        super.onResume();
    }
}
