/*
 * Reads an action's url, name, size and nested type from JSON. A missing key leaves its field
 * null, and a type that is not a JSON object leaves the type null.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * What tapping a content opens: a url of a mime type.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Actions {

    private String url;
    private String name;
    private String size;
    private MimeType type;

    public Actions(JSONObject json) {
        url = json.optString("url", null);
        name = json.optString("name", null);
        size = json.optString("size", null);
        type = json.optJSONObject("type") != null ? new MimeType(json.optJSONObject("type")) : null;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public MimeType getType() {
        return type;
    }
}
