/*
 * Routes a click on the attached view to the controller's static ad-click handler, passing the
 * controller it was built with.
 */
package com.cyratro.sdk.core.banner;

import android.view.View;

public final class AdClickListener implements View.OnClickListener {
    final VideoAdController controller;

    public AdClickListener(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(final View view) {
        VideoAdController.handleAdClick(this.controller);
    }
}
