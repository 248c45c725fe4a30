package com.cyratro.sdk.core.banner;

import android.content.Context;

import com.cyratro.sdk.core.BannerData;

/**
 * Receives the banner loaded for a refresh request.
 */
public interface BannerListener {
    /**
     * Receives the context the request was queued with, together with the loaded banner.
     */
    void onBannerLoaded(Context context, BannerData banner);
}
