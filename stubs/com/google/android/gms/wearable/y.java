/* Stand-in for the Wear WearableListenerService of the newer API; the host delivers its events. */
package com.google.android.gms.wearable;

public class y extends WearableListenerService {

    /** Data changed. */
    public void a(j dataEvents) {
    }

    /** Message received. */
    public void a(r messageEvent) {
    }
}
