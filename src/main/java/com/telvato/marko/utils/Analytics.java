/*
 * Appends one event to the JSON array stored under "analytics" in the preferences file, reading
 * the whole list, extending it and writing it back on each call. The method is synchronized, so
 * two callers cannot both read the old list and lose one of the events.
 */
package com.telvato.marko.utils;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Usage events (target matched, step viewed, path between steps, content opened), kept in the
 * app's preferences as a JSON list under "analytics".
 */
public class Analytics {

    public static synchronized void putAnalytics(Context context, JsonObject event) {
        String saved = GenericSharedPreferences.loadString(context, "wearc3_shared_preferences", "analytics");
        // With no list saved yet, the first event starts a new, empty array.
        JsonArray events = saved != null ? JsonParser.parseString(saved).getAsJsonArray() : new JsonArray();
        events.add(event);
        GenericSharedPreferences.save(context, "wearc3_shared_preferences", "analytics", events.toString());
    }
}
