/*
 * Carries a status and a list of targets; it has no JSON constructor, so both stay null unless
 * deserialization fills them.
 */
package com.telvato.marko.classes;

import java.util.ArrayList;

/**
 * Answer of the targets service.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class TargetsResponse {

    private String status;
    private ArrayList<Targets> targets;

    public String getStatus() {
        return status;
    }

    public ArrayList<Targets> getTargets() {
        return targets;
    }
}
