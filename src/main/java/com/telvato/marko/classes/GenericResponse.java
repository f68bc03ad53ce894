/*
 * Holds the success flag and message of a reply; when neither is set, success reads false and
 * message null.
 */
package com.telvato.marko.classes;

/**
 * Answer of a service that only reports success.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class GenericResponse {

    private boolean success;
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
