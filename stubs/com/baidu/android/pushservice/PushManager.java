// Stand-in for the Baidu Push SDK's PushManager: startWork() binds at once and sends the app the
// bind result as the push service would: a broadcast "com.baidu.android.pushservice.action.RECEIVE"
// with method "method_bind", error_msg 0 and content = UTF-8 JSON whose "response_params" holds
// generated user_id and channel_id (kept for the process). isPushEnabled() starts true;
// stopWork() turns it off, startWork() on.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class PushManager {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    private static boolean enabled = true;
    private static String userId, channelId;

    public static synchronized boolean isPushEnabled(Context context) { return enabled; }

    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        enabled = true;
        if (userId == null) {
            SecureRandom random = new SecureRandom();
            userId = String.valueOf(100000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000000L);
            channelId = String.valueOf(1000000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 8000000000000000000L);
        }
        String content;
        try {
            JSONObject params = new JSONObject().put("appid", apiKey).put("user_id", userId).put("channel_id", channelId);
            content = new JSONObject().put("request_id", System.currentTimeMillis()).put("response_params", params).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", "method_bind");
        intent.putExtra("error_msg", 0);
        intent.putExtra("content", content.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }

    public static synchronized void stopWork(Context context) { enabled = false; }
}
