/*
 * Draws a horizontal strip with a 20dp icon followed by a one-line label that starts hidden.
 * Tapping the icon toggles the label. Tapping the label notifies the registered InfoListener and
 * then hides the label again. Every constructor calls buildViews, so icon and label exist before
 * any other method runs. The mode field, set by applyLayout, decides whether showing or hiding the
 * label also paints or clears the strip's own background. applyLayout writes into
 * getLayoutParams(), so in TOP_SCREEN mode it needs the view to already have layout params.
 */
package com.cyratro.sdk.core.privacy;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratro.sdk.core.BannerTypes;
import com.cyratro.sdk.core.AdHtmlResources;
import com.cyratro.sdk.util.AdConfig;
import com.cyratro.sdk.util.Codec;

public final class PrivacyBanner extends LinearLayout {

    private final static int BLACK_BACKGROUND = 0xFF000000;
    private final static int WHITE = 0xFFFFFFFF;
    /**
     * Holds the screenWidth last passed to applyLayout; within this class it is only written.
     */
    public int width;
    public ImageView icon;
    public TextView label;
    /**
     * Starts as ANY, so until applyLayout sets TOP_SCREEN, toggling the label leaves the strip's
     * background untouched.
     */
    public BannerTypes.BannerType mode = BannerTypes.BannerType.ANY;
    /**
     * Invoked from the label's click handler, before the label collapses; assigned through
     * setInfoListener.
     */
    public PrivacyBanner.InfoListener infoListener;
    private final static String MANAGE_PRIVACY_TEXT = "Manage your privacy settings";

    public interface InfoListener {
        void onInfoClicked();
    }

    public PrivacyBanner(Context context) {
        super(context);
        buildViews(context);
    }

    public PrivacyBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        buildViews(context);
    }

    public PrivacyBanner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PrivacyBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildViews(context);
    }

    /**
     * Uses GONE rather than INVISIBLE so the label gives up its width. It also makes the strip
     * non-clickable again. In TOP_SCREEN mode it clears the black backing painted by showLabel and
     * requests a redraw.
     */
    private void hideLabel() {
        label.setVisibility(GONE);
        setClickable(false);
        if (mode == BannerTypes.BannerType.TOP_SCREEN) {
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
        }
    }

    /**
     * Adds the icon first and the label second, so the icon is the leftmost child of the row.
     * Because the label starts GONE, a new banner shows only the icon.
     */
    private void buildViews(final Context ctxt) {
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                AdConfig.dpToPx(ctxt, 20),
                AdConfig.dpToPx(ctxt, 20));
        icon = new ImageView(ctxt);
        // The icon bitmap is decoded from a Base64 string held in AdHtmlResources, first to raw
        // bytes and then to a Bitmap.
        byte[] imgbuf = Codec.decodeBase64(AdHtmlResources.iconImageBase64);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length);
        icon.setImageBitmap(bitmap);
        icon.setLayoutParams(iconLp);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a visible label is hidden, a hidden one is shown.
                if (label.getVisibility() == VISIBLE) {
                    hideLabel();
                } else {
                    showLabel();
                }
            }
        });
        addView(icon);

        label = new TextView(ctxt);
        label.setText(MANAGE_PRIVACY_TEXT);

        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(labelLp);
        label.setBackgroundColor(BLACK_BACKGROUND);
        label.setTextColor(WHITE);
        label.setVisibility(GONE);
        label.setGravity(Gravity.FILL_VERTICAL);
        label.setClickable(true);
        label.setSingleLine(true);
        // Horizontal padding only, so the label's height is set by its text and by the strip.
        label.setPadding(AdConfig.dpToPx(ctxt, 5), 0, AdConfig.dpToPx(ctxt, 5), 0);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs while the label is still visible; hideLabel only collapses it
                // afterwards.
                infoListener.onInfoClicked();
                hideLabel();
            }
        });
        addView(label);
    }

    /**
     * Mirror of hideLabel. In TOP_SCREEN mode the strip is painted the same black as the label, so
     * icon and label read as one bar.
     */
    private void showLabel() {
        setClickable(true);
        label.setVisibility(VISIBLE);
        if (mode == BannerTypes.BannerType.TOP_SCREEN) {
            setBackgroundColor(BLACK_BACKGROUND);
        }
    }

    /**
     * Only TOP_SCREEN changes anything beyond the two stored fields. In that mode the strip is
     * sized to screenWidth by height through its existing layout params, and the label's text size
     * is scaled from width minus the icon's current measured width.
     */
    public final void applyLayout(Context context, BannerTypes.BannerType type, int screenWidth, int height, int width) {
        this.width = screenWidth;
        this.mode = type;
        if (type == BannerTypes.BannerType.TOP_SCREEN) {
            invalidate();
            int textWidth = width - icon.getWidth();
            this.getLayoutParams().width = screenWidth;
            this.getLayoutParams().height = height;
            // Text size derived from the space left beside the icon, converted to sp
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            // Worked example: width 300 px and an icon 60 px wide give textWidth 240. Then 240 /
            // 15 = 16 px, and with scaledDensity 2.0 that becomes 8 sp. Integer division drops
            // remainders, so a textWidth of 250 also gives 16.
            int pixSize = textWidth / 15;
            label.setTextSize(pixSize / scaledDensity);
        }
    }

    /**
     * Replaces any earlier listener; only the label's tap reads it.
     */
    public final void setInfoListener(final PrivacyBanner.InfoListener listener) {
        this.infoListener = listener;
    }

}
