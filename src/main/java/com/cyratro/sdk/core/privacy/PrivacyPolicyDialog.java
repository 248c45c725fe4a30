/*
 * Builds a full-screen popup: a dimmed overlay around a centred, bordered card with a close icon
 * in its top-right corner. The card holds either a policy summary with two buttons or the full
 * HTML policy text. The constructor builds both panels, the overlay and the PopupWindow once.
 * After that, the listener fields only swap the card's content through setContent, dismiss the
 * popup, or set optedOut before dismissing. showingFullText is state shared by fullTextListener,
 * toggleListener and show, and it decides whether the close icon goes back to the summary or
 * closes the popup. Sizes are small base values multiplied by an integer density derived from the
 * display's dpi.
 */
package com.cyratro.sdk.core.privacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratro.sdk.core.AdHtmlResources;
import com.cyratro.sdk.util.AdConfig;
import com.cyratro.sdk.util.Codec;

public final class PrivacyPolicyDialog {

    private final static int LIGHT_GRAY = 0xFFCCCCCC;
    private final static int GRAY = 0xFF444444;
    private final static int GREEN = 0xFF00FF00;
    private final static int BORDER_COLOR = 0xFF888888;
    private final static int OVERLAY_COLOR = 0x88000000;
    private final static int WHITE = 0xFFFFFFFF;
    /**
     * Applied as raw pixels, not multiplied by density like the other sizes.
     */
    private final static int BORDER_WIDTH = 3;
    /**
     * Card margins in density units: SIDE_SCALE_SMALL along the screen's shorter side,
     * SIDE_SCALE_LARGE along the longer side.
     */
    private final static int SIDE_SCALE_LARGE = 40;
    private final static int SIDE_SCALE_SMALL = 15;
    private final static float CORNER_RADIUS = 5.0f;
    private final static float CORNER_RADIUS_ALT = 5.0f;
    /**
     * Android's baseline dpi; dividing densityDpi by it gives the scale factor.
     */
    private final static float DENSITY_BASELINE = 160f;
    private final static int SPACING_MEDIUM = 5;
    private final static int SPACING_SMALL = 5;
    private final static int PADDING_MEDIUM = 20;
    private final static int PADDING_LARGE = 20;
    private final static String FULL_TEXT_LABEL = "Full text you can find here";
    private final static String POLICY_NOTICE_TEXT = "Please read our privacy policy carefully to get a clear understanding of how we collect, use, protect or otherwise handle your Personal Data.";
    private final static String PRIVACY_CONSENT_TEXT = "Even after providing your consent to this Policy, you are entitled to change your mind. If you do, you may opt out of the data collection, sharing process and targeted advertising services related to our Service. Please note that even if you opt-out, you may still receive content and advertising from us. Opting-out just means that the advertisements you do receive from us will not be targeted in any sort of way.";
    private final static String OPT_OUT_LABEL = "Click here to opt out";

    /**
     * Integer scale factor rounded from densityDpi / 160. For example, 480 dpi gives 3, 240 dpi
     * gives 1.5 which rounds to 2, and 120 dpi gives 0.75 which rounds to 1. Paddings, spacings,
     * corner radii and insets are multiplied by it.
     */
    private int density;
    /**
     * One params object, match width and wrap height, shared by reference among the panels,
     * scrollers, holders and contentHolder.
     */
    ViewGroup.LayoutParams matchParams;
    /**
     * The two alternative card contents; setContent places one of them at a time inside
     * contentHolder.
     */
    LinearLayout policyPanel;
    LinearLayout fullTextPanel;
    /**
     * Always holds exactly one child, the panel currently shown; setContent keeps it that way.
     */
    private LinearLayout contentHolder;
    public PopupWindow popup;

    private int spareCounter;
    /**
     * Set only by optOutListener and never cleared in this class, so once true it stays true for
     * the life of this dialog object.
     */
    boolean optedOut;
    private int offsetY;
    private int offsetX;

