/*
 * Holds one country's id and display name, read by key from a JSON object. A missing key leaves
 * its field null, and neither field changes after construction.
 */
package com.telvato.marko.classes.countries;

import org.json.JSONObject;

/**
 * A country of the profile's picker; its id is the value saved as the user's country.
 */
public class Countries
{
    private String id;
    private String nicename;

    public Countries(JSONObject jsonCountry)
    {
        id = jsonCountry.optString("id", null);
        nicename = jsonCountry.optString("nicename", null);
    }

    public String getId()
    {
        return id;
    }

    public String getNicename()
    {
        return nicename;
    }
}
