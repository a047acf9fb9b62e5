/*
 * Helpers for a network check, for turning epoch-second timestamps into date strings and "ago"
 * labels, for turning hour and second counts into day/hour/minute labels, and for downloading
 * bitmaps by URL. The formatting and network methods are independent and keep no state.
 * getHttpBitmap is the only method that uses a field: a per-instance map from URL to
 * soft-referenced bitmap, so repeated calls on the same Tool can skip the download.
 */
package com.zendano.toolpackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Tool {
	public boolean isConnection(Context m_Context) {
		ConnectivityManager mConnectivity = (ConnectivityManager) m_Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mTelephony = (TelephonyManager) m_Context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and the short-circuit && then
		// returns false before isConnected is reached.
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		return info != null && info.isConnected() && mConnectivity != null
				&& info != null && info.isConnected();
	}
	
	/**
	 * 返回yyyy-MM-dd HH:mm 时间
	 * @param publish_Time
	 * @return
	 */
	public String get_publish_Time(long publish_Time){
		   // Seconds become milliseconds, the zone's raw offset is removed and 16 hours are added;
		   // because the formatter then adds the zone offset back, the text reads as UTC+16h
		   // outside DST, e.g. 0 prints "1970-01-01 16:00".
		   Date date = new Date(publish_Time*1000-TimeZone.getDefault().getRawOffset()+16*60*60*1000);
		   SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		   String time = simpleDateFormat.format(date); 
		   return time;
	}
	
	/**
	 * 返回yyyy-MM-dd时间
	 * @param publish_Time
	 * @return
	 */
	public String get_publish_Time1(long publish_Time){
		   // Same shift as get_publish_Time, but only the date part is printed, so 0 gives
		   // "1970-01-01".
		   Date date = new Date(publish_Time*1000-TimeZone.getDefault().getRawOffset()+16*60*60*1000);
		   SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");  
		   String time = simpleDateFormat.format(date); 
		   return time;
	}
	
	/**
	 * 返回yyyy-MM-dd HH:mm 时间
	 * @param publish_Time
	 * @return
	 */
	public String get_Time(long publish_Time){
		   // Same arithmetic and pattern as get_publish_Time, so both give the same text for the
		   // same input.
		   Date date = new Date(publish_Time*1000-TimeZone.getDefault().getRawOffset()+16*60*60*1000);
		   SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		   String time = simpleDateFormat.format(date); 
		   return time;
	}
	/**
	 * 返回多少天/小时/分/秒 前时间
	 * @param ts
	 * @return
	 */
	public static String getTimeDiff(long ts) {
        String result = "";
        // ts is an elapsed span in seconds. The branches test strictly greater, so exactly 86400 s
        // is not past the day limit and gives "24小时前", and 90 s gives floor(90000/60000) = 1
        // "分钟前". A negative span reaches the last branch and prints negative seconds.
        long diffTs = ts * 1000;
        // The 30-day product needs the L suffix because it would overflow int, while the 21-day
        // product still fits.
        if (diffTs > 3600 * 24 * 1000 * 30L)
            result = "1个月前";
        else if (diffTs > 3600 * 24 * 1000 * 21)
            result = "3周前";
        else if (diffTs > 3600 * 24 * 1000 * 14)
            result = "2周前";
        else if (diffTs > 3600 * 24 * 1000 * 7)
            result = "1周前";
        else if (diffTs > (3600 * 24 * 1000))
            result = (int) Math.floor(diffTs / (3600 * 24 * 1000.0f)) + "天前";
        else if (diffTs > 3600 * 1000)
            result = (int) Math.floor(diffTs / (3600 * 1000.0f)) + "小时前";
        else if (diffTs > 60 * 1000)
            result = (int) Math.floor(diffTs / (60 * 1000)) + "分钟前";
        else
            result = (int) Math.floor((diffTs / 1000)) + "秒前";
        return result;
    }
	
	public String getDaysAndHours(String estimate_timeStr) {
		String TimeStr = null;
		if(estimate_timeStr != null){
			// Integer.valueOf throws NumberFormatException on text that is not an integer; a null
			// argument skips parsing and returns null.
			int hour = Integer.valueOf(estimate_timeStr);
			// Integer division already floors, so "50" gives 2 days and 2 hours; a negative count
			// such as "-30" prints as "-30小时".
			if (hour / 24 > 0) {
				int days = (int) Math.floor(hour / 24);
				int hours = hour - days * 24;
				TimeStr = days + "天" + hours + "小时";
			} else {
				TimeStr = hour + "小时";
			}
		}
		return TimeStr;
	}
	public String getStrOfSeconds(int second){
		String  str = "";
		// Any negative count yields "0" rather than a label.
		if(second < 0){
			str = "0";
		}else{
			int one_day = 86400;
			int one_hour = 3600;
			int one_min = 60;
			int day = second/one_day ;
			// Each unit is the remainder after the larger ones, e.g. 3725 gives 0 days, 1 hour, 2
			// minutes, 5 seconds and prints "1时2分5秒".
			int hour = (second % one_day) / one_hour ;
			int minute = ((second % one_day) % one_hour) / one_min;
			int sed = ((second%one_day) %one_hour)%one_min;
			if(second < one_min){
				str = second + "秒";
			}else if(second >= one_min && second < one_hour){
				str = minute + "分" + sed + "秒";
			}else if(second >= one_hour && second < one_day){
				str = hour + "时" +minute + "分" + sed + "秒";
			}else{
				str = day + "天" + hour + "时" +minute + "分" + sed + "秒";
			}
		}
		return str;
	}
	/**
	 * Keyed by the exact URL string, and the soft references let the collector reclaim bitmaps
	 * under memory pressure.
	 */
	HashMap<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();
	// 根据URL返回图片
	public Bitmap getHttpBitmap(String headUrl) {
		Bitmap bitmap = null;
		URL myFileURL;
		if (headUrl != null) {
			// A cleared soft reference falls through to a fresh download. A null decode result is
			// not cached, so later calls for that URL try again.
			if (imgCache.containsKey(headUrl) && (bitmap = imgCache.get(headUrl).get()) != null) {
				Log.i("2", "2");
				Log.i("imgCache", "imgCache");
				SoftReference<Bitmap> softReference = imgCache.get(headUrl);
				bitmap = softReference.get();
			} else {
				Log.i("1", "1");
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					myFileURL = new URL(headUrl);
					conn = (HttpURLConnection) myFileURL
							.openConnection();
					// Connect timeout of 6 seconds; failures in any step land in the catch blocks
					// and the method returns null.
					conn.setConnectTimeout(6 * 1000);
					conn.setDoInput(true);
					conn.setUseCaches(false); // 不缓存
					is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						imgCache.put(headUrl, new SoftReference<Bitmap>(bitmap));
					}
					is.close();

				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError err) {
					Log.i("OutOfMemoryError", "OutOfMemoryError");
					bitmap = null;
					System.gc();
					System.runFinalization();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ignored) {
						}
					}
					// Disconnecting in finally releases the connection on success and on failure
					// alike.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
		return bitmap;

	}
}
