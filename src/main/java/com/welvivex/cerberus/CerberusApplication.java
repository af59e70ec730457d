package com.welvivex.cerberus;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app: holds the one analytics tracker its screens report to.
 */
public class CerberusApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized so that screens asking at the same moment share one tracker, made on first use.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
