package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Vuforia image tracker: its datasets of printed targets and its cloud
 * target finder.
 */
public class ObjectTracker extends Tracker {

    private final TargetFinder targetFinder = new TargetFinder();
    final List<DataSet> activeDataSets = new ArrayList<DataSet>();

    public static int getClassType() {
        return 1;
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }

    public DataSet createDataSet() {
        return new DataSet();
    }

    public synchronized boolean activateDataSet(DataSet dataSet) {
        return activeDataSets.add(dataSet);
    }

    /**
     * This drops the dataset even while it is active, whereas Vuforia refuses to destroy an active
     * dataset.
     */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        return activeDataSets.remove(dataSet);
    }

    synchronized boolean hasDataSetTarget(String name) {
        for (DataSet dataSet : activeDataSets) {
            if (dataSet.names.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
