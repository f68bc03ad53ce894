package com.qualcomm.vuforia;

/**
 * Plain stand-in for a Vuforia tracker (the engine is native and not served).
 */
public class Tracker {
    volatile boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }
}
