/*
 * Plays a VAST video ad full-screen inside a host activity and reports its tracking URLs as
 * playback goes on. start() asks for landscape and, once the activity is already in landscape,
 * reads the screen size and the ad's tracking URLs and builds a stack of views: the video surface,
 * a click overlay, a countdown label, close and mute buttons, a privacy banner and a spinner. When
 * the surface exists, surfaceCreated loads the media URL and prepares it asynchronously.
 * onPrepared then sizes the surface to the video, starts playback, sends the impression once, and
 * starts a stall poller, a quartile timer and a countdown lasting a quarter of the video. Until
 * the controller is marked clickable, taps on the video do nothing and tryClose leaves the ad
 * open. A player error reports the error URLs and closes the ad at once, while onPause saves the
 * position so that the next prepare seeks back to it.
 */
package com.cyratro.sdk.core.banner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyratro.sdk.core.BannerData;
import com.cyratro.sdk.core.media.image.BitmapUtil;
import com.cyratro.sdk.core.media.vast.model.event.TrackingEvent;
import com.cyratro.sdk.core.privacy.PrivacyBanner;
import com.cyratro.sdk.core.privacy.PrivacyPolicyDialog;
import com.cyratro.sdk.core.vast.processor.model.VastContent;
import com.cyratro.sdk.network.ApiClient;
import com.cyratro.sdk.util.AdConfig;
import com.cyratro.sdk.util.IntentLauncher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

/**
 * Registered as the MediaPlayer's completion, error, prepared and size-change listener and as the
 * SurfaceHolder callback, so every playback and surface event arrives in this one object and works
 * on its shared fields.
 */
