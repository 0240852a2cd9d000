/*
 * Unchecked exception for SDK failures, carrying either a message or a wrapped cause.
 */
package com.alnovio.cooperationyoda.container.exception;

public class SDKException extends RuntimeException {

    public SDKException(String message) {
        super(message);
    }

    public SDKException(Throwable cause) {
        super(cause);
    }
}
