package com.qualcomm.vuforia;

/**
 * Plain stand-in for the Vuforia tracker manager: holds the one object tracker.
 */
public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();
    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * The type is ignored here, as in getTracker: every type means the one object tracker.
     */
    public synchronized Tracker initTracker(int type) {
        if (objectTracker != null) {
            return null;
        }
        objectTracker = new ObjectTracker();
        return objectTracker;
    }

    public synchronized Tracker getTracker(int type) {
        return objectTracker;
    }

    public synchronized boolean deinitTracker(int type) {
        objectTracker = null;
        return true;
    }
}
