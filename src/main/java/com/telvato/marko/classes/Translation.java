/*
 * Holds a content's x, y and z position as strings. Besides reading them from JSON, the empty
 * constructor and the setters let code build or adjust a position directly.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * Position of a content on its target.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Translation {

    private String x;
    private String y;
    private String z;

    /**
     * Leaves all three coordinates null until they are set.
     */
    public Translation() {
    }

    public Translation(JSONObject json) {
        x = json.optString("x", null);
        y = json.optString("y", null);
        z = json.optString("z", null);
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getZ() {
        return z;
    }

    public void setZ(String z) {
        this.z = z;
    }
}
