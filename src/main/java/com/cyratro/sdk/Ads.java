/*
 * Static entry point that queues or starts ad loads, throttles them with a shared busy flag, and
 * sends parsed banners either to a direct activity launch or to a VAST video task. init stores the
 * app id and starts loading the advertising id. While that id is null, requestAd, requestVideoAd
 * and showTopScreenAd append PendingRequest entries, and drainPendingRequests replays them once
 * loading succeeds or fails. Fullscreen and video loads share the requesting flag and
 * lastRequestTime: a load sets both, and parse completion, clicks, close and failure clear the
 * flag. Refresh banners skip that flag and report straight to the listener passed in.
 */
package com.cyratro.sdk;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyratro.sdk.core.BannerConfigLoader;
import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.BannerRequest;
import com.cyratro.sdk.core.BannerTypes;
import com.cyratro.sdk.core.RefreshRequest;
import com.cyratro.sdk.core.RequestSource;
import com.cyratro.sdk.core.banner.BannerListener;
import com.cyratro.sdk.network.ApiClient;
import com.cyratro.sdk.network.InstallInfo;
import com.cyratro.sdk.util.AdConfig;
import com.cyratro.sdk.util.AdIdHelper;
import com.cyratro.sdk.util.IntentLauncher;
import com.cyratro.sdk.util.NetUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ads {

    /**
     * Intent extra keys under which banner data, parsed VAST content and the chosen screen
     * orientation are put on the AdActivity intent.
     */
    public static final String EXTRA_VAST_CONTENT = "vast_content";
    public static final String EXTRA_BANNER_DATA = "banner_data";
    public static final String EXTRA_APP_ORIENTATION = "app_orientation";

    private static volatile boolean initialized = false;
    private static volatile String appId = null;
    /**
     * Time the last fullscreen or video load started, or init ran; a requesting flag older than
     * REQUEST_INTERVAL_MS measured from it is treated as stale.
     */
    private static volatile Date lastRequestTime;
    /**
     * True while a fullscreen or video load is in flight. It blocks new loads of those kinds until
     * it is cleared or until 60 seconds have passed since lastRequestTime.
     */
    private static volatile boolean requesting = false;
    private static final long REQUEST_INTERVAL_MS = 60000L;
    private static volatile AdListener adListener;
    /**
     * Requests made while the advertising id is still null; drainPendingRequests replays them and
     * then empties the list.
     */
    private static final List<PendingRequest> pendingRequests = new ArrayList<>();

    private Ads() {}

    /**
     * Initializes the SDK with the given application ID.
     */
    public static void init(Context context, String appId) {
        Ads.appId = appId;
        // Both outcomes drain the queue, so queued requests are replayed even when the advertising
        // id could not be loaded.
        AdIdHelper.loadAdvertisingId(context, new InitCallback() {
            @Override
            public void onInitialized() {
                drainPendingRequests();
            }

            @Override
            public void onInitFailed() {
                drainPendingRequests();
            }
        });
        // Starts the staleness window at init; requesting is still false here, so this does not
        // block the first load.
        lastRequestTime = new Date();
    }

    /**
     * Initialization callback.
     */
    public interface InitCallback {
        void onInitialized();

        void onInitFailed();
    }

    /** Returns the application ID set via {@link #init}. */
    public static String getAppId() {
        return appId;
    }

    /** Sets the listener for SDK events such as ad loaded, shown, or error. */
    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Requests a fullscreen interstitial ad. If initialization is pending, the request is queued. */
    public static void requestAd(Context context) {
        // A null advertising id is taken to mean init has not finished, so the request is stored
        // with its context and replayed later.
        if (AdIdHelper.getAdvertisingId() == null) {
            pendingRequests.add(new PendingRequest(context, BannerTypes.BannerType.FULLSCREEN, null));
        } else {
            loadFullscreenAd(context);
        }
    }

    /** Requests a video ad. If initialization is pending, the request is queued. */
    public static void requestVideoAd(Context context) {
        if (AdIdHelper.getAdvertisingId() == null) {
            pendingRequests.add(new PendingRequest(context, BannerTypes.BannerType.ANDROID_VIDEO, null));
        } else {
            loadVideoAd(context);
        }
    }

    private static void loadFullscreenAd(Context context) {
        loadAd(context, false);
    }

    private static void loadVideoAd(Context context) {
        loadAd(context, true);
    }

    /**
     * Opens the banner's own url and clears requesting so another load can start after the click.
     */
    protected static void handleBannerClick(Context context, BannerData banner) {
        IntentLauncher.openLink(context, banner.url);
        requesting = false;
        if (adListener != null) {
            adListener.onBannerClick();
        }
    }

    /**
     * When the banner url is set, it is fetched in the background as a hit, while the separate
     * clickUrl is where the user is sent.
     */
    protected static void handleBannerClickUrl(Context context, BannerData banner, String clickUrl) {
        if (!TextUtils.isEmpty(banner.url)) {
            ApiClient.getInstance().fetch(banner.url);
        }
        IntentLauncher.openLink(context, clickUrl);
        requesting = false;
        if (adListener != null) {
            adListener.onBannerClick();
        }
    }

    private static void launchAdActivity(Context context, BannerData banner) {
        Intent intent = new Intent(context, AdActivity.class);
        // NEW_TASK is added because the context may not be an Activity; CLEAR_TOP brings an
        // existing AdActivity forward instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_BANNER_DATA, banner);
        context.startActivity(intent);
    }

    private static boolean canStartVideoAd(final Context context) {
        if (lastRequestTime == null || (new Date()).getTime() - lastRequestTime.getTime() > REQUEST_INTERVAL_MS) {
            requesting = false;
        }
        return NetUtils.isOnline(context) && !requesting;
    }

    private static void startAdExperienceForVast(final Context context, final BannerData banner, final String vastXml) {
        // The video path runs only when AdConfig enables it, the network state permission is held,
        // the active network is Wi-Fi and the keyguard is not restricting input; every other case
        // ends in notifyAdFailed.
        if (AdConfig.isEnabled(context)) {
            ConnectivityManager cm = NetUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                    ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    : null;
            // Without the permission cm is null, so onWifi is false and the ad fails.
            NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
            boolean onWifi = active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
            if (onWifi && !((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                // Parsing the VAST XML and starting the activity happen on a new plain thread,
                // away from the caller's thread.
                new Thread(new VideoLaunchTask(context, vastXml, banner)).start();
                return;
            }
        }
        notifyAdFailed();
    }

    /**
     * Shared by fullscreen and video loads; isVideoRequest only picks the request source sent with
     * the BannerRequest.
     */
    private static void loadAd(final Context context, final boolean isVideoRequest) {
        boolean valid;
        // A request still marked as running after the interval is treated as stale.
        if (lastRequestTime == null || (new Date()).getTime() - lastRequestTime.getTime() > REQUEST_INTERVAL_MS) {
            requesting = false;
        }
        // Example: with requesting true and lastRequestTime 70 s ago, 70000 > 60000 clears the
        // flag and the load goes ahead; at 30 s the flag stays true and the call returns without
        // doing anything.
        valid = NetUtils.isOnline(context) && !requesting;
        if (valid) {
            // Set before posting so a second call that arrives while this load is in flight is
            // rejected.
            requesting = true;
            lastRequestTime = new Date();
            ApiClient apiClient = ApiClient.getInstance();
            BannerRequest request = new BannerRequest(context,
                    isVideoRequest ? RequestSource.Source.ORIENTATION : RequestSource.Source.APPOPEN);
            BannerConfigLoader bannerConfigLoader = new BannerConfigLoader(context) {
                @Override
                public void onBannersParsed(BannerData[] banners) {
                    if (banners != null && banners.length > 0) {
                        showBanner(context, banners);
                    } else {
                        if (Ads.adListener != null) {
                            Ads.adListener.onNoAd();
                        }
                    }
                    // Cleared after the banners are handed off, whether or not one was shown.
                    Ads.requesting = false;
                }
            };
            // Only one serial-executor task is kept. If it is still RUNNING, this request is not
            // posted, and requesting stays set until it is cleared elsewhere or 60 s pass.
            if (apiClient.task == null || apiClient.task.getStatus() != AsyncTask.Status.RUNNING) {
                apiClient.task = apiClient.postAsync(AsyncTask.SERIAL_EXECUTOR, request, bannerConfigLoader);
            }
        }
    }

    /**
     * Refresh loads ignore the requesting flag and the single-task check and run on the thread
     * pool, so they can overlap. Only the first parsed banner reaches the listener, and an empty
     * result produces no callback.
     */
    private static void loadRefreshBanner(final Context context, final BannerListener listener) {
        boolean valid;
        valid = NetUtils.isOnline(context);
        if (valid) {
            final ApiClient apiClient = ApiClient.getInstance();
            RefreshRequest request = new RefreshRequest(context, RequestSource.Source.REFRESH);
            BannerConfigLoader bannerConfigLoader = new BannerConfigLoader(context) {
                @Override
                public void onBannersParsed(BannerData[] banners) {
                    if (banners != null && banners.length > 0) {
                        listener.onBannerLoaded(context, banners[0]);
                    }
                }
            };
            apiClient.postAsync(AsyncTask.THREAD_POOL_EXECUTOR, request, bannerConfigLoader);
        }
    }

    protected static void showTopScreenAd(Context context, BannerListener listener) {
        if (AdIdHelper.getAdvertisingId() == null) {
            pendingRequests.add(new PendingRequest(context, BannerTypes.BannerType.TOP_SCREEN, listener));
        } else {
            loadRefreshBanner(context, listener);
        }
    }

    protected static void trackUrls(Context context, List<String> urls) {
        // Each call raises the stored activation status by one, even when urls is null.
        InstallInfo.setActivationStatus(context, InstallInfo.getActivationStatus(context) + 1);
        if (urls != null) {
            String[] trackUrls = urls.toArray(new String[urls.size()]);
            ApiClient.getInstance().fetch(trackUrls);
            // Emptying the list after sending means that if the same list is passed in again, its
            // pixels are not fetched a second time.
            urls.clear();
        }
    }

    private static void showBanner(Context context, BannerData... banners) {
        if (context != null) {
            if (banners.length != 0) {
                if (banners[0] != null) {
                    BannerData banner = banners[0];
                    // Only an ANDROID_VIDEO banner with a non-empty vast string takes the video
                    // path. Every other banner, including a video one without VAST, opens
                    // AdActivity directly; only banners[0] is used.
                    if (banner.bannerType == BannerTypes.BannerType.ANDROID_VIDEO && banner.vast != null && !TextUtils.isEmpty(banner.vast)) {
                        startAdExperienceForVast(context, banner, banner.vast);
                    } else {
                        launchAdActivity(context, banner);
                    }
                }
            }
        }
    }

    protected static void notifyAdFailed() {
        requesting = false;
        if (adListener != null) {
            adListener.onAdError();
        }
    }

    protected static void notifyAdReady() {
        if (adListener != null) {
            adListener.onAdReady();
        }
    }

    protected static void notifyAdClosed() {
        requesting = false;
        if (adListener != null) {
            adListener.onAdClose();
        }
    }

    /**
     * Synchronized so that two drains do not overlap. Each entry is replayed according to its
     * type, and types with no case are skipped. Its context and listener references are dropped
     * before the list is emptied.
     */
    private static synchronized void drainPendingRequests() {
        for (PendingRequest pr : pendingRequests) {
            switch (pr.type) {
                case TOP_SCREEN:
                    loadRefreshBanner(pr.context, pr.listener);
                    break;
                case FULLSCREEN:
                    loadFullscreenAd(pr.context);
                    break;
                case ANDROID_VIDEO:
                    loadVideoAd(pr.context);
                    break;
                default:
                    break;
            }
            pr.context = null;
            pr.listener = null;
        }
        pendingRequests.clear();
    }
}
