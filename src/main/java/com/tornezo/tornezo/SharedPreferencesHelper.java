/*
 * Wraps the private preferences file named "tornezo". getInstance builds a new wrapper on every
 * call, but the platform returns the same underlying store for the same name, so every instance
 * sees the others' writes.
 */
package com.tornezo.tornezo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in its private SharedPreferences file, so values survive a
 * new instance and a new launch.
 */
public class SharedPreferencesHelper {

	private SharedPreferences preferences;

	private SharedPreferencesHelper(Context context) {
		preferences = context.getSharedPreferences("tornezo", Context.MODE_PRIVATE);
	}

	public static SharedPreferencesHelper getInstance(Context context) {
		return new SharedPreferencesHelper(context);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void setString(String key, String value) {
		// commit writes synchronously, so a read right after this call, from any instance or from
		// a later launch, returns the new value.
		preferences.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}
}
