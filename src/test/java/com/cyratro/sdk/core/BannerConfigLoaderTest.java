/*
 * Feeds JSON replies straight into BannerConfigLoader.onJson and captures the array it passes to
 * onBannersParsed. The tests cover how null words, open types, url lists, the stored configVersion
 * and a missing banners key are handled.
 */
package com.cyratro.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cyratro.sdk.util.IntentLauncher;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerConfigLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BannerData[] parse(String reply) throws JSONException {
        // A one-slot array lets the anonymous subclass hand back the banners, and parse returns
        // null if onBannersParsed is never called.
        final BannerData[][] parsed = new BannerData[1][];
        new BannerConfigLoader(context) {
            @Override
            public void onBannersParsed(BannerData[] banners) {
                parsed[0] = banners;
            }
        }.onJson(new JSONObject(reply));
        return parsed[0];
    }

    @Test
    public void nullWordsBecomeNullAndOpenTypesDefaultByBannerType() throws Exception {
        // The word "null" in any case becomes a null field, while a "null" bundle falls back to
        // the app's package name. Open type defaults to External for LINK and Internal for
        // FULLSCREEN, and an explicit "internal" wins. The entry 5 is not an object, so its slot
        // is null but still counted, which gives a length of 4.
        BannerData[] banners = parse("{\"banners\": ["
                + "{\"bannerType\": \"ANDROID_LINK\", \"title\": \"null\", \"url\": \"NULL\", \"html\": \"null\", \"bundle\": \"null\"},"
                + "{\"bannerType\": \"ANDROID_FULLSCREEN\", \"openType\": \"null\", \"url\": \"https://ad.example/x\"},"
                + "{\"bannerType\": \"ANDROID_LINK\", \"openType\": \"internal\"},"
                + "5]}");

        assertEquals(4, banners.length);
        assertNull(banners[0].title);
        assertNull(banners[0].url);
        assertNull(banners[0].html);
        assertEquals(context.getPackageName(), banners[0].bundle);
        assertEquals(IntentLauncher.OpenType.External, banners[0].openType);
        assertEquals(IntentLauncher.OpenType.Internal, banners[1].openType);
        assertEquals("https://ad.example/x", banners[1].url);
        assertEquals(IntentLauncher.OpenType.Internal, banners[2].openType);
        assertNull(banners[3]);
    }

    @Test
    public void bothClickUrlListsGoToClickUrlsAndTheFixedHostIsAppended() throws Exception {
        // clicksUrls and clickUrl are merged into clickUrls in that order, and externalUrls gets
        // one fixed host appended after its own entries.
        BannerData banner = parse("{\"banners\": [{\"trackingPixelUrl\": [\"t1\"], \"clicksUrls\": [\"c1\"],"
                + " \"clickUrl\": [\"k1\"], \"externalUrls\": [\"e1\"]}]}")[0];

        assertEquals(Arrays.asList("t1"), banner.trackingPixelUrls);
        assertEquals(Arrays.asList("c1", "k1"), banner.clickUrls);
        assertEquals(Arrays.asList("e1", "googleads.g.doubleclick.net/aclk"), banner.externalUrls);
    }

    @Test
    public void onlyANonZeroConfigVersionIsStored() throws Exception {
        // The second reply's version of 0 is not stored, so the 9 stays in the default
        // preferences.
        parse("{\"configVersion\": 9, \"banners\": []}");
        parse("{\"configVersion\": 0, \"banners\": []}");
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(context).getLong("configVersion", 0));
    }

    /**
     * With no banners key, the JSONException escapes onJson instead of being handled inside the
     * loader.
     */
    @Test(expected = JSONException.class)
    public void aReplyWithoutBannersIsAnError() throws Exception {
        parse("{\"configVersion\": 3}");
    }
}
