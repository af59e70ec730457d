/* Stand-in for the Wear WearableListenerService of the older API; the host delivers its events. */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Always null; the real one binds.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /** A peer connected. */
    public void a(Node peer) {
    }

    /** A peer disconnected. */
    public void b(Node peer) {
    }
}
