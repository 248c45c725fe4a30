package com.cyratro.sdk.core.vast.processor.model;

import com.cyratro.sdk.core.media.vast.model.event.TrackingEvent;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * A parsed VAST ad: its media file, and the URLs its markup gives for clicks and events. It keeps
 * the markup, so it travels in an Intent as it is.
 */
public final class VastContent implements Serializable {
    /**
     * Set by VastParser to the first media file. It is a plain field, so serialization carries it.
     */
    public String mediaUrl;
    /**
     * Every getter runs its XPath over this whole text again, so each call parses the markup anew.
     */
    private final String xml;

    public VastContent(String xml) {
        this.xml = xml;
    }

    /** A new object on each call, so a caller may add to its list of trackers. */
    public ClickThrough getClickThrough() {
        List<String> urls = getEventUrls("//VideoClicks/ClickThrough");
        // url is null when there is no ClickThrough. The tracker list may be empty.
        return new ClickThrough(urls.isEmpty() ? null : urls.get(0), getEventUrls("//VideoClicks/ClickTracking"));
    }

    /**
     * Every event has a key, with an empty list when the markup has no URLs for it.
     */
    public HashMap<TrackingEvent, List<String>> getTrackingUrls() {
        HashMap<TrackingEvent, List<String>> urls = new HashMap<>();
        for (TrackingEvent event : TrackingEvent.values()) {
            // The event name is placed inside single quotes in the XPath.
            urls.put(event, getEventUrls("//Tracking[@event='" + event.eventName + "']"));
        }
        return urls;
    }

    /** The trimmed, non-empty text of each node the XPath selects, in document order. */
    public List<String> getEventUrls(String xpath) {
        List<String> urls = new ArrayList<>();
        try {
            // Malformed markup or a bad expression ends in the catch and returns an empty list.
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(xpath, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                String url = nodes.item(i).getTextContent().trim();
                if (!url.isEmpty()) {
                    urls.add(url);
                }
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return urls;
    }

    public static final class ClickThrough {
        public final String url;
        private final List<String> clickTrackers;

        ClickThrough(String url, List<String> clickTrackers) {
            this.url = url;
            this.clickTrackers = clickTrackers;
        }

        /**
         * Returns the stored list itself, so anything added to it stays in this object.
         */
        public List<String> getClickTrackers() {
            return clickTrackers;
        }
    }
}
