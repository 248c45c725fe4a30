/*
 * Builds a banner ad from three stacked WebViews and a privacy banner inside one FrameLayout, and
 * reports load, click, close and URL events to the listener. Loading is chained: mainView loads
 * the layout HTML, its finish loads the background into topView, and topView's finish loads the ad
 * HTML into bottomView. The first page bottomView finishes, handled by PageLoadClient, places the
 * privacy banner, marks the view loaded and fires onLoaded and the tracking pixels. Taps on
 * bottomView count as clicks unless the finger moved past the swipe threshold, while topView taps
 * and the back key close the ad.
 */
package com.cyratro.sdk.core.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyratro.sdk.core.AdHtmlResources;
import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.privacy.PrivacyBanner;
import com.cyratro.sdk.core.privacy.PrivacyPolicyDialog;
import com.cyratro.sdk.core.BannerTypes.BannerType;
import com.cyratro.sdk.banner.BannerBorderView;
import com.cyratro.sdk.banner.BannerWebView;

public class BannerView extends AdViewController {

    /**
     * Movement in either axis beyond this many pixels turns a touch into a swipe, which suppresses
     * the click.
     */
    private final int swipeThreshold = 30;
    /**
     * Set by SwipeTouchListener when the current gesture moves past the threshold, and cleared on
     * each ACTION_DOWN.
     */
    boolean userTouched;

    /**
     * Written in PageLoadClient callbacks and read through isLoaded; createView resets it to false
     * for each new banner.
     */
    volatile boolean loaded = false;
    PrivacyBanner infoView;
    PrivacyPolicyDialog popup;
    private View.OnKeyListener keyListener = new BackKeyListener();
    private View.OnTouchListener touchListener = new SwipeTouchListener();
    private WebViewClient topClient = new PageLoadClient();
    private WebViewClient legacyClient = new PageLoadClient();
    BannerWebView topView;
    BannerWebView bottomView;
    BannerBorderView mainView;
    BannerData bannerData;

    /**
     * Kept so destroy can detach every child view before the WebViews are torn down.
     */
    private volatile FrameLayout container;

    public BannerView(AdViewController.Listener listener) {
        super(listener);
    }

    static BannerData getBannerData(BannerView view) {
        return view.bannerData;
    }

    /**
     * Returns the stored value so a caller can use the assignment as an expression.
     */
    static boolean setUserTouched(BannerView view, boolean touched) {
        view.userTouched = touched;
        return touched;
    }

    static BannerWebView getBottomView(BannerView view) {
        return view.bottomView;
    }

    static BannerWebView getTopView(BannerView view) {
        return view.topView;
    }

    static PrivacyPolicyDialog getPopup(BannerView view) {
        return view.popup;
    }

    static boolean isUserTouched(BannerView view) {
        return view.userTouched;
    }

    static boolean isLoaded(BannerView view) {
        return view.loaded;
    }

    static PrivacyBanner getInfoView(BannerView view) {
        return view.infoView;
    }

    static BannerBorderView getMainView(BannerView view) {
        return view.mainView;
    }

    /**
     * Always returns true after setting the flag.
     */
    static boolean setLoaded(BannerView view) {
        view.loaded = true;
        return true;
    }

