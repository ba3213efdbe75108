package pt.me.daldeto.alwaysondisplay.domain_model.state;

/**
 * Defines if the user wants the widgets to be horizontally aligned, and in which direction.
 */

public enum  Rotation {
    HORIZONTAL_RIGHT(90),
    HORIZONTAL_LEFT(-90),
    VERTICAL(0);

    private final int degrees;
    Rotation(int degrees) {
        this.degrees = degrees;
    }
    /**
     * Returns the rotation angle in degrees: positive for HORIZONTAL_RIGHT, negative for
     * HORIZONTAL_LEFT, zero for VERTICAL.
     */
    public int getDegrees() {
        return degrees;
    }

    /**
     * The index is a zero-based ordinal string, so "0" means HORIZONTAL_RIGHT. Reordering the
     * constants changes the meaning of stored values.
     */
    public static Rotation fromIndex(String index) {
        return values()[Integer.valueOf(index)];
    }
}
