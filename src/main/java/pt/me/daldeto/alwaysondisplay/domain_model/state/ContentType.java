package pt.me.daldeto.alwaysondisplay.domain_model.state;

/**
 * Defines the possible types of display modes.
 */

public enum ContentType {
    /**
     * Display text.
     */
    TEXT,
    /**
     * Display widgets.
     */
    WIDGET;

    /**
     * The index is a zero-based ordinal string: "0" is TEXT and "1" is WIDGET. Any other value
     * throws.
     */
    public static ContentType fromIndex(String index) {
        return ContentType.values()[Integer.valueOf(index)];
    }
}