    /**
     * Each entry of externalUrls is tried both as a substring and as a regular expression over the
     * whole URL; for example, the entry "track" matches any URL containing that word. Null
     * externalUrls matches nothing, and bannerData must already be set by createView.
     */
    protected final boolean matchesBlockedUrl(final String url) {
        if (bannerData.externalUrls != null) {
            for (String blockedUrl : bannerData.externalUrls) {
                if (url.contains(blockedUrl) || url.matches(blockedUrl)) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override public FrameLayout createView(final Context context, final BannerData data) {
        bannerData = data;
        loaded = false;

        // A zero width or height falls back to 320 by 480, so a banner with no stated size still
        // gets a fixed layout.
        final int contentWidth = bannerData.contentWidth == 0 ? 320 : bannerData.contentWidth;
        final int contentHeight = bannerData.contentHeight == 0 ? 480 : bannerData.contentHeight;

        topView = new BannerWebView(context, contentWidth, contentHeight);
        topView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Third stage of the load chain: the ad HTML goes in only after the background
                // page finishes, so bottomView's PageLoadClient runs last.
                bottomView.loadDataWithBaseURL(null, bannerData.html, "text/html", "UTF-8", null);
            }
        });
        // The close layer: a tap on it closes the ad. It fills the screen only until the layout page
        // sizes it to the close button at the banner's corner.
        topView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Acts on ACTION_UP only but returns true for every event, so the page inside
                // topView never receives the touch itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    BannerView.this.listener.onClose();
                }
                return true;
            }
        });
        // The back key on any of the three WebViews closes the ad through BackKeyListener.
        topView.setOnKeyListener(this.getKeyListener());
        FrameLayout.LayoutParams topLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        topLayout.setMargins(0, 0, 0, 0);

        final String background = AdHtmlResources.getBackgroundHtml();

        bottomView = new BannerWebView(context, contentWidth, contentHeight);
        bottomView.setOnKeyListener(this.getKeyListener());
        // Both branches install a PageLoadClient, so load handling is the same on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bottomView.setWebViewClient(topClient);
        } else {
            bottomView.setWebViewClient(legacyClient);
        }

        final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(contentWidth, contentHeight);
        // When the HTML opens its own URLs, only ACTION_MOVE is consumed: scrolling is blocked but
        // taps reach the page, whose navigations go to onUrlClick. Otherwise SwipeTouchListener
        // turns taps into onClick.
        if(bannerData.openUrlsFromHtml) {
            bottomView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        } else {
            bottomView.setOnTouchListener(this.touchListener);
        }
        mainView = new BannerBorderView(context, topView, bottomView, this.listener, contentWidth, contentHeight, bannerData.bannerType);
        mainView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Second stage of the load chain: the background page goes into the close layer
                // once the layout page is done.
                topView.loadDataWithBaseURL(null, background, "text/html", "UTF-8", null);
            }
        });
        mainView.setOnKeyListener(this.getKeyListener());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(contentWidth, contentHeight);

        final String html = AdHtmlResources.getBannerHtml();
        infoView = new PrivacyBanner(context);
        popup = new PrivacyPolicyDialog(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        infoView.setInfoListener(new PrivacyBanner.InfoListener() {
            @Override
            public void onInfoClicked() {
                // Shows the policy dialog only when the context is an Activity to anchor it on and
                // the dialog is not already open, so repeated taps do not stack dialogs.
                if(context instanceof Activity && popup != null && !popup.popup.isShowing()) {
                    popup.show(((Activity)context).findViewById(android.R.id.content).getRootView());
                }
            }
        });

        topView.onResume();
        bottomView.onResume();
        mainView.onResume();
        // resumeTimers acts on JavaScript timers for every WebView in the process, not only
        // mainView.
        mainView.resumeTimers();

        // Child order sets the z-order: mainView at the bottom, then the ad page, the privacy
        // banner, and topView on top so it receives touches first.
        final FrameLayout view = new FrameLayout(context);
        view.addView(mainView, layout);
        view.addView(bottomView, p);
        view.addView(infoView, params);
        view.addView(topView, topLayout);
        // First stage of the load chain; every later page loads from a finish callback.
        mainView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        container = view;
        return view;
    }


    @Override
    public void focusView() {
        // Focus goes to topView so its key listener receives the back key.
        if(bottomView != null && topView != null) {
            topView.requestFocus();
        }
    }

    @Override
    public void destroy() {
        // The popup is dismissed whether or not the WebViews still exist.
        if(popup != null){
            popup.popup.dismiss();
        }

        // Children are removed from the container, then each WebView is paused, detached from its
        // clients and destroyed. Any exception skips the remaining steps, but the fields are
        // cleared in both branches.
        if (topView != null && bottomView != null && mainView != null) {
            try {
                if (container != null) {
                    container.removeAllViews();
                }
                destroyWebView(bottomView);
                destroyWebView(topView);
                destroyWebView(mainView);
            } catch (Exception ignored) {
            }
            topView = null;
            bottomView = null;
            mainView = null;
        } else {
            topView = null;
            bottomView = null;
            mainView = null;
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Clearing both clients before destroy keeps later callbacks such as onPageFinished from
     * reaching this object during teardown.
     */
    private static void destroyWebView(WebView view) {
        view.onPause();
        view.setWebChromeClient(null);
        view.setWebViewClient(null);
        view.destroy();
    }

    @Override
    public View.OnKeyListener getKeyListener() {
        return this.keyListener;
    }

    /**
     * Tells a tap from a swipe on bottomView: ACTION_DOWN records the start point, ACTION_MOVE
     * flags a swipe, and ACTION_UP reports a click only if no swipe was flagged. For example, a
     * touch that goes down at (100,100) and moves to (120,140) is a swipe, since 40 > 30 in y.
     */
    private final class SwipeTouchListener implements View.OnTouchListener {
        private float startX;
        private float startY;

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            boolean result = false;
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    BannerView.this.userTouched = false;
                    this.startX = event.getX();
                    this.startY = event.getY();
                    // Returning true for DOWN claims the gesture, so the MOVE and UP events that
                    // follow arrive here.
                    result = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(this.startX - event.getX()) > swipeThreshold) {
                        BannerView.this.userTouched = true;
                    }
                    if (Math.abs(this.startY - event.getY()) > swipeThreshold) {
                        BannerView.this.userTouched = true;
                    }
                    result = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (BannerView.this.bannerData != null && !BannerView.this.userTouched) {
                        BannerView.this.listener.onClick(BannerView.this.bannerData);
                    }
                }
            } catch (Throwable ignored) {
            }
            return result;
        }
    }

    private final class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            // Any back key event, down or up, closes the ad and is consumed; other keys return
            // false so the view handles them.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    BannerView.this.listener.onClose();
                    return true;
            }
            return false;
        }
    }

    /**
     * Page load client.
     */
    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Only the first finished page after createView counts; later navigations or reloads
            // do nothing here.
            if (!BannerView.this.loaded) {
                // Places the privacy banner using mainView's measured size and topView's
                // horizontal offset from mainView; for example, topView at x 40 and mainView at x
                // 10 give an offset of 30.
                if(BannerView.this.infoView != null && BannerView.this.mainView != null
                        && BannerView.this.topView != null) {
                    final PrivacyBanner banner = BannerView.this.infoView;
                    final Context context = view.getContext();
                    final BannerType bannerType = BannerView.this.bannerData.bannerType;
                    final int width = BannerView.this.mainView.getWidth();
                    final int height = BannerView.this.mainView.getHeight();
                    final int offset = Math.round(BannerView.this.topView.getX() - BannerView.this.mainView.getX());
                    banner.applyLayout(context, bannerType, width, height, offset);
                }
                // The load is signalled once: first onLoaded, then the tracking pixel URLs from
                // bannerData.
                BannerView.this.loaded = true;
                BannerView.this.listener.onLoaded();
                BannerView.this.listener.onTrackingPixels(BannerView.this.bannerData.trackingPixelUrls);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            BannerView.this.listener.onUrlClick(BannerView.this.bannerData, url);
            return true;
        }
    }

}
