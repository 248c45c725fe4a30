package com.cyratro.sdk.core;

/**
 * Pages and images the ad views load: the layout page, the close layer, the privacy icon, the
 * policy dialog's close icon and the policy text.
 */
public final class AdHtmlResources {

    /** The privacy icon: a blue dot, 24 px PNG. */
    public static final String iconImageBase64 = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAASUlEQVR42mNgGEggmnrgPzGYpoaTbAmpBpNkEaWGE7SEphZQy3CsllDbcAxLRi0YtWDUAjpYQPOiYniUpnSpcOhSZdKt0qcWAADQw4sG+gTZ/gAAAABJRU5ErkJggg==";

    /** The policy dialog's close icon: a red square, 24 px PNG. */
    public static final String backgroundImageBase64 = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAAJUlEQVR42mM4pqHxn5aYYdSCUQtGLRi1YNSCUQtGLRi1YGhYAABfO699wc3u5QAAAABJRU5ErkJggg==";

    /**
     * Shown in the policy dialog. Its list should match the fields BannerRequest sends.
     */
    public static final String privacyPolicyHtml = "<h3>Privacy policy</h3>"
            + "<p>To choose the ads it shows, the app sends our ad server its app id and package name, "
            + "your device's advertising ID and whether you limit ad tracking, and how many ads it has "
            + "shown. When an ad is shown or tapped, the ad's tracking addresses are fetched.</p>"
            + "<p>You can reset your advertising ID or limit ad tracking in your device's settings.</p>";

    /**
     * Border, Banner and Close are objects the page calls. Border.getInfo returns JSON with
     * bannerWidth, bannerHeight, left and top. The 32 px close square sits at x = left +
     * bannerWidth - 32, so left 40 with width 320 puts it at 328.
     */
    private static final String BANNER_HTML = "<html><body style=\"margin:0;background:transparent\"><script>"
            + "var info = JSON.parse(Border.getInfo());"
            + "var close = 32;"
            + "Banner.setSize(info.bannerWidth, info.bannerHeight);"
            + "Banner.setPosition(info.left, info.top);"
            + "Close.setSize(close, close);"
            + "Close.setPosition(info.left + info.bannerWidth - close, info.top);"
            + "</script></body></html>";

    /**
     * The button fills the whole layer, so any tap on the layer lands on it.
     */
    private static final String BACKGROUND_HTML = "<html><body style=\"margin:0\">"
            + "<button style=\"width:100%;height:100%;border:0;background:#C62828;color:#FFFFFF;"
            + "font:bold 12px sans-serif\">Close</button></body></html>";

    /**
     * The layout page: it reads the banner's place from Border and lays out the banner layer
     * (Banner) centred on screen, with the close layer (Close) in its top right corner.
     */
    public static String getBannerHtml() {
        return BANNER_HTML;
    }

    /** The close layer's page: a button that says Close. */
    public static String getBackgroundHtml() {
        return BACKGROUND_HTML;
    }
}
