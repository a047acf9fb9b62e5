/*
 * Stores and reads ride and track records through a ContentResolver, using two tables of one
 * content provider: ride rows keyed by id, and track rows linked to a ride by their rideid column.
 * Each method parses its table URI, runs one query or write, prints any exception's stack trace
 * and returns a fallback of -1, null or false. Most setters query by id first, then update the row
 * or insert one carrying that id. A ride's status column decides which lookup finds it, and a
 * track with status 0 or 1 counts as not yet uploaded.
 */
package com.zendano.bikeceo.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecDataUtils {

	/**
	 * Set once by the constructor; when it is null, every method skips its work and returns its
	 * fallback value.
	 */
	private ContentResolver mContentResolver = null;

	/**
	 * Ride table URI; every ride method parses it again on each call rather than caching a Uri.
	 */
	private static final String CONTENT_URI_RIDE_REC = "content://com.zendano.dal.MyContentProvider/riderec";

	/**
	 * Track table URI; track rows point back to a ride through their rideid column.
	 */
	private static final String CONTENT_URI_TRACK_REC = "content://com.zendano.dal.MyContentProvider/trackrec";

	/**
	 * Holds one ride row's columns; setDatas writes every field except title, while getRideData
	 * fills all of them, title included.
	 */
	public static class RideData {
		public float maxspeed = 0.0f;
		public float avgspeed = 0.0f;
		public float mileage = 0.0f;
		public int maxaltitude = 0;
		public int minaltitude = 0;
		public int duration = 0;
		public String title = null;
		public String kml = null;
		public long createtime = 0;
	}

	/**
	 * Holds one track row; id keeps its default -1 unless getUnUploadedTrack fills it, because
	 * getTrack does not read the id column.
	 */
	public static class TrackData {
		public String content = null;
		public String imgpath = null;
		public String thumbpath = null;
		public long createtime = 0;
		public int id = -1;
	}

	/**
	 * The resolver may be null, which turns every later call into a no-op.
	 */
	public RecDataUtils(ContentResolver resolver) {
		mContentResolver = resolver;
	}

	/**
	 * Starts a new ride row with status 0 and no id, so the provider assigns the id; callers then
	 * recover it with getLatestRideRecId using the same uid.
	 */
	public void createRideRec(String uid) {
		String in_uid = uid;
		if (mContentResolver != null) {
			// A uid that MyGlobal.isStringNull rejects becomes "0", the same substitution the
			// uid-filtered lookups use, so rows written and read without a uid still match.
			if (MyGlobal.isStringNull(in_uid)) {
				in_uid = "0";
			}
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				ContentValues values = new ContentValues();
				values.put("status", 0);
				values.put("uid", in_uid);
				mContentResolver.insert(uri, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the owner uid of ride recid, creating a row with that id if none exists yet.
	 */
	public void setUidForRec(String uid, int recid) {
		String in_uid = uid;
		if (mContentResolver != null) {
			if (MyGlobal.isStringNull(in_uid)) {
				in_uid = "0";
			}
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {

				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(recid) }, null);
				// Update when the id already exists, otherwise insert with the id given
				// explicitly, so repeated calls never produce two rows for one recid.
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("uid", in_uid);
					mContentResolver.update(uri, values, "id=?",
							new String[] { String.valueOf(recid) });
				} else {
					ContentValues values = new ContentValues();
					values.put("id", recid);
					values.put("uid", in_uid);
					mContentResolver.insert(uri, values);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the uid stored for recid, or null when the row is missing or the query fails.
	 */
	public String getUidFromRec(int recid) {
		String ret = null;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {

				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(recid) }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getString(c.getColumnIndex("uid"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * delete ride reocrd with a given ride id.
	 * 
	 * @param rideid
	 */
	public void deleteRideRec(int rideid) {
		// Removes only the ride row; its track rows stay until removeTracks is called with the
		// same id.
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				mContentResolver.delete(uri, "id=?",
						new String[] { String.valueOf(rideid) });
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * get a ride id whose status = 0.
	 * 
	 * @param uid
	 * @return
	 */
	public int getLatestRideRecId(String uid) {
		// Stays -1 when no status-0 ride exists for the uid, which updateTrack treats as "no ride"
		// and ignores.
		int ret = -1;
		String in_uid = uid;
		if (mContentResolver != null) {
			if (MyGlobal.isStringNull(in_uid)) {
				in_uid = "0";
			}
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {

				// With no sort order, the id returned is whichever matching row the provider
				// yields first when several status-0 rides exist.
				Cursor c = mContentResolver.query(uri, null,
						"status=0 and uid=?", new String[] { in_uid }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getInt(c.getColumnIndex("id"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * get a ride id whose status=1 or status=2.
	 * 
	 * @param uid
	 * @return
	 */
	public int getOldRideRecId(String uid) {
		int ret = -1;
		String in_uid = uid;
		if (mContentResolver != null) {
			if (MyGlobal.isStringNull(in_uid)) {
				in_uid = "0";
			}
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {

				// Status 1 and 2 rides are both treated as finished here, matching the filter
				// getRideDatas uses to list them.
				Cursor c = mContentResolver.query(uri, null,
						"uid=? and (status=1 or status=2)",
						new String[] { in_uid }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getInt(c.getColumnIndex("id"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * get a ride id whose status=2.
	 * 
	 * @param uid
	 * @return
	 */
	public int getOfflineRideRecId(String uid) {
		int ret = -1;
		String in_uid = uid;
		if (mContentResolver != null) {
			if (MyGlobal.isStringNull(in_uid)) {
				in_uid = "0";
			}
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {

				// Narrower than getOldRideRecId: only status 2 matches, so a status-1 ride returns
				// -1 here.
				Cursor c = mContentResolver.query(uri, null, "uid=? and status=2",
						new String[] { in_uid }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getInt(c.getColumnIndex("id"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Stores the aid string on ride rideid, inserting a row with that id if it is absent.
	 */
	public void setAid(String aid, int rideid) {
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("aid", aid);
					mContentResolver.update(uri, values, "id=?",
							new String[] { String.valueOf(rideid) });
				} else {
					ContentValues values = new ContentValues();
					values.put("id", rideid);
					values.put("aid", aid);
					mContentResolver.insert(uri, values);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null means the row is missing, its aid column is null, or the query threw.
	 */
	public String getAid(int rideid) {
		String ret = null;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getString(c.getColumnIndex("aid"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns true once the update or insert call returns without throwing, whatever row count the
	 * provider reports, and false only on an exception or a null resolver.
	 */
	public boolean setTitle(String title, int rideid) {
		boolean ret = false;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("title", title);
					mContentResolver.update(uri, values, "id=?",
							new String[] { String.valueOf(rideid) });
					ret = true;
				} else {
					ContentValues values = new ContentValues();
					values.put("id", rideid);
					values.put("title", title);
					mContentResolver.insert(uri, values);
					ret = true;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}

		}
		return ret;
	}

	public String getTitle(int rideid) {
		String ret = null;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getString(c.getColumnIndex("title"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same upsert pattern as setTitle; this is how a ride moves between status 0, 1 and 2, which
	 * changes which lookup methods can find it.
	 */
	public boolean setStatus(int status, int rideid) {
		boolean ret = false;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("status", status);
					mContentResolver.update(uri, values, "id=?",
							new String[] { String.valueOf(rideid) });
					ret = true;
				} else {
					ContentValues values = new ContentValues();
					values.put("id", rideid);
					values.put("status", status);
					mContentResolver.insert(uri, values);
					ret = true;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}

		}
		return ret;
	}

	/**
	 * Returns -1 when the row is absent, so it cannot be confused with a real status of 0.
	 */
	public int getStatus(int rideid) {
		int ret = -1;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ret = c.getInt(c.getColumnIndex("status"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Writes the numeric stats, kml and createtime in one update; title is not touched, so a title
	 * set earlier through setTitle survives.
	 */
	public boolean setDatas(RideData rideData, int rideid) {
		boolean ret = false;

		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("avgspeed", rideData.avgspeed);
					values.put("maxspeed", rideData.maxspeed);
					values.put("maxaltitude", rideData.maxaltitude);
					values.put("minaltitude", rideData.minaltitude);
					values.put("mileage", rideData.mileage);
					values.put("duration", rideData.duration);
					values.put("kml", rideData.kml);
					values.put("createtime", rideData.createtime);

					mContentResolver.update(uri, values, "id=?",
							new String[] { String.valueOf(rideid) });
					ret = true;
				} else {
					// The insert branch adds the id so a later lookup by rideid finds the new row.
					ContentValues values = new ContentValues();
					values.put("id", rideid);
					values.put("avgspeed", rideData.avgspeed);
					values.put("maxspeed", rideData.maxspeed);
					values.put("maxaltitude", rideData.maxaltitude);
					values.put("minaltitude", rideData.minaltitude);
					values.put("mileage", rideData.mileage);
					values.put("duration", rideData.duration);
					values.put("kml", rideData.kml);
					values.put("createtime", rideData.createtime);
					mContentResolver.insert(uri, values);
					ret = true;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}

		}
		return ret;

	}

	/**
	 * Null when no row has this id; otherwise every RideData field, title included, comes from
	 * that row.
	 */
	public RideData getRideData(int rideid) {
		RideData rdata = null;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null && c.moveToNext()) {
					rdata = new RideData();
					rdata.maxspeed = c.getFloat(c.getColumnIndex("maxspeed"));
					rdata.avgspeed = c.getFloat(c.getColumnIndex("avgspeed"));
					rdata.maxaltitude = c.getInt(c.getColumnIndex("maxaltitude"));
					rdata.minaltitude = c.getInt(c.getColumnIndex("minaltitude"));
					rdata.mileage = c.getFloat(c.getColumnIndex("mileage"));
					rdata.duration = c.getInt(c.getColumnIndex("duration"));
					rdata.kml = c.getString(c.getColumnIndex("kml"));
					rdata.createtime = c.getLong(c.getColumnIndex("createtime"));
					rdata.title = c.getString (c.getColumnIndex("title"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return rdata;
	}

	/**
	 * Builds a JSON array string of the uid's finished rides (status 1 or 2), or null when there
	 * are none.
	 */
	public String getRideDatas(String uid) {
		String ret = null;
		String in_uid = uid;
		if (mContentResolver == null) {
			ret = null;
		} else {
			if (MyGlobal.isStringNull(in_uid)) {
				in_uid = "0";
			}
			Uri uri = Uri.parse(CONTENT_URI_RIDE_REC);
			try {
				Cursor c = mContentResolver.query(uri, null,
						"uid=? and (status=1 or status=2)",
						new String[] { in_uid }, null);
				if (c != null) {
					JSONArray jsonarray = null;
					while (c.moveToNext()) {
						JSONObject item = new JSONObject();
						if (item != null) {
							if (jsonarray == null) {
								jsonarray = new JSONArray();
							}
							// For example, a row with id 7, title null and kml set yields
							// {"id":7,"mileage":...,"create_time":...,"kml":...}. Note the key
							// create_time, not createtime, and that the title key is left out.
							int rideid = c.getInt(c.getColumnIndex("id"));
							String title = c.getString(c.getColumnIndex("title"));
							long createtime = c.getLong(c
									.getColumnIndex("createtime"));
							// Mileage is read with getString, not getFloat, so it goes into the
							// JSON as text rather than a number.
							String mileage = c.getString(c
									.getColumnIndex("mileage"));
							String kml = c.getString(c.getColumnIndex("kml"));
							item.put("id", rideid);
							item.put("mileage", mileage);
							item.put("create_time", createtime);
							if (!MyGlobal.isStringNull(title)) {
								item.put("title", title);
							}
							if (!MyGlobal.isStringNull(kml)) {
								item.put("kml", kml);
							}
							jsonarray.put(item);
						}
					}
					// An empty result gives null, not "[]", so callers test for null to detect "no
					// rides".
					if (jsonarray != null && jsonarray.length() > 0) {
						ret = jsonarray.toString();
					}
					c.close();
				} else {
					ret = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}
	
	/**
	 * update a track for a given track id, if it is not exist, create a new one.
	 * @param rideid
	 * @param trackid
	 * @param trackData
	 */
	public void updateTrack(int rideid, int trackid, TrackData trackData){
		// Requires a ride id other than -1 and non-null track data; trackid is only used to find
		// an existing row.
		if (mContentResolver != null && trackData != null && rideid != -1) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(trackid) },
						null);
				// An existing track keeps its rideid and status; only content, createtime and the
				// two paths are replaced.
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("content", trackData.content);
					values.put("createtime", trackData.createtime);
					values.put("imgpath", trackData.imgpath);
					values.put("thumbpath", trackData.thumbpath);
					mContentResolver.update(uri, values, "id=?", new String[]{String.valueOf(trackid)});
				} else {
					// A new track starts at status 0, so it counts as un-uploaded at once; its id
					// is left for the provider to assign, so the trackid argument is not stored.
					ContentValues values = new ContentValues();
					values.put("rideid", rideid);
					values.put("status", 0);
					values.put("content", trackData.content);
					values.put("createtime", trackData.createtime);
					values.put("imgpath", trackData.imgpath);
					values.put("thumbpath", trackData.thumbpath);
					mContentResolver.insert(uri, values);
					Log.d("", uri.toString());
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the track's content, time and paths, or null if absent; the returned id stays -1.
	 */
	public TrackData getTrack(int trackid){
		TrackData trackData = null;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(trackid) },
						null);
				if (c != null && c.moveToNext()) {
					trackData = new TrackData();
					trackData.content = c.getString(c.getColumnIndex("content"));
					trackData.createtime = c.getLong(c.getColumnIndex("createtime"));
					trackData.imgpath = c.getString(c.getColumnIndex("imgpath"));
					trackData.thumbpath = c.getString(c.getColumnIndex("thumbpath"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return trackData;
	}
	
	/**
	 * Returns the first track of the ride with status 0 or 1, including its id, so the caller can
	 * pass that id to setTrackStatus or deleteTrack once the track is handled.
	 */
	public TrackData getUnUploadedTrack(int rideid) {
		TrackData trackData = null;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "rideid=? and (status=0 or status=1)",
						new String[] { String.valueOf(rideid) },
						null);
				if (c != null && c.moveToNext()) {
					trackData = new TrackData();
					trackData.id = c.getInt(c.getColumnIndex("id"));
					trackData.content = c.getString(c.getColumnIndex("content"));
					trackData.createtime = c.getLong(c.getColumnIndex("createtime"));
					trackData.imgpath = c.getString(c.getColumnIndex("imgpath"));
					trackData.thumbpath = c.getString(c.getColumnIndex("thumbpath"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return trackData;
	}
	
	/**
	 * Lists every track of the ride as a JSON array string, whatever its status; null when the
	 * ride has no tracks.
	 */
	public String getTracks(int rideid){
		String ret = null;
		if (mContentResolver == null) {
			ret = null;
		} else {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "rideid=?",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null) {
					JSONArray jsonarray = null;
					while (c.moveToNext()) {
						JSONObject item = new JSONObject();
						if (item != null) {
							if (jsonarray == null) {
								jsonarray = new JSONArray();
							}
							int trackid = c.getInt(c.getColumnIndex("id"));
							int status = c.getInt(c.getColumnIndex("status"));
							String content = c.getString(c.getColumnIndex("content"));
							long createtime = c.getLong(c.getColumnIndex("createtime"));
							String thumbpath = c.getString (c.getColumnIndex("thumbpath"));
							String imgpath = c.getString (c.getColumnIndex("imgpath"));
							// Id, status and createtime are always present; content, thumbpath and
							// imgpath appear only when MyGlobal.isStringNull accepts them.
							item.put("id", trackid);
							item.put("status", status);
							item.put("createtime", createtime);
							if (!MyGlobal.isStringNull(content)) {
								item.put("content", content);
							}
							if (!MyGlobal.isStringNull(thumbpath)) {
								item.put("thumbpath", thumbpath);
							}
							if (!MyGlobal.isStringNull(imgpath)) {
								item.put("imgpath", imgpath);
							}
							jsonarray.put(item);
						}
					}
					if (jsonarray != null && jsonarray.length() > 0) {
						ret = jsonarray.toString();
					}
					c.close();
				} else {
					ret = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}
	
	/**
	 * Uses the same status 0 or 1 filter as getUnUploadedTrack, so it is true exactly when that
	 * method would return a track.
	 */
	public boolean hasUnUploadedTrack(int rideid) {
		boolean ret = false;
		if (mContentResolver == null) {
			ret = false;
		} else {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "rideid=? and (status=0 or status=1)",
						new String[] { String.valueOf(rideid) }, null);
				if (c != null) {
					if (c.moveToNext()) {
						ret = true;
					}
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return ret;
	}
	
	/**
	 * When no track has this id, the inserted row carries only id and status, with no rideid, so
	 * no ride-filtered query will find it.
	 */
	public void setTrackStatus (int status, int trackid) {
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(trackid) },
						null);
				if (c != null && c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put("status", status);
					mContentResolver.update(uri, values, "id=?", new String[]{String.valueOf(trackid)});
				} else {
					ContentValues values = new ContentValues();
					values.put("id", trackid);
					values.put("status", status);
					mContentResolver.insert(uri, values);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * -1 signals a missing track, as distinct from status 0.
	 */
	public int getTrackStatus (int trackid) {
		int ret = -1;
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				Cursor c = mContentResolver.query(uri, null, "id=?",
						new String[] { String.valueOf(trackid) },
						null);
				if (c != null && c.moveToNext()) {
					ret = c.getInt(c.getColumnIndex("status"));
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * delete track record.
	 * @param trackid
	 */
	public void deleteTrack(int trackid){
		// Deletes the single track row with this id.
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				mContentResolver.delete(uri, "id=?",
						new String[] { String.valueOf(trackid) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * remove all tracks of a ride.
	 * @param rideid
	 */
	public void removeTracks(int rideid){
		// Deletes every track whose rideid matches; the ride row itself is left alone.
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				mContentResolver.delete(uri, "rideid=?",
						new String[] { String.valueOf(rideid) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void clearTracks () {
		if (mContentResolver != null) {
			Uri uri = Uri.parse(CONTENT_URI_TRACK_REC);
			try {
				// A null selection puts no filter on the delete, so the request covers every track
				// row of every ride.
				mContentResolver.delete(uri, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
