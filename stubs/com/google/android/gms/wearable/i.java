/* Stand-in for the Wear DataEvent: type 1 changed, 2 deleted, and the item. */
package com.google.android.gms.wearable;

public class i {

    private final int type;
    private final k item;

    public i(int type, k item) {
        this.type = type;
        this.item = item;
    }

    public int a() {
        return type;
    }

    public k c() {
        return item;
    }
}
