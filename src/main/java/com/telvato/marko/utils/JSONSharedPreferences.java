/*
 * Stores a JSONObject as its string form under a key through GenericSharedPreferences, and parses
 * it back on load. A key never saved, or removed, loads as an empty object, so callers can opt()
 * keys without checking for null.
 */
package com.telvato.marko.utils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON objects kept as strings in a named preferences file. An absent key reads as {}.
 */
public class JSONSharedPreferences {

    public static void saveJSONObject(Context context, String file, String key, JSONObject object) {
        GenericSharedPreferences.save(context, file, key, object.toString());
    }

    public static JSONObject loadJSONObject(Context context, String file, String key) throws JSONException {
        String json = GenericSharedPreferences.loadString(context, file, key);
        // A stored string that is not a JSON object makes the JSONObject constructor throw
        // JSONException to the caller.
        return new JSONObject(json != null ? json : "{}");
    }

    public static void remove(Context context, String file, String key) {
        GenericSharedPreferences.remove(context, file, key);
    }
}
