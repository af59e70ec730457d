/* Stand-in for the Wear PutDataMapRequest: a path and the DataMap to put there. */
package com.google.android.gms.wearable;

public class v {

    private final String path;
    private final DataMap map = new DataMap();

    private v(String path) {
        this.path = path;
    }

    public static v a(String path) {
        return new v(path);
    }

    public DataMap b() {
        return map;
    }

    public w a() {
        return new w(path, map);
    }
}
