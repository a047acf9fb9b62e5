/*
 * Keeps a single picture path in its own preferences file, with one method to store it, one to
 * read it back and one to wipe the file.
 */
package com.zendano.dal;

import android.content.Context;
import android.content.SharedPreferences;

public class NewPicture {
	private static final String PREFERENCES_NAME = "moye.bike.newpicture";

	public void write_picturePath(Context context, String picturepath) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("picturepath", picturepath);
		// A later write replaces the earlier path under the same key.
		editor.commit();

	}

	public void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public String get_picturePath(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		// Returns an empty string when nothing has been written or after clear.
		String picturepath = pref.getString("picturepath", "");
		return picturepath;
	}
}
