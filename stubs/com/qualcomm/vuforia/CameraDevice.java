package com.qualcomm.vuforia;

/**
 * Plain stand-in for the Vuforia camera (a device this machine lacks): while started it delivers
 * a frame every 50 ms. It sees what is put in front of it: a cloud target (unique id and name) or
 * a printed dataset target (name), or nothing.
 */
public class CameraDevice {

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private Thread frames;
    private boolean torch;
    volatile String seenTargetId;
    volatile String seenTargetName;

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Always succeeds here and ignores which camera is asked for, while Vuforia fails when the
     * camera cannot be opened.
     */
    public boolean init(int camera) {
        return true;
    }

    public synchronized boolean start() {
        if (frames == null) {
            frames = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        Vuforia.frame();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "camera frames");
            frames.setDaemon(true);
            frames.start();
        }
        return true;
    }

    public synchronized boolean stop() {
        if (frames != null) {
            frames.interrupt();
            frames = null;
        }
        return true;
    }

    public boolean deinit() {
        return true;
    }

    /**
     * The mode is ignored and true is returned, while Vuforia returns false for a mode the device
     * does not support.
     */
    public boolean setFocusMode(int focusMode) {
        return true;
    }

    public boolean setFlashTorchMode(boolean on) {
        torch = on;
        return true;
    }

    public boolean isFlashTorchOn() {
        return torch;
    }

    /** Puts a cloud target, known to the recogniser by its unique id, in front of the camera. */
    public void showCloudTarget(String uniqueTargetId, String name) {
        seenTargetId = uniqueTargetId;
        seenTargetName = name;
    }

    /** Puts a printed target of a loaded dataset in front of the camera. */
    public void showDatasetTarget(String name) {
        seenTargetId = null;
        seenTargetName = name;
    }

    public void showNothing() {
        seenTargetId = null;
        seenTargetName = null;
    }
}
