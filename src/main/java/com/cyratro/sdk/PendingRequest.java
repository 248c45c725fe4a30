package com.cyratro.sdk;

import android.content.Context;

import com.cyratro.sdk.core.BannerTypes;
import com.cyratro.sdk.core.banner.BannerListener;

/**
 * A request made before init finished; the queue drops its context and listener once it is sent.
 */
final class PendingRequest {
    /**
     * The context and listener are not final so that the queue can clear them once the request is
     * sent. The type stays.
     */
    Context context;
    final BannerTypes.BannerType type;
    BannerListener listener;

    PendingRequest(Context context, BannerTypes.BannerType type, BannerListener listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
    }
}
