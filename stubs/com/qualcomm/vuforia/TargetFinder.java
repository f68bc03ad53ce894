package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Vuforia cloud recogniser: once recognition starts, a cloud target in
 * front of the camera is reported as a search result. Without access keys the service refuses.
 */
public class TargetFinder {

    public static final int INIT_DEFAULT = 0;
    public static final int INIT_RUNNING = 1;
    public static final int INIT_SUCCESS = 2;
    public static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;
    public static final int UPDATE_NO_MATCH = 0;
    public static final int UPDATE_NO_REQUEST = 1;
    public static final int UPDATE_RESULTS_AVAILABLE = 2;
    public static final int UPDATE_ERROR_AUTHORIZATION_FAILED = -1;

    private int initState = INIT_DEFAULT;
    private boolean authorized;
    private volatile boolean recognizing;
    private final List<TargetSearchResult> results = new ArrayList<TargetSearchResult>();
    volatile Trackable tracked;

    /**
     * Only checks that both keys are non-empty and finishes at once with INIT_SUCCESS. The real
     * init runs asynchronously against the cloud service and reports INIT_RUNNING meanwhile.
     */
    public boolean startInit(String clientAccessKey, String clientSecretKey) {
        authorized = clientAccessKey != null && !clientAccessKey.isEmpty()
                && clientSecretKey != null && !clientSecretKey.isEmpty();
        initState = INIT_SUCCESS;
        return true;
    }

    /**
     * Empty here, since startInit has already finished.
     */
    public void waitUntilInitFinished() {
    }

    public int getInitState() {
        return initState;
    }

    public void setUIScanlineColor(float r, float g, float b) {
    }

    public void setUIPointColor(float r, float g, float b) {
    }

    public boolean startRecognition() {
        recognizing = true;
        return true;
    }

    public boolean stop() {
        recognizing = false;
        return true;
    }

    public void clearTrackables() {
        tracked = null;
    }

    public boolean deinit() {
        initState = INIT_DEFAULT;
        return true;
    }

    public synchronized int updateSearchResults() {
        results.clear();
        if (!recognizing) {
            return UPDATE_NO_REQUEST;
        }
        if (!authorized) {
            return UPDATE_ERROR_AUTHORIZATION_FAILED;
        }
        CameraDevice camera = CameraDevice.getInstance();
        String id = camera.seenTargetId;
        if (id == null) {
            return UPDATE_NO_MATCH;
        }
        results.add(new TargetSearchResult(id, camera.seenTargetName));
        return UPDATE_RESULTS_AVAILABLE;
    }

    public synchronized int getResultCount() {
        return results.size();
    }

    public synchronized TargetSearchResult getResult(int i) {
        return results.get(i);
    }

    public Trackable enableTracking(TargetSearchResult result) {
        tracked = new Trackable(result.getTargetName(), result.getUniqueTargetId());
        return tracked;
    }
}
