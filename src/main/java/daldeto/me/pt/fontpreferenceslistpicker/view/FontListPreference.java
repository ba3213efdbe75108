/*
 * The maker's own font list preference (font_family), written here from its callers: a
 * ListPreference whose summary shows the entry of a given font value.
 */
package daldeto.me.pt.fontpreferenceslistpicker.view;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class FontListPreference extends ListPreference {

    public FontListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the entry of the value the row keeps, also when a change listener put another one back.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        showEntryAsSummary(getValue());
    }

    /**
     * Shows the entry of the given font value as the row's summary; a value that is not in the
     * list leaves the summary as it is.
     */
    public void showEntryAsSummary(String value) {
        int index = findIndexOfValue(value);
        if (index >= 0) {
            setSummary(getEntries()[index]);
        }
    }
}
