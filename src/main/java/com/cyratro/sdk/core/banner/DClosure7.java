package com.cyratro.sdk.core.banner;

import java.util.TimerTask;

/**
 * Stall detector: keeps a sliding window of playback positions and closes the video if the newest
 * sample is no further than the oldest.
 */
final class DClosure7 extends TimerTask {
    final VideoAdController controller;
    /**
     * Window length in samples; the check only begins once this many positions have been
     * collected.
     */
    int sampleCount = 19;

    DClosure7(final VideoAdController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (this.controller.videoView != null) {
            // a full window of samples without progress means playback has stalled
            if (this.controller.positionHistory.size() == this.sampleCount) {
                final int oldestPosition = (Integer) this.controller.positionHistory.getFirst();
                final int newestPosition = (Integer) this.controller.positionHistory.getLast();
                if (newestPosition > oldestPosition) {
                    String.valueOf(newestPosition);
                    // Progress was made, so the oldest sample is dropped and the window keeps its
                    // length after the next add.
                    this.controller.positionHistory.removeFirst();
                } else {
                    VideoAdController.access$7500(this.controller);
                    this.controller.stopProgressTimers();
                    this.controller.reportVideoError();
                    this.controller.closeVideo();
                }
            }

            try {
                // A read failure skips this sample, so the window fills more slowly rather than
                // failing.
                final int currentPosition = this.controller.videoView.getCurrentPosition();
                this.controller.positionHistory.addLast(currentPosition);
            } catch (Exception ignored) {
            }
        }
    }
}
