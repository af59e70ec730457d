/* Stand-in for the Wear DataItemBuffer: the items a query found. */
package com.google.android.gms.wearable;

import java.util.List;

public class m {

    private final List<k> items;

    m(List<k> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public k a(int index) {
        return items.get(index);
    }

    /** Release: an in-process buffer holds nothing to free. */
    public void b() {
    }
}
