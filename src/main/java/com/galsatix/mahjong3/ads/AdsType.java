/*
 * Wraps an int type code. Only Support6 (code 6) is registered, so parse maps any unknown code to
 * Support6 with a warning, and create returns a new Ads6Helper for every type.
 */
package com.galsatix.mahjong3.ads;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class AdsType {
    public static final AdsType Support6 = new AdsType(6);

    private int value;

    public AdsType(int value) {
        this.value = value;
    }

    public static List<AdsType> getAll() {
        return Arrays.asList(Support6);
    }

    /**
     * A linear search over getAll that never returns null.
     */
    public static AdsType parse(int adsId) {

        for (AdsType adsType : getAll()) {
            if(adsType.value == adsId) {
                return adsType;
            }
        }

        Log.w("main", "AdsType not found for " + adsId);

        return Support6;
    }

    public static AdsHelperBase create(AdsType adsType) {
        if(adsType == Support6) {
            return new Ads6Helper();
        }
        Log.w("main", "Unknown type: " + adsType);
        return new Ads6Helper();
    }

    public int getValue() {
        return value;
    }

}
