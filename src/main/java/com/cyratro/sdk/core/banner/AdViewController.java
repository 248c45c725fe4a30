package com.cyratro.sdk.core.banner;

import android.content.Context;
import android.view.View;

import com.cyratro.sdk.core.BannerData;

import java.util.List;

/**
 * Builds and drives the view of one ad, reporting what happens in it to its listener.
 */
public abstract class AdViewController {

    /**
     * What the ad view reports to the screen that shows it.
     */
    public interface Listener {
        /**
         * Asks the screen to close. AdActivity finishes and reports the close.
         */
        void onClose();

        void onClick(BannerData banner);

        void onLoaded();

        void onTrackingPixels(List<String> urls);

        void onUrlClick(BannerData banner, String url);
    }

    protected final Listener listener;

    public AdViewController(Listener listener) {
        this.listener = listener;
    }

    /**
     * Builds the view for one banner. AdActivity calls it once, then focusView.
     */
    public abstract View createView(Context context, BannerData data);

    public abstract void focusView();

    public abstract void destroy();

    public abstract boolean isLoaded();

    public abstract View.OnKeyListener getKeyListener();
}
