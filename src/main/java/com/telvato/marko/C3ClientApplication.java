/*
 * onCreate starts crash reporting once per process. getTracker makes analytics trackers on first
 * request, one per TrackerName. hideNewVersionAlert is plain shared state that any screen can
 * reach through the Application.
 */
package com.telvato.marko;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telvato.marko.utils.Global;

import java.util.HashMap;

/**
 * The application: crash reporting and the shared analytics trackers.
 */
public class C3ClientApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /** Set to skip the new version check of the project lists. */
    public boolean hideNewVersionAlert;

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        Crittercism.initialize(getApplicationContext(), Global.CRITTERCISM_APP_ID);
    }

    /**
     * synchronized, so two threads asking at once get the same Tracker. Every TrackerName gets a
     * tracker with the same ga_trackingId.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }

    public boolean isDebuggable(Context context) {
        // Reads the FLAG_DEBUGGABLE bit from the ApplicationInfo of the context passed in.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
