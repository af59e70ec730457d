package com.welvivex.cerberus.util;

/**
 * A billing call that failed, with its result's message.
 */
public class IabException extends Exception {

    public IabException(IabResult result) {
        // Only the message is kept; the response code cannot be read back from the exception.
        super(result.message);
    }
}
