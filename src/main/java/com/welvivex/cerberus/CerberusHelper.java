package com.welvivex.cerberus;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Logging, the licence key and the form posts to the licence server.
 */
public class CerberusHelper {

    private static final String TAG = "Cerberus";

    private static String key;

    /**
     * The key's scrambling is not part of this build, so the key is handed on as it is, still
     * hidden.
     */
    public static String unscramble(String scrambled) {
        return scrambled;
    }

    public static void setKey(String newKey) {
        key = newKey;
    }

    public static void log(Context context, String message) {
        Log.d(TAG, message);
    }

    public static void reportException(Context context, Exception e) {
        Log.e(TAG, "Exception", e);
    }

    /**
     * Posts the form and returns the reply's body, or null when there is no reply.
     */
    public static String postForm(String url, FormBody body, OkHttpClient client) {
        // The try closes the response, and its body with it, on every path; string() reads the
        // whole body before that.
        try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            ResponseBody reply = response.body();
            return reply != null ? reply.string() : null;
        } catch (IOException e) {
            // A failed call and a failed body read both return null, the same as a reply without a
            // body, so callers cannot tell them apart.
            Log.d(TAG, "No reply from " + url, e);
            return null;
        }
    }
}
