package com.cyratro.sdk.core.banner;

import android.view.View;

/**
 * Click listener that forwards to a VideoAdController accessor.
 */
public final class DClosure implements View.OnClickListener {
    final VideoAdController controller;

    public DClosure(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(final View view) {
        VideoAdController.access$4400(this.controller);
    }
}
