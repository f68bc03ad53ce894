/*
 * Builds the login answer from JSON: status, message, user id, the user object and the list of
 * apps. Each app is built with its whole tree of targets, steps and contents. The apps list is
 * never null after this constructor, but stays null after the protected one until it is filled.
 */
package com.telvato.marko.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login answer of the backend, cached in the preferences as "response".
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class ServerResponse {

    private String status;
    private String message;
    private String user_id;
    private User user_obj;
    private ArrayList<Apps> apps;

    /** For the answers that extend this one; Gson fills them. */
    protected ServerResponse() {
    }

    public ServerResponse(JSONObject json) {
        status = json.optString("status", null);
        message = json.optString("message", null);
        user_id = json.optString("user_id", null);
        // user_obj stays null when the key is missing or does not hold an object.
        user_obj = json.optJSONObject("user_obj") != null ? new User(json.optJSONObject("user_obj")) : null;
        apps = new ArrayList<Apps>();
        JSONArray appsArray = json.optJSONArray("apps");
        for (int i = 0; appsArray != null && i < appsArray.length(); i++) {
            apps.add(new Apps(appsArray.optJSONObject(i)));
        }
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUser_id() {
        return user_id;
    }

    public User getUser_obj() {
        return user_obj;
    }

    public ArrayList<Apps> getApps() {
        return apps;
    }
}
