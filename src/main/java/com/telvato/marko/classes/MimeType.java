/*
 * Wraps the single mime string read from an action's type object; it is null when the key is
 * absent.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * The type of an action.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class MimeType {

    private String mime;

    public MimeType(JSONObject json) {
        mime = json.optString("mime", null);
    }

    public String getMime() {
        return mime;
    }
}
