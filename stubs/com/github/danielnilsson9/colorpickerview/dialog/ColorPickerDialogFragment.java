// Stand-in for danielnilsson9's ColorPickerView ColorPickerDialogFragment: a dialog with red, green,
// blue (and alpha) sliders and a swatch; OK hands the colour to the hosting activity.
package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialogFragment extends DialogFragment {

    /** Implemented by the activity that shows the dialog. */
    public interface ColorPickerDialogListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private int color;

    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText,
                                                        int initialColor, boolean showAlphaSlider) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("ok", okButtonText);
        args.putInt("color", initialColor);
        args.putBoolean("alpha", showAlphaSlider);
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        color = args.getInt("color");
        final View swatch = new View(getActivity());
        swatch.setBackgroundColor(color);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT,
            (int) (48 * getResources().getDisplayMetrics().density));
        // One slider per channel, by its bit shift: alpha, red, green, blue.
        int[] shifts = args.getBoolean("alpha") ? new int[]{24, 16, 8, 0} : new int[]{16, 8, 0};
        // Plain channel SeekBars stand in for the library's ColorPickerView, which picks from a
        // saturation/value square and a hue strip, with an optional alpha strip.
        for (final int shift : shifts) {
            SeekBar bar = new SeekBar(getActivity());
            bar.setMax(255);
            bar.setProgress((color >>> shift) & 0xff);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xff << shift)) | (progress << shift);
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        String title = args.getString("title");
        String ok = args.getString("ok");
        return new AlertDialog.Builder(getActivity(), getTheme())
            .setTitle(title != null ? title : "Color Picker")
            .setView(layout)
            .setPositiveButton(ok != null ? ok : getString(android.R.string.ok), (dialog, which) ->
                ((ColorPickerDialogListener) getActivity()).onColorSelected(args.getInt("id"), color))
            .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ((ColorPickerDialogListener) getActivity()).onDialogDismissed(getArguments().getInt("id"));
        }
    }
}
