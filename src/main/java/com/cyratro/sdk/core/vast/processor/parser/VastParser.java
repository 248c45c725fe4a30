/*
 * Checks VAST markup in three steps: the XML must parse, the root element must be named VAST, and
 * at least one non-empty MediaFile must sit under Linear/MediaFiles. Each failed step returns its
 * Result. On success, content holds a VastContent that keeps the whole markup, and its mediaUrl is
 * the first media file.
 */
package com.cyratro.sdk.core.vast.processor.parser;

import com.cyratro.sdk.core.vast.processor.model.VastContent;
import com.cyratro.sdk.core.vast.util.VastContext;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses VAST markup; on success {@link #content} holds the ad.
 */
public final class VastParser {

    public enum Result {
        SUCCESS,
        XML_ERROR,
        NOT_VAST,
        NO_MEDIA_FILE
    }

    private final VastContext vastContext;
    public VastContent content;

    public VastParser(VastContext vastContext) {
        this.vastContext = vastContext;
    }

    public Result parse(String xml) {
        // Cleared first, so after a failed parse content never holds the ad from an earlier call.
        content = null;
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Any exception from building the parser or parsing the text maps to XML_ERROR,
            // including a null xml, which makes the StringReader throw.
            return Result.XML_ERROR;
        }
        // The name must match exactly, so a prefixed root such as v:VAST is NOT_VAST.
        if (!"VAST".equals(document.getDocumentElement().getNodeName())) {
            return Result.NOT_VAST;
        }
        VastContent parsed = new VastContent(xml);
        // getEventUrls trims each entry and drops blank ones, so media files holding only
        // whitespace give NO_MEDIA_FILE.
        List<String> mediaFiles = parsed.getEventUrls("//Linear/MediaFiles/MediaFile");
        if (mediaFiles.isEmpty()) {
            return Result.NO_MEDIA_FILE;
        }
        // The first file in document order is the one played.
        parsed.mediaUrl = mediaFiles.get(0);
        content = parsed;
        return Result.SUCCESS;
    }
}
