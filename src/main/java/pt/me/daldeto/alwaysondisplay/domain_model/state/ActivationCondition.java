package pt.me.daldeto.alwaysondisplay.domain_model.state;

/**
 * Defines the power charging activation conditions for screen activation.
 */

public enum ActivationCondition {

    /**
     * Screen is always activated.
     */
    ALWAYS,
    /**
     * Activate screen only if the phone is plugged in.
     */
    PLUGGED_IN,
    /**
     * Activate screen only if the phone is not plugged in.
     */
    NOT_PLUGGED_IN;

    /**
     * The string is parsed as a zero-based ordinal, so "1" maps to PLUGGED_IN. Reordering the
     * constants changes the meaning of stored values, and a non-numeric or out-of-range index
     * throws.
     */
    public static ActivationCondition fromIndex(String index) {
        return ActivationCondition.values()[Integer.valueOf(index)];
    }
}
