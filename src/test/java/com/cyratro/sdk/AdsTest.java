/*
 * Tests the public Ads entry points against a local AdServer that setUp starts with the INVENTORY
 * reply and that ApiClient is pointed at. Each test starts from TestSupport.resetSdk, so SDK
 * statics left by an earlier test cannot leak in, and the shared Events listener records
 * callbacks. Replies arrive on background threads, so tests wait with TestSupport.await, which
 * idles the main looper until a condition holds. Checks read server.requests() for the JSON bodies
 * the SDK posted and server.hits() for the paths it fetched.
 */
package com.cyratro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import adserver.AdServer;

import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.BannerRequest;
import com.cyratro.sdk.core.RequestSource;
import com.cyratro.sdk.network.ApiClient;
import com.cyratro.sdk.network.InstallInfo;
import com.cyratro.sdk.network.JsonResponseHandler;
import com.cyratro.sdk.util.AdIdHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Init, the interstitial request, the refresh banner and tracking, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String INVENTORY = "{\"configVersion\": 7, \"banners\": {"
            + "\"APPOPEN\": [{\"id\": 11, \"bannerType\": \"ANDROID_FULLSCREEN\", \"url\": \"${server}/click/11\"}],"
            + "\"REFRESH\": [{\"id\": 21, \"bannerType\": \"ANDROID_STANDARD\"}, {\"id\": 22}]}}";

    private final TestSupport.Events events = new TestSupport.Events();
    private AdServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Reset comes first because resetSdk sets the server URL to null, so setServerUrl must
        // follow it.
        TestSupport.resetSdk();
        server = AdServer.start(INVENTORY);
        ApiClient.setServerUrl(server.url());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Ads.setAdListener(events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waiting for the advertising id means that later requests are sent at once and carry the id,
     * rather than being queued.
     */
    private void initSdk() throws InterruptedException {
        Ads.init(host, "app-1");
        TestSupport.await(() -> AdIdHelper.getAdvertisingId() != null);
    }

    @Test
    public void initKeepsTheAdvertisingIdAndSendsTheQueuedRequests() throws Exception {
        List<BannerData> refreshed = new ArrayList<>();
        Ads.requestAd(host);
        Ads.showTopScreenAd(host, (context, banner) -> refreshed.add(banner));
        Ads.init(host, "app-1");

        // Two posted requests are expected, one for each queued call, and the refresh listener
        // must have received a banner.
        TestSupport.await(() -> server.requests().size() == 2 && !refreshed.isEmpty());
        // The id is stored in the "play_services" preferences, and the stored value must match the
        // one AdIdHelper holds in memory.
        String id = host.getSharedPreferences("play_services", Context.MODE_PRIVATE).getString("play_services_id", null);
        assertNotNull(id);
        assertEquals(id, AdIdHelper.getAdvertisingId());
        List<String> sources = new ArrayList<>();
        for (JSONObject request : server.requests()) {
            assertEquals("app-1", request.getString("appId"));
            assertEquals(id, request.getString("advertisingId"));
            assertEquals(host.getPackageName(), request.getString("packageName"));
            sources.add(request.getString("source"));
        }
        // containsAll is used because the order in which the queued requests go out is not
        // checked.
        assertTrue(sources.containsAll(Arrays.asList("APPOPEN", "REFRESH")));
    }

    @Test
    public void interstitialOpensTheAdActivityWithTheBanner() throws Exception {
        initSdk();
        Ads.requestAd(host);

        // peek leaves the intent in place, so getNextStartedActivity can still take it on the next
        // line.
        TestSupport.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        BannerData banner = intent.getParcelableExtra(Ads.EXTRA_BANNER_DATA);
        assertEquals(11, banner.id);
        assertEquals(server.url() + "/click/11", banner.url);
        // The reply's configVersion is kept and sent with the next request.
        Ads.showTopScreenAd(host, (context, b) -> { });
        // The refresh request is the second one the server receives, which is index 1.
        TestSupport.await(() -> server.requests().size() == 2);
        assertEquals(7, server.requests().get(1).getLong("configVersion"));
    }

    @Test
    public void anEmptyReplyCallsOnNoAd() throws Exception {
        initSdk();
        Ads.requestVideoAd(host);

        TestSupport.await(() -> events.events.contains("noAd"));
        assertEquals("ORIENTATION", server.requests().get(0).getString("source"));
    }

    @Test
    public void aRequestWhileOneIsRunningOrOfflineIsNotSent() throws Exception {
        initSdk();
        Ads.requestAd(host);
        // The second call comes while the first is still in flight, so the server sees one
        // request.
        Ads.requestAd(host);
        TestSupport.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(1, server.requests().size());

        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so neither the interstitial call
        // nor the refresh call should post anything.
        shadowOf(cm).setActiveNetworkInfo(null);
        Ads.requestAd(host);
        Ads.showTopScreenAd(host, (context, banner) -> { });
        // No event marks a request that was never sent, so the check runs after a fixed wait.
        Thread.sleep(300);
        assertEquals(1, server.requests().size());
    }

    @Test
    public void refreshBannerHandsTheListenerTheFirstBanner() throws Exception {
        initSdk();
        List<BannerData> refreshed = new ArrayList<>();
        Ads.showTopScreenAd(host, (context, banner) -> refreshed.add(banner));

        TestSupport.await(() -> !refreshed.isEmpty());
        assertEquals(1, refreshed.size());
        assertEquals(21, refreshed.get(0).id);
    }

    @Test
    public void trackUrlsFetchesEachUrlOnceAndCountsTheActivation() throws Exception {
        List<String> urls = new ArrayList<>(Arrays.asList(server.url() + "/pixel/a", server.url() + "/pixel/b"));
        Ads.trackUrls(host, urls);

        assertEquals(Arrays.asList("/pixel/a", "/pixel/b"), server.awaitHits(2));
        assertTrue(urls.isEmpty());
        assertEquals(1, InstallInfo.getActivationStatus(host));
        Ads.trackUrls(host, urls);
        Thread.sleep(200);
        assertEquals(2, server.hits().size());
        assertEquals(2, InstallInfo.getActivationStatus(host));
    }

    @Test
    public void aFailedCallOrABadReplyEndsInOnError() throws Exception {
        List<String> calls = new ArrayList<>();
        JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            public void onJson(JSONObject response) throws org.json.JSONException {
                response.getJSONArray("missing");
                calls.add("json");
            }

            @Override
            public void onError() {
                calls.add("error");
            }
        };
        BannerRequest request = new BannerRequest(host, RequestSource.Source.APPOPEN);
        ApiClient.getInstance().postAsync(AsyncTask.SERIAL_EXECUTOR, request, handler);
        TestSupport.await(() -> calls.size() == 1);
        // With the server stopped, the second post cannot connect, which gives the second "error".
        server.stop();
        ApiClient.getInstance().postAsync(AsyncTask.SERIAL_EXECUTOR, request, handler);
        TestSupport.await(() -> calls.size() == 2);
        assertEquals(Arrays.asList("error", "error"), calls);
    }
}
