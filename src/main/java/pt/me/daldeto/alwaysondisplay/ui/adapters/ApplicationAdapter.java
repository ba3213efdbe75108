/*
 * Renders each installed application as a row with its icon, its label and a switch that is on
 * when its package name is in the "notification_apps" preference set. Rows and the row count come
 * from the entries list passed in, not from the ArrayAdapter's own storage. The switch reflects
 * the stored set at the moment the row is bound.
 */
package pt.me.daldeto.alwaysondisplay.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.ApplicationEntry;

public class ApplicationAdapter extends ArrayAdapter<ApplicationEntry>
{
    private final Activity activity;
    private final List<ApplicationEntry> entries;
    private final SharedPreferences prefs;

    public ApplicationAdapter(Activity activity, Context context, List<ApplicationEntry> entries)
    {
        // No list is passed to super; getCount and getView read entries directly.
        super(context, R.layout.application_list_item);
        this.activity = activity;
        this.entries = entries;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A recycled row is reused as it is. The switch, icon and label below are reset on every
        // call, so no row keeps another application's state.
        if(view == null)
            view = activity.getLayoutInflater().inflate(R.layout.application_list_item, parent, false);

        ImageView icon = (ImageView) view.findViewById(R.id.application_icon);
        TextView label = (TextView) view.findViewById(R.id.application_name);
        Switch toggle = (Switch) view.findViewById(R.id.switch1);

        ApplicationEntry entry = this.entries.get(position);

        toggle.setChecked(prefs.getStringSet("notification_apps", new HashSet<String>()).contains(entry.getPackageName()));
        icon.setImageDrawable(entry.getIcon());
        label.setText(entry.getLabel());

        return view;
    }


    @Override
    public int getCount()
    {
        return this.entries.size();
    }

}
