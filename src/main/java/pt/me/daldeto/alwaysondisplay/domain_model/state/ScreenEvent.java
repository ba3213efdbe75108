package pt.me.daldeto.alwaysondisplay.domain_model.state;

/**
 * Defines the types of screen events observed.
 */

public enum ScreenEvent {
    /***
     * The screen has been turned on.
     */
    TURNED_ON("TURNED_ON"),
    /***
     * The screen has been turned off.
     */
    TURNED_OFF("TURNED_OFF"),
    /***
     * Pocket mode has been triggered.
     */
    POCKET_MODE("POCKET_MODE"),
    /***
     * The service has timed out.
     */
    SERVICE_TIMEOUT("SERVICE_TIMEOUT");
    /**
     * Stored at construction; nothing shown reads it, so the constant name is what identifies the
     * event.
     */
    private String mValue;

    ScreenEvent(String value) {
        mValue = value;
    }
}
