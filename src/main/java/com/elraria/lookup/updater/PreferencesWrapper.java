/*
 * Reads and writes string values in the application's default shared preferences; each write is
 * committed synchronously, so other instances can read it back at once.
 */
package com.elraria.lookup.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper {

	private SharedPreferences mPreferences;
	
	public PreferencesWrapper(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String getStringValue(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}
	
	public void setStringValueAndCommit(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