    /**
     * Builds every view up front. The summary panel is attached immediately, while the full-text
     * panel waits detached until fullTextListener swaps it in. Nothing is shown until show or
     * showAsDropDown is called.
     */
    public PrivacyPolicyDialog(Context context) {

        DisplayMetrics d = AdConfig.getDisplayMetrics(context);
        this.density = Math.round(d.densityDpi / DENSITY_BASELINE);

        int width = d.widthPixels;
        int height = d.heightPixels;
        // A square screen counts as landscape.
        final boolean isPortrait = height > width;

        // pad becomes the close icon's width and height, and spc its margin on every side.
        int pad = PADDING_MEDIUM * density;
        int spc = SPACING_MEDIUM * density;
        // Smaller margin along the short side of the screen, larger along the long side
        int sideScale = isPortrait ? SIDE_SCALE_SMALL : SIDE_SCALE_LARGE;
        int horizontalInset = sideScale * density;
        // Worked example: a 1080x1920 portrait screen at 480 dpi gives density 3, horizontalInset
        // 15*3 = 45 and verticalInset 40*3 = 120. The card is then 1080-90 = 990 by 1920-240 =
        // 1680 px.
        int verticalInset = (isPortrait ? SIDE_SCALE_LARGE : SIDE_SCALE_SMALL) * density;

        this.matchParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Built here but not attached to anything until fullTextListener swaps it into
        // contentHolder.
        fullTextPanel = new LinearLayout(context);
        fullTextPanel.setPadding(PADDING_LARGE * density, PADDING_LARGE * density,
                PADDING_LARGE * density, PADDING_LARGE * density);
        styleBackground(fullTextPanel, WHITE, CORNER_RADIUS * density, BORDER_WIDTH, BORDER_COLOR);
        fullTextPanel.setLayoutParams(this.matchParams);

        // The scroller lets long text scroll inside the card's fixed height. A ScrollView takes a
        // single child, so the text sits inside a vertical holder.
        ScrollView fullTextScroller = new ScrollView(context);
        fullTextScroller.setLayoutParams(this.matchParams);
        fullTextScroller.setVerticalScrollBarEnabled(false);
        fullTextPanel.addView(fullTextScroller);
        LinearLayout fullPolicyHolder = new LinearLayout(context);
        fullPolicyHolder.setOrientation(LinearLayout.VERTICAL);
        fullPolicyHolder.setLayoutParams(this.matchParams);
        fullTextScroller.addView(fullPolicyHolder);

        TextView fullPolText = new TextView(context);
        // Html.fromHtml turns the policy markup into styled text for the TextView.
        fullPolText.setText(Html.fromHtml(AdHtmlResources.privacyPolicyHtml));
        fullPolText.setPadding(0, 0, 0, 10);
        fullPolText.setTextColor(GRAY);

        fullPolicyHolder.addView(fullPolText);

        // The summary panel uses the same padding, fill, corner radius and border as the full-text
        // panel, so swapping panels does not change the card's look.
        this.policyPanel = new LinearLayout(context);
        this.policyPanel.setPadding(PADDING_LARGE * density, PADDING_LARGE * density,
                PADDING_LARGE * density, PADDING_LARGE * density);
        styleBackground(this.policyPanel, WHITE, CORNER_RADIUS * density, BORDER_WIDTH, BORDER_COLOR);
        this.policyPanel.setLayoutParams(this.matchParams);

        ScrollView lpScroller = new ScrollView(context);
        lpScroller.setLayoutParams(this.matchParams);
        lpScroller.setVerticalScrollBarEnabled(false);
        this.policyPanel.addView(lpScroller);
        LinearLayout lpHolder = new LinearLayout(context);
        lpHolder.setOrientation(LinearLayout.VERTICAL);
        lpHolder.setLayoutParams(this.matchParams);
        lpScroller.addView(lpHolder);

        // One centred, wrap-sized params object shared by both buttons so they sit in the middle
        // of the vertical holder.
        LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpw.gravity = Gravity.CENTER;

        TextView noticeText = new TextView(context);
        noticeText.setText(POLICY_NOTICE_TEXT);
        noticeText.setPadding(0, 0, 0, 10);
        noticeText.setTextColor(GRAY);
        lpHolder.addView(noticeText);
        Button fullTextButton = new Button(context);
        styleBackground(fullTextButton, LIGHT_GRAY, CORNER_RADIUS_ALT * density, 0, 0);
        fullTextButton.setText(FULL_TEXT_LABEL);
        fullTextButton.setLayoutParams(lpw);
        fullTextButton.setPadding(
                PADDING_LARGE * density,
                SPACING_SMALL * density,
                PADDING_LARGE * density,
                SPACING_SMALL * density);
        // Instance field initialisers run before the constructor body, so the listener fields
        // declared lower in the class are already set here.
        fullTextButton.setOnClickListener(fullTextListener);
        lpHolder.addView(fullTextButton);

        final TextView optOutText = new TextView(context);
        optOutText.setText(PRIVACY_CONSENT_TEXT);
        optOutText.setPadding(0, PADDING_LARGE * density, 0, 10);
        optOutText.setTextColor(GRAY);
        lpHolder.addView(optOutText);
        final Button optOutButton = new Button(context);
        styleBackground(optOutButton, LIGHT_GRAY, CORNER_RADIUS_ALT * density, 0, 0);
        optOutButton.setText(OPT_OUT_LABEL);
        optOutButton.setLayoutParams(lpw);
        optOutButton.setPadding(
                PADDING_LARGE * density,
                SPACING_SMALL * density,
                PADDING_LARGE * density,
                SPACING_SMALL * density);
        optOutButton.setOnClickListener(optOutListener);
        lpHolder.addView(optOutButton);

        // The dimmed overlay fills the popup. Tapping it outside the card's children dismisses the
        // dialog, and its CENTER gravity centres the card.
        LinearLayout llView = new LinearLayout(context);
        llView.setOnClickListener(dismissListener);
        llView.setGravity(Gravity.CENTER);
        llView.setBackgroundColor(OVERLAY_COLOR);

        RelativeLayout centerLayout = new RelativeLayout(context);
        // The card's size is the screen minus its inset on both sides of each axis.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                width - horizontalInset * 2,
                height - verticalInset * 2);
        centerLayout.setLayoutParams(clp);
        centerLayout.setGravity(Gravity.CENTER);
        llView.addView(centerLayout);

