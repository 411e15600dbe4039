/*
 * Gives the screens two shared services: the LocationManager is looked up from the system anew on
 * every call, while the Tracker is kept in a field and lives as long as the Application object.
 */
package com.lanmelia.digitaltemperature;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Hands the activities and fragments the system LocationManager and one analytics Tracker.
 */
public class MainApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker tracker;

    public LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Created on first use and shared by every screen.
     */
    synchronized public Tracker getDefaultTracker() {
        // The check and the assignment run under the method's lock, so two first calls cannot each
        // build a Tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
