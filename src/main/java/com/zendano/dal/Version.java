/*
 * Keeps one version string in its own preferences file, written, read and cleared through three
 * methods that each open the file afresh from the given context.
 */
package com.zendano.dal;

import android.content.Context;
import android.content.SharedPreferences;

public class Version {
	private static final String PREFERENCES_NAME = "moye.bike.version";

	public void write_versionNumber(Context context, String versionNumber) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("versionNumber", versionNumber);
		editor.commit();

	}

	public void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public String get_versionNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		// Returns an empty string before any write or after clear, so callers cannot tell an unset
		// value from a stored empty one.
		String versionNumber = pref.getString("versionNumber", "");
		return versionNumber;
	}
}
