/*
 * initAR runs once on a worker thread and reports back through onInitARDone on the UI thread, and
 * the session is registered for frames only after success. startAR, pauseAR, resumeAR and stopAR
 * then drive the camera and trackers. started records whether the camera should run, so a pause
 * followed by a resume restores it. stopAR also unloads and deinits everything, which ends the
 * session.
 */
package com.telvato.marko.SampleApplication;

import android.app.Activity;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vuforia;

/**
 * The life of an AR session: the engine's init off the UI thread, then the control's trackers
 * and data; the camera and trackers while started; every frame to the control.
 */
public class SampleApplicationSession implements Vuforia.UpdateCallbackInterface {

    private final SampleApplicationControl control;
    private boolean started;
    /**
     * Kept so that resumeAR can start the same camera again.
     */
    private int camera;

    public SampleApplicationSession(SampleApplicationControl control) {
        this.control = control;
    }

    /** Inits the engine with the license key, then the control's trackers and their data. */
    public void initAR(final Activity activity, final int screenOrientation, final String licenseKey) {
        // The orientation is requested on the calling thread before the engine starts on the
        // worker.
        activity.setRequestedOrientation(screenOrientation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SampleApplicationException failure = null;
                Vuforia.setInitParameters(activity, 0, licenseKey);
                // Any result below 100 counts as failure. The checks run in order and stop at the
                // first failure, so trackers are not initialized after an engine failure and data
                // is not loaded after a tracker failure.
                if (Vuforia.init() < 100) {
                    failure = new SampleApplicationException(SampleApplicationException.INITIALIZATION_FAILURE,
                            "Failed to initialize the AR engine");
                } else if (!control.doInitTrackers()) {
                    failure = new SampleApplicationException(SampleApplicationException.LOADING_TRACKERS_FAILURE,
                            "Failed to initialize the trackers");
                } else if (!control.doLoadTrackersData()) {
                    failure = new SampleApplicationException(SampleApplicationException.LOADING_TRACKERS_FAILURE,
                            "Failed to load the tracker data");
                } else {
                    // Registered only when every stage succeeded, so Vuforia_onUpdate never
                    // reaches a control whose init failed.
                    Vuforia.registerCallback(SampleApplicationSession.this);
                }
                // Copied to a final local so the UI-thread Runnable can capture it.
                final SampleApplicationException exception = failure;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        control.onInitARDone(exception);
                    }
                });
            }
        }).start();
    }

    public void startAR(int camera) throws SampleApplicationException {
        this.camera = camera;
        // The || short-circuits, so start is not tried when init fails. On failure the trackers
        // are not started and started is not set.
        if (!CameraDevice.getInstance().init(camera) || !CameraDevice.getInstance().start()) {
            throw new SampleApplicationException(SampleApplicationException.CAMERA_INITIALIZATION_FAILURE,
                    "Unable to start the camera");
        }
        control.doStartTrackers();
        started = true;
    }

    public void stopAR() throws SampleApplicationException {
        // The camera is stopped only if it was started, but the trackers' data is unloaded and the
        // engine deinitialized in every case.
        if (started) {
            stopCamera();
            started = false;
        }
        control.doUnloadTrackersData();
        control.doDeinitTrackers();
        Vuforia.deinit();
    }

    public void resumeAR() throws SampleApplicationException {
        Vuforia.onResume();
        if (started) {
            // Reinitializes and restarts the camera that pauseAR deinitialized, and it can throw
            // the camera exception again.
            startAR(camera);
        }
    }

    public void pauseAR() throws SampleApplicationException {
        if (started) { // stays started, so resumeAR starts the camera again
            stopCamera();
        }
        Vuforia.onPause();
    }

    /**
     * The trackers stop before the camera is stopped and deinitialized.
     */
    private void stopCamera() {
        control.doStopTrackers();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
    }

    /** The screen turned: the stand-in camera has no projection to follow it. */
    public void onConfigurationChanged() {
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        control.onQCARUpdate(state);
    }
}
