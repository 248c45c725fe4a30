/*
 * Runs the SDK end to end as one Robolectric test, printing each step. It starts a local ad server
 * from an inventory file, points ApiClient at it, grants the network-state permission and reports
 * a connected Wi-Fi network. It then builds HostActivity, whose onCreate requests an interstitial,
 * and plays the system's part for each AdActivity the host starts. For the banner it finishes each
 * web page by hand and taps layers. For the video it registers the clip, rotates the screen and
 * steps the clock. Last it lists the paths the server recorded. nextStarted must be called after
 * each ad request, because the request's reply arrives through the main looper.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import adserver.AdServer;

import com.cyratro.sdk.AdActivity;
import com.cyratro.sdk.Ads;
import com.cyratro.sdk.core.banner.VideoAdController;
import com.cyratro.sdk.core.vast.processor.model.VastContent;
import com.cyratro.sdk.network.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.time.Duration;

/**
 * Plays Android's part for the host app: the ad server, Wi-Fi, starting the activities the SDK
 * asks for, the browser's page callbacks, the media player, the clock and the screen's rotation,
 * and a user who taps the banner and the close buttons. Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleDriver {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(Paths.get("example/inventory.json"));
        // The server address must be set before HostActivity is built, because its onCreate
        // already requests an ad.
        ApiClient.setServerUrl(server.url());
        Context app = RuntimeEnvironment.getApplication();
        // With ACCESS_NETWORK_STATE granted and a connected Wi-Fi network active,
        // NetUtils.isOnline, which reads the active network's isConnected, returns true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        System.out.println("== the app starts and asks for an interstitial");
        // setup() runs HostActivity.onCreate, which inits the SDK and requests an ad; the
        // AdActivity intent only appears once the reply has been handled on the main looper, which
        // nextStarted pumps.
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ActivityController<AdActivity> banner = Robolectric.buildActivity(AdActivity.class, nextStarted(host)).setup();
        // The first child of the content view is the view BannerView built; its children are the
        // layers: 0 the layout page, 1 the banner, 2 the privacy view and 3 the close layer, as
        // AdActivityTest shows.
        ViewGroup layers = (ViewGroup) ((ViewGroup) banner.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("AdActivity shows:");
        for (int i = 0; i < layers.getChildCount(); i++) {
            View layer = layers.getChildAt(i);
            String page = layer instanceof WebView ? " loading " + shortPage((WebView) layer) : "";
            System.out.println("  " + layer.getClass().getSimpleName() + page);
        }
        System.out.println("== the browser finishes the pages, each loads the next layer");
        // The order follows the load chain. Finishing layer 0 loads the close layer into 3, and
        // finishing 3 loads the banner into 1. So for i = 0 the next shown is layer 3, for i = 3
        // it is layer 1, and for i = 1 it is none.
        for (int i : new int[] {0, 3, 1}) {
            WebView view = (WebView) layers.getChildAt(i);
            shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
            System.out.println("  " + view.getClass().getSimpleName() + " finished; next: "
                    + (i == 1 ? "none" : shortPage((WebView) layers.getChildAt(i == 0 ? 3 : 1))));
        }
        // Blocks until the server has recorded one request, the fetch that follows the banner's
        // load.
        server.awaitHits(1);
        System.out.println("== the user taps the banner, then the close button");
        // Tapping the banner reports a click; tapping the close layer finishes AdActivity and
        // reports the close, on which HostActivity requests the video ad.
        tap(layers.getChildAt(1));
        tap(layers.getChildAt(3));
        System.out.println("AdActivity finishing: " + banner.get().isFinishing());
        // Ends the banner activity as the system would, so that onDestroy releases the banner
        // view.
        banner.pause().stop().destroy();

        System.out.println("== the app asks for a video ad");
        // A second wait: this intent is the one started for the video request made in onAdClose.
        Intent videoIntent = nextStarted(host);
        VastContent vast = (VastContent) videoIntent.getSerializableExtra(Ads.EXTRA_VAST_CONTENT);
        // Tells ShadowMediaPlayer that the clip at the ad's media URL lasts 8000 ms with no
        // preparation delay, so the player can be prepared and the clock loop below can run it to
        // its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(vast.mediaUrl), null),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        ActivityController<AdActivity> video = Robolectric.buildActivity(AdActivity.class, videoIntent).setup();
        // The emulated screen starts in portrait, so start() has only requested landscape and has
        // built no player yet.
        System.out.println("AdActivity asks for orientation " + video.get().getRequestedOrientation() + " (landscape)");
        // Switches the configuration to landscape and recreates the activity, as the system would
        // after the request. The new activity's start() then builds the player.
        RuntimeEnvironment.setQualifiers("+land");
        video.recreate();
        SurfaceView surface = findSurface(video.get().getWindow().getDecorView());
        // The controller registered itself as the surface's holder callback, so the first callback
        // is the controller.
        VideoAdController player = (VideoAdController) shadowOf(surface).getFakeSurfaceHolder().getCallbacks().iterator().next();
        System.out.println("AdActivity shows: " + describe((ViewGroup) surface.getParent()));
        // Reports the surface's creation by hand, the part the system would play when the surface
        // appears.
        player.surfaceCreated(player.surfaceHolder);
        // Advances the clock 500 ms per step, up to 9000 ms in all, past the 8000 ms clip, and
        // stops early once the activity finishes. Each step also sleeps 300 ms of real time so
        // that background fetches can reach the server before the line is printed.
        for (int ms = 0; ms <= 8500 && !player.activity.isFinishing(); ms += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(300);
            System.out.println("  " + (ms + 500) + " ms: countdown " + player.countdownLabel.getText()
                    + (player.countdownLabel.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                    + ", close button " + (player.closeButton.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        System.out.println("== the user presses the close button");
        player.closeButton.performClick();
        System.out.println("AdActivity finishing: " + video.get().isFinishing());
        video.pause().stop().destroy();

        // Gives the last background fetches time to arrive before the server's list is read.
        Thread.sleep(300);
        System.out.println("== the ad server received:");
        for (String hit : server.hits()) {
            System.out.println("  GET " + hit);
        }
        server.stop();
    }

    /** Runs the main looper until the host is asked to start an activity. */
    private static Intent nextStarted(Activity host) throws InterruptedException {
        // Idles the main looper and sleeps 10 ms, for at most 500 rounds (about 5 s), until an
        // intent is queued. getNextStartedActivity removes the intent it returns, so each call
        // waits for a new one, and it gives null if none came.
        for (int i = 0; i < 500 && shadowOf(host).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(host).getNextStartedActivity();
    }

    private static String shortPage(WebView view) {
        // The last HTML given to loadDataWithBaseURL, or "nothing". Text longer than 60 characters
        // keeps its first 60 and gains "...", so a 100-character page prints as 63 characters.
        String page = shadowOf(view).getLastLoadDataWithBaseURL() == null ? "nothing"
                : shadowOf(view).getLastLoadDataWithBaseURL().data;
        return page.length() > 60 ? page.substring(0, 60) + "..." : page;
    }

    private static void tap(View view) {
        // A press at (5, 5) in the view's own coordinates: down at time 0 and up at 10 ms, short
        // enough to count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static String describe(ViewGroup root) {
        StringBuilder views = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Joins the children with ", " as their simple class names. A TextView adds its text
            // in quotes and a view that is not VISIBLE adds " (hidden)", for example: Button
            // "Close" (hidden).
            views.append(i == 0 ? "" : ", ").append(child.getClass().getSimpleName())
                    .append(child instanceof TextView ? " \"" + ((TextView) child).getText() + "\"" : "")
                    .append(child.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        }
        return views.toString();
    }

    private static SurfaceView findSurface(View view) {
        // A depth-first search in child order that returns the first SurfaceView, or null when the
        // tree holds none.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
