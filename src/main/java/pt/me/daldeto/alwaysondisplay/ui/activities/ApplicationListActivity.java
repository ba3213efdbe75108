/*
 * Lists installed applications so the user can pick which package names go into the
 * "notification_apps" string set in default preferences. AppLoadTask shows a progress header,
 * fetches the list through AppUtils off the main thread, then binds it to the ListView with an
 * ApplicationAdapter and keeps it in apps. Tapping a row flips its switch and adds or removes that
 * package name in the set. The show-system-apps menu item flips showSystemApps and starts a fresh
 * load.
 */
package pt.me.daldeto.alwaysondisplay.ui.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.ApplicationEntry;
import pt.me.daldeto.alwaysondisplay.domain_model.util.AppUtils;
import pt.me.daldeto.alwaysondisplay.ui.adapters.ApplicationAdapter;

public class ApplicationListActivity extends AppCompatActivity
{
    private PackageManager packageManager;
    private LinearLayout progressHeader;
    private ListView listView;
    private boolean showSystemApps;
    private SharedPreferences prefs;
    /**
     * Replaced on every load. Click positions index into it, so it must match the list the adapter
     * is showing.
     */
    private List<ApplicationEntry> apps;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_list);
        // System apps start hidden on each creation; only the menu item sets this flag afterwards.
        this.showSystemApps = false;


        this.progressHeader = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
        this.packageManager = getPackageManager();
        this.listView = (ListView) findViewById(R.id.application_list);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        new AppLoadTask().execute(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.menu_list_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.show_system_apps:
                // A checkable menu item does not toggle itself, so its checked state is flipped
                // here, and the new value drives the reload.
                item.setChecked(!item.isChecked());
                this.showSystemApps = item.isChecked();
                new AppLoadTask().execute(this);
        }
        // Returns true for every item, including items that match neither case.
        return true;
    }


    private class AppLoadTask extends AsyncTask<Activity, Object, List<ApplicationEntry>>
    {
        /**
         * Set from the first execute argument on the worker thread, then read in showApps to build
         * the adapter.
         */
        private Activity activity;

        @Override
        protected List<ApplicationEntry> doInBackground(Activity... params)
        {

            return this.loadApps(params);

        }

        @Override
        protected void onPostExecute(List<ApplicationEntry> entries)
        {

            this.showApps(entries);

        }

        /**
         * Runs on the worker thread. params must hold at least one activity, as every execute call
         * in this activity passes one.
         */
        protected List<ApplicationEntry> loadApps(Activity... params)
        {
            this.activity = params[0];
            return AppUtils.getInstalledApps(packageManager, showSystemApps);
        }

        @Override
        protected void onPreExecute()
        {
            progressHeader.setVisibility(View.VISIBLE);
        }

        protected void showApps(final List<ApplicationEntry> entries)
        {
            super.onPostExecute(entries);

            ApplicationAdapter adapter = new ApplicationAdapter(activity, getApplicationContext(), entries);
            listView.setAdapter(adapter);
            adapter.addAll(entries);
            adapter.notifyDataSetChanged();
            apps = entries;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {

                    Switch toggle = (Switch) view.findViewById(R.id.switch1);
                    toggle.toggle();
                    // a changed copy: the set that getStringSet returns must not be changed
                    Set<String> applications = new HashSet<>(prefs.getStringSet("notification_apps", new HashSet<String>()));
                    // Example: switching a row on for com.example.mail adds that name. Adding a
                    // name already present, or removing an absent one, leaves the set unchanged,
                    // and apply writes the set asynchronously.
                    if (toggle.isChecked())
                        applications.add(apps.get(position).getPackageName());
                    else
                        applications.remove(apps.get(position).getPackageName());

                    prefs.edit().putStringSet("notification_apps", applications).apply();


                }
            });

            listView.setItemsCanFocus(true);
            // The header is hidden only after the new adapter and click listener are in place.
            progressHeader.setVisibility(View.GONE);
        }
    }
}
