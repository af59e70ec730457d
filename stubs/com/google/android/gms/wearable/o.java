/* Stand-in for the Wear DataMapItem: the DataMap of a data item. */
package com.google.android.gms.wearable;

public class o {

    private final DataMap map;

    o(DataMap map) {
        this.map = map;
    }

    public static o a(k item) {
        return new o(item.map);
    }

    public DataMap a() {
        return map;
    }
}
