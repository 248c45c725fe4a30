package com.cyratro.sdk.network;

import android.content.Context;

import com.cyratro.sdk.util.PreferenceStore;

/**
 * The activation count: how many times an ad's tracking pixels were sent from this install.
 */
public final class InstallInfo {
    private static final String KEY_ACTIVATION_STATUS = "activation_status";

    public static int getActivationStatus(Context context) {
        // Stored as a long and narrowed to int; reads 0 until an activation is first recorded.
        return (int) PreferenceStore.getLong(context, KEY_ACTIVATION_STATUS, 0);
    }

    public static void setActivationStatus(Context context, int status) {
        PreferenceStore.putLong(context, KEY_ACTIVATION_STATUS, status);
    }
}
