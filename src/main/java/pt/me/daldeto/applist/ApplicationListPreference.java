/*
 * Presents installed applications as a single-choice list in a dialog and stores the chosen app's
 * package name, plus its label under a derived summary key, in the default SharedPreferences. A
 * background task loads labels, icons and package names once into a static cache, then feeds them
 * to each instance's own adapter. Each row's click handler checks its radio button,
 * writes both values and dismisses whichever dialog is open. A preference-change listener keeps
 * the stored label in step when the value changes, and it is removed in onActivityDestroy.
 */
package pt.me.daldeto.applist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationListPreference extends ListPreference {

    /**
     * Copies the label that belongs to the newly stored package name into the summary key. It acts
     * only when the changed key is the adapter's key and the value is found among the loaded
     * values, so before loading finishes the index is -1 and nothing is written. Example: values
     * {a, b} and stored b give index 1, so labels[1] is saved.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
            if (changedKey.equals(listAdapter.getKey())) {
                int index = findIndexOfValue(sharedPreferences.getString(listAdapter.getKey(), ""));
                if (index >= 0) {
                    CharSequence summary = listAdapter.labels[index];
                    sharedPreferences.edit().putString("pt.me.daldeto.summryapplicationlist.summary" + listAdapter.getKey(), (String) summary).apply();
                }
            }
        }
    };

    /**
     * Three lists filled in one loop, so index i in each describes the same application; the
     * adapter takes labels and values from here and icons by the same position.
     */
    private class AppData {

        private final ArrayList<String> labels;
        private final ArrayList<String> packageNames;
        private final ArrayList<Drawable> icons;

        public AppData(ArrayList<String> labels, ArrayList<String> packageNames, ArrayList<Drawable> icons) {
            this.labels = labels;
            this.packageNames = packageNames;
            this.icons = icons;
        }

        public ArrayList<String> getLabels() {
            return labels;
        }

        public ArrayList<Drawable> getIcons() {
            return icons;
        }

        public ArrayList<String> getPackageNames() {
            return packageNames;
        }
    }

    private class AppListAdapter extends BaseAdapter {

        /**
         * Uses the outer preference's context, which is why the constructor assigns context before
         * it creates the adapter.
         */
        private final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Looks up each row's child views on first access only, so findViewById runs once per
         * inflated row.
         */
        private class ViewHolder {

            private RadioButton radioButton;
            private TextView textView;
            private ImageView iconView;
            private View rootView;

            public ViewHolder(View rootView) {
                this.rootView = rootView;
            }

            public RadioButton getRadioButton() {
                if (radioButton == null) {
                    radioButton = (RadioButton) rootView.findViewById(R.id.application_list_view_row_radio_button);
                    // With focus and clicks turned off, a tap reaches the row's OnClickListener
                    // set in getView instead of toggling the button by itself.
                    radioButton.setFocusable(false);
                    radioButton.setClickable(false);
                }
                return radioButton;
            }

            public TextView getTextView() {
                if (textView == null) {
                    textView = (TextView) rootView.findViewById(R.id.application_list_view_row_text_view);
                    textView.setFocusable(false);
                }
                return textView;
            }

            public ImageView getIconView() {
                if (iconView == null) {
                    iconView = (ImageView) rootView
                            .findViewById(R.id.application_list_view_row_image_view);
                    iconView.setFocusable(false);
                }
                return iconView;
            }
        }

        private String key;
        /**
         * labels and values are index-aligned because both come from one load; the empty defaults
         * make getCount return 0 until setData runs, so getView is not reached before the data
         * exists.
         */
        private CharSequence[] labels = new CharSequence[0];

        private CharSequence[] values = new CharSequence[0];

        private AlertDialog alertDialog;

        private ViewHolder holder;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces both arrays together so their indexes stay paired, then tells the list to
         * redraw.
         */
        public void setData(CharSequence[] labels, CharSequence[] values) {
            this.labels = labels;
            this.values = values;

            this.notifyDataSetChanged();
        }

        public void setDialog(AlertDialog dialog) {
            this.alertDialog = dialog;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            if (row == null) {
                row = inflater.inflate(R.layout.application_list_preference_item_layout,
                        parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.getTextView().setText(labels[position]);
            holder.getTextView().setTextColor(Color.BLACK);
            // Icons are taken from the static cache by position, which lines up with labels
            // because setData received arrays built from that same cache.
            holder.getIconView().setImageDrawable(cachedApps.getIcons().get(position));

            // Each distinct radio button is collected once so a click can clear all the others;
            // buttons on recycled rows stay in the list and are reused.
            if (!radioButtons.contains(holder.getRadioButton())) {
                radioButtons.add(holder.getRadioButton());
            }

            // The button's id is overwritten with the row position, which is how the click loop
            // tells the chosen button from the rest.
            holder.getRadioButton().setId(position);

            // Check the row whose value is the currently stored one.
            if (prefs.getString(key, "").equals(values[position])) {
                holder.getRadioButton().setChecked(true);
            } else {
                holder.getRadioButton().setChecked(false);
            }
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Example: a click on position 2 checks the button whose id is 2 and unchecks
                    // every other collected button.
                    for (RadioButton rb : radioButtons) {
                        if (rb.getId() != position) {
                            rb.setChecked(false);
                        } else {
                            rb.setChecked(true);
                        }
                    }
                    self.setSummary(labels[position]);
                    // The label goes under the fixed prefix plus the adapter's key before the
                    // package, so listeners of the key read it; then the framework's dialog is
                    // dismissed, or, when the list was opened through show(), the dialog passed
                    // to setDialog.
                    prefs.edit().putString(
                            "pt.me.daldeto.summryapplicationlist.summary"
                                    + listAdapter.getKey(), (String) labels[position]).apply();
                    prefs.edit().putString(key, (String) values[position]).apply();
                    (getDialog() == null ? alertDialog : getDialog()).dismiss();
                }
            });
            return row;
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, AppData> {

        @Override
        protected AppData doInBackground(Void... params) {
            // Runs off the main thread; its result is handed to onPostExecute on the main thread.
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(AppData result) {
            applyResult(result);
        }

        protected AppData loadApps(Void... params) {
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> packageNames = new ArrayList<String>();
            ArrayList<Drawable> icons = new ArrayList<Drawable>();

            List<ApplicationInfo> packages = context.getPackageManager()
                    .getInstalledApplications(0);

            // Sorts by visible label ignoring case, so camera comes before Maps; every comparison
            // asks the package manager for both labels again.
            Collections.sort(packages, new Comparator<ApplicationInfo>() {

                @Override
                public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {

                    return context.getPackageManager().getApplicationLabel(lhs).toString()
                            .compareToIgnoreCase(context.getPackageManager()
                                    .getApplicationLabel(rhs).toString());
                }
            });

            for (ApplicationInfo packageInfo : packages) {
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // System apps are only listed when includeSystemApps is set.
                    if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
                            || !includeSystemApps) {
                        continue;
                    }
                }
                labels.add(context.getPackageManager().getApplicationLabel(packageInfo).toString());
                icons.add(context.getPackageManager().getApplicationIcon(packageInfo));
                packageNames.add(packageInfo.packageName);
            }
            return new AppData(labels, packageNames, icons);
        }

        protected void applyResult(AppData result) {
            // Runs on the main thread, through onPostExecute or, once cached, from
            // setupDialogBuilder. The result is kept in a static field,
            // so later dialogs in the same process skip loading.
            super.onPostExecute(result);
            cachedApps = result;
            setEntries(cachedApps.getLabels().toArray(
                    new CharSequence[cachedApps.getLabels().size()]));
            setEntryValues(cachedApps.getPackageNames().toArray(
                    new CharSequence[cachedApps.getPackageNames().size()]));
            // A progress bar only exists when this instance built its dialog while the cache was
            // still empty.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Passing the entries just set keeps the adapter's labels and values in the cache's
            // order, which getView relies on when it picks icons.
            listAdapter.setData(getEntries(), getEntryValues());
        }
    }

    /**
     * Static, so the loaded list is shared by every instance in the process. Each instance has its
     * own adapter, which reaches that instance's fields and keeps its key.
     */
    private static AppData cachedApps;
    private AppListAdapter listAdapter;
    private ProgressBar progressBar;
    private final boolean includeSystemApps;
    private String key;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private final Context context;
    private String title;
    /**
     * Every RadioButton the adapter has bound, used to keep only one row checked.
     */
    private final ArrayList<RadioButton> radioButtons;
    private final ApplicationListPreference self;

    private SharedPreferences prefs;

    /**
     * Builds a preference in code. attrs is null here, so includeSystemApps takes its default of
     * true; the key is given to its adapter, and the title is kept for show().
     */
    public ApplicationListPreference(Context context, String title, String key) {
        this(context, null);

        this.key = key;
        listAdapter.setKey(key);
        setTitle(title);
        this.title = title;

    }

    public ApplicationListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.radioButtons = new ArrayList<RadioButton>();
        self = this;
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.ApplicationListPreference);
        // The flag is fixed at construction and only counts when this instance is the one that
        // starts the load.
        includeSystemApps = attributes.getBoolean(
                R.styleable.ApplicationListPreference_includeSystemApps, true);
        attributes.recycle();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stays empty until the background load calls setEntries and setEntryValues.
        setEntries(new CharSequence[0]);
        setEntryValues(new CharSequence[0]);
        // Each instance creates its own adapter.
        listAdapter = new AppListAdapter();
        if (getKey() != null) {
            listAdapter.setKey(getKey());
        }
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

    }

    /**
     * Opens the list without the preference framework and hands the dialog to the adapter so that
     * a row click can dismiss it.
     */
    public void show() {
        dialogBuilder = new AlertDialog.Builder(context).setTitle(title);
        setupDialogBuilder(dialogBuilder);
        dialog = dialogBuilder.create();
        dialog.show();
        listAdapter.setDialog(dialog);
    }

    public Dialog currentDialog() {
        return dialog == null ? getDialog() : dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        setupDialogBuilder(builder);
    }

    private void setupDialogBuilder(AlertDialog.Builder builder) {
        // The adapter's own click listener is empty because each row sets a listener in getView
        // that does the selecting and dismissing.
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // Only while nothing is cached does the dialog show a progress bar and start the load on
        // the thread-pool executor; once cached, the adapter is given the cached data.
        if (cachedApps == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.progress_bar, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            builder.setView(view);
            new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadAppsTask().applyResult(cachedApps);
        }
    }

    @Override
    public int findIndexOfValue(String value) {
        // Searches the adapter's values rather than this preference's entry values. A null value
        // or no match gives -1, and with duplicates the last index wins, so x in {x, y, x} gives
        // 2.
        if (value == null || listAdapter.values == null) {
            return -1;
        }
        // Searches the adapter's values from the last entry backwards.
        for (int i = listAdapter.values.length - 1; i >= 0; i--) {
            if (listAdapter.values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

}
