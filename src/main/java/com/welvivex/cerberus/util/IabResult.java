package com.welvivex.cerberus.util;

/**
 * The outcome of a billing call: the store's or the helper's response code, and a message that
 * names the code.
 */
public class IabResult {

    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The message ends with the code's meaning, for example "Setup successful. (response:
        // 0:OK)".
        this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
