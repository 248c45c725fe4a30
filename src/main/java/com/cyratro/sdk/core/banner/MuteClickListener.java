/*
 * Routes a click on the attached view to the controller's static mute toggle, passing the
 * controller it was built with.
 */
package com.cyratro.sdk.core.banner;

import android.view.View;

public final class MuteClickListener implements View.OnClickListener {
    final VideoAdController controller;

    public MuteClickListener(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(final View view) {
        VideoAdController.toggleMute(this.controller);
    }
}
