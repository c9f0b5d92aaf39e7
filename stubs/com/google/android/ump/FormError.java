/*
 * Stand-in for the User Messaging Platform's FormError (com.google.android.ump): an error of the
 * consent update or form, with its code and message.
 */
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
