package example;

import android.app.Activity;
import android.os.Bundle;

import com.cyratro.sdk.AdListener;
import com.cyratro.sdk.Ads;

/**
 * A host app's part: it initialises the SDK, listens to its events and asks for an interstitial,
 * then for a video ad once the interstitial is closed.
 */
public class HostActivity extends Activity {
    /**
     * Set on the first close so the video is requested only once. The video's own close then
     * reaches onAdClose again and does nothing.
     */
    private boolean videoRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init comes before the listener is set and before any request is made.
        Ads.init(this, "example-app");
        Ads.setAdListener(new AdListener() {
            @Override public void onAdReady() { System.out.println("app: onAdReady"); }
            @Override public void onNoAd() { System.out.println("app: onNoAd"); }
            @Override public void onAdError() { System.out.println("app: onAdError"); }
            @Override public void onBannerClick() { System.out.println("app: onBannerClick"); }

            @Override
            public void onAdClose() {
                System.out.println("app: onAdClose");
                if (!videoRequested) {
                    videoRequested = true;
                    Ads.requestVideoAd(HostActivity.this);
                }
            }
        });
        Ads.requestAd(this);
    }
}
