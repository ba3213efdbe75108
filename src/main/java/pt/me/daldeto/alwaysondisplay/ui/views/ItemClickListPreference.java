/*
 * A ListPreference whose dialog saves a choice as soon as an item is tapped, with no OK button.
 * onPrepareDialogBuilder pre-checks the stored value, then on a tap writes the entry value and
 * summary. When has_pro_version is true and the tapped value is TouchAction.OPEN_APP's key, it
 * opens an ApplicationListPreference under a derived key. A shared-preference listener then copies
 * that dialog's stored summary into this preference's summary, and onActivityDestroy unregisters
 * the listener.
 */
package pt.me.daldeto.alwaysondisplay.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.RadioButton;

import java.util.ArrayList;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.state.TouchAction;
import pt.me.daldeto.applist.ApplicationListPreference;

public class ItemClickListPreference extends ListPreference {

    private Context context;
    private boolean[] checkedItems;
    private ApplicationListPreference openAppDialog;
    private final ArrayList<RadioButton> radioButtons;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public ItemClickListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        checkedItems = new boolean[getEntries().length];
        radioButtons = new ArrayList<>();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        // With nothing stored, the default is "dismiss" for the double_tap_action key and "none"
        // for any other key.
        final String savedStr = getSharedPreferences().getString(getKey(),
                "double_tap_action".equals(getKey()) ? "dismiss" : "none");
        // If the stored value is not among entryValues, findIndexOfValue gives -1 and the list
        // position equal to TouchAction.OPEN_APP.getCode() is pre-checked instead.
        final int savedIndex = findIndexOfValue(savedStr);
        builder.setSingleChoiceItems(
                getEntries(),
                savedIndex == -1 ? TouchAction.OPEN_APP.getCode() : savedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = (String) getEntryValues()[which];
                        // The summary is set before the value is stored, so that a listener that
                        // refuses the value can show the one it keeps.
                        setSummary(getEntries()[which]);
                        // The new value is stored before the app picker opens; cancelling the
                        // picker puts the old value back.
                        getSharedPreferences().edit().putString(getKey(), value).apply();

                        if (getSharedPreferences().getBoolean("has_pro_version", false)
                                && value.equals(TouchAction.OPEN_APP.getKey())) {
                            dialog.dismiss();
                            // Gives each preference its own app choice; for example, key
                            // "double_tap_action" gives "open_app_actiondouble_tap_action".
                            final String key = "open_app_action" + getKey();
                            openAppDialog = new ApplicationListPreference(context, context.getString(R.string.open_app), key);
                            openAppDialog.show();
                            openAppDialog.currentDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Cancelling the app picker restores the earlier choice and
                                    // its summary, unless that choice was already OPEN_APP.
                                    if (!savedStr.equals(TouchAction.OPEN_APP.getKey())) {
                                        getSharedPreferences().edit().putString(getKey(), savedStr).apply();
                                        setSummary(getEntries()[savedIndex == -1 ? TouchAction.OPEN_APP.getCode() : savedIndex]);
                                    }
                                }
                            });

                            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                @Override
                                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changedKey) {
                                    // Reacts only to the derived key, and reads the summary from
                                    // that key with the fixed prefix added, falling back to an
                                    // empty summary.
                                    if (changedKey.equals(key)) {
                                        String summary = sharedPreferences.getString("pt.me.daldeto.summryapplicationlist.summary" + key,
                                                "");
                                        setSummary(summary);
                                    }
                                }
                            };
                            // prefListener holds the listener registered here; onActivityDestroy
                            // unregisters it.
                            getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }
        );
        // Clearing the positive button leaves tapping an item as the only way to save.
        builder.setPositiveButton(null, null);

    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
    }
}
