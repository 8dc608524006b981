/*
 * Serializable holder for one viewer image and its HTML caption. isOnlineImage tells a caller
 * whether to load from contentItemUrl; setContentItemPath supplies a local image file instead.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * An image (with its caption) shown in the image viewer: a local file or an online image.
 */
public class TWContentItem implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private long contentItemId;
    private String fileName;
    /**
     * Starts as an empty string, so getHtmlText returns "" even before setHtmlText is called;
     * setHtmlText keeps this by turning null into "".
     */
    private String htmlText = "";
    private String contentItemUrl;
    private String contentItemPath;

    public TWContentItem() {
    }

    /**
     * The no-argument constructor leaves the id at 0.
     */
    public TWContentItem(long contentItemId) {
        this.contentItemId = contentItemId;
    }

    public long getContentItemId() {
        return contentItemId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The caption as HTML; never null.
     */
    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText != null ? htmlText : "";
    }

    public String getContentItemUrl() {
        return contentItemUrl;
    }

    public String getContentItemPath() {
        return contentItemPath;
    }

    /**
     * The image file of a replica article (TWImageViewerActivity with from_pdf).
     */
    public void setContentItemPath(String contentItemPath) {
        this.contentItemPath = contentItemPath;
    }

    /**
     * True when the image is to be loaded from its URL.
     */
    public boolean isOnlineImage() {
        // An empty URL counts as no URL: both null and "" give false.
        return contentItemUrl != null && contentItemUrl.length() > 0;
    }
}
