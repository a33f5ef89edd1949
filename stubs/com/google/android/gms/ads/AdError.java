/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no served version has the API that
 * the app calls. See README.md.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Code " + code + ": " + message;
    }
}
