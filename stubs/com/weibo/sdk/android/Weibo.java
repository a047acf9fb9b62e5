// Stand-in for the Sina Weibo SDK's Weibo: authorize() signs in at once (no web dialog) as the
// person signed in to Weibo on this phone (kept as the QQ stand-in keeps its own) and hands the
// listener, on the main looper, that person's access_token for the app key (the same person always
// gets the same token) and expires_in.
package com.weibo.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.TencentOpenAPI2;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Weibo {
    private static Weibo instance;
    private final String appKey;

    private Weibo(String appKey) { this.appKey = appKey; }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (instance == null) instance = new Weibo(appKey);
        return instance;
    }

    public void authorize(Activity activity, final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("access_token", "2.00" + UUID.nameUUIDFromBytes((appKey + ":" + TencentOpenAPI2.person(activity, "weibo"))
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        values.putString("expires_in", "86400");
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values));
    }
}
