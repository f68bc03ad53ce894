package com.qualcomm.vuforia;

import android.app.Activity;

/**
 * Plain stand-in for the Vuforia AR engine (a native engine no registry serves): init succeeds,
 * and while the camera runs every frame's State goes to the registered callback.
 */
public class Vuforia {

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    private static UpdateCallbackInterface callback;

    /**
     * Ignored here, so no license key is checked.
     */
    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
    }

    /** Returns the init progress: 100 when done. */
    public static int init() {
        // Finishes at once, while Vuforia's init is called repeatedly until it reaches 100 or
        // returns an error.
        return 100;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static void registerCallback(UpdateCallbackInterface updateCallback) {
        callback = updateCallback;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void deinit() {
        callback = null;
        CameraDevice.getInstance().stop();
    }

    /** The state of the current frame, as the renderer reads it. */
    public static State begin() {
        return State.current();
    }

    static void frame() {
        UpdateCallbackInterface c = callback;
        if (c != null) {
            c.Vuforia_onUpdate(State.current());
        }
    }
}
