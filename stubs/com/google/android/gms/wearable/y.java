/* Stand-in for the Wear WearableListenerService of the newer API; the host delivers its events. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class y extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Data changed. */
    public void a(j dataEvents) {
    }

    /** Message received. */
    public void a(r messageEvent) {
    }
}
