/*
 * Stores and reads string values in any preferences file the caller names, with the key taken from
 * the name of each name-value pair.
 */
package com.zendano.dal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SharePreference {
	public void write(Context context, String PREFERENCES_NAME, List<NameValuePair> params) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// All pairs go through one editor and one commit, and a name that appears twice in params
		// keeps its last value.
		for (int index = 0; index < params.size(); index++) {
			String value = params.get(index).getValue();
			String name = params.get(index).getName();
			editor.putString(name, value);
		}
		editor.commit();
	}

	public void clear(Context context, String PREFERENCES_NAME) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public ArrayList<String> get(Context context, String PREFERENCES_NAME, ArrayList<String> list) {
		ArrayList<String> returnList = new ArrayList<String>();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		// The result keeps the order and size of the keys and holds an empty string for each
		// missing key; for example, keys [a, b] with only a stored give [value of a, ""].
		for (int index = 0; index < list.size(); index++) {
			String value = pref.getString(list.get(index), "");
			returnList.add(value);
		}
		return returnList;
	}
}
