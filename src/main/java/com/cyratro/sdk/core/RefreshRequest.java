package com.cyratro.sdk.core;

import android.content.Context;

/**
 * Request for a refresh banner; it tells the server the same as a banner request.
 */
public class RefreshRequest extends BannerRequest {
    /**
     * A separate type only. Its JSON is identical to BannerRequest's.
     */
    public RefreshRequest(Context context, RequestSource.Source source) {
        super(context, source);
    }
}
