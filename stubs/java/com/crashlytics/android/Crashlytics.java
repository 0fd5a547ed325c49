/*
 * Stand-in for Crashlytics (a crash-report service, not rebuilt): keeps the custom keys the app
 * sets in memory and sends nothing.
 */
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final Map<String, String> keys = new HashMap<>();

    @Override
    protected void onStart(Context context) {
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static String getString(String key) {
        return keys.get(key);
    }
}
