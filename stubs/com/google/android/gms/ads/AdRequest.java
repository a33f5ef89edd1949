/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no served version has the API that
 * the app calls. See README.md.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
