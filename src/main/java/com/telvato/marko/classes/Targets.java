/*
 * Builds a target from JSON: its ids, title, image, size, dimensions, active flag and offline
 * name, all as raw strings. It then builds its steps in order, each with its contents. Width and
 * height stay strings, so any numeric use must parse them and handle null for a missing key.
 */
package com.telvato.marko.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A printed target of a project, with its steps.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Targets {

    private String id;
    private String targetId;
    private String title;
    private String image;
    private String size;
    private String width;
    private String height;
    private String active;
    private String offline_name;
    private ArrayList<Steps> steps;

    public Targets(JSONObject json) {
        id = json.optString("id", null);
        // Read separately from id; the two keys are never checked against each other.
        targetId = json.optString("targetId", null);
        title = json.optString("title", null);
        image = json.optString("image", null);
        size = json.optString("size", null);
        width = json.optString("width", null);
        height = json.optString("height", null);
        active = json.optString("active", null);
        offline_name = json.optString("offline_name", null);
        // Always created, so a target built from JSON without a steps array has an empty list and
        // getSteps never returns null.
        steps = new ArrayList<Steps>();
        JSONArray stepsArray = json.optJSONArray("steps");
        for (int i = 0; stepsArray != null && i < stepsArray.length(); i++) {
            steps.add(new Steps(stepsArray.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getSize() {
        return size;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getActive() {
        return active;
    }

    public String getOffline_name() {
        return offline_name;
    }

    public ArrayList<Steps> getSteps() {
        return steps;
    }
}
