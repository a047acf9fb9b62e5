/*
 * Gives other components read and write access to five tables of one SQLite database, with the URI
 * choosing the table. table() takes the last path segment and accepts it only if it is in a fixed
 * list. Each query, insert, update and delete therefore either uses one of those tables or throws
 * IllegalArgumentException. onCreate builds the helper, and each call asks it for a readable or
 * writable database.
 */
package com.zendano.dal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * content://com.zendano.dal.MyContentProvider/<table>: the tables of bicycle.db, each under its
 * own name.
 */
public class MyContentProvider extends ContentProvider {

	/**
	 * A table can be reached through this provider only if it is listed here.
	 */
	private static final List<String> TABLES = Arrays.asList("mylogin", "myset", "myridelog", "riderec", "trackrec");

	private MySqliteHelper helper;

	@Override
	public boolean onCreate() {
		helper = new MySqliteHelper(getContext(), null, null, 1);
		return true;
	}

	private String table(Uri uri) {
		// For example, ".../myridelog" gives "myridelog", but ".../myridelog/5" gives "5", which
		// is not listed and is rejected.
		String name = uri.getLastPathSegment();
		if (!TABLES.contains(name))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return name;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row is not inserted, and the returned URI then
		// ends in "/-1".
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; delete below does the same for rows removed.
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
