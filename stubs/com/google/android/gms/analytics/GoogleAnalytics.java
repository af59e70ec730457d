/* Stand-in for Google Analytics: activity reports go nowhere; hits are kept by the Tracker. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    /**
     * Makes a new instance on each call, whereas the real one is shared.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void reportActivityStart(Activity activity) {
    }

    /** reportActivityStop */
    public void b() {
    }
}
