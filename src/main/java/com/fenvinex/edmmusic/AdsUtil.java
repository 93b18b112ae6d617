/*
 * Holds the ad unit IDs as static strings; MyMediaPlayer reads bannerAdsID for its banner.
 */
package com.fenvinex.edmmusic;

public class AdsUtil {
     public static String interstialAdsID="YOUR_INTERSTITIAL_AD_UNIT_ID";
     public static String bannerAdsID="YOUR_BANNER_AD_UNIT_ID";
}
