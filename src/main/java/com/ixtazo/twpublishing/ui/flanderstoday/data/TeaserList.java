/*
 * Gson target for the teaser list file. The getter creates and keeps an empty list when the
 * TeaserPages key was missing or null, so callers can iterate without a null check.
 */
package com.ixtazo.twpublishing.ui.flanderstoday.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The live-news teaser list file ({"TeaserPages": [..]}), one page per category.
 */
public class TeaserList {

    @SerializedName("TeaserPages")
    private List<TeaserPage> teaserPages;

    /**
     * Never null: an empty list when the file has none.
     */
    public List<TeaserPage> getTeaserPages() {
        if (teaserPages == null) {
            teaserPages = new ArrayList<TeaserPage>();
        }
        return teaserPages;
    }
}
