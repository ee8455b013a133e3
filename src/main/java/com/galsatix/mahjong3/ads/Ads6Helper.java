/*
 * A banner configuration for AdsNHelper that only supplies values through overrides: the AdsType
 * Support6, the list of banner units, the preference key Ads6CurrentRating, and a starting index
 * taken from the activity.
 */
package com.galsatix.mahjong3.ads;

import android.util.Log;

import com.galsatix.mahjong3.Mahjong3;

import java.util.Arrays;
import java.util.List;

public class Ads6Helper extends AdsNHelper
{
    private static final String AD_ID_BANNER_DEBUG = "ca-app-pub-3940256099942544/6300978111";
    private final String Mahjong3BannerS1 =    "YOUR_BANNER_AD_UNIT_ID_1";
    private final String Mahjong3BannerS2 =    "YOUR_BANNER_AD_UNIT_ID_2";
    private final String Mahjong3BannerS3 =    "YOUR_BANNER_AD_UNIT_ID_3";
    private final String Mahjong3BannerS4 =    "YOUR_BANNER_AD_UNIT_ID_4";
    private final String Mahjong3BannerS5 =    "YOUR_BANNER_AD_UNIT_ID_5";
    private final String Mahjong3BannerS6 =    "YOUR_BANNER_AD_UNIT_ID_6";
    private final String Mahjong3BannerSingle = "YOUR_BANNER_AD_UNIT_ID_SINGLE"; //Single unit

    /**
     * Ordered S6 down to S1, so index 0 is S6.
     */
    private final List<String> CurrentList6 = Arrays.asList(
            Mahjong3BannerS6,
            Mahjong3BannerS5,
            Mahjong3BannerS4,
            Mahjong3BannerS3,
            Mahjong3BannerS2,
            Mahjong3BannerS1
    );
    /**
     * Six copies of one unit, the same length as CurrentList6, so any index valid for one list is
     * valid for the other.
     */
    private final List<String> CurrentList1 = Arrays.asList(
        Mahjong3BannerSingle,
        Mahjong3BannerSingle,
        Mahjong3BannerSingle,
        Mahjong3BannerSingle,
        Mahjong3BannerSingle,
        Mahjong3BannerSingle

    );

    @Override
    public AdsType getAdsType() {
        return AdsType.Support6;
    }

    @Override
    List<String> getCurrentList()
    {
        // The flag is read on each call, so the returned list can change between calls.
        if (Mahjong3.tagManager_getBoolean("ads_single_unit_banner", false))
        {
            return CurrentList1;
        }
        else
        {
            return CurrentList6;
        }
    }

    public Ads6Helper() {
        Log.i("main", "Ads6Helper");
    }

    public static final String Ads6CurrentRating = "Ads6CurrentRating";

    @Override
    String getPrefCurrentRating() {
        return Ads6CurrentRating;
    }

    @Override
    int getStartCurrentRating()
    {
        // With no activity the starting index is 0.
        Mahjong3 context = Mahjong3.getActivity();
        if (context!=null)
            return context.banner_ads6_initial_offset();
        else
            return 0;
    }
}
