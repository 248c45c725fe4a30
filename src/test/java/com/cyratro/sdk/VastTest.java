/*
 * Covers VastParser on its own, using TestSupport.VAST with the placeholder replaced by BASE, and
 * then a full video request in which a local AdServer returns one ORIENTATION banner carrying VAST
 * markup. The server is started only inside requestVideo, which is why tearDown checks it for
 * null. A video request needs ACCESS_NETWORK_STATE granted and an active Wi-Fi network to reach
 * onAdReady and the AdActivity. Without Wi-Fi, or with VAST that has no ad, it ends in onAdError.
 */
package com.cyratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import adserver.AdServer;

import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.media.vast.model.event.TrackingEvent;
import com.cyratro.sdk.core.vast.processor.model.VastContent;
import com.cyratro.sdk.core.vast.processor.parser.VastParser;
import com.cyratro.sdk.core.vast.util.VastContext;
import com.cyratro.sdk.network.ApiClient;
import com.cyratro.sdk.util.AdIdHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;

/** The VAST parser, and a video request up to the ad activity. */
@RunWith(RobolectricTestRunner.class)
public class VastTest {
    /**
     * BASE is used only as text substituted into parsed markup; the parser tests make no request
     * to it.
     */
    private static final String BASE = "http://t.example";

    private final TestSupport.Events events = new TestSupport.Events();
    private AdServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Ads.setAdListener(events);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private VastParser parser() {
        return new VastParser(new VastContext(host));
    }

    @Test
    public void theParserReadsAnInlineLinearAd() {
        VastParser parser = parser();
        // After SUCCESS the parsed values are read from the parser's public content field.
        assertEquals(VastParser.Result.SUCCESS, parser.parse(TestSupport.VAST.replace("${server}", BASE)));
        VastContent content = parser.content;

        // The MediaFile text in TestSupport.VAST has spaces around the url, so an exact match
        // shows that they are trimmed.
        assertEquals(BASE + "/media/ad.mp4", content.mediaUrl);
        assertEquals("https://advertiser.example/landing", content.getClickThrough().url);
        assertEquals(Arrays.asList(BASE + "/vclick"), content.getClickThrough().getClickTrackers());
        // Impression and Error urls are looked up by a path expression, and tracking urls by
        // TrackingEvent, each giving a list.
        assertEquals(Arrays.asList(BASE + "/imp"), content.getEventUrls("//Impression"));
        assertEquals(Arrays.asList(BASE + "/err"), content.getEventUrls("//Error"));
        assertEquals(Arrays.asList(BASE + "/ev/start"), content.getTrackingUrls().get(TrackingEvent.START));
        assertEquals(Arrays.asList(BASE + "/ev/q1"), content.getTrackingUrls().get(TrackingEvent.FIRSTQUARTILE));
        assertEquals(Arrays.asList(BASE + "/ev/close"), content.getTrackingUrls().get(TrackingEvent.CLOSE));
        // Each caller gets a list of its own to add to.
        content.getClickThrough().getClickTrackers().add("extra");
        // A size of 1 shows that "extra" did not reach the list held by content.
        assertEquals(1, content.getClickThrough().getClickTrackers().size());
    }

    @Test
    public void markupThatIsNotVastOrHasNoMediaFileFails() {
        VastParser parser = parser();
        // Unclosed tags give XML_ERROR, a well-formed document whose root is not VAST gives
        // NOT_VAST, and VAST without MediaFiles gives NO_MEDIA_FILE.
        assertEquals(VastParser.Result.XML_ERROR, parser.parse("<VAST><Ad>"));
        assertEquals(VastParser.Result.NOT_VAST, parser.parse("<html><body/></html>"));
        // The VAST string has no line breaks, so ".*" spans the whole MediaFiles element without a
        // DOTALL flag.
        assertEquals(VastParser.Result.NO_MEDIA_FILE,
                parser.parse(TestSupport.VAST.replaceAll("<MediaFiles>.*</MediaFiles>", "")));
        // None of these failed parses leaves any content behind.
        assertNull(parser.content);
    }

    /**
     * Builds a reply with one ANDROID_VIDEO banner, id 31, that holds the raw markup and a
     * "${server}" tracking pixel. The permission is granted and Wi-Fi is set only when onWifi is
     * true, and the advertising id is awaited so that requestVideoAd posts at once.
     */
    private void requestVideo(String vast, boolean onWifi) throws Exception {
        JSONObject video = new JSONObject().put("id", 31).put("bannerType", "ANDROID_VIDEO")
                .put("vast", vast).put("trackingPixelUrl", new JSONArray().put("${server}/pixel/31"));
        server = AdServer.start(new JSONObject()
                .put("banners", new JSONObject().put("ORIENTATION", new JSONArray().put(video))).toString());
        ApiClient.setServerUrl(server.url());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        if (onWifi) {
            ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        Ads.init(host, "app-1");
        TestSupport.await(() -> AdIdHelper.getAdvertisingId() != null);
        Ads.requestVideoAd(host);
    }

    @Test
    public void aVideoOnWifiIsReadyAndOpensTheAdActivity() throws Exception {
        // The markup still holds "${server}", which the server fills in, so the media url becomes
        // server.url() plus "/media/ad.mp4".
        requestVideo(TestSupport.VAST, true);

        TestSupport.await(() -> !server.hits().isEmpty());
        // At that point only the banner's tracking pixel has been fetched, and none of the VAST
        // impression or event urls have.
        assertEquals(Collections.singletonList("/pixel/31"), server.hits());
        // Only onAdReady has been called.
        assertEquals(Collections.singletonList("ready"), events.events);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        VastContent content = (VastContent) intent.getSerializableExtra(Ads.EXTRA_VAST_CONTENT);
        assertEquals(server.url() + "/media/ad.mp4", content.mediaUrl);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intent.getIntExtra(Ads.EXTRA_APP_ORIENTATION, -1));
        assertEquals(31, ((BannerData) intent.getParcelableExtra(Ads.EXTRA_BANNER_DATA)).id);
    }

    @Test
    public void notOnWifiOrBadVastIsAnError() throws Exception {
        // No network is set, so this request must end in an error.
        requestVideo(TestSupport.VAST, false);
        TestSupport.await(() -> events.events.contains("error"));
        // The first server is stopped here because requestVideo replaces the field, and tearDown
        // stops only the last server.
        server.stop();

        // resetSdk clears the listener, so it is attached again and its old events are cleared.
        TestSupport.resetSdk();
        Ads.setAdListener(events);
        events.events.clear();
        // Well-formed VAST with no Ad must give a single error and start no activity.
        requestVideo("<VAST version=\"3.0\"/>", true);
        TestSupport.await(() -> events.events.contains("error"));
        assertEquals(Collections.singletonList("error"), events.events);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
