/*
 * Switches the camera flash between torch and off through the old Camera API. setTorch either
 * toggles the torch or forces it off. Turning it off releases the camera and drops the singleton,
 * so the next getInstance opens the camera again.
 */
package pt.me.daldeto.alwaysondisplay.domain_model.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Singleton holding the device's default camera, opened on first use and released when the torch
 * goes off, so that other apps can use the camera.
 */
public class FlashController {

    private static FlashController instance;

    private Camera camera = null;

    /**
     * Static so it outlives the dropped instance; it holds the mode that setTorch last set.
     */
    public static boolean torchOn = false;

    public static FlashController getInstance() {
        if (instance == null) {
            instance = new FlashController();
        }
        return instance;
    }

    private FlashController() {
        camera = Camera.open();
    }

    public void setTorch(boolean forceOff) {
        if (hasFlash()) {
            Camera.Parameters params = camera.getParameters();
            // The torch goes on only when it is not forced off and the current mode is not already
            // torch. Every other case sets it off, so two calls in a row toggle it back.
            if (!forceOff && !camera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                torchOn = true;
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                torchOn = false;
            }
            camera.setParameters(params);
            if (!torchOn) {
                camera.release();
                instance = null;
            }
        }
    }

    /**
     * Any exception while reading the parameters also counts as no flash, so setTorch then does
     * nothing.
     */
    private boolean hasFlash() {
        try {
            if (camera == null)
                return false;

            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getFlashMode() == null) {
                return false;
            }

            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            if (supportedFlashModes == null || supportedFlashModes.isEmpty()
                    || supportedFlashModes.size() == 1
                    && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
