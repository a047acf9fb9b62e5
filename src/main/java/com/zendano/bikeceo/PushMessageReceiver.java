/*
 * Broadcast receiver for push-service intents that does one of three things, chosen by the intent
 * action. A pass-through message is shown as a notification that opens the start screen, a bind
 * result carries a JSON payload whose user and channel ids are handed to the application, and a
 * click on a push notification launches the start screen in a new task. Id parsing reads the
 * static BikeCeoApp.mApp, so the ids are stored only when the application instance exists.
 */
package com.zendano.bikeceo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendano.R;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	/** TAG to Log */
	private static final String TAG = "TAG_RECEIVER";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Three push actions are handled. Pass-through messages are shown as a notification, bind
		// results are parsed, and notification clicks open the app.
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			// The message text becomes the notification body as is.
			showNotification(context, intent.getStringExtra("message_string"));
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			intent.getStringExtra("method");
			intent.getIntExtra("error_msg", 0);
			// Content 为 JSON 格式的字符串
			String content = new String(intent.getByteArrayExtra("content"));
			parserJsonData(context, content);
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			// 点击notification，打开应用
			Intent aIntent = new Intent(Intent.ACTION_MAIN);
			aIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			aIntent.setClass(context, StartAnimation.class);
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(aIntent);
		}

	}

	/**
	 * 解析返回注册push的userid及channelid
	 * 
	 * @param context
	 * @param jsonData
	 */
	private void parserJsonData(Context context, String jsonData) {
		String userId = null;
		String channelId = null;
		try {
			JSONObject jobj = new JSONObject(jsonData);
			String responseParams = null;
			// The ids sit in a nested object stored as a JSON string under response_params, so the
			// string is parsed a second time.
			if (jobj.has("response_params")) {
				responseParams = jobj.getString("response_params");
				jobj = new JSONObject(responseParams);

				if (jobj.has("user_id")) {
					userId = jobj.getString("user_id");
				}
				if (jobj.has("channel_id")) {
					channelId = jobj.getString("channel_id");
				}
				// Both ids must pass MyGlobal.isStringNull; if either is missing, nothing is
				// stored.
				if (!MyGlobal.isStringNull(userId)
						&& !MyGlobal.isStringNull(channelId)) {
					BikeCeoApp app = BikeCeoApp.mApp;
					if (app != null) {
						app.updatePushIds(channelId, userId);
					}
				}
			}

		} catch (JSONException e) {
			// A malformed payload is logged and dropped.
			e.printStackTrace();
		}
	}

	/**
	 * 收到推送通知
	 */
	private void showNotification(Context context, String pushMessage) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.bicycletravellogo, "来自单车掌柜", System.currentTimeMillis()); // 表示Notification出现的时候顶部显示的文字
		// The notification is removed once tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动取消

		Intent aIntent = new Intent(Intent.ACTION_MAIN);
		aIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		aIntent.setClass(context, StartAnimation.class);
		aIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// R.string.app_name serves as the request code here and the notification id below, so a
		// new push updates the pending intent and replaces the earlier notification instead of
		// adding another.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context,
				R.string.app_name, aIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, "来自单车掌柜", pushMessage,
				mPendingIntent);

		// 用这个方法发出来
		notificationManager.notify(R.string.app_name, notification);
	}

}
