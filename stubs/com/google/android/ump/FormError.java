// Stand-in for the UMP SDK's FormError: a consent error with a code and a message.
package com.google.android.ump;

public class FormError {

    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FormError(" + code + ", " + message + ")";
    }
}
