/*
 * Wraps Android SharedPreferences by file name. Each save opens an editor on the file, writes one
 * key and commits it synchronously before returning. Each load reads one key with a fixed default,
 * so the loader cannot tell a stored default from an absent key.
 */
package com.telvato.marko.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values in a named preferences file. Absent values read as null (String), -1 (int) and
 * false (boolean).
 */
public class GenericSharedPreferences {

    private static SharedPreferences.Editor edit(Context context, String file) {
        // MODE_PRIVATE limits the file to this app. Every call gets a fresh editor, so a save
        // never carries over changes from another call that were left uncommitted.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
    }

    public static void save(Context context, String file, String key, boolean value) {
        // commit writes to disk before returning, so a load right after a save sees the new value.
        // The boolean it returns is not passed on.
        edit(context, file).putBoolean(key, value).commit();
    }

    public static void save(Context context, String file, String key, int value) {
        edit(context, file).putInt(key, value).commit();
    }

    public static void save(Context context, String file, String key, long value) {
        edit(context, file).putLong(key, value).commit();
    }

    public static void save(Context context, String file, String key, String value) {
        edit(context, file).putString(key, value).commit();
    }

    public static String loadString(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    public static int loadInt(Context context, String file, String key) {
        // A stored -1 reads the same as a missing key, just as a stored false does in loadBoolean.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, -1);
    }

    public static boolean loadBoolean(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void remove(Context context, String file, String key) {
        // After removal, the loads return their defaults again: null, -1 or false.
        edit(context, file).remove(key).commit();
    }
}
