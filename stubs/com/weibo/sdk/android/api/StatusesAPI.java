// Stand-in for the Sina Weibo SDK's StatusesAPI: update() posts nowhere and answers the listener,
// on the main looper, with a small JSON status holding the text.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
    private final Oauth2AccessToken token;

    public StatusesAPI(Oauth2AccessToken token) { this.token = token; }

    public void update(String status, String lat, String lon, final RequestListener listener) {
        final String json = "{\"id\":" + System.currentTimeMillis() + ",\"text\":" + JSONObject.quote(status) + "}";
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(json));
    }
}
