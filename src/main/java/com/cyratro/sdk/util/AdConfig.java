package com.cyratro.sdk.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyratro.sdk.Ads;

public final class AdConfig {

    /** Ads are enabled once the host has initialised the SDK with an app id. */
    public static boolean isEnabled(Context context) {
        // Only the app id counts, so a null or empty id keeps ads disabled.
        return !TextUtils.isEmpty(Ads.getAppId());
    }

    /** The metrics of the whole display, system bars included. */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static boolean isOnline(Context context) {
        return NetUtils.isOnline(context);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, giving 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
