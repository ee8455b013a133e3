/*
 * Stand-in for Google Mobile Ads' adapter response info: the name of the ad source that served.
 */
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceName;

    AdapterResponseInfo(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdSourceName() {
        return adSourceName;
    }
}
