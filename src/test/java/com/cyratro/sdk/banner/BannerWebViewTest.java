/*
 * Runs under a 400x800 dp screen at xhdpi, where one dp is two pixels. One test shows that
 * BannerWebView applies dp position and size as pixels only after the main looper runs. The other
 * checks the JSON that BannerBorderView.getInfo reports, with the banner centred on the screen in
 * dp.
 */
package com.cyratro.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.cyratro.sdk.core.BannerTypes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class BannerWebViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void positionAndSizeInDpBecomePixelsOnTheMainLooper() {
        BannerWebView view = new BannerWebView(context, 100, 50);
        // The parent gives the view layout params for setSize to change.
        new FrameLayout(context).addView(view, new FrameLayout.LayoutParams(100, 50));

        view.setPosition(10, 20.5f);
        view.setSize(30, 40);
        // The change is posted rather than applied at once, so X stays 0 until the looper is
        // idled.
        assertEquals(0f, view.getX(), 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Each dp value doubles: 10 becomes 20 and 20.5 becomes 41, and a size of 30x40 becomes
        // 60x80.
        assertEquals(20f, view.getX(), 0);
        assertEquals(41f, view.getY(), 0);
        assertEquals(60, view.getLayoutParams().width);
        assertEquals(80, view.getLayoutParams().height);
    }

    @Test
    public void infoCentresTheBannerOnTheScreenInDp() throws Exception {
        // A 200x100 px banner is 100x50 dp. Centring it on the 400x800 dp screen gives left = (400
        // - 100) / 2 = 150 and top = (800 - 50) / 2 = 375, and ratio is the density, 2.
        BannerBorderView view = new BannerBorderView(context, new View(context), new View(context), null,
                200, 100, BannerTypes.BannerType.FULLSCREEN);

        JSONObject info = new JSONObject(view.getInfo());

        assertEquals("ANDROID_FULLSCREEN", info.getString("bannerType"));
        assertEquals(100, info.getDouble("bannerWidth"), 0);
        assertEquals(50, info.getDouble("bannerHeight"), 0);
        assertEquals(400, info.getDouble("screenWidth"), 0);
        assertEquals(800, info.getDouble("screenHeight"), 0);
        assertEquals(150, info.getDouble("left"), 0);
        assertEquals(375, info.getDouble("top"), 0);
        assertEquals(2, info.getDouble("ratio"), 0);
        assertEquals(2f, view.getRatio(), 0);
    }
}
