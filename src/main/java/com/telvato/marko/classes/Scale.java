/*
 * Keeps the x and y sizes as strings, exactly as the JSON gives them; either one is null when its
 * key is absent.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * Size of a content on its target.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Scale {

    private String x;
    private String y;

    public Scale(JSONObject json) {
        x = json.optString("x", null);
        y = json.optString("y", null);
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }
}
