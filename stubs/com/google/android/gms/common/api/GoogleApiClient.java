/*
 * Stand-in for Play services' GoogleApiClient (obfuscated names as the app uses them): it connects
 * to the in-process data layer, and fails to while that is unavailable.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.x;

public class GoogleApiClient {

    public final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignores the API, which the real builder records for the client to connect to.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        /** build */
        public GoogleApiClient b() {
            return new GoogleApiClient(this);
        }
    }

    /** connect */
    public void b() {
        // Reports success or failure before returning, where the real client connects
        // asynchronously and calls back later.
        if (x.a(context).unavailable) {
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        } else {
            connected = true;
            callbacks.onConnected(null);
        }
    }

    /** disconnect */
    public void c() {
        connected = false;
    }

    /** reconnect */
    public void d() {
        connected = false;
        b();
    }

    /** isConnected */
    public boolean e() {
        return connected;
    }
}
