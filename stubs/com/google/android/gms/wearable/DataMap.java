/* Stand-in for the Wear DataMap (obfuscated getters as the app uses them): typed values by key. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {

    private final Map<String, Object> values = new HashMap<>();

    /** getBoolean: false when missing. */
    public boolean b(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /** getInt: 0 when missing. */
    public int c(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** getString: null when missing. */
    public String d(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Puts a String, boolean or int. */
    public DataMap a(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
