/*
 * Gson-mapped pair of a region's display name and download token; the SerializedName annotations
 * bind the capitalised JSON keys to these fields.
 */
package com.ixtazo.twpublishing.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A region and its download token, as the server lists them ({"Name": .., "DownloadToken": ..}).
 */
public class TWRegio {

    @SerializedName("Name")
    private String name;

    @SerializedName("DownloadToken")
    private String downloadToken;

    public TWRegio(String name, String downloadToken) {
        this.name = name;
        this.downloadToken = downloadToken;
    }

    public String getName() {
        return name;
    }

    public String getDownloadToken() {
        return downloadToken;
    }
}
