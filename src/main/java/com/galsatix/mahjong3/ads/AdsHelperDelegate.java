/*
 * Callback contract for being told that an ad finished loading.
 */
package com.galsatix.mahjong3.ads;

public interface AdsHelperDelegate {
    void adLoaded();
}
