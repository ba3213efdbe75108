/*
 * Supplies the always-on screen's view by inflating the always_on_screen layout and passing it,
 * with the host activity, to DisplayController.getInstance().setupScreen.
 */
package pt.me.daldeto.alwaysondisplay.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.me.daldeto.alwaysondisplay.R;
import pt.me.daldeto.alwaysondisplay.domain_model.classes.DisplayController;

public class AlwaysOnScreenFragment extends Fragment {

    private View rootView;

    public static AlwaysOnScreenFragment newInstance() {
        return new AlwaysOnScreenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls return the same cached view without
        // inflating or setting it up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.always_on_screen, container, false);
            DisplayController.getInstance().setupScreen(rootView, getActivity());
        }
        return rootView;
    }
}
