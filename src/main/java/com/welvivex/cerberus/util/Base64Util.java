package com.welvivex.cerberus.util;

import android.util.Base64;

/**
 * Base64 for the forms sent to the licence server.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
