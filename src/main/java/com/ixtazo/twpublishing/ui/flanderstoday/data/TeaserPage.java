/*
 * Gson fills the three fields from the Category, ArticleImageID and Title keys. There are no
 * setters, so the values come only from the parsed file and the title has no getter.
 */
package com.ixtazo.twpublishing.ui.flanderstoday.data;

import com.google.gson.annotations.SerializedName;

/**
 * One teaser of the live-news teaser list: the category's display name, the id of the article
 * image (its thumbnail is TWDownloadFileManager.getTeaserListThumbnailPathWithID) and the title.
 */
public class TeaserPage {

    @SerializedName("Category")
    private String category;

    @SerializedName("ArticleImageID")
    private String articleImageID;

    @SerializedName("Title")
    private String title;

    public String getCategory() {
        return category;
    }

    public String getArticleImageID() {
        return articleImageID;
    }
}
