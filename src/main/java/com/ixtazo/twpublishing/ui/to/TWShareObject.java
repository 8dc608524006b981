/*
 * Immutable URL and title pair handed to TWPhoneBaseActivity.shareArticle; the constructor accepts
 * any values, null included.
 */
package com.ixtazo.twpublishing.ui.to;

/**
 * An article to share: its URL and title.
 */
public class TWShareObject {

    private final String url;
    private final String title;

    public TWShareObject(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
