package com.telvato.marko.classes;

import java.util.ArrayList;

/**
 * Answer of the register number login.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class EnelServerResponse {

    private boolean success;
    private ArrayList<Apps> apps;

    public boolean getSuccess() {
        return success;
    }

    public ArrayList<Apps> getApps() {
        return apps;
    }
}
