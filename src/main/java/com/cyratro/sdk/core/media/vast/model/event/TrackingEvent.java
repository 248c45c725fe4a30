package com.cyratro.sdk.core.media.vast.model.event;

/**
 * The VAST tracking events the video player reports, with their names in the VAST markup.
 */
public enum TrackingEvent {
    START("start"),
    FIRSTQUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRDQUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    CLOSE("close");

    /**
     * Matches the event attribute of VAST Tracking elements, and VastContent builds its XPath from
     * it.
     */
    public final String eventName;

    TrackingEvent(String eventName) {
        this.eventName = eventName;
    }
}
