/*
 * Shows a preference row that contains a Switch and writes the switch's checked state as a boolean
 * into this preference's SharedPreferences under its key whenever the user flips it.
 */
package daldeto.me.pt.selfswitchpreference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SelfSwitchPreference extends Preference {

    public SelfSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain a view with id switchWidget, because getView casts that view to
        // Switch without a null check.
        this.setLayoutResource(SelfSwitchResources.Layout.switch_layout);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new row is inflated from the layout resource set in
        // the constructor.
        if (convertView == null) {
            convertView = onCreateView(parent);
        }
        Switch switchWidget = (Switch) convertView.findViewById(SelfSwitchResources.Id.switchWidget);
        // the row shows the stored state before the listener is attached
        switchWidget.setChecked(getSharedPreferences().getBoolean(getKey(), false));
        switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // apply() commits in the background, and the value is stored under getKey(), the
                // same key the base class uses for this preference.
                getSharedPreferences().edit().putBoolean(getKey(), isChecked).apply();
            }
        });
        // Binding runs after the listener is attached, so the base class fills title and summary
        // on the same view that now carries the switch listener.
        onBindView(convertView);
        return convertView;
    }
}
