/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no served version has the API that
 * the app calls. See README.md.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
