/*
 * Builds one step from JSON, creating each of its contents in array order. The list is always
 * created, so a step with no contents array holds an empty list.
 */
package com.telvato.marko.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One step of a target: the contents shown together.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Steps {

    private String id;
    private ArrayList<Contents> contents;

    public Steps(JSONObject json) {
        // The id is kept as text, even when the JSON gives it as a number.
        id = json.optString("id", null);
        contents = new ArrayList<Contents>();
        JSONArray contentsArray = json.optJSONArray("contents");
        for (int i = 0; contentsArray != null && i < contentsArray.length(); i++) {
            contents.add(new Contents(contentsArray.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public ArrayList<Contents> getContents() {
        return contents;
    }
}
