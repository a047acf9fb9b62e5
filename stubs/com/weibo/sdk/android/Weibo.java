// Stand-in for the Sina Weibo SDK's Weibo: authorize() signs in at once (no web dialog) and hands
// the listener a freshly generated access_token and expires_in, on the main looper.
package com.weibo.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Weibo {
    private static Weibo instance;

    private Weibo() { }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null) instance = new Weibo();
        return instance;
    }

    public void authorize(Activity activity, final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "86400");
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values));
    }
}
