/*
 * Polls the controller's media player on a timer and fires the tracking events START,
 * FIRSTQUARTILE, MIDPOINT and THIRDQUARTILE in order as playback passes 0, 25, 50 and 75 percent.
 * Progress is kept in the controller's shared quartileIndex, which each run advances by at most
 * one.
 */
package com.cyratro.sdk.core.banner;

import com.cyratro.sdk.core.media.vast.model.event.TrackingEvent;

import java.util.TimerTask;

final class QuartileTrackerTask extends TimerTask {
    final VideoAdController controller;
    final int duration;

    QuartileTrackerTask(final VideoAdController controller, final int duration) {
        this.controller = controller;
        this.duration = duration;
    }

    @Override
    public final void run() {
        int percentComplete;
        try {
            final int currentPosition = this.controller.mediaPlayer.getCurrentPosition();
            // Position 0 means playback has not begun, so START waits until there is real
            // progress.
            if (currentPosition == 0) {
                return;
            }
            // This is an integer percent of the given duration: 7500 ms of 30000 gives 25, enough
            // for FIRSTQUARTILE. A zero duration throws ArithmeticException, which cancels the
            // task below.
            percentComplete = currentPosition * 100 / this.duration;
        } catch (Exception e) {
            // A player that cannot report its position stops this task for good.
            this.cancel();
            return;
        }

        // fire the next quartile event once playback has passed it
        if (percentComplete >= this.controller.quartileIndex * 25) {
            if (this.controller.quartileIndex == 0) {
                this.controller.fireEvent(TrackingEvent.START);
            } else if (this.controller.quartileIndex == 1) {
                this.controller.fireEvent(TrackingEvent.FIRSTQUARTILE);
            } else if (this.controller.quartileIndex == 2) {
                this.controller.fireEvent(TrackingEvent.MIDPOINT);
            } else if (this.controller.quartileIndex == 3) {
                this.controller.fireEvent(TrackingEvent.THIRDQUARTILE);
                this.controller.onThirdQuartileReached();
            }

            // One step per run, so a jump past several quartiles catches up over the runs that
            // follow.
            this.controller.quartileIndex++;
        }
    }
}
