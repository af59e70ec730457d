/* Stand-in for the Wear DataEventBuffer: the data events of one batch. */
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.Iterator;

public class j implements Iterable<i> {

    private final i[] events;

    public j(i... events) {
        this.events = events;
    }

    @Override
    public Iterator<i> iterator() {
        return Arrays.asList(events).iterator();
    }
}
