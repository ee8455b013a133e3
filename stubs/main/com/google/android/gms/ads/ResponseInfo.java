/*
 * Stand-in for Google Mobile Ads' response info: the loaded adapter is this stand-in's own ad
 * source.
 */
package com.google.android.gms.ads;

public class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo = new AdapterResponseInfo("Stand-in ad source");

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
