/*
 * Saves one date string and one hours string in its own preferences file and returns them together
 * as a pair.
 */
package com.zendano.dal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class StateTimeStore {
	private static final String PREFERENCES_NAME = "moye.bike.stateTime";

	public void write_time(Context context, String Date, String hours) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);

		SharedPreferences.Editor editor = pref.edit();
		// Both values go in a single commit, so each write replaces the two together.
		editor.putString("Date", Date);
		editor.putString("hours", hours);
		editor.commit();

	}

	public void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public ArrayList<String> get_versionNumber(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		// Always returns a two-element list: index 0 is the date and index 1 the hours, each an
		// empty string when unset.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		String Date = pref.getString("Date", "");
		String hours = pref.getString("hours", "");
		list.add(Date);
		list.add(hours);
		return list;
	}
}
