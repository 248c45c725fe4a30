package com.cyratro.sdk.core.vast.util;

import android.content.Context;

/**
 * The app context a VAST document is parsed for.
 */
public final class VastContext {
    public final Context context;

    /**
     * Stores the context as given, with no null check.
     */
    public VastContext(Context context) {
        this.context = context;
    }
}
