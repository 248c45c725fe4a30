/*
 * Exercises the privacy UI on a Robolectric activity: PrivacyBanner's icon and label, and
 * PrivacyPolicyDialog's popup with its policy and full-text panels. The helper find walks the view
 * tree to reach buttons and images by type and text, so the test needs no view IDs.
 */
package com.cyratro.sdk.core.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Searches depth-first, parent before children, and returns the first view of the given type
     * whose text matches, or null. A null text matches any view of the type. A non-null text is
     * read through Button's getText, so it is only passed with type Button.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theIconTogglesTheLabelAndTheLabelAsksForThePolicy() {
        PrivacyBanner banner = new PrivacyBanner(activity);
        // A one-element array lets the lambda count calls, since a local captured by a lambda must
        // be effectively final.
        int[] asked = new int[1];
        banner.setInfoListener(() -> asked[0]++);
        assertNotNull(((ImageView) banner.icon).getDrawable());
        assertEquals(View.GONE, banner.label.getVisibility());

        banner.icon.performClick();
        assertEquals(View.VISIBLE, banner.label.getVisibility());
        banner.icon.performClick();
        assertEquals(View.GONE, banner.label.getVisibility());

        // Shows the label again so that it can be clicked. One label click is expected to call the
        // info listener exactly once and to hide the label.
        banner.icon.performClick();
        banner.label.performClick();
        assertEquals(1, asked[0]);
        assertEquals(View.GONE, banner.label.getVisibility());
    }

    @Test
    public void thePolicyShowsTheFullTextGoesBackAndCloses() {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(activity);
        // The root view of the activity's window is the anchor the dialog is shown against.
        View root = activity.findViewById(android.R.id.content).getRootView();
        dialog.show(root);
        View content = dialog.popup.getContentView();
        assertTrue(dialog.isShowing());

        // Moving to the full text attaches fullTextPanel to the hierarchy. The first ImageView in
        // the tree acts as the back control, which attaches policyPanel again and leaves the
        // dialog open.
        find(content, Button.class, "Full text you can find here").performClick();
        assertNotNull(dialog.fullTextPanel.getParent());
        find(content, ImageView.class, null).performClick();
        assertNotNull(dialog.policyPanel.getParent());
        assertTrue(dialog.isShowing());

        assertFalse(dialog.optedOut);
        find(content, Button.class, "Click here to opt out").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(dialog.optedOut);

        // After reopening, a click on the content view captured at the first show is expected to
        // dismiss the dialog.
        dialog.show(root);
        content.performClick();
        assertFalse(dialog.isShowing());
    }
}
