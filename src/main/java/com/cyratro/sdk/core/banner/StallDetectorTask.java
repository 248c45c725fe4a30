/*
 * Samples the media player's position on each timer run into the controller's shared
 * positionSamples deque. It treats the ad as failed when a full window of samples shows no forward
 * progress.
 */
package com.cyratro.sdk.core.banner;

import java.util.TimerTask;

final class StallDetectorTask extends TimerTask {
    final VideoAdController controller;
    int sampleCount = 19;

    StallDetectorTask(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (this.controller.mediaPlayer != null) {
            // a full window of samples without progress means playback has stalled
            if (this.controller.positionSamples.size() == this.sampleCount) {
                final int oldestPosition = this.controller.positionSamples.getFirst();
                final int newestPosition = this.controller.positionSamples.getLast();
                // Progress slides the window by dropping the oldest sample, so the window is back
                // to 19 once the new sample is added.
                if (newestPosition > oldestPosition) {
                    this.controller.positionSamples.removeFirst();
                } else {
                    // No gain from the oldest to the newest of 19 samples: the ad is marked
                    // failed, progress tracking stops, the error is reported and the ad closes.
                    VideoAdController.setFailed(this.controller);
                    this.controller.stopProgressTimer();
                    this.controller.reportError();
                    this.controller.closeAd();
                }
            }

            // A failed position read adds no sample, so the window only grows from successful
            // reads.
            try {
                final int currentPosition = this.controller.mediaPlayer.getCurrentPosition();
                this.controller.positionSamples.addLast(currentPosition);
            } catch (Exception ignored) {
            }
        }
    }
}
