/*
 * Parses a VAST XML string on the thread Ads starts for it. On success it reports ready and starts
 * AdActivity with the parsed content, banner data and an orientation matching the current screen
 * rotation, then fires the banner's tracking pixels. A failed parse is reported through
 * Ads.notifyAdFailed instead, which also clears the shared requesting flag.
 */
package com.cyratro.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.vast.util.VastContext;
import com.cyratro.sdk.core.vast.processor.model.VastContent;
import com.cyratro.sdk.core.vast.processor.parser.VastParser;

final class VideoLaunchTask implements Runnable {
    private final Context context;
    private final String vast;
    private final BannerData bannerData;

    VideoLaunchTask(Context context, String vast, BannerData bannerData) {
        this.context = context;
        this.vast = vast;
        this.bannerData = bannerData;
    }

    @Override
    public final void run() {
        VastContext vastContext = new VastContext(context);
        VastParser vastParser = new VastParser(vastContext);

        if (vastParser.parse(vast) == VastParser.Result.SUCCESS) {
            // Ready is reported before the activity is started.
            Ads.notifyAdReady();

            VastContent content = vastParser.content;
            final Intent intent = new Intent(context, AdActivity.class);
            // An explicit component built from this app's own package name points the intent at
            // this package's AdActivity.
            intent.setComponent(new ComponentName(context.getPackageName(), AdActivity.class.getName()));
            // NEW_TASK is required when starting from a non-Activity context. The other flags
            // start the ad in a fresh, cleared task that is kept out of recents and history.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Ads.EXTRA_VAST_CONTENT, content);
            int orientation;
            // Maps the current rotation to a fixed orientation so the ad can keep the way the
            // screen is turned now. For example, ROTATION_90 becomes LANDSCAPE, and ROTATION_270
            // falls to the default, REVERSE_LANDSCAPE.
            switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
                case Surface.ROTATION_90: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
                case Surface.ROTATION_180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
                default: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
            }
            intent.putExtra(Ads.EXTRA_APP_ORIENTATION, orientation);
            intent.putExtra(Ads.EXTRA_BANNER_DATA, bannerData);
            context.startActivity(intent);
            // Tracking pixels are fired only after startActivity, so only successful parses are
            // counted.
            Ads.trackUrls(context, bannerData.trackingPixelUrls);
        } else {
            // Parsing failed; report the error so the ad load ends.
            Ads.notifyAdFailed();
        }
    }
}
