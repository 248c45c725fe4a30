/*
 * Robolectric tests of AdActivity for both kinds of ad, run against a local AdServer that records
 * the paths it is asked for. setUp resets the SDK, starts the server with no banners, records
 * listener events and installs a browser. It also builds a fullscreen banner whose click, pixel
 * and click-tracking URLs point at the server, all carrying id 11. Banner tests finish web pages
 * by hand and tap layers. Video tests parse TestSupport.VAST with the server's address filled in,
 * register an 8000 ms clip, then step the main looper's clock and check the server's hits in
 * order.
 */
package com.cyratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;

import com.cyratro.sdk.banner.BannerBorderView;
import com.cyratro.sdk.banner.BannerWebView;
import com.cyratro.sdk.core.AdHtmlResources;
import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.BannerTypes;
import com.cyratro.sdk.core.banner.VideoAdController;
import com.cyratro.sdk.core.privacy.PrivacyBanner;
import com.cyratro.sdk.core.vast.processor.parser.VastParser;
import com.cyratro.sdk.core.vast.util.VastContext;
import com.cyratro.sdk.util.IntentLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The shown banner and the video, in the ad activity. */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the SDK's listener calls as short names such as "ready", "click" and "close", in
     * order.
     */
    private final TestSupport.Events events = new TestSupport.Events();
    private AdServer server;
    private BannerData banner;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        // With an empty inventory the server only serves as a recorder of hits here.
        server = AdServer.start("{\"banners\": {}}");
        Ads.setAdListener(events);
        // Registers a browser activity, given by package and class, with the test app.
        TestSupport.installBrowser(app, "org.example.browser", "org.example.browser.Main");
        banner = new BannerData();
        banner.bannerType = BannerTypes.BannerType.FULLSCREEN;
        // External makes a tap start an activity whose data is banner.url, as the first test
        // checks.
        banner.openType = IntentLauncher.OpenType.External;
        banner.url = server.url() + "/click/11";
        banner.html = "<a href=\"https://advertiser.example/offer\">Offer</a>";
        // The id 11 in each path shows which URL the SDK fetched, so hits can be told apart.
        banner.trackingPixelUrls.add(server.url() + "/pixel/11");
        banner.clickUrls.add(server.url() + "/bclick/11");
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so the next test starts from an empty list of hits.
        server.stop();
    }

    /**
     * WebViews load nothing under Robolectric, so a page's end is reported by calling the client's
     * onPageFinished directly.
     */
    private static void finishPage(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    }

    /**
     * The HTML most recently passed to loadDataWithBaseURL.
     */
    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void aBannerLoadsOnceOpensItsLinksAndClosesOnBack() throws Exception {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class,
                new Intent(app, AdActivity.class).putExtra(Ads.EXTRA_BANNER_DATA, banner)).setup().get();
        // Layer order: 0 the layout page, 1 the banner, 2 the privacy view, 3 the close layer.
        ViewGroup layers = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        BannerBorderView main = (BannerBorderView) layers.getChildAt(0);
        BannerWebView bottom = (BannerWebView) layers.getChildAt(1);
        PrivacyBanner privacy = (PrivacyBanner) layers.getChildAt(2);
        BannerWebView top = (BannerWebView) layers.getChildAt(3);

        // The browser finishes each page, which loads the next layer.
        assertEquals(AdHtmlResources.getBannerHtml(), loaded(main));
        // Each finished page loads the next layer. The layout page leads to the close layer, and
        // the close layer leads to the banner's own HTML.
        finishPage(main);
        assertEquals(AdHtmlResources.getBackgroundHtml(), loaded(top));
        finishPage(top);
        assertEquals(banner.html, loaded(bottom));
        finishPage(bottom);
        // A second finish of the banner checks that ready is reported and the pixel fetched only
        // once.
        finishPage(bottom);
        assertEquals(Collections.singletonList("ready"), events.events);
        assertEquals(Collections.singletonList("/pixel/11"), server.awaitHits(1));

        // A tap opens banner.url; a link inside the banner is taken over (shouldOverrideUrlLoading
        // returns true) and opened the same way. Each tap and link counts as one "click" event,
        // and the server's second hit is /click/11.
        tap(bottom);
        assertEquals(banner.url, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(bottom).getWebViewClient().shouldOverrideUrlLoading(bottom, "https://advertiser.example/offer"));
        assertEquals("https://advertiser.example/offer", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("/click/11", server.awaitHits(2).get(1));

        // The icon alone does not open the policy; the label is tapped after it, and the popup
        // window then shows.
        privacy.icon.performClick();
        privacy.label.performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        // Back on a banner goes through onClose: the activity finishes and reports the close after
        // the two clicks.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("ready", "click", "click", "close"), events.events);
    }

    @Test
    public void theCloseLayerClosesTheBanner() {
        AdActivity activity = Robolectric.buildActivity(AdActivity.class,
                new Intent(app, AdActivity.class).putExtra(Ads.EXTRA_BANNER_DATA, banner)).setup().get();
        ViewGroup layers = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // The close layer works even before any page has finished, and then the close is the only
        // event.
        tap(layers.getChildAt(3));

        assertTrue(activity.isFinishing());
        assertEquals(Collections.singletonList("close"), events.events);
    }

    /**
     * The app orientation is set to portrait; a test that runs in the default qualifiers therefore
     * only gets the landscape request. The banner rides along so that a click on the video also
     * fetches its URLs.
     */
    private ActivityController<AdActivity> startVideo() {
        VastParser parser = new VastParser(new VastContext(app));
        parser.parse(TestSupport.VAST.replace("${server}", server.url()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(parser.content.mediaUrl), null),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        Intent intent = new Intent(app, AdActivity.class)
                .putExtra(Ads.EXTRA_VAST_CONTENT, parser.content)
                .putExtra(Ads.EXTRA_APP_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .putExtra(Ads.EXTRA_BANNER_DATA, banner);
        return Robolectric.buildActivity(AdActivity.class, intent).setup();
    }

    /** Plays the host's part: the surface appears and the player is prepared. */
    private VideoAdController play(AdActivity activity) {
        SurfaceView surface = findSurface(activity.getWindow().getDecorView());
        // The controller is the surface's first holder callback; calling surfaceCreated and idling
        // the looper plays the surface appearing and lets the player prepare.
        VideoAdController video = (VideoAdController) shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next();
        video.surfaceCreated(video.surfaceHolder);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Advances the clock by millis, then waits until the server has at least hits paths and
     * returns them all in order.
     */
    private List<String> advanceTo(int hits, long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return server.awaitHits(hits);
    }

    @Test
    public void inPortraitTheVideoAsksForLandscapeAndPlaysThere() {
        ActivityController<AdActivity> controller = startVideo();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        // No surface yet: in portrait, start() has only requested landscape.
        assertNull(findSurface(controller.get().getWindow().getDecorView()));

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        assertTrue(findSurface(controller.get().getWindow().getDecorView()) != null);
    }

    @Test
    @Config(qualifiers = "land")
    public void theVideoReportsItsProgressAndOpensItsClickThrough() throws Exception {
        ActivityController<AdActivity> controller = startVideo();
        AdActivity activity = controller.get();
        VideoAdController video = play(activity);
        // The impression and the start event are fetched by separate background tasks.
        assertEquals(new HashSet<>(Arrays.asList("/imp", "/ev/start")), new HashSet<>(server.awaitHits(2)));

        video.clickOverlay.performClick();
        assertEquals(View.GONE, video.closeButton.getVisibility());
        // With the 8000 ms clip, the clock steps to 2100, 4100, 6100 and 8100 ms pass the quarter
        // points at 2000, 4000 and 6000 ms and the end at 8000 ms. The close button shows from the
        // first step onwards.
        assertEquals("/ev/q1", advanceTo(3, 2100).get(2));
        assertEquals(View.VISIBLE, video.closeButton.getVisibility());
        // Mute sets the player's volume to 0, and a second tap restores 1.
        video.muteButton.performClick();
        assertEquals(0f, shadowOf(video.mediaPlayer).getLeftVolume(), 0);
        video.muteButton.performClick();
        assertEquals(1f, shadowOf(video.mediaPlayer).getLeftVolume(), 0);
        assertEquals("/ev/mid", advanceTo(4, 2000).get(3));
        // Paused and resumed after the midpoint, it goes on from there with no quartile sent twice.
        controller.pause().resume();
        // After the resume the surface is reported again, as the system would, and the next step
        // sends only q3.
        video.surfaceCreated(video.surfaceHolder);
        assertEquals("/ev/q3", advanceTo(5, 2000).get(4));
        assertEquals("/ev/complete", advanceTo(6, 2000).get(5));
        // Reports the end of playback to the controller directly.
        video.onCompletion(video.mediaPlayer);

        video.infoView.icon.performClick();
        video.infoView.label.performClick();
        assertTrue(video.privacyDialog.isShowing());

        // After completion a tap opens the VAST click-through. It fetches hits 7 to 9 (the video's
        // click tracker, then the banner's url and click URL) and finishes the activity.
        video.clickOverlay.performClick();
        assertEquals("https://advertiser.example/landing", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("/vclick", "/click/11", "/bclick/11"), server.awaitHits(9).subList(6, 9));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The close is reported once, by onDestroy, because the activity was finishing.
        assertEquals(Collections.singletonList("close"), events.events);
    }

    @Test
    @Config(qualifiers = "land")
    public void aPlayerErrorOrAStallReportsTheErrorAndCloses() throws Exception {
        ActivityController<AdActivity> first = startVideo();
        VideoAdController video = play(first.get());
        // Waiting for the impression and start first makes /err the third hit.
        server.awaitHits(2);
        shadowOf(video.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals("/err", server.awaitHits(3).get(2));
        assertTrue(first.get().isFinishing());

        AdActivity second = startVideo().get();
        play(second);
        // The clock stands still, so the position does too; the stall check closes the ad.
        TestSupport.await(() -> second.isFinishing());
        // The second play adds its impression and start as hits 4 and 5, so /err is the sixth.
        assertEquals("/err", server.awaitHits(6).get(5));
        // An error close sends no close tracking event.
        assertFalse(server.hits().contains("/ev/close"));

        // A media address the player cannot open reports the error and closes too.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(server.url() + "/media/ad.mp4"), null),
                new IOException("unreachable"));
        AdActivity third = startVideo().get();
        play(third);
        // Only one new hit: a clip that cannot be opened sends /err with no impression or start.
        assertEquals("/err", server.awaitHits(7).get(6));
        assertTrue(third.isFinishing());
    }
}