public final class VideoAdController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    /**
     * Buttons and the countdown label are this fraction of the shorter screen side; see
     * setupLayout for a worked size.
     */
    private static final double CLOSE_SIZE_RATIO = 0.1d;
    static final long COUNTDOWN_STEP_MS = 250;
    /**
     * Period of the stall-detection timer; startPolling uses Timer.schedule, so each run waits
     * this long after the previous one, and late runs push later ones back.
     */
    private static final long POLL_PERIOD_MS = 250;
    /**
     * Period of the quartile timer; startProgressTimer uses scheduleAtFixedRate, so after a delay
     * java.util.Timer runs missed executions in quick succession to catch up.
     */
    private static final long PROGRESS_PERIOD_MS = 250;
    public Activity activity;
    private CountDownTimer countdownTimer;
    /**
     * Parsed VAST data supplying the media URL, the click-through, and the impression and error
     * URL lists; start() finishes the activity when it is null.
     */
    public VastContent adData;
    /**
     * Video size in pixels, 0 until onVideoSizeChanged reports it; while either is 0, onPrepared
     * leaves the surface at full-screen size.
     */
    private int videoHeight;
    private int videoWidth;
    public MediaPlayer mediaPlayer;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public RelativeLayout rootLayout;
    public TextView countdownLabel;
    /**
     * Playback position in milliseconds, captured in onPause before the player is released;
     * onPrepared seeks to it when it is above 0.
     */
    public int savedPosition;
    public PrivacyBanner infoView;
    public PrivacyPolicyDialog privacyDialog;
    public boolean isFailed;
    /**
     * Comes from the banner data's url field; it is sent as a click tracker, while the link
     * actually opened comes from the VAST click-through.
     */
    String clickThroughUrl = null;
    private String completeUrl = null;
    private String skipUrl = null;
    /**
     * Event-to-URL map from the VAST data, null until start() loads it; fireEvent sends nothing
     * while it is null.
     */
    public HashMap<TrackingEvent, List<String>> trackingUrls = null;
    /**
     * Extra click tracker URLs from the banner data, sent together with the VAST click trackers on
     * each click.
     */
    List<String> clickTrackers = null;
    /**
     * Set before the impression is sent, so a second prepare after a pause and resume does not
     * report it again.
     */
    private boolean impressionSent = false;
    /**
     * Set on the first completion; it guards the COMPLETE event and stops startProgressTimer from
     * starting a new timer after the video has ended.
     */
    private boolean completed = false;
    public RelativeLayout clickOverlay = null;
    public ImageButton closeButton = null;
    public ImageButton muteButton = null;
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Configuration orientation captured in start() before landscape is requested; closeAd hands
     * it back to the activity.
     */
    public int originalOrientation = 0;
    private Timer progressTimer = null;
    /**
     * False from construction until setClickable sets it; no code here resets it to false.
     */
    boolean clickable = false;
    /**
     * Recent playback positions used by the stall detector; startPolling replaces it with an empty
     * list each time, so samples from before a pause are not counted.
     */
    LinkedList<Integer> positionSamples = null;
    private Timer pollTimer = null;
    int spareCounter = 0;
    public ProgressBar progressBar = null;
    public boolean muted = false;
    /**
     * Orientation passed to the constructor; restoreOrientation requests it again when the ad
     * closes.
     */
    private int requestedOrientation = 0;
    /** Next quartile event to report, from 0 (start) to 3 (third quartile). */
    int quartileIndex = 0;

    /**
     * Static accessors that let the closure classes reach private state; the setters return the
     * value they store.
     */
    static void handleAdClick(VideoAdController controller) {
        controller.handleAdClick();
    }

    static void toggleMute(VideoAdController controller) {
        controller.toggleMute();
    }

    static boolean setClickable(VideoAdController controller) {
        // Gates both handleAdClick and tryClose, so nothing opens or closes through those paths
        // until this runs.
        controller.clickable = true;
        return true;
    }

    static boolean setFailed(VideoAdController controller) {
        // Once set, the CLOSE and COMPLETE events are no longer sent and toggleMute ignores taps.
        controller.isFailed = true;
        return true;
    }

    /**
     * After the third quartile the progress timer has nothing left to report; completion comes
     * from onCompletion.
     */
    final void onThirdQuartileReached() {
        stopProgressTimer();
    }

    /**
     * Only copies the banner fields and VAST data; no view, player or timer exists until start()
     * runs. The banner data's clickUrls list is kept as given and is appended to the click tracker
     * list on every click.
     */
    public VideoAdController(Activity activity, BannerData bannerData, VastContent vastContent, int orientation) {
        this.adData = null;
        this.isFailed = false;
        this.activity = null;
        this.activity = activity;
        this.clickThroughUrl = bannerData.url;
        this.clickTrackers = bannerData.clickUrls;
        this.skipUrl = bannerData.sdk;
        this.completeUrl = bannerData.bundle;
        this.adData = vastContent;
        this.requestedOrientation = orientation;
        this.isFailed = false;
    }

    /**
     * The label gets the same size, alignment and margins as the close button, so both occupy the
     * top-right corner and one takes the other's place.
     */
    private void addCountdownLabel(int buttonSize) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(0, buttonSize / 2, buttonSize / 2, 0);
        this.countdownLabel = new TextView(this.activity);
        // The background drawable is built by BitmapUtil from an embedded string using the
        // activity's resources.
        Drawable createDrawable = BitmapUtil.createDrawable(this.activity.getResources(), "iVBORw0KGgoAAAANSUhEUgAAAEsAAABLCAYAAAA4TnrqAAAAAXNSR0IArs4c6QAAAAlwSFlzAAANEgAADRIBtYA3dAAAActpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IlhNUCBDb3JlIDUuNC4wIj4KICAgPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICAgICAgPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIKICAgICAgICAgICAgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIgogICAgICAgICAgICB4bWxuczp0aWZmPSJodHRwOi8vbnMuYWRvYmUuY29tL3RpZmYvMS4wLyI+CiAgICAgICAgIDx4bXA6Q3JlYXRvclRvb2w+d3d3Lmlua3NjYXBlLm9yZzwveG1wOkNyZWF0b3JUb29sPgogICAgICAgICA8dGlmZjpPcmllbnRhdGlvbj4xPC90aWZmOk9yaWVudGF0aW9uPgogICAgICA8L3JkZjpEZXNjcmlwdGlvbj4KICAgPC9yZGY6UkRGPgo8L3g6eG1wbWV0YT4KGMtVWAAADb1JREFUeAHlnHtsVUUex+mhhUKBFkp5ueDyVHkUUHm54SmCymMFNYKyYHATwT/cBDWIsoKGyBJFNiZLNAEWNPJQXAgPRYM8XRGQiCwgooDCWoFS20oLBW65+/0c7+9mensLLQ+3vXeSe2fOnHNm5vs9v/nNb+bM7yRUu04hGAwm3H777YlffPFFICEhIWjVzJs3r8FHH33UKzc3t2d+fn7mmTNnWurXUL+UgoKC5HPnziVevHgxwfO8YM2aNQN16tQpql27dqF+2fp9n5qauqdBgwY77rvvvh0PP/zwCSu3rPrsfKWMaXSHDh1quI0bM2ZM57vuuuvv7du33yWgeSLios5D4BX9uD89PT1f9XxJuZTv1kf906dP99y8ypZOuOeee2pao9TYtH79+k1u167dfknIBeWXICYxMbE42g8i3F+0ayLLovybbrrpwODBg/+qehtYGx588MEaPDw7rgxxCUl67rnnGt9xxx3/yMjIyHVBuaCvhWS55bn1NGrUKK9Pnz5vzpkzp6mRE5L0qybtqgrgqSlUV6MC0k1JTz311NyvvvpqVF5eXh0aKlKC/EgHAoES3UK6KNC4ceOiG2644WyTJk3ONWzY8Lz0UaBWrVoXk5KSghcuXEg4e/asJ72WeOrUqRrHjx+v+eOPP9Y6ceJEsnRbImVaEHF062roOn6k69evX5iZmblEkjaxf//+AWUlqr3Frv7kuoqEKyYLEX/vvffOU9mwYcMe27lz50wByuDYSHIbD6A2bdoUSOnndevW7ZdbbrnljPQOICoUcnJyEr/++uvaqq+eHlDad999V8ceRLR69SCyVd+U1atXz6cit90VqlgXXxFZVuHrr79eb8GCBat2797dl4rLaGzRwIEDT95777050itnIxsooOVugwj3pdQt45tvvqn1wQcfpK9fv76RHlZyWe3o0qXL5okTJ/7x8ccfzw+13/SoW9wl0+VuKKXQ7TAHdu3adUHD9sBPPvlkqbpFOueQHFeSbrzxxsJRo0ZlDR06NEdDvt9NuM7IiQac8+UJ0cqQ6eGtWbMmfenSpc1++OGHFMqxh2eSJynLufvuu8csXLhw3W233ZYUadZcru5ykxXST/6TVYXT9CRfoBGRJEn3nBs3btwxkXnSKo8Gzs5dbRyt7MWLFzdatGhRc+k6f3R2SaO9kvSX1q1b96LqrpAeKxdZLlE9evRYtH379rGAdBvBsQzFLCn5oyZJALkaCaLMigS3PiRt9uzZLVauXNmMMiIfqkbstz/77DMfh4vvUvVdliy3oF69er2/bdu2kRQIUcR0vbS0tPNTp079VqNOPnluozn+rYNb/8aNG1NnzJjRViN0DbfNtEl4VhgeF2dZ7b0kWaECfNOgZ8+e73/++ecjrUIKhKjOnTvnvfLKKwcZ2dxGllXhb5lv7WEEfeaZZ9rJrEmLbL9D2GW7ZAnbJxIIylx5ARW4KBpRstiPazTcXxmJAgsqAMJoH+2kvTxgwwlxkqwR6pJvgTOE106XipGaqAGrV0/iAsp806ZNf+EiGXT+tVT4wAMP/HfatGnfk2FP0D9Zyf5EiN8+4gEDBuT+/PPPCfv27Us1LPSeY8eOdR40aFC1Tz/9dAO4s7Ozi6PBiEoWdogIOo95IGNuHuTwFCjAiJoyZcpRK5CGVObgtq937975LmGQBmEyN/oI7zaZQ9+Cf//+/aUIC4ukgTVFh8H58ssvH5ahl+4ShShLYR6266tqrAGp1YcfftjExabpV87zzz/f6sknn/zFeHDxRZLFsa/QsXhlmfdhyOUGdTUPZU7fdwuoyunx48e3R+m7GIV7S2hGgr5GusKzhhL9R/01SScDQ4YMGQ9REEG3gyjMA0Y98tBRxFU1WPvBAy7wgRM84Aa/kgF1R/gIhzBZiJ0U33lWDzSd+RtXmCFHGjuqso56tK8iwR0lwcW9kGUSBn54YKEAXqzssIKXQvOVmiamb4q03vRlLuSHZa4pzAmeCBXZzVU5RumDp3Xr1kUnT56sfuDAgbrgQeGfPn06RTw0ldJfbbz45/iDEIXg008/3Wj+/PmHtT6eAsuIJ3O9FStWfGlTGK6PtcDUaMSIEV2ZSxpu1sMmTJjQcubMmdnGjy9Zxp7Ynn3w4MFerlRpWeP7W2+9tYCnwNOItQAuLUsHq1evXiwD1V+SRrq08Mh7hHpHjx5dY/z43QypEoP1X3vttcMyyPzRAalq0aLFGUnV7lgjqCw8kq4uIqe2SZeWxvMmTZrUSjZlLtLldezY0df4H3/88QSIQqpsZNBokEXBsF9WBbGQb/gML/jhAT7gBYzw5EmZs2JYTevbfyI2stBVw4cPzyEvVpQ6WKIFwwdecBtZXGu8wBNKKPjII490kuZv6xakeVS2XioUG+vuuVhMgxO84HbxwctDDz3UUXlBX2Nr6Pwzb4KtryJdMsxOuTfFSxrc4Bd5/iowvGiJ5zHw+2RJ1Hq7ZLRs2bJQffQMeSai7vlYTBtOcIPfxZiVleXPZrxXX321oV46tHJPajE/j+N46YKG3fAafssXP63nzp1b39uxYwebNOpxwkbB7t27+8vDdnG8xYbf+ICfzZs3/8FTf+xGJvqKODk5ufjmm2/23++ZaMYLWYYX/PDg8iK93s3TPCjTJYNX6k2bNvXfNLv58ZQGPzy4mOHJKywsbOlmNm/evNRbY/d8vKQjeRBPrTxNIv39CUaC3tr6jJqys/x4iQ238WC4NVfMgCz/VbdlastOXHfBsniAJ4+tiXYBcd26dUst1Lvn4yUdyYO6YbKHhQoBaH5iLVf4a+6k4zkYD8YLPIXXno0YGz7tOF7jSB4gTdOgX98HGimm4Ow4XuNIHuDJk7j5u++MNImbP1+MV5IMt/FgvMCTxz5zu4BYxlf4JYabH2/pSB5SUlKKPL2IKDHDlllfYg97vJFkeCN5gCfIKrHYZfsyIxWcFRLrseE2HgyvdlFnexKvI5ZBrB0ltdzjeE1H8iCeDnsyvva4hLDP/Kefforrrgh+eHB5gSdPr+R3ovE1VCrygkVFRbyd9aUrcvh0b47FtOEFPzy4vGgauNPTQtc2vX39BfCcJNaCYCpxvAbDb3zAT9++ff/t6ZX9Ka3dHHaJ0caINI5N2bnnYjlteA2/YRU/h5544olc3wCV/8xWO0F85MiRlL1799YmbaJJOpaD4QQ3+F2sWq7ZwrFPlvrjPCxUhbATwNq1axu6N8RLGty2nAwf8KLX+PONrIR33nnnP3If8fcpGSkbNmzI0PJNdRNNy4/VGJzgBbeLUfs9Di5btmyv8hK80G6/auqKb3NRaHYdZPvNqlWrfL8cE1G3kFhKGz7wghvFbkszWl72eYEnT33U3+ugrc1vsGvEyIIM7XwzV46Y2MBW1gO23mN4jSz4kKPnG9wHTx7bjdjKzLYauegu5YQRxvYbnIbIM/ZJx1IwXOAErxEFRrn8LZNzZx78wJOv4N99911fusTiC7IpCowsbsC7ip1xxj55sRTABT5wgsvIggc5dU0lz/jxyTLpYkugXGVLSBd9GO8qbrKnQDoWguEBX6Su6tSp02LlnzKpAm94k5rtm5QXVeLo0aOzNOvOEOv+vlIu1J6IfXh9UUEsSJnhwGtMhnkHMBpe2VXZS5YsaYZvtfHCeV+ySCBd+K1wgTZGPEueCpRU/joFmiE3NLyrIMqeCNdUxWBEgQdcYAAneEl37dr1WXhwpYr8sGRxoMAxK6UBdcdNe/bs6QvbnKCgePCwEO7Nwt1PkH2POLBbCEtWKENSF/TfG44cOXKo5kQ5kGQKH9cNfF7s5qocg8P8D8EHTvBqF+QwcBkPLsZIsvzuiPhpyCy48847RyFZFMZNiCrOQRoIfIXvFlSV0rQ/0skJnFpZGDV58uTTkd3PsNHlSgXt+y5Gf8n0/1bfeql26NCh/iFF53sgaDNqKm5ouKNxs55Kpd4j77YPopYvX/4708UmCMI5TRb8QnDjPliKFGVEJYsLcVDEnX/r1q0bZW/8Xlspu2gQ8MsghjAtvSYNkMOjKq60hEEUgxINp+uJkGZGFHkIgVyaF2mz2iTw4pBKfrQQqeBLXBOSJl/hq8Dlcv29362IpxIDPtL/kmfF/QJ+WR/pS5IFcyHC/CdjTuXkG2kQVoW9742oEjjBFy1clixucglTl/ynvuvwKPkQxo+RhOOq9F0HOcm/JYkaR7tdfByXFcpFFje7XZLvVMmXeDok2WhpirIqfDFEo/yL+jrcS4J12a7nEldusoywqvwtGuwozCGtMKxHmV+3b9G4DGOH4OU5a9asulplXY2lz3nrlkiZSRrbDSvDV440EG2Sd/1ws6Nov4upPOkKSZZboBFGnr798Kh8i2dp8u2vfUUjje76//p+FnNdra0voK1uuzmuSLhisqjE1WOsVsjq58tsoyvLl9nkWrJ4y5YtE2UXMoWrkH6qCIkVuTaBp2U3VJJv/r1xPb75ZxivRRz1a5Jt27bdq9dJWMXYauGfuuU1/ZokX61klNZ0pr6BCT3Eq+o9VtZ1iemazK/cwseOHZspJT+H75Rqb8W1+k5pHuVRrhYrS3iJUL9UQqlFArdNV5K+bqxDGmZG5PCsz7Zk6CNf3bVLpYe2S2fi4aE18Az2mbPNnF3BjKQMErzgZGei9kYVastPNtuj9NsjW267Fuh2qMuH95aVVd+VkFLWPf8DxIexRRBdrV0AAAAASUVORK5CYII=");
        // setBackground exists from API 16 on; older releases only offer setBackgroundDrawable,
        // which takes the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.countdownLabel.setBackground(createDrawable);
        } else {
            this.countdownLabel.setBackgroundDrawable(createDrawable);
        }
        this.countdownLabel.setLayoutParams(layoutParams);
        // Stays hidden until startCountdown makes it visible with the first number.
        this.countdownLabel.setVisibility(View.GONE);
        this.countdownLabel.setTextColor(Color.BLACK);
        this.countdownLabel.setGravity(Gravity.CENTER);
        this.rootLayout.addView(this.countdownLabel);
    }

    private void createClickOverlay(RelativeLayout.LayoutParams layoutParams) {
        this.clickOverlay = new RelativeLayout(this.activity);
        this.clickOverlay.setLayoutParams(layoutParams);
        this.clickOverlay.setPadding(0, 0, 0, 0);
        this.clickOverlay.setBackgroundColor(Color.TRANSPARENT);
        this.clickOverlay.setOnClickListener(new AdClickListener(this));
        this.rootLayout.addView(this.clickOverlay);
    }

    /**
     * cancelCountdown runs first so that a second prepare, for example after resume, never leaves
     * two countdowns running. The countdown always restarts at a full quarter of the video's
     * length.
     */
    private void startCountdown(final TextView label, final View closeView) {
        cancelCountdown();
        // Integer division drops the fractions: a duration of 30500 ms gives 30 s, then 30 / 4 =
        // 7, so the countdown runs 7000 ms. A clip under 4000 ms, or a duration of -1, gives 0 and
        // a countdown of 0 ms.
        int seconds = this.mediaPlayer.getDuration() / 1000 / 4;
        // The close button becomes available once the first quarter of the video has played.
        this.countdownTimer = new CloseCountdownTimer(this, seconds * 1000, label, closeView);
        // The first text shown is one more than the whole seconds, so the 7-second example above
        // starts at "8".
        String initialText = String.valueOf(seconds + 1);
        if (label != null) {
            label.setVisibility(View.VISIBLE);
            label.setText(initialText);
        }
        this.countdownTimer.start();
    }

    /**
     * Reached from the click overlay's listener; before the controller is clickable, or when the
     * VAST click-through URL is null or empty, the tap is ignored.
     */
    private void handleAdClick() {
        if (this.clickable) {
            String url = this.adData.getClickThrough().url;
            if (url != null && url.length() > 0) {
                openClickUrl(url);
            }
        }
    }

    /**
     * Reports the click, opens the link, then tries to close the ad.
     */
    private void openClickUrl(String url) {
        // The tracker list is built from the VAST click trackers, then the banner's own url, then
        // the banner's click tracker URLs, and is sent as one batch.
        List<String> clickTrackers = this.adData.getClickThrough().getClickTrackers();
        clickTrackers.add(this.clickThroughUrl);
        clickTrackers.addAll(this.clickTrackers);
        sendTrackers(clickTrackers);
        Context applicationContext = this.activity.getApplicationContext();
        // The open type is fixed to External here, so the switch always takes the External branch
        // and hands the URL to IntentLauncher.openLink with the application context.
        IntentLauncher.OpenType openType = IntentLauncher.OpenType.External;
        switch (openType) {
            case Internal:
                // In the Internal branch only URLs starting with "market", in any letter case, are
                // opened.
                if (url.toLowerCase().startsWith("market")) {
                    IntentLauncher.openLink(applicationContext, url);
                    break;
                }
                break;
            case External:
                IntentLauncher.openLink(applicationContext, url);
                break;
            default:
                break;
        }
        // The ad closes only if the countdown has finished; a click before that leaves it open.
        tryClose();
    }

    /**
     * Static helper used by every reporting path; a null or empty list sends nothing.
     */
    private static void sendTrackers(List<String> list) {
        if (list != null && !list.isEmpty()) {
            // Copies the list into an array of exactly its size and passes all URLs to the
            // ApiClient singleton in one fetch call.
            ApiClient.getInstance().fetch(list.toArray(new String[list.size()]));
        }
    }

    /**
     * Cancelling a CountDownTimer more than once is harmless, so stopAll can call this whether or
     * not a countdown is running.
     */
    private void cancelCountdown() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
    }

    /**
     * The button starts hidden and is shown by the countdown's onFinish.
     */
    private void createCloseButton(int buttonSize) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Half the button size becomes the top and right margins; a 108-pixel button sits 54
        // pixels from both edges.
        layoutParams.setMargins(0, buttonSize / 2, buttonSize / 2, 0);
        this.closeButton = new ImageButton(this.activity);
        Drawable createDrawable = BitmapUtil.createDrawable(this.activity.getResources(), "iVBORw0KGgoAAAANSUhEUgAAAEsAAABLCAMAAAAPkIrYAAAAz1BMVEXNzc0AAADIyMhWVlYHBwf///8dHR1bW1tISEh4eHgWFhbDw8OIiIh0dHSKiooKCgoSEhIfHx+7u7s7OztGRkYVFRUjIyMREREoKCgSEhIvLy8XFxcYGBhKSkohISFQUFAmJiYrKyspKSk0NDQ4ODg8PDxFRUVDQ0NbW1tcXFx8fHyTk5PLy8s5OTk/Pz97e3uEhIRAQEBJSUk9PT1/f38uLi5WVlYYGBhoaGhra2uQkJCioqKnp6e0tLRVVVUvLy9LS0suLi44ODg+Pj4BAQEiPe0zAAAARHRSTlPFAMbj/AEG4gfa8ccP29X6+fXJ63748/Px8e/s6ufm5dbQzrGhl4+BRC0WEwStmtnXeWLq2MBM997d08/Oy0vBZL+smrwpFYUAAANbSURBVFjDlJNpV/JADIXTUuHtApUdRJFFdkRwwf3VD/z/3+SdSTlDKU0P90PpmWQectOErJO6yF/gufg/Gfa7XujsnNDr9oeT7SKKnRSdJuExGw/au2O1B+MZYoaWxfpnWcGm5+jLDnT00qsFyAEtm4Wa5iOPryfq4iNvNEeezGJ7y1UT+cwJG0+594d1af3wnntqhDjhSHO1TBqlhL3f612kVuGjQoeqfBRa++D1L7IFFoLBS5T7WvgiJduIlL4Kr1HGS3AEo7i/aYfzyq6vORQTH/humZM6U/g8zcJxjbtUL8ZASVyxzp2rxWB0iLrbad36uELpQsy/5dQ73EuycHSvw5clQxJopUudfX8AI9MrRl1VDEmkVa4YBptHrHxk8MYUlVnaTWQzb1iMqulALoGSYDl9p7aHUTRXU4dRZ4lhzjSaM+K+Bx02eKbYZifg/hM7/NFtp/OlP8APuySNetTDkPIF5a+pR+NRuyTlcKnXuWRQti1RETWwkl70JShgAbnS086osyvTG7BShRGA86Zy6JORW3UpoZSor1w25+AQgCNFLu7Lwm9RHI9cIhsagUOYBw/v5cOyqzsHsFQUolVmscq472EuKG9torIMy+UdSENBLrLihW2sPHrfw//U/cQFA8uK+HUQeqr3M0cHbeGKfG7rU2cG1lhFP8kWLsmnNn2q0zFYAxTYEM1kW2+AMbBo0cYvLIowGQWTYLQXtDXrkwKTUWaRtjRRffsmSICJKOjbQWhCQ5SHQZVhtoiCyqAMqa+nOAOWhdKb0qcut16GCSjT/C55eL4plgRrCSjNegPFozDaLhEmoMwGh+Tg+cwsEQaUwHpW00AqbZ3OQqDFNv9qMZccBmEghnbn41DRsq3U9v534rcANMkLI8ySKAqBTDz2e9Ck5zzFuS/n/3KeY6q+xPVlrfv2fdTuPoruY1sndHwCnUjrl0C/GroqGAm6ynovGAt6z31I8ILQh7g/inYb+yP1beHZxr4NfkJQKO+Sn6j7HJHPeZV8TtV/CZWjK/ivqi/s8r7Q6FedPtrt75fFhku5Y5hWMOYhY04z5kdjro15+2fI2z4O4OcT62cauImd5+Q503fhTMi/+pP8q59me7jcn7jctrUELzRxzJv5ao77fpD7jmxXPZQSjhBKAAAAAElFTkSuQmCC");
        this.closeButton.setImageDrawable(createDrawable);
        this.closeButton.setLayoutParams(layoutParams);
        this.closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.closeButton.setPadding(0, 0, 0, 0);
        this.closeButton.setBackgroundColor(Color.TRANSPARENT);
        this.closeButton.setVisibility(View.GONE);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // After a failure the CLOSE event is skipped, but the ad still closes.
                if (!VideoAdController.this.isFailed) {
                    VideoAdController.this.fireEvent(TrackingEvent.CLOSE);
                }
                VideoAdController.this.closeAd();
            }
        });
        this.rootLayout.addView(this.closeButton);
    }

    private void createInfoView() {
        this.infoView = new PrivacyBanner(this.activity);
        this.privacyDialog = new PrivacyPolicyDialog(this.activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.infoView.setInfoListener(new PrivacyInfoListener(this));
        this.rootLayout.addView(this.infoView, layoutParams);
    }

    /**
     * Playback always starts unmuted.
     */
    private void createMuteButton(int buttonSize) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Mirrors the close button's layout in the bottom-left corner: left and bottom margins of
        // half the button size.
        layoutParams.setMargins(buttonSize / 2, 0, 0, buttonSize / 2);
        this.muteButton = new ImageButton(this.activity);
        Drawable createDrawable = BitmapUtil.createDrawable(this.activity.getResources(), "iVBORw0KGgoAAAANSUhEUgAAAEsAAABLCAMAAAAPkIrYAAABC1BMVEXNzc0AAADNzc3Ly8vV1dXS0tLV1dUWFhbPz8/Nzc28vLzNzc0REREUFBTOzs7Nzc2wsLDNzc3R0dHMzMwMDAzR0dGPj4+YmJjNzc3Nzc3Nzc2jo6PBwcEODg4ZGRmcnJyqqqrNzc0cHByysrLExMTIyMiDg4O4uLjNzc3Nzc3Nzc3Nzc3Ozs7Nzc3Ozs7Nzc3Nzc3MzMzMzMwzMzNiYmJ9fX2Li4uTk5Oenp7MzMwrKys5OTlAQECIiIi2trbOzs7MzMxFRUVKSkpeXl5qamrOzs7Nzc3Ozs7Ozs7MzMzLy8tRUVF0dHQjIyPMzMzNzc3Ly8vS0tLOzs5UVFTMzMzU1NQAAAAICAgGBgY9XL1lAAAAVnRSTlPFAMPGwcID/sTRzc/+/sHM0cgF1P7D39upoEDXyv792dNR/dDIxuPNu7ispoF+cmRcRTH57+bg3di/+vj34s+GFPb18OyWZVNJIh7z6fuXZkkiH/KGFNN6AaMAAAUOSURBVFjDvZgHd5tADMevjHIXjDEGGs+s2s1O4+zVrGZ2JV2Kv/8nqc6ABQZcnA69l7zEhF/+utPpJLEX2fZSfqt+7d2sfaktl1l5uXa99tC7rwbPso3lks7v1muKKYRpO5xxx5Y/KrX1x5+5NJZNqjZ+LAlhM0UaQwt/soVYOmtUs2kskzS/agpHKYcYMgU/c4S5eptJYxmo+RVh40ss2/CJLVbmM2AsRdqqu/aooJQ8261vpWhsBPVywzaJNIZm2hv412kWoT7UXSL9hubWvxEsratxaJZZUSub5Ua+rk3TQVRxmGNu5rHeumycf2raT+a+zWa9FWOXims8hVMUEYOx4bJvuuNRrbmurg1ptAObww1gEaphjndQq8DJboWP0hRmNiIYC1HfDp1cFJev668BbWfO10dgzmEQGqSrnh8M+t6pPtDVNp6QdqqNhkaddElZG24uStuDKT3SVSoBvOJcTcDcjUAYG6C2bCUXtQ8LU4GukoU0A+Cqm/RTsbeQEflYN5W8JZ+GAYv5i8cAXhvgaQYuW5oaZ5n10EdEzrtjUE9gSBbj3eYOwAzIr5OWn4C580gZ6Kqu2EoO6gDAClkYrH7zAjxPwi46EkZOrlSlLgTeijxUE93qRyyMLK27C9BGr2GH87gwcYschrJWbSUX1Q58jD7iUmlJKnujJYStojAmIz4HNSdfIxZ96kG/D3MJmIx+1HUmytmHxkMUseJq+/jko8pjMSbO5Hr9XHKULNTrkkQRi/tq+GRfPjBgPyZMcZbOkXUnMlGnn8GCGIu3prToUF3hIw+Ouzy++nfIWh+6qJJpi0dgALHkOn1uhtvptxbkpzCNwsjJ9ResWot20dfIFrcliljBeXwXwvCIGujn97guu1Zl9woLWPx0enY6spMQRbp0PI8RjHe25V5ChYQh5Svrmcrwn5Hhe2mWV4Lm4G1VeyOPA7yLr77ZYw8iYr2CBSs0w4NRFuYJfP+4I/1SpcNQgveJxb9hazGWRYRMFoW78hHaT3DU4jHWGvtiFmf1Pdju8NBJAzwZ++TjNavZE7AgXDGZQEpgDaKCNpItO5OwDNjFiA1/s9DjWOQvszJnxVnD9fanDHiy4FPsoHIZ8oVYLGC14VLlktU6Ai/JYspkupB10uVRtFpwldBVeL30XF20XjW7OIvWS6f1on0sHF965j4m42tNPCu+Zim+KO4fJmF50YHUdgGdDOKezmPP/Evn0ewF+SvKE6XIJskTlL9kXi2Sv7R4/tJl/rJgL3Ecq5TvMa8ezIZ2cAEzaVYyr/YBXiOL8j3dQ3+a78Ujss6H96NKJmFW7j00RfdQ/H7MubfpUqP7sRW7H43oZNK9TfVE5r1tjbm3Z+jepnqC6pxn1hNU51D9lYbhK8QiVFDnVOKyBBaGVBfmFU2j9ddsWH/R3Uh1IdWrxetCRO3wVL1KdXSRepU3T/AYStRlx0/X0VTf58DIx87sexjEyQJcUB1N9X2s7yhS35fkXhhY3+tqTt9B/dD4vsMa9h2+mtsPyaY9t0/DXCRZQT9kYeG573M10ad9wPcL9o/6q9Mg37dn+gA7i1q6fyze16IMyQr6R66rqb62cL9Nfe3FbsXX0v325HMA3qp0NeqQaQ7wnPkEhqqqpuYTz5ybqKm5yWHj781zMBj+/ZyJ5l+i8PzrP8zlJp8X/t85Js1XH2PzVTacr96dTzRfpbnvPc59r4dz35vfzH1/AbfijrNpDBYrAAAAAElFTkSuQmCC");
        this.muteButton.setImageDrawable(createDrawable);
        this.muteButton.setLayoutParams(layoutParams);
        this.muteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.muteButton.setPadding(0, 0, 0, 0);
        this.muteButton.setBackgroundColor(Color.TRANSPARENT);
        // Unlike the close button, the mute button is visible from the start.
        this.muteButton.setVisibility(View.VISIBLE);
        this.muteButton.setOnClickListener(new MuteClickListener(this));
        this.rootLayout.addView(this.muteButton);
        this.muted = false;
    }

    /**
     * Listeners are attached before any data source is set, so prepare, error, size and completion
     * callbacks from this player all reach this controller.
     */
    public final void createPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
        // Audio is played on the music stream.
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void createProgressBar() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.progressBar = new ProgressBar(this.activity);
        this.progressBar.setLayoutParams(layoutParams);
        this.rootLayout.addView(this.progressBar);
        this.progressBar.setVisibility(View.GONE);
    }

    private void createRootLayout(RelativeLayout.LayoutParams layoutParams) {
        this.rootLayout = new RelativeLayout(this.activity);
        this.rootLayout.setLayoutParams(layoutParams);
        this.rootLayout.setPadding(0, 0, 0, 0);
        this.rootLayout.setBackgroundColor(Color.BLACK);
    }

    private void createSurface(RelativeLayout.LayoutParams layoutParams) {
        this.surfaceView = new SurfaceView(this.activity);
        this.surfaceView.setLayoutParams(layoutParams);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        // Older Android versions require push buffers for video output; later versions ignore it.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.rootLayout.addView(this.surfaceView);
    }

    private void hideProgress() {
        // Called from onPrepared; the spinner is shown in surfaceCreated for as long as the media
        // is being prepared.
        this.progressBar.setVisibility(View.GONE);
    }

    final void reportError() {
        // Sends every URL the VAST data returns for the "//Error" key.
        sendTrackers(this.adData.getEventUrls("//Error"));
    }

    private void reportImpression() {
        // The flag is set before the send, so even a fetch that throws will not cause a second
        // impression on the next prepare.
        this.impressionSent = true;
        sendTrackers(this.adData.getEventUrls("//Impression"));
    }

    private void requestFullscreen() {
        // The title feature must be requested before setContentView, which is why start() calls
        // this before setupLayout().
        this.activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void restoreOrientation() {
        // Does nothing once the activity is gone, or when the current configuration orientation
        // already equals the orientation given to the constructor.
        if (this.activity != null && this.requestedOrientation != this.activity.getResources().getConfiguration().orientation) {
            this.activity.setRequestedOrientation(this.requestedOrientation);
        }
    }

    /**
     * Builds the whole view tree in stacking order: surface, transparent click overlay, countdown
     * label, close and mute buttons, privacy banner, then the spinner. Views added later are drawn
     * above earlier ones, so the buttons are not covered by the overlay.
     */
    private void setupLayout() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.rootLayout = new RelativeLayout(this.activity);
        this.rootLayout.setLayoutParams(layoutParams);
        this.rootLayout.setPadding(0, 0, 0, 0);
        this.rootLayout.setBackgroundColor(Color.BLACK);
        this.surfaceView = new SurfaceView(this.activity);
        this.surfaceView.setLayoutParams(layoutParams);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.rootLayout.addView(this.surfaceView);
        // The player exists before the surface view is attached, so surfaceCreated can hand its
        // holder to this player.
        createPlayer();
        this.clickOverlay = new RelativeLayout(this.activity);
        this.clickOverlay.setLayoutParams(layoutParams);
        this.clickOverlay.setPadding(0, 0, 0, 0);
        this.clickOverlay.setBackgroundColor(Color.TRANSPARENT);
        this.clickOverlay.setOnClickListener(new AdClickListener(this));
        this.rootLayout.addView(this.clickOverlay);
        // The size comes from the screen metrics read in start(). On a 1920x1080 screen, min(1920,
        // 1080) * 0.1 = 108 pixels for the label and both buttons.
        int buttonSize = (int) (Math.min(this.screenWidth, this.screenHeight) * CLOSE_SIZE_RATIO);
        addCountdownLabel(buttonSize);
        createCloseButton(buttonSize);
        createMuteButton(buttonSize);
        this.infoView = new PrivacyBanner(this.activity);
        this.privacyDialog = new PrivacyPolicyDialog(this.activity);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.infoView.setInfoListener(new PrivacyInfoListener(this));
        this.rootLayout.addView(this.infoView, layoutParams2);
        // Attaching the root to the activity leads to surface creation, and with it surfaceCreated
        // and media loading; the spinner is added to the already attached root afterwards.
        this.activity.setContentView(this.rootLayout);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.progressBar = new ProgressBar(this.activity);
        this.progressBar.setLayoutParams(layoutParams3);
        this.rootLayout.addView(this.progressBar);
        this.progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private void startPolling() {
        // A fresh Timer is needed each time, because a java.util.Timer that has been cancelled
        // cannot schedule again.
        this.pollTimer = new Timer();
        this.positionSamples = new LinkedList<>();
        // Keeps a window of recent playback positions and closes the ad when playback stalls.
        this.pollTimer.schedule(new StallDetectorTask(this), 0L, POLL_PERIOD_MS);
    }

    private void startProgressTimer() {
        // Cancels any earlier quartile timer first, so only one timer reports quartiles.
        stopProgressTimer();
        if (!this.completed) {
            // The duration is read once, at prepare time, and handed to the task, which measures
            // the quartiles against it.
            final int duration = this.mediaPlayer.getDuration();
            this.progressTimer = new Timer();
            this.progressTimer.scheduleAtFixedRate(new QuartileTrackerTask(this, duration), 0L, PROGRESS_PERIOD_MS);
        }
    }

    final void stopPolling() {
        if (this.pollTimer != null) {
            // stopAll also calls this before polling ever starts, hence the null check; a
            // cancelled Timer stays assigned until startPolling replaces it.
            this.pollTimer.cancel();
        }
    }

    final void stopProgressTimer() {
        if (this.progressTimer != null) {
            // Clearing the field after cancelling lets the method run again, from
            // onThirdQuartileReached, stopAll and startProgressTimer, without touching a dead
            // timer.
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    private void resizeSurface() {
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            double widthRatio = this.screenWidth * 1.0d / this.videoWidth;
            double heightRatio = this.screenHeight * 1.0d / this.videoHeight;
            double min = Math.min(widthRatio, heightRatio);
            int scaledWidth = (int) (this.videoWidth * min);
            int scaledHeight = (int) (min * this.videoHeight);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.surfaceView.setLayoutParams(layoutParams);
            this.surfaceHolder.setFixedSize(scaledWidth, scaledHeight);
        }
    }

    private void toggleMute() {
        // Taps are ignored while there is no player (after a pause or a released surface) or after
        // a failure.
        if (this.mediaPlayer != null && !this.isFailed) {
            // Unmuting restores full volume on both channels and swaps back to the same icon
            // createMuteButton sets at start.
            if (this.muted) {
                this.muted = false;
                this.mediaPlayer.setVolume(1.0f, 1.0f);
                Drawable createDrawable = BitmapUtil.createDrawable(this.activity.getResources(), "iVBORw0KGgoAAAANSUhEUgAAAEsAAABLCAMAAAAPkIrYAAABC1BMVEXNzc0AAADNzc3Ly8vV1dXS0tLV1dUWFhbPz8/Nzc28vLzNzc0REREUFBTOzs7Nzc2wsLDNzc3R0dHMzMwMDAzR0dGPj4+YmJjNzc3Nzc3Nzc2jo6PBwcEODg4ZGRmcnJyqqqrNzc0cHByysrLExMTIyMiDg4O4uLjNzc3Nzc3Nzc3Nzc3Ozs7Nzc3Ozs7Nzc3Nzc3MzMzMzMwzMzNiYmJ9fX2Li4uTk5Oenp7MzMwrKys5OTlAQECIiIi2trbOzs7MzMxFRUVKSkpeXl5qamrOzs7Nzc3Ozs7Ozs7MzMzLy8tRUVF0dHQjIyPMzMzNzc3Ly8vS0tLOzs5UVFTMzMzU1NQAAAAICAgGBgY9XL1lAAAAVnRSTlPFAMPGwcID/sTRzc/+/sHM0cgF1P7D39upoEDXyv792dNR/dDIxuPNu7ispoF+cmRcRTH57+bg3di/+vj34s+GFPb18OyWZVNJIh7z6fuXZkkiH/KGFNN6AaMAAAUOSURBVFjDvZgHd5tADMevjHIXjDEGGs+s2s1O4+zVrGZ2JV2Kv/8nqc6ABQZcnA69l7zEhF/+utPpJLEX2fZSfqt+7d2sfaktl1l5uXa99tC7rwbPso3lks7v1muKKYRpO5xxx5Y/KrX1x5+5NJZNqjZ+LAlhM0UaQwt/soVYOmtUs2kskzS/agpHKYcYMgU/c4S5eptJYxmo+RVh40ss2/CJLVbmM2AsRdqqu/aooJQ8261vpWhsBPVywzaJNIZm2hv412kWoT7UXSL9hubWvxEsratxaJZZUSub5Ua+rk3TQVRxmGNu5rHeumycf2raT+a+zWa9FWOXims8hVMUEYOx4bJvuuNRrbmurg1ptAObww1gEaphjndQq8DJboWP0hRmNiIYC1HfDp1cFJev668BbWfO10dgzmEQGqSrnh8M+t6pPtDVNp6QdqqNhkaddElZG24uStuDKT3SVSoBvOJcTcDcjUAYG6C2bCUXtQ8LU4GukoU0A+Cqm/RTsbeQEflYN5W8JZ+GAYv5i8cAXhvgaQYuW5oaZ5n10EdEzrtjUE9gSBbj3eYOwAzIr5OWn4C580gZ6Kqu2EoO6gDAClkYrH7zAjxPwi46EkZOrlSlLgTeijxUE93qRyyMLK27C9BGr2GH87gwcYschrJWbSUX1Q58jD7iUmlJKnujJYStojAmIz4HNSdfIxZ96kG/D3MJmIx+1HUmytmHxkMUseJq+/jko8pjMSbO5Hr9XHKULNTrkkQRi/tq+GRfPjBgPyZMcZbOkXUnMlGnn8GCGIu3prToUF3hIw+Ouzy++nfIWh+6qJJpi0dgALHkOn1uhtvptxbkpzCNwsjJ9ResWot20dfIFrcliljBeXwXwvCIGujn97guu1Zl9woLWPx0enY6spMQRbp0PI8RjHe25V5ChYQh5Svrmcrwn5Hhe2mWV4Lm4G1VeyOPA7yLr77ZYw8iYr2CBSs0w4NRFuYJfP+4I/1SpcNQgveJxb9hazGWRYRMFoW78hHaT3DU4jHWGvtiFmf1Pdju8NBJAzwZ++TjNavZE7AgXDGZQEpgDaKCNpItO5OwDNjFiA1/s9DjWOQvszJnxVnD9fanDHiy4FPsoHIZ8oVYLGC14VLlktU6Ai/JYspkupB10uVRtFpwldBVeL30XF20XjW7OIvWS6f1on0sHF965j4m42tNPCu+Zim+KO4fJmF50YHUdgGdDOKezmPP/Evn0ewF+SvKE6XIJskTlL9kXi2Sv7R4/tJl/rJgL3Ecq5TvMa8ezIZ2cAEzaVYyr/YBXiOL8j3dQ3+a78Ujss6H96NKJmFW7j00RfdQ/H7MubfpUqP7sRW7H43oZNK9TfVE5r1tjbm3Z+jepnqC6pxn1hNU51D9lYbhK8QiVFDnVOKyBBaGVBfmFU2j9ddsWH/R3Uh1IdWrxetCRO3wVL1KdXSRepU3T/AYStRlx0/X0VTf58DIx87sexjEyQJcUB1N9X2s7yhS35fkXhhY3+tqTt9B/dD4vsMa9h2+mtsPyaY9t0/DXCRZQT9kYeG573M10ad9wPcL9o/6q9Mg37dn+gA7i1q6fyze16IMyQr6R66rqb62cL9Nfe3FbsXX0v325HMA3qp0NeqQaQ7wnPkEhqqqpuYTz5ybqKm5yWHj781zMBj+/ZyJ5l+i8PzrP8zlJp8X/t85Js1XH2PzVTacr96dTzRfpbnvPc59r4dz35vfzH1/AbfijrNpDBYrAAAAAElFTkSuQmCC");
                this.muteButton.setImageDrawable(createDrawable);
                return;
            }
            this.muted = true;
            // Muting sets volume to 0 on both channels but leaves playback running.
            this.mediaPlayer.setVolume(0.0f, 0.0f);
            Drawable createDrawable2 = BitmapUtil.createDrawable(this.activity.getResources(), "iVBORw0KGgoAAAANSUhEUgAAAEsAAABLCAMAAAAPkIrYAAABFFBMVEXNzc0AAADNzc3Ly8vW1tbS0tLPz8/ExMTNzc0UFBTNzc3Nzc0MDAzExMQREREODg41NTUZGRkWFhaPj4/Nzc3Nzc3R0dHBwcHIyMibm5uzs7PNzc3Nzc2goKAdHR0tLS2KioqYmJi5ubm9vb1wcHB1dXWpqanNzc2lpaV5eXmtra3Nzc0pKSlERESDg4OUlJTNzc3Nzc3Ozs7Ozs7Nzc3Ozs7Nzc3Nzc3Nzc3Nzc3MzMzMzMzOzs7MzMxVVVXOzs7Ozs7Nzc1bW1tqamp2dna2trYhISE8PDxiYmJ/f3/Ozs7Ozs4xMTE5OTlBQUFMTExeXl5tbW2FhYWHh4fMzMxmZmZlZWXNzc3Z2dkAAAAFBQUJCQnltDA9AAAAWXRSTlPFAMLGwcLEA9L+zM/+yP7++f7+38ioBcrH2tC9QNf9++Hbzcvq6dRR1ufSn/v24924rIaBfnJlZFxJRTEiHvLPohTx7OjO/Pju5ZZT+vj39PDr4+KX7u1CFBL5LBEAAAZjSURBVFjDtZgJV9pAEIC32ew2EAiIIClWpGDrfR/1qrdWW6219yT//390NrthkhCkra/De4om+72Z2bl22bN8ef4cf0wc7u9sfmusWcxaa3zY3Nk/nNCP8iWfpd4+3dtqWK7juMW6ZLJeVF+txtbeqXo+mkWkiZcbk45TZJYShmK+FR1ncuPlRD6N5ZJmG65T1xgSA6w7buNjLo3loGbXnWKCM8grOuuzOTA2QDpYVCT2mCja4sEAjWVQz7eLriaNoLnFbXx7kEWodycOkUbQnJN3aRhLoV5OukQaSXOtnwTL6rV7XEfUn8Pqx7vD9HrrcET9DYw5b/NYzxFlSXv4QikYz3HaWzKT9VG7Dhe9uaEw2buUtuCDsN0+jPXdfsxF+R7mbJ6L4vYrOBvviSzNYscvYxiLg2GyLvwjCODNIExIxXoBAO35ri15ZgMmdWiQXieu1TyDWgXChQyMi1ZZRqx2AXErZTsDc08SeiF227FEC8CDApRaNk8Z9+auKSJWBYIawN0bO2Oms60VYxHqoGipRQpWg6UuwgjVgmlfRv5qBwDhGEBHyDSseICM2MZF11LL5gAqCKv2EBajLpfgfWTjFAAoI70QXkuZtnLR2IjIWcfSC6c07H1PcIPqTgNUkYXSugjBK4EydCYDc2aREuk1sY4m9mElGIPlsobJ7h20Y5YQ3Qet2hhciLSR6xNKLwR+RLUoioIQ3z3yI5i4hqsgZnEuxNQV1CJYx04r9hE5DNVqFCkN7VUoKdiZL7kK9mXSC2nM7h0pWGDikBRroGIMIz5VZ+xxDftsIYzbvSoQSynOr/EheGpDUu7H6EfWRmQiwTrgBfj+uZTa+allXHAMaWXljeBJIzeQ9ezXZKZoiS9QULAZnTuX3pJPLISVl1GtAKAlUpl0iv7ai9Ui2IqC1eC10MG63BQRRPI4eiEEDAyR8v4esrayLM7EPHjaDB2uOla/SGFgHSShYpeCJ1hbzxjtohRSKMFf9jxUVCh9talOvILPTRN1/nIU0is2T+0kO7SYYflNkvK1yuQKdLQdpuZUu4Kb7wV8/inhR6Qcsn03jvlVqE4bWbqtAgrCxm1iXcGyXi39T1DCGFtIKubusx0nZo1DUgJACUN4ZfOYVWrDvNB/fIUCfjpJlrPDNhOssbAvgSaWAKZsbrKrgKq0BI/KY1Q0rpFMrE32zSVWATJCMFXdgrBgAkHye6iEcFeWCRs/sEbxURa62KSewOSqwFJT14wZFYLBpUhuJFurP84CD4yPRQcqtVjLjqrmyQS36mvMkmwIi2AF3QIQ0FZBpXfCw88LYjGpdBrFwn+PIUwnl3KYLueloBBtMln5qF4EM/1E3MC5Zi1AgKzVlF6P+YukBrcGNnOUZZG/hu8jSRBEzUlwFQxTzNhYMf6ifRweX4TS/eSTzmxpEk5lpJ4+KL42nZF6XeEyak765RtU1WQBxf3OKFYJlqfa4CHsnmDyTBXypZ5I5eO+O5J1yxYAPOp0iGpOQ1iBey6TdULXL8NqF2IJkqxqU08H2Ol4XMBUBOsiTvXL1FWdFgkJk6yy1A3ddDrGBdaUILuNE1TvxdzDxWstFzOoRoqFmmjYjwjG5Dy0oZ1y11ayD0nRF72SWNHMpGHnUsEkFgr4LrJ96DTbH3l/riCWDqkwNG0TYfIhrhLUH6lvkxCMWNF04GEG6BmHS3/cl+m+TfNEBqbnCmLpmlNBmCn6UgzMEzTnkNDKFIuJr1qzFcLQLtL8lRFaSSxdwELAYPhCMBoMaS7M00zNFZpFc4uGdezBuZDm1TwR81BLsngUs4GCjdtZtWiOHg7TLE1qvkZU1IOpDNIcTfN9nkhx0Z8xpV0en4YgiEilIK71NN/TuWMY7Bw0S/ZuqgA13eQqaHmcjXTuoPNQLoxL6xzexzlUC6MZeukWPN3Q6TyUOacNgcnPFV+frZRSBRyVut2rqELDnOB0TkudH1k+TPgz5mzlBQW0b94XdstDmAeqRtP5MXWutYZo5hu92gBw9EZIji0tBK8AD76kc232vD1kA8yMCcH3OWkz0x8By4+g8/bAPUC+meaodLTaFTbj8akSrpnFETXsfsLN34A46NFt5MaFpsD7iX+7N5EaRDCrOIluf+Q+Z/HJ9zlPv2d6+v3Xf76Xe/p94f+/x8y/X2X/cr86eO/74Y/vfX8DILWpSaS+4FQAAAAASUVORK5CYII=");
            this.muteButton.setImageDrawable(createDrawable2);
        }
    }

    /**
     * Order: hand back the orientation captured in start(), release the player and every timer,
     * apply the constructor's orientation if it differs, then finish the activity.
     */
    final void closeAd() {
        this.activity.setRequestedOrientation(this.originalOrientation);
        stopAll();
        restoreOrientation();
        this.activity.finish();
    }

    public final void fireEvent(TrackingEvent trackingEvent) {
        // Before start() loads the map nothing is sent; an event with no URLs gives a null list,
        // which sendTrackers ignores.
        if (this.trackingUrls != null) {
            sendTrackers(this.trackingUrls.get(trackingEvent));
        }
    }

    /**
     * Listeners are cleared before release so no callback reaches this controller from a released
     * player; the field is nulled so onResume and surfaceCreated know to create a new one.
     */
    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            // stop() is only called while playing.
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.setOnCompletionListener(null);
            this.mediaPlayer.setOnErrorListener(null);
            this.mediaPlayer.setOnPreparedListener(null);
            this.mediaPlayer.setOnVideoSizeChangedListener(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    public final void start() {
        // Offline, the activity finishes before any orientation change or layout work.
        if (!AdConfig.isOnline(this.activity)) {
            this.activity.finish();
            return;
        }
        // The current orientation is captured before landscape is requested, so closeAd can hand
        // it back later.
        this.originalOrientation = this.activity.getResources().getConfiguration().orientation;
        // Playback only proceeds in landscape; otherwise landscape is requested first.
        if (this.originalOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            // The layout is built only when start() runs while already in landscape.
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (this.adData == null) {
            // Without VAST data there is nothing to play, so the activity ends without building
            // views.
            this.activity.finish();
        } else {
            requestFullscreen();
            DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
            // Screen size must be known before setupLayout, because the button size and the video
            // scaling in onPrepared are both computed from it.
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
            // Loaded here so fireEvent can send CLOSE, COMPLETE and quartile events from this
            // point on.
            this.trackingUrls = this.adData.getTrackingUrls();
            setupLayout();
        }
    }

    /**
     * Shared teardown for pause and close; each step checks for null or is harmless to repeat, so
     * calling it twice does no harm.
     */
    public final void stopAll() {
        releasePlayer();
        stopProgressTimer();
        stopPolling();
        cancelCountdown();
    }

    public final void tryClose() {
        // Does nothing until the controller is clickable, so a click or a countdown finish before
        // that leaves the ad running.
        if (this.clickable) {
            closeAd();
        }
    }

    public final void finishActivity() {
        // Ends the activity at once, without the orientation handling or the stopAll teardown that
        // closeAd performs.
        this.activity.finish();
    }

    public final void onFinish() {
        // Closes only when the controller is already clickable.
        tryClose();
    }

    public final void onPause() {
        // The position is read before stopAll releases the player; with no player, the previous
        // savedPosition stays as it was.
        if (this.mediaPlayer != null) {
            this.savedPosition = this.mediaPlayer.getCurrentPosition();
        }
        stopAll();
    }

    public final void onResume() {
        // Only creates a new player, where onPause released the old one. surfaceCreated loads and
        // prepares the media once the surface exists again.
        if (this.mediaPlayer == null) {
            // A player that still exists is kept as is.
            createPlayer();
        }
    }

    /**
     * Only reports the CLOSE event; it neither stops playback nor finishes the activity.
     */
    public final void onBackPressed() {
        if (!this.isFailed) {
            // No CLOSE event is sent after a failure.
            fireEvent(TrackingEvent.CLOSE);
        }
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // The progress timer stops itself once it has reported the third quartile.
        stopPolling();
        // COMPLETE is sent once per controller and never after a failure; the completed flag also
        // blocks a later restart of the quartile timer.
        if (!this.isFailed && !this.completed) {
            this.completed = true;
            fireEvent(TrackingEvent.COMPLETE);
        }
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The failure flag is set first, so closeAd's teardown and any later callbacks see the
        // failed state. Returning true tells MediaPlayer the error is handled, so it does not call
        // onCompletion afterwards.
        this.isFailed = true;
        reportError();
        closeAd();
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Letterbox scaling: both axes use the smaller screen-to-video ratio. A 640x480 video on a
        // 1920x1080 screen gives ratios 3.0 and 2.25, so it is scaled by 2.25 to 1440x1080 and
        // centred. If the video size is not known yet, the surface stays full-screen.
        if (this.videoWidth != 0 && this.videoHeight != 0) {
            double widthRatio = this.screenWidth * 1.0d / this.videoWidth;
            double heightRatio = this.screenHeight * 1.0d / this.videoHeight;
            double min = Math.min(widthRatio, heightRatio);
            int scaledWidth = (int) (this.videoWidth * min);
            int scaledHeight = (int) (min * this.videoHeight);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.surfaceView.setLayoutParams(layoutParams);
            this.surfaceHolder.setFixedSize(scaledWidth, scaledHeight);
        }
        // Playback starts before the spinner is hidden and the timers begin, so the poller and
        // quartile task see a running player.
        this.mediaPlayer.start();
        hideProgress();
        startPolling();
        // After a pause the player is prepared from the start, so the saved position is restored
        // by seeking; 0 means a first play.
        if (this.savedPosition > 0) {
            this.mediaPlayer.seekTo(this.savedPosition);
        }
        // Sent once per controller, on the first prepare only.
        if (!this.impressionSent) {
            reportImpression();
        }
        startProgressTimer();
        // Restarts playback if the seek or anything before it left the player stopped.
        if (!this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
        }
        // Starts after playback begins; the close button stays hidden until the countdown ends.
        startCountdown(this.countdownLabel, this.closeButton);
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Only stores the size; it is applied when onPrepared next runs.
        this.videoWidth = width;
        this.videoHeight = height;
    }

    /**
     * Surface format and size changes need no handling; the video is sized once in onPrepared.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // After onPause or surfaceDestroyed has released the player, a new one is created here
            // before loading.
            if (this.mediaPlayer == null) {
                createPlayer();
            }
            // The spinner stays visible until onPrepared hides it.
            showProgress();
            this.mediaPlayer.setDisplay(this.surfaceHolder);
            // reset() returns the player to the idle state, which setDataSource requires, so a
            // reused player can be loaded again.
            this.mediaPlayer.reset();
            String mediaUrl = this.adData.mediaUrl;
            // The media URL from the VAST data is parsed into a Uri and opened with the activity
            // as context and no extra headers.
            this.mediaPlayer.setDataSource(this.activity, Uri.parse(mediaUrl), null);
            // Preparation runs in the background and ends in onPrepared, or in onError on failure.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A media address the player cannot open fails like a playback error.
            onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releases the player as soon as the surface is gone, so it never draws to a destroyed
        // surface; the position saved in onPause is used when a new surface loads the media again.
        releasePlayer();
    }
}
