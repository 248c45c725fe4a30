package com.cyratro.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyratro.sdk.network.ApiClient;
import com.cyratro.sdk.util.AdIdHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: a clean SDK state, a recording listener, waiting, a browser. */
public final class TestSupport {

    /** An inline linear VAST ad; "${server}" is the ad server stand-in's address. */
    public static final String VAST = "<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem>"
            + "<Impression><![CDATA[${server}/imp]]></Impression><Error>${server}/err</Error>"
            + "<Creatives><Creative><Linear><Duration>00:00:08</Duration><TrackingEvents>"
            + "<Tracking event=\"start\">${server}/ev/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">${server}/ev/q1</Tracking>"
            + "<Tracking event=\"midpoint\">${server}/ev/mid</Tracking>"
            + "<Tracking event=\"thirdQuartile\">${server}/ev/q3</Tracking>"
            + "<Tracking event=\"complete\">${server}/ev/complete</Tracking>"
            + "<Tracking event=\"close\">${server}/ev/close</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>https://advertiser.example/landing</ClickThrough>"
            + "<ClickTracking>${server}/vclick</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">"
            + " ${server}/media/ad.mp4 </MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    /** Robolectric keeps statics between tests; the SDK's are put back as a fresh app has them. */
    public static void resetSdk() throws Exception {
        set(Ads.class, "appId", null);
        set(Ads.class, "lastRequestTime", null);
        set(Ads.class, "requesting", false);
        set(Ads.class, "adListener", null);
        // The queue is emptied in place rather than replaced, so it stays the object the SDK
        // already holds.
        Field queue = Ads.class.getDeclaredField("pendingRequests");
        queue.setAccessible(true);
        ((List<?>) queue.get(null)).clear();
        set(AdIdHelper.class, "advertisingId", null);
        set(AdIdHelper.class, "prefs", null);
        set(AdIdHelper.class, "limitAdTracking", false);
        // Drops a request task left from an earlier test, so nothing counts as running.
        ApiClient.getInstance().task = null;
        // Tests that talk to the server set its address again afterwards.
        ApiClient.setServerUrl(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is ten seconds. Replies and callbacks are posted to the main looper, which is
        // idled on each pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to run between passes.
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails with a message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Installs an activity that handles http and https links, as a browser does. */
    public static void installBrowser(Context context, String packageName, String className) {
        ComponentName browser = new ComponentName(packageName, className);
        // The activity must be registered before a filter can be added to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        try {
            // The checked exception is wrapped so callers need no throws clause.
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records the SDK's events in the order they come. */
    public static final class Events implements AdListener {
        // Video events come from a background thread.
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override public void onAdReady() { events.add("ready"); }
        @Override public void onNoAd() { events.add("noAd"); }
        @Override public void onAdError() { events.add("error"); }
        @Override public void onBannerClick() { events.add("click"); }
        @Override public void onAdClose() { events.add("close"); }
    }
}
