// Stand-in for Unity LevelPlay LevelPlayAdError: a code and a message.
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final int errorCode;
    private final String message;

    public LevelPlayAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "LevelPlayAdError(" + errorCode + ", " + message + ")";
    }
}
