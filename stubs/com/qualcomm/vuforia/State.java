package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for a Vuforia frame state: the targets tracked in this camera frame. A dataset
 * target is tracked while the object tracker runs with a dataset naming it; a cloud target while
 * tracking was enabled for it. Either only while the camera sees it.
 */
public class State {

    private final Frame frame = new Frame(System.nanoTime() / 1e9);
    private final List<Trackable> trackables = new ArrayList<Trackable>();

    static State current() {
        State state = new State();
        CameraDevice camera = CameraDevice.getInstance();
        String name = camera.seenTargetName;
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (name != null && tracker != null && tracker.started) {
            Trackable cloud = tracker.getTargetFinder().tracked;
            if (camera.seenTargetId == null && tracker.hasDataSetTarget(name)) {
                state.trackables.add(new Trackable(name, null));
            } else if (cloud != null && cloud.getUniqueTargetId().equals(camera.seenTargetId)) {
                state.trackables.add(cloud);
            }
        }
        return state;
    }

    public Frame getFrame() {
        return frame;
    }

    public int getNumTrackableResults() {
        return trackables.size();
    }

    public Trackable getTrackable(int i) {
        return trackables.get(i);
    }
}
