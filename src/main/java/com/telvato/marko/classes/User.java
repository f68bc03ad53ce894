/*
 * Holds the profile fields of the logged-in user, read by key from the server's JSON object. Only
 * user_id has no setter, so the id keeps the value the constructor read, while the other five
 * fields can be changed in place after loading.
 */
package com.telvato.marko.classes;

import org.json.JSONObject;

/**
 * The logged-in user, the "user_obj" of a ServerResponse.
 * Field names are the JSON keys, for Gson and for the JSONObject constructor alike.
 */
public class User {

    private String user_id;
    private String first_name;
    private String last_name;
    private String company;
    private String country;
    private String profile_picture;

    /**
     * Each field takes its key's string value. A key missing from the object leaves the field null
     * rather than an empty string, so readers of any getter must allow for null.
     */
    public User(JSONObject json) {
        user_id = json.optString("user_id", null);
        first_name = json.optString("first_name", null);
        last_name = json.optString("last_name", null);
        company = json.optString("company", null);
        country = json.optString("country", null);
        profile_picture = json.optString("profile_picture", null);
    }

    public String getUser_id() {
        return user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProfile_picture() {
        return profile_picture;
    }

    public void setProfile_picture(String profile_picture) {
        this.profile_picture = profile_picture;
    }
}