        // The close icon is pinned to the card's top-right corner by ALIGN_PARENT_RIGHT. Its
        // behaviour comes from toggleListener, so it either goes back or closes.
        ImageView closeIcon = new ImageView(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(pad, pad);
        rlp.setMargins(spc, spc, spc, spc);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeIcon.setLayoutParams(rlp);
        closeIcon.setOnClickListener(toggleListener);
        // The close icon's bitmap is decoded from a Base64 string in AdHtmlResources, the same way
        // as the banner icon.
        byte[] imgbuf = Codec.decodeBase64(AdHtmlResources.backgroundImageBase64);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length);
        closeIcon.setImageBitmap(bitmap);

        this.contentHolder = new LinearLayout(context);
        this.contentHolder.setLayoutParams(matchParams);
        // The summary panel is the initial content, which matches showingFullText starting as
        // false.
        this.contentHolder.addView(this.policyPanel);
        centerLayout.addView(this.contentHolder);
        // Added after contentHolder, so the RelativeLayout draws the icon on top of the panel.
        centerLayout.addView(closeIcon);

        // A MATCH_PARENT popup so the overlay covers the whole window behind the card.
        this.popup = new PopupWindow(llView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    private void buildHtmlPanel(final Context context) {
        this.fullTextPanel = new LinearLayout(context);
        int p = PADDING_LARGE * density;
        this.fullTextPanel.setPadding(p, p, p, p);
        styleBackground(this.fullTextPanel, WHITE, CORNER_RADIUS * density, BORDER_WIDTH, BORDER_COLOR);
        this.fullTextPanel.setLayoutParams(this.matchParams);

        ScrollView fullTextScroller = new ScrollView(context);
        fullTextScroller.setLayoutParams(this.matchParams);
        fullTextScroller.setVerticalScrollBarEnabled(false);
        this.fullTextPanel.addView(fullTextScroller);
        LinearLayout fullPolicyHolder = new LinearLayout(context);
        fullPolicyHolder.setOrientation(LinearLayout.VERTICAL);
        fullPolicyHolder.setLayoutParams(this.matchParams);
        fullTextScroller.addView(fullPolicyHolder);

        TextView fullPolicyText = new TextView(context);
        fullPolicyText.setText(Html.fromHtml(AdHtmlResources.privacyPolicyHtml));
        fullPolicyText.setPadding(0, 0, 0, 10);
        fullPolicyText.setTextColor(GRAY);
        fullPolicyHolder.addView(fullPolicyText);
    }

    /**
     * Gives v a rounded-rectangle background. All eight radii, an x and a y for each corner, equal
     * radius. The shape is filled with fill and stroked border px wide in color. The buttons pass
     * 0 for both border arguments.
     */
    private static void styleBackground(View v, int fill, float radius, int border, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(fill);
        drawable.setStroke(border, color);
        v.setBackground(drawable);
    }

    private void buildPolicyPanel(final Context context) {
        this.policyPanel = new LinearLayout(context);
        int p = PADDING_LARGE * density;
        this.policyPanel.setPadding(p, p, p, p);
        styleBackground(this.policyPanel, WHITE, CORNER_RADIUS * density, BORDER_WIDTH, BORDER_COLOR);
        this.policyPanel.setLayoutParams(this.matchParams);

        ScrollView lpScroller = new ScrollView(context);
        lpScroller.setLayoutParams(this.matchParams);
        lpScroller.setVerticalScrollBarEnabled(false);
        this.policyPanel.addView(lpScroller);
        LinearLayout lpHolder = new LinearLayout(context);
        lpHolder.setOrientation(LinearLayout.VERTICAL);
        lpHolder.setLayoutParams(this.matchParams);
        lpScroller.addView(lpHolder);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.CENTER;

        TextView noticeText = new TextView(context);
        noticeText.setText(POLICY_NOTICE_TEXT);
        noticeText.setPadding(0, 0, 0, 10);
        noticeText.setTextColor(GRAY);
        lpHolder.addView(noticeText);
        Button fullTextButton = new Button(context);
        styleBackground(fullTextButton, LIGHT_GRAY, CORNER_RADIUS_ALT * density, 0, 0);
        fullTextButton.setText(FULL_TEXT_LABEL);
        fullTextButton.setLayoutParams(rlp);
        fullTextButton.setPadding(
                PADDING_LARGE * density,
                SPACING_SMALL * density,
                PADDING_LARGE * density,
                SPACING_SMALL * density);
        fullTextButton.setOnClickListener(fullTextListener);
        lpHolder.addView(fullTextButton);

        final TextView optOutText = new TextView(context);
        optOutText.setText(PRIVACY_CONSENT_TEXT);
        optOutText.setPadding(0, PADDING_LARGE * density, 0, 10);
        optOutText.setTextColor(GRAY);
        lpHolder.addView(optOutText);
        final Button optOutButton = new Button(context);
        styleBackground(optOutButton, LIGHT_GRAY, CORNER_RADIUS_ALT * density, 0, 0);
        optOutButton.setText(OPT_OUT_LABEL);
        optOutButton.setLayoutParams(rlp);
        optOutButton.setPadding(
                PADDING_LARGE * density,
                SPACING_SMALL * density,
                PADDING_LARGE * density,
                SPACING_SMALL * density);
        optOutButton.setOnClickListener(optOutListener);
        lpHolder.addView(optOutButton);
    }

    /**
     * Acts as "back" while the full text is showing, and as "close" otherwise.
     */
    View.OnClickListener toggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (showingFullText) {
                showingFullText = false;
                // Clearing the flag together with the swap keeps it matching the panel actually
                // shown.
                setContent(policyPanel);
            } else {
                popup.dismiss();
            }
        }
    };

    /**
     * Records the user's opt-out, then closes the dialog.
     */
    View.OnClickListener optOutListener = new View.OnClickListener() {
        public void onClick(View v) {
            optedOut = true;
            popup.dismiss();
        }
    };

    View.OnClickListener fullTextListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Setting the flag is what makes the close icon act as back instead of close.
            showingFullText = true;
            setContent(fullTextPanel);
        }
    };

    /**
     * Set while the full text is showing; show() clears it, since each show starts on the summary.
     */
    boolean showingFullText = false;

    /**
     * Attached to the dimmed overlay; it closes the popup without touching optedOut or
     * showingFullText.
     */
    View.OnClickListener dismissListener = new View.OnClickListener() {
        public void onClick(View v) {
            popup.dismiss();
        }
    };

    /**
     * Opens the popup over root's window with CENTER_VERTICAL gravity and no offset. Because the
     * popup is MATCH_PARENT, it covers the whole window. The content is reset after opening, so a
     * popup last left on the full text reopens on the summary.
     */
    public final void show(View root) {
        popup.showAtLocation(root, Gravity.CENTER_VERTICAL, 0, 0);
        showingFullText = false;
        setContent(this.policyPanel);
    }

    public final boolean isShowing() {
        return popup.isShowing();
    }

    public final void dismiss() {
        popup.dismiss();
    }

    /**
     * Anchors the popup below root. Unlike show, it neither resets showingFullText nor swaps the
     * content, so the card keeps whichever panel it last had.
     */
    public final void showAsDropDown(View root) {
        popup.showAsDropDown(root);
    }

    /**
     * Removes the current panel before adding the new one. A View can have only one parent, and
     * contentHolder is meant to hold exactly one panel.
     */
    final void setContent(View content) {
        this.contentHolder.removeAllViews();
        this.contentHolder.addView(content);
    }

}
