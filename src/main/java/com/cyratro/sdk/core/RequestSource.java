package com.cyratro.sdk.core;

/**
 * Where in the app a banner request comes from; the server picks its banners by it.
 */
public final class RequestSource {
    /**
     * Sent by name, so renaming a constant changes what the server receives.
     */
    public enum Source {
        APPOPEN,
        ORIENTATION,
        REFRESH
    }
}
