/*
 * Stand-in for the Wear data layer (Wearable and its clients, obfuscated names as the app uses
 * them): one in-process data layer a device (application), behind both API sets. It keeps this
 * watch's node, the data items by path, the connected nodes with their capabilities and the
 * messages sent to each node. The paired phone is a device: its host plays it through connect,
 * put and messages. While unavailable (no Play services on the device) every call fails.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import c.a.a.a.f.d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class x {

    private static x layer;

    private final Context app;
    final s localNode = new s(UUID.randomUUID().toString().substring(0, 8), true);
    private final Map<String, k> items = new LinkedHashMap<>();
    private final Map<String, s> nodes = new LinkedHashMap<>();
    private final Map<String, List<r>> messages = new LinkedHashMap<>();
    public boolean unavailable;

    private x(Context app) {
        this.app = app;
    }

    /** The data layer of the device that the context belongs to (data and capability client). */
    public static x a(Context context) {
        if (layer == null || layer.app != context.getApplicationContext()) {
            layer = new x(context.getApplicationContext());
        }
        return layer;
    }

    /** Data item and message client. */
    public static x b(Context context) {
        return a(context);
    }

    /** Node client. */
    public static x c(Context context) {
        return a(context);
    }

    private <T> d<T> task(T result) {
        return unavailable ? new d<T>(null, new IllegalStateException("Wearable API unavailable")) : new d<>(result, null);
    }

    /** This watch's own node. */
    public d<s> f() {
        return task(localNode);
    }

    /** Puts a data item of this watch. */
    public d<k> a(w request) {
        return task(put(localNode.d(), request.path, request.map));
    }

    /** The data items at the uri's path, of the uri's node, or of any node for host "*". */
    public d<m> a(Uri uri) {
        List<k> found = new ArrayList<>();
        for (k item : items.values()) {
            if (item.i().getPath().equals(uri.getPath())
                    && ("*".equals(uri.getHost()) || item.i().getHost().equals(uri.getHost()))) {
                found.add(item);
            }
        }
        return task(new m(found));
    }

    /** The connected nodes that have the capability. */
    public d<c_2> a(String capability, int filter) {
        // The filter is ignored, so every connected node with the capability is returned,
        // reachable or not.
        Set<s> found = new LinkedHashSet<>();
        for (s node : nodes.values()) {
            if (node.capabilities.contains(capability)) {
                found.add(node);
            }
        }
        return task(new c_2(found));
    }

    /** Sends a message to a connected node; it fails for any other node. */
    public d<Integer> a(String nodeId, String path, byte[] data) {
        if (unavailable || !nodes.containsKey(nodeId)) {
            return new d<>(null, new IllegalStateException("Node not connected: " + nodeId));
        }
        List<r> received = messages.computeIfAbsent(nodeId, id -> new ArrayList<>());
        received.add(new r(path, data));
        // The real client returns a request id; this returns the node's message count.
        return new d<>(received.size(), null);
    }

    /** The host connects a node (the paired phone). */
    public void connect(s node) {
        nodes.put(node.d(), node);
    }

    /** Puts a data item of the given node, as that node does. */
    public k put(String nodeId, String path, DataMap map) {
        // No data-changed event goes out; the real layer notifies listeners.
        k item = new k(Uri.parse("wear://" + nodeId + path), map);
        items.put(item.i().toString(), item);
        return item;
    }

    /** The messages sent to a node. */
    public List<r> messages(String nodeId) {
        return messages.getOrDefault(nodeId, new ArrayList<>());
    }
}
