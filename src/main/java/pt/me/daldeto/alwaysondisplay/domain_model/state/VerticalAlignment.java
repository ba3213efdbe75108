/*
 * Maps the stored alignment names "top", "center" and "bottom" to Android Gravity constants for
 * placing content vertically.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.state;

import android.view.Gravity;

/**
 * Determines vertical alignment of the screen.
 */

public enum  VerticalAlignment {
    TOP(Gravity.TOP),
    CENTER(Gravity.CENTER_VERTICAL),
    BOTTOM(Gravity.BOTTOM);

    private int gravity;
    private VerticalAlignment(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * The match is case-sensitive; any other name, such as "Top", falls back to CENTER, and null
     * throws NullPointerException.
     */
    public static VerticalAlignment fromName(String name) {
        switch (name) {
            case "top":
                return VerticalAlignment.TOP;
            case "center":
                return VerticalAlignment.CENTER;
            case "bottom":
                return VerticalAlignment.BOTTOM;
            default:
                return VerticalAlignment.CENTER;
        }
    }
}
