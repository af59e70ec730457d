/* Stand-in for the Wear PutDataRequest. */
package com.google.android.gms.wearable;

public class w {

    final String path;
    final DataMap map;

    w(String path, DataMap map) {
        this.path = path;
        this.map = map;
    }
}
