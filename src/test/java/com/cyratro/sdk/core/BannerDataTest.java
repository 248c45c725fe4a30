/*
 * Checks two things about banner data: that every field set on a BannerData survives being written
 * to and read back from an Android Parcel, and how BannerTypes maps server type names to enum
 * values. Robolectric supplies a working Parcel on the JVM.
 */
package com.cyratro.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.cyratro.sdk.util.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerDataTest {

    @Test
    public void aBannerComesBackWholeFromAParcel() {
        // Each field gets a value other than its default, so a field that is dropped or read back
        // out of order shows up as a failed assertion. The list fields are only added to, so a new
        // BannerData must start with them non-null.
        BannerData banner = new BannerData();
        banner.bannerType = BannerTypes.BannerType.ANDROID_VIDEO;
        banner.openType = IntentLauncher.OpenType.External;
        banner.id = 5;
        banner.url = "https://ad.example/click";
        banner.openUrlsFromHtml = true;
        banner.externalUrls.add("e1");
        banner.contentWidth = 300;
        banner.sdk = "sdk-url";
        banner.bundle = "bundle-url";
        banner.trackingPixelUrls.add("t1");
        banner.clickUrls.add("k1");
        banner.vast = "<VAST/>";

        Parcel parcel = Parcel.obtain();
        banner.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end of the data, so it must be rewound to 0
        // before CREATOR reads from it.
        parcel.setDataPosition(0);
        BannerData copy = BannerData.CREATOR.createFromParcel(parcel);

        assertEquals(BannerTypes.BannerType.ANDROID_VIDEO, copy.bannerType);
        assertEquals(IntentLauncher.OpenType.External, copy.openType);
        assertEquals(5, copy.id);
        assertEquals("https://ad.example/click", copy.url);
        assertTrue(copy.openUrlsFromHtml);
        assertEquals(Arrays.asList("e1"), copy.externalUrls);
        assertEquals(300, copy.contentWidth);
        assertEquals("sdk-url", copy.sdk);
        assertEquals("bundle-url", copy.bundle);
        assertEquals(Arrays.asList("t1"), copy.trackingPixelUrls);
        assertEquals(Arrays.asList("k1"), copy.clickUrls);
        assertEquals("<VAST/>", copy.vast);
    }

    @Test
    public void bannerTypesParseByTheirServerNames() {
        // Parsing ignores case, as the lowercase "android_standard" shows, and uses the server
        // names rather than the constant names. FULLSCREEN prints as ANDROID_FULLSCREEN, so its
        // bare constant name does not parse and gives null instead of throwing.
        assertEquals(BannerTypes.BannerType.TOP_SCREEN, BannerTypes.parseBannerType("android_standard"));
        assertEquals(BannerTypes.BannerType.ANDROID_VIDEO, BannerTypes.parseBannerType("ANDROID_VIDEO"));
        assertEquals("ANDROID_FULLSCREEN", BannerTypes.BannerType.FULLSCREEN.toString());
        assertNull(BannerTypes.parseBannerType("FULLSCREEN"));
        assertNull(BannerTypes.parseBannerType(""));
    }
}
