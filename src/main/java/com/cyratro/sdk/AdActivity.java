/*
 * Shows one ad full screen. When the intent carries VAST content, onCreate hands that content, the
 * banner data and the app's orientation to a VideoAdController and forwards resume, pause, back
 * and destroy to it. Otherwise onCreate builds a BannerView from the banner data, sets it as the
 * content view and receives the banner's events as its listener. Clicks, load and tracking events
 * are relayed to the static Ads methods. A banner reports its close in onClose; a video reports it
 * in onDestroy, and only when the activity is finishing.
 */
package com.cyratro.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.banner.AdViewController;
import com.cyratro.sdk.core.banner.BannerView;
import com.cyratro.sdk.core.banner.VideoAdController;
import com.cyratro.sdk.core.vast.processor.model.VastContent;

import java.util.List;

/**
 * Shows one ad full screen: a video when the intent carries VAST content, else the banner.
 */
public class AdActivity extends Activity implements AdViewController.Listener {
    /**
     * After onCreate exactly one of these two fields is set, and every later method picks its path
     * by which one is non-null.
     */
    private BannerView bannerView;
    private VideoAdController videoController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        BannerData banner = intent.getParcelableExtra(Ads.EXTRA_BANNER_DATA);
        VastContent vastContent = (VastContent) intent.getSerializableExtra(Ads.EXTRA_VAST_CONTENT);
        // A video intent may carry banner data too; the controller receives it along with the
        // VAST, and in AdActivityTest a click on the video then fetches the banner's click URLs.
        if (vastContent != null) {
            // In portrait start() only asks for landscape; the activity is then made again in
            // landscape, and start() builds the player there.
            videoController = new VideoAdController(this, banner, vastContent,
                    intent.getIntExtra(Ads.EXTRA_APP_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            videoController.start();
        } else {
            bannerView = new BannerView(this);
            // createView builds the layers and must run before focusView, which acts on the view
            // it built.
            setContentView(bannerView.createView(this, banner));
            bannerView.focusView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoController != null) {
            videoController.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (videoController != null) {
            // The player is paused before the activity itself pauses.
            videoController.onPause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (videoController != null) {
            // Passes the back press to the video controller, then asks it to finish.
            videoController.onBackPressed();
            // Closes only once the countdown has ended.
            videoController.onFinish();
        } else {
            onClose();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoController != null) {
            // The player is stopped on every destroy, including the rebuild after a rotation; the
            // close is reported only when finishing, so a rebuild reports no close.
            videoController.stopAll();
            // The video closes itself by finishing the activity.
            if (isFinishing()) {
                Ads.notifyAdClosed();
            }
        }
        if (bannerView != null) {
            bannerView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClose() {
        // Finishing comes first, because notifyAdClosed reaches the host's onAdClose, which may
        // request the next ad at once, as HostActivity does.
        finish();
        Ads.notifyAdClosed();
    }

    @Override
    public void onClick(BannerData banner) {
        // Ads.handleBannerClick receives this activity with the banner data and handles the click
        // from there.
        Ads.handleBannerClick(this, banner);
    }

    @Override
    public void onLoaded() {
        // Fired by the banner view when it has loaded; AdActivityTest expects the host's ready
        // event exactly once even when the page finishes twice.
        Ads.notifyAdReady();
    }

    @Override
    public void onTrackingPixels(List<String> urls) {
        Ads.trackUrls(this, urls);
    }

    @Override
    public void onUrlClick(BannerData banner, String url) {
        Ads.handleBannerClickUrl(this, banner, url);
    }
}
