/*
 * Adds a success flag on top of the inherited login fields; success reads false unless the answer
 * sets it.
 */
package com.telvato.marko.classes;

/**
 * Answer of the register number login. It is cached as "response" like the login's answer and
 * read back as a ServerResponse, so it carries the same user and apps.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class EnelServerResponse extends ServerResponse {

    private boolean success;

    public boolean getSuccess() {
        return success;
    }
}
