package com.cyratro.sdk.core.banner;

import android.view.View;

/**
 * Click listener that forwards to a VideoAdController accessor.
 */
public final class DClosure3 implements View.OnClickListener {
    final VideoAdController controller;

    public DClosure3(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(final View view) {
        VideoAdController.access$6600(this.controller);
    }
}
