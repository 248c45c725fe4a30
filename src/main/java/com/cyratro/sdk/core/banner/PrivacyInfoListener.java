/*
 * Opens the controller's privacy dialog when the privacy banner's info control is clicked,
 * anchored to the root of the activity's content view. A null dialog or one that is already
 * showing is left alone.
 */
package com.cyratro.sdk.core.banner;

import com.cyratro.sdk.core.privacy.PrivacyBanner;

public final class PrivacyInfoListener implements PrivacyBanner.InfoListener {
    final VideoAdController controller;

    public PrivacyInfoListener(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onInfoClicked() {
        if (this.controller.privacyDialog != null && !this.controller.privacyDialog.popup.isShowing()) {
            this.controller.privacyDialog.show(this.controller.activity.findViewById(android.R.id.content).getRootView());
        }
    }
}
