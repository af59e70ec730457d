/* Stand-in for the Wear CapabilityInfo: the nodes that have a capability. */
package com.google.android.gms.wearable;

import java.util.Set;

public class c_2 {

    private final Set<s> nodes;

    c_2(Set<s> nodes) {
        this.nodes = nodes;
    }

    public Set<s> m() {
        return nodes;
    }
}
