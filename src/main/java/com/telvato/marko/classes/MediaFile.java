/*
 * Keeps a content's media url, autoplay setting and size as the raw strings from JSON, with null
 * for missing keys. Contents reads urlPreview to tell audio, by its .mp3 ending, from other media.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * The audio or video file of a content.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class MediaFile {

    private String urlPreview;
    private String autoplay;
    private String size;

    public MediaFile(JSONObject json) {
        urlPreview = json.optString("urlPreview", null);
        autoplay = json.optString("autoplay", null);
        size = json.optString("size", null);
    }

    public String getUrlPreview() {
        return urlPreview;
    }

    public String getAutoplay() {
        return autoplay;
    }

    public String getSize() {
        return size;
    }
}
