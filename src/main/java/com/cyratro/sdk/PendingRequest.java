package com.cyratro.sdk;

import android.content.Context;

import com.cyratro.sdk.core.BannerTypes;

/**
 * A request made before init finished; the queue drops its context and listener once it is sent.
 */
final class PendingRequest {
    Context context;
    final BannerTypes.BannerType type;
    Object listener;

    PendingRequest(Context context, BannerTypes.BannerType type, Object listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
    }
}
