/*
 * Enumerates the actions a gesture can trigger, each pairing the string stored in preferences with
 * a numeric code; the keys are the same strings TouchHandler's performAction switches on.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.state;

public enum TouchAction {
    NONE("none", 0),
    DISMISS("dismiss", 1),
    DISMISS_DEACTIVATE_APP("dismiss_deactivate", 2),
    TOGGLE_FLASHLIGHT("flashlight", 3),
    OPEN_CAMERA("camera", 4),
    OPEN_APP("app", 5);
    private final String key;
    private final int code;

    TouchAction(String key, int code) {
        this.key = key;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown keys map to NONE; a null key throws NullPointerException. The code field plays no
     * part in the lookup.
     */
    public static TouchAction fromKey(String key) {
        switch (key) {
            case "none":
                return NONE;
            case "dismiss":
                return DISMISS;
            case "dismiss_deactivate":
                return DISMISS_DEACTIVATE_APP;
            case "flashlight":
                return TOGGLE_FLASHLIGHT;
            case "camera":
                return OPEN_CAMERA;
            case "app":
                return OPEN_APP;
            default:
                return NONE;
        }
    }
}
