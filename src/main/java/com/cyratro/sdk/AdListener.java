package com.cyratro.sdk;

/**
 * SDK events, implemented by the host app and set with {@link Ads#setAdListener}.
 */
public interface AdListener {
    void onAdReady();

    void onNoAd();

    void onAdError();

    void onBannerClick();

    /**
     * Called once the ad screen closes. The example host requests its next ad from here.
     */
    void onAdClose();
}
