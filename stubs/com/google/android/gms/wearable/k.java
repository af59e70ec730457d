/* Stand-in for the Wear DataItem, shared by both API sets: its uri and its DataMap. */
package com.google.android.gms.wearable;

import android.net.Uri;

public class k {

    private final Uri uri;
    final DataMap map;

    public k(Uri uri, DataMap map) {
        this.uri = uri;
        this.map = map;
    }

    public Uri i() {
        return uri;
    }

    /** The uri, as the older API names it. */
    public Uri b() {
        return uri;
    }
}
