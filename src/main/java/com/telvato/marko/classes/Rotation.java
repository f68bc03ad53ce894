/*
 * Holds only the z angle, as a string; it stays null when the key is missing.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * Rotation of a content on its target.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Rotation {

    private String z;

    public Rotation(JSONObject json) {
        z = json.optString("z", null);
    }

    public String getZ() {
        return z;
    }
}
