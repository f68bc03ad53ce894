package com.qualcomm.vuforia;

/**
 * Plain stand-in for a Vuforia cloud search result.
 */
public class TargetSearchResult {

    private final String uniqueTargetId;
    private final String targetName;

    TargetSearchResult(String uniqueTargetId, String targetName) {
        this.uniqueTargetId = uniqueTargetId;
        this.targetName = targetName;
    }

    public String getUniqueTargetId() {
        return uniqueTargetId;
    }

    public String getTargetName() {
        return targetName;
    }

    /**
     * Always 5 here, while Vuforia gives a rating from 0 to 5.
     */
    public int getTrackingRating() {
        return 5;
    }
}
