/*
 * Unchecked exception that takes either an underlying cause or no details.
 */
package com.ralritix.tv.mediadevices;

public class MrvlTvException extends RuntimeException {
    public MrvlTvException() {
    }

    public MrvlTvException(Throwable cause) {
        super(cause);
    }
}
