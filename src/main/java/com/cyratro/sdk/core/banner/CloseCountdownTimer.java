/*
 * Counts down until the close button may appear, showing the whole seconds left in a text view on
 * each tick. It then swaps the text for the close button and marks the controller clickable.
 */
package com.cyratro.sdk.core.banner;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

final class CloseCountdownTimer extends CountDownTimer {
    final VideoAdController controller;
    final TextView countdownText;
    final View closeButton;

    CloseCountdownTimer(final VideoAdController controller, final long millisInFuture, final TextView countdownText, final View closeButton) {
        super(millisInFuture, VideoAdController.COUNTDOWN_STEP_MS);
        this.controller = controller;
        this.countdownText = countdownText;
        this.closeButton = closeButton;
    }

    @Override
    public final void onFinish() {
        // Both views must exist for the swap, but the controller is made clickable even when they
        // are null.
        if (this.countdownText != null && this.closeButton != null) {
            this.countdownText.setVisibility(View.GONE);
            this.closeButton.setVisibility(View.VISIBLE);
        }

        VideoAdController.setClickable(this.controller);
    }

    @Override
    public final void onTick(final long millisUntilFinished) {
        // Adding one rounds the display up: 4500 ms left shows 5, and 999 ms shows 1, so 0 is
        // never shown.
        final String remaining = String.valueOf(millisUntilFinished / 1000L + 1L);
        if (this.countdownText != null) {
            this.countdownText.setText(remaining);
        }
    }
}
