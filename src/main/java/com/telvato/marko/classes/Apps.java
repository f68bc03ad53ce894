/*
 * Builds a project from JSON: its descriptive strings, its flags, the dataset url and access keys,
 * and then each target in turn. Each target builds its own steps and contents. Flags such as
 * offline and active are kept as raw strings, so callers compare text rather than booleans.
 */
package com.telvato.marko.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A project: its targets and the keys of its recognition dataset.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class Apps {

    private String id;
    private String title;
    private String description;
    private String icon;
    private String offline;
    private String active;
    private String dataset_url;
    private String new_license_key;
    private String clientAccessKey;
    private String clientSecretKey;
    private ArrayList<Targets> targets;

    public Apps(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        icon = json.optString("icon", null);
        offline = json.optString("offline", null);
        active = json.optString("active", null);
        dataset_url = json.optString("dataset_url", null);
        new_license_key = json.optString("new_license_key", null);
        clientAccessKey = json.optString("clientAccessKey", null);
        clientSecretKey = json.optString("clientSecretKey", null);
        // The list is always created, so an app without a targets array gets an empty list rather
        // than null.
        targets = new ArrayList<Targets>();
        // optJSONArray returns null for a missing or non-array key, and the loop condition checks
        // that before reading the length.
        JSONArray targetsArray = json.optJSONArray("targets");
        for (int i = 0; targetsArray != null && i < targetsArray.length(); i++) {
            targets.add(new Targets(targetsArray.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getOffline() {
        return offline;
    }

    public String getActive() {
        return active;
    }

    public String getDataset_url() {
        return dataset_url;
    }

    public String getNew_license_key() {
        return new_license_key;
    }

    public String getClientAccessKey() {
        return clientAccessKey;
    }

    public String getClientSecretKey() {
        return clientSecretKey;
    }

    public ArrayList<Targets> getTargets() {
        return targets;
    }

    /**
     * Replaces the list this app holds; the earlier list is no longer referenced here.
     */
    public void setTargets(ArrayList<Targets> targets) {
        this.targets = targets;
    }
}
