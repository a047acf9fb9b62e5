/*
 * Keeps one rider's ride record in a content-provider table whose rows are matched by the uid
 * column, and mirrors each value in instance fields. Each setter first stores its value in the
 * field, then upserts: it queries rows with that uid, updates just its own column(s) if a row
 * comes back, or otherwise inserts a row holding the uid and those columns. getState, getKmlName,
 * getActivityId and getMileageTotal re-read the first matching row into their fields, and getData
 * loads the numeric fields at once. The plain getters only return cached fields, so getData (or
 * setData) must run first for them to show stored values. Exceptions from the provider are printed
 * and swallowed, except in reset.
 */
package com.zendano.bikeceo.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class RideLog {

	/**
	 * Parsed again into a Uri by each method that touches the table; every read and write filters
	 * on uid with this one address.
	 */
	private static final String CONTENT_URI_RIDELOG = "content://com.zendano.dal.MyContentProvider/myridelog"; // 骑行记录表

	/**
	 * The -1 and "-1" defaults are the same values reset writes back to the table, so a reset row
	 * and a fresh object agree.
	 */
	private int rideState = -1; // 骑行状态
	private String activityId = "-1"; // 活动号
	private String kml_file = null; // 轨迹文件名
	private float mileageTotal = (float) 0; // 总骑行里程(公里）
	private float mileage = (float) 0; // 骑行里程(公里）
	private float route_time = (float) 0; // 骑行时间（分）
	private float top_speed = (float) 0; // 最高速度
	private float avg_speed = (float) 0; // 平均速度
	private int min_altitude = 0; // 最低海拔
	private int max_altitude = 0; // 最高海拔。

	/**
	 * When null, setters still update the fields, but all getters that query return their defaults
	 * without reading the cache, except getKmlName and getActivityId, which return null.
	 */
	private ContentResolver mContentResolver = null;
	
	public RideLog(ContentResolver cr) {
		mContentResolver = cr;
	}

	/**
	 * Typical caller passes the logged-in user id; a value that MyGlobal.isStringNull flags is
	 * stored under uid "0", so all anonymous use shares one row.
	 */
	public void setState(int rstate, String suid) {
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";

		rideState = rstate;
		if (mContentResolver != null) {
			Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
			try {
				Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
						new String[] { userID }, null);
				// moveToNext on a new cursor moves to the first row, so true means a row with this
				// uid exists and only the ridestate column is changed; other columns keep their
				// values.
				if (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("ridestate", rideState);
					mContentResolver.update(myUri, values, "uid=?",
							new String[] { userID });
				} else {
					// No row yet: a new row is created holding just uid and ridestate, leaving the
					// other columns to the table's defaults.
					ContentValues values = new ContentValues();
					values.put("uid", userID);
					values.put("ridestate", rideState);
					mContentResolver.insert(myUri, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Same upsert as setState, but for the activityid column; the field takes aid even if the
	 * provider write then fails.
	 */
	public void setActivityId(String aid, String suid) {
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";

		activityId = aid;
		if (mContentResolver != null) {
			Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
			try {
				Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
						new String[] { userID }, null);
				if (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("activityid", aid);
					mContentResolver.update(myUri, values, "uid=?",
							new String[] { userID });
				} else {
					ContentValues values = new ContentValues();
					values.put("uid", userID);
					values.put("activityid", aid);
					mContentResolver.insert(myUri, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Upserts the kmlname column for this user; getKmlName later reads it back.
	 */
	public void setKmlName(String kmlName, String suid) {
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";

		kml_file = kmlName;
		if (mContentResolver != null) {
			Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
			try {
				Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
						new String[] { userID }, null);
				if (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("kmlname", kmlName);
					mContentResolver.update(myUri, values, "uid=?",
							new String[] { userID });
				} else {
					ContentValues values = new ContentValues();
					values.put("uid", userID);
					values.put("kmlname", kmlName);
					mContentResolver.insert(myUri, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Overwrites the running total outright rather than adding to it; reset is the method that
	 * accumulates mileage into this column.
	 */
	public void setMileageTotal(String suid, float mileagetotal) {
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";
				
		mileageTotal = mileagetotal;
		if (mContentResolver != null) {
			Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
			try {
				Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
						new String[] { userID }, null);
				if (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("mileagetotal", mileageTotal);
					mContentResolver.update(myUri, values, "uid=?",
							new String[] { userID });
				} else {
					ContentValues values = new ContentValues();
					values.put("uid", userID);
					values.put("mileagetotal", mileageTotal);
					mContentResolver.insert(myUri, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}
	
	/**
	 * Unlike the setters above, the uid fallback is computed inside the resolver check, which
	 * changes nothing since it is only used there.
	 */
	public void setTime(String suid, float rtime) {
		route_time = rtime;
		if (mContentResolver != null) {
			String userID = suid;
			if (MyGlobal.isStringNull(userID))
				userID = "0";
			
			Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
			try {
				Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
						new String[] { userID }, null);
				if (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("time", route_time);
					mContentResolver.update(myUri, values, "uid=?",
							new String[] { userID });
				} else {
					ContentValues values = new ContentValues();
					values.put("uid", userID);
					values.put("time", route_time);
					mContentResolver.insert(myUri, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Writes all seven numeric ride values in one call, so a single query decides update versus
	 * insert for the whole set.
	 */
	public void setData(String suid, float valMileage, float valMileageTotal, float valTime,
			float valTopSpeed, float valAvgSpeed, int valMinAl,
			int valMaxAl) {
		mileage = valMileage;
		mileageTotal = valMileageTotal;
		route_time = valTime;
		top_speed = valTopSpeed;
		avg_speed = valAvgSpeed;
		min_altitude = valMinAl;
		max_altitude = valMaxAl;
		
		if (mContentResolver != null) {
			String userID = suid;
			if (MyGlobal.isStringNull(userID))
				userID = "0";
			
			Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
			try {
				Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
						new String[] { userID }, null);
				if (cursor != null && cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					// uid is included in the update too; it equals the where-clause value, so the
					// key is rewritten unchanged.
					values.put("uid", userID);
					values.put("mileagetotal", mileageTotal);
					values.put("time", route_time);
					values.put("mileage", mileage);
					values.put("topspeed", top_speed);
					values.put("avgspeed", avg_speed);
					values.put("minaltitude", min_altitude);
					values.put("maxaltitude", max_altitude);
					mContentResolver.update(myUri, values, "uid=?",
							new String[] { userID });
				} else {
					ContentValues values = new ContentValues();
					values.put("uid", userID);
					values.put("mileagetotal", mileageTotal);
					values.put("time", route_time);
					values.put("mileage", mileage);
					values.put("topspeed", top_speed);
					values.put("avgspeed", avg_speed);
					values.put("minaltitude", min_altitude);
					values.put("maxaltitude", max_altitude);
					mContentResolver.insert(myUri, values);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}
	
	/**
	 * Starts from the cached rideState, so if no row matches or the query throws, the last value
	 * set in this object is returned instead of -1.
	 */
	public int getState(String suid) {
		int rstate = -1;
		if (mContentResolver == null)
			return rstate;
		rstate = rideState;

		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";
		
		Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
		try {
			Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
					new String[] { userID }, null);
			if (cursor != null && cursor.moveToNext()) {
				// A matching row overwrites the cache, so a value written by another RideLog
				// instance for this uid becomes visible here.
				rideState = cursor.getInt(cursor.getColumnIndex("ridestate"));
				rstate = rideState;
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rstate;
	}

	/**
	 * With no matching row the cached kml_file is returned, which is null until setKmlName runs.
	 */
	public String getKmlName(String suid) {
		String rKmlName = null;
		if (mContentResolver == null)
			return rKmlName;

		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";
		
		Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
		try {
			Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
					new String[] { userID }, null);
			if (cursor != null && cursor.moveToNext()) {
				kml_file = cursor.getString(cursor.getColumnIndex("kmlname"));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		rKmlName = kml_file;
		return rKmlName;
	}

	/**
	 * Falls back to the cached activityId ("-1" by default) when no row matches.
	 */
	public String getActivityId(String suid) {
		String rAid = null;
		if (mContentResolver == null)
			return rAid;

		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";
		
		Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
		try {
			Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
					new String[] { userID }, null);
			if (cursor != null && cursor.moveToNext()) {
				activityId = cursor.getString(cursor
						.getColumnIndex("activityid"));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		rAid = activityId;
		return rAid;
	}
	
	/**
	 * Fills mileage, mileageTotal, route_time, speeds and altitudes from the first matching row;
	 * getMileage, getRouteTime and the other plain getters read what this leaves behind.
	 */
	public void getData(String suid) {
		if (mContentResolver == null)
			return;
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";
		
		Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
		try {
			Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
					new String[] { userID }, null);
			cursor.getCount();
			if (cursor != null && cursor.moveToNext()) {
				mileage = cursor.getFloat(cursor
						.getColumnIndex("mileage"));
				mileageTotal = cursor.getFloat(cursor
						.getColumnIndex("mileagetotal"));
				// time is read as a float, so fractional minutes are kept: 12.7 stored comes
				// back as 12.7.
				route_time = cursor.getFloat(cursor.getColumnIndex("time"));
				top_speed =	 cursor.getFloat(cursor.getColumnIndex("topspeed"));
				avg_speed = cursor.getFloat(cursor.getColumnIndex("avgspeed"));
				min_altitude = cursor.getInt(cursor.getColumnIndex("minaltitude"));
				max_altitude = cursor.getInt(cursor
						.getColumnIndex("maxaltitude"));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
	}

	/**
	 * The field is zeroed first, so a missing row or a failed query yields 0 rather than an
	 * earlier cached total.
	 */
	public float getMileageTotal(String suid) {
		mileageTotal = 0;
		if (mContentResolver == null)
			return mileageTotal;
		
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";
		
		Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
		try {
			Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
					new String[] { userID }, null);
			cursor.getCount();
			if (cursor != null && cursor.moveToNext()) {
				mileageTotal = cursor.getFloat(cursor
						.getColumnIndex("mileagetotal"));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mileageTotal;
	}

	/**
	 * Returns the cached value from the last getData or setData call, with no table read.
	 */
	public float getMileage() {
		return mileage;
	}
	
	public float getRouteTime() {
		return route_time;
	}
	
	public float getTopSpeed() {
		return top_speed;
	}
	
	public float getAvgSpeed() {
		return avg_speed;
	}

	public int getMinAltitude() {
		return min_altitude;
	}
	
	public int getMaxAltitude() {
		return max_altitude;
	}

	/**
	 * Ends a ride: per-ride values are blanked and the ride's mileage is folded into the lifetime
	 * total. Provider calls here are outside any try, so their exceptions reach the caller.
	 */
	public void reset(String suid) {
		if (mContentResolver == null)
			return;
		
		String userID = suid;
		if (MyGlobal.isStringNull(userID))
			userID = "0";

		// The fields are cleared before the query, so they are reset even when no row exists for
		// the user.
		clear();

		Uri myUri = Uri.parse(CONTENT_URI_RIDELOG);
		Cursor cursor = mContentResolver.query(myUri, null, "uid=?",
				new String[] { userID }, null);
		// Only an existing row is updated; with no row nothing is inserted and the table is left
		// as it was.
		if (cursor != null && cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			// Read both values before overwriting: e.g. mileagetotal 120.5 and mileage 30.2
			// produce a new total of 150.7, and mileage is then set to 0.
			float sumMileage = cursor.getFloat(cursor.getColumnIndex("mileagetotal"));
			float sumMile = cursor.getFloat(cursor.getColumnIndex("mileage"));
			// 本次里程累加到总里程
			values.put("mileagetotal", sumMileage + sumMile);
			values.put("uid", userID);
			values.put("ridestate", -1);
			values.put("activityid", "-1");
			values.put("time", 0);
			values.put("mileage", 0.0);
			values.put("topspeed", 0.0);
			values.put("avgspeed", 0.0);
			values.put("minaltitude", 0);
			values.put("maxaltitude", 0);
			// kmlname becomes an empty string in the table while clear sets the field to null, so
			// getKmlName returns "" after a reset.
			values.put("kmlname", "");
			mContentResolver.update(myUri, values, "uid=?",
					new String[] { userID });
		}
		if (cursor != null)
			cursor.close();
		return;
	}
	
	/**
	 * Only fields are touched, never the table; mileageTotal is left as is so the lifetime total
	 * survives a clear.
	 */
	public void clear() {
		rideState = -1;
		activityId = "-1";
		mileage = 0;
		route_time = 0;
		top_speed = 0;
		avg_speed = 0;
		min_altitude = 0;
		max_altitude = 0;
		kml_file = null;
	}
}
