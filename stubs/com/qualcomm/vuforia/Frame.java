package com.qualcomm.vuforia;

/**
 * Plain stand-in for a Vuforia camera frame: its time stamp in seconds.
 */
public class Frame {

    private final double timeStamp;

    Frame(double timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getTimeStamp() {
        return timeStamp;
    }
}
