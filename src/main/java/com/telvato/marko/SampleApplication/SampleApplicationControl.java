/*
 * SampleApplicationSession calls the do* methods in order: init and load on the way up, start with
 * the camera, and stop, unload and deinit on the way down. Only the results of init and load are
 * checked; the others are ignored.
 */
package com.telvato.marko.SampleApplication;

import com.qualcomm.vuforia.State;

/**
 * What an AR screen does at each stage of its SampleApplicationSession.
 */
public interface SampleApplicationControl {

    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /** Called on the UI thread when init is done: exception is null on success. */
    void onInitARDone(SampleApplicationException exception);

    /** Called for every camera frame, off the UI thread. */
    void onQCARUpdate(State state);
}
