/*
 * Stand-in for Google Mobile Ads (not served by any registry here; an ad service is not rebuilt).
 * An ad request carries nothing: no targeting and no network call.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
