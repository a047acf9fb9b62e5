// Stand-in for the Tencent QQ open SDK's TencentOpenAPI2: logIn() signs in at once (no browser)
// and, as the browser page would, broadcasts "com.tencent.auth.BROWSER" with a freshly generated
// access_token, expires_in and raw. It is sent on the main looper after logIn returns, so a
// receiver registered right after the call still gets it.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TencentOpenAPI2 {
    public static final String ACTION_BROWSER = "com.tencent.auth.BROWSER";

    public static void logIn(final Context context, String openId, String scope, String appId,
                             String target, String callback, String reserved1, String reserved2) {
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String expires = "7776000";
        final Intent intent = new Intent(ACTION_BROWSER);
        intent.setPackage(context.getPackageName());
        intent.putExtra("access_token", token);
        intent.putExtra("expires_in", expires);
        intent.putExtra("raw", "access_token=" + token + "&expires_in=" + expires);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
