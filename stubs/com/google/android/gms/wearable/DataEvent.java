/* Stand-in for the Wear DataEvent of the older API: the item and its type. */
package com.google.android.gms.wearable;

public class DataEvent {

    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final k item;

    public DataEvent(int type, k item) {
        this.type = type;
        this.item = item;
    }

    public k b() {
        return item;
    }

    public int c() {
        return type;
    }
}
