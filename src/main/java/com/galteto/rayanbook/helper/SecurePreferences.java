package com.galteto.rayanbook.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key-value store kept in the SharedPreferences file of the same name (the app's is
 * "RayanBook"). A put is staged until commit() writes it; a getter returns the default when the key
 * was never stored.
 */
public class SecurePreferences {

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private SecurePreferences(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static SecurePreferences getInstance(Context context, String name) {
        return new SecurePreferences(context, name);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void commit() {
        editor.commit();
    }
}
