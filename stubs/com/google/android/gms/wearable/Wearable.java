/* Stand-in for the Wearable entry point of the older API, backed by the same data layer (x). */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import c.a.a.a.f.d;

public final class Wearable {

    /** The API handed to GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    /** The node API. */
    public static final NodeApi d = new NodeApi();

    public static final class NodeApi {

        /** Looks up this watch's node through a connected client. */
        public d<Node> a(GoogleApiClient client) {
            if (!client.e()) {
                return new d<>(null, new IllegalStateException("GoogleApiClient not connected"));
            }
            return new d<Node>(x.a(client.context).localNode, null);
        }
    }
}
