package com.qualcomm.vuforia;

/**
 * Plain stand-in for a Vuforia trackable: a target being tracked, from a dataset or the cloud
 * (then with its unique target id).
 */
public class Trackable {

    private final String name;
    private final String uniqueTargetId;

    Trackable(String name, String uniqueTargetId) {
        this.name = name;
        this.uniqueTargetId = uniqueTargetId;
    }

    public String getName() {
        return name;
    }

    public String getUniqueTargetId() {
        return uniqueTargetId;
    }

    /**
     * Always succeeds here.
     */
    public boolean startExtendedTracking() {
        return true;
    }
}
