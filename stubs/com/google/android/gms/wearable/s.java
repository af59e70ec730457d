/* Stand-in for the Wear Node of the newer API: its id, whether it is nearby, its capabilities. */
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.List;

public class s extends Node {

    private final boolean nearby;
    final List<String> capabilities;

    public s(String id, boolean nearby, String... capabilities) {
        super(id);
        this.nearby = nearby;
        this.capabilities = Arrays.asList(capabilities);
    }

    public String d() {
        return a();
    }

    public boolean n() {
        return nearby;
    }
}
