/* Stand-in for the Wear Node of the older API: its id. */
package com.google.android.gms.wearable;

public class Node {

    private final String id;

    public Node(String id) {
        this.id = id;
    }

    public String a() {
        return id;
    }
}
