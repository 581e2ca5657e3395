/*
 * Immutable code and message, handed to AdCallback's failure methods.
 */
package com.fentetor.sdk.core;

public class EMAdError {
    public final int errorCode;
    public final String errorMessage;

    public EMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
