// Stand-in for the Tencent QQ open SDK's TencentOpenAPI2: logIn() signs in at once (no browser) as
// the person signed in to QQ on this phone (made on the first sign-in and kept in the stand-in's
// own preferences) and, as the browser page would, broadcasts "com.tencent.auth.BROWSER" with that
// person's access_token for the app, expires_in and raw. The same person and app always get the
// same token, so TencentOpenAPI.openid gives them the same openid. It is sent on the main looper
// after logIn returns, so a receiver registered right after the call still gets it.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TencentOpenAPI2 {
    public static final String ACTION_BROWSER = "com.tencent.auth.BROWSER";

    public static void logIn(final Context context, String openId, String scope, String appId,
                             String target, String callback, String reserved1, String reserved2) {
        String token = UUID.nameUUIDFromBytes((appId + ":" + person(context, "qq")).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").toUpperCase();
        String expires = "7776000";
        final Intent intent = new Intent(ACTION_BROWSER);
        intent.setPackage(context.getPackageName());
        intent.putExtra("access_token", token);
        intent.putExtra("expires_in", expires);
        intent.putExtra("raw", "access_token=" + token + "&expires_in=" + expires);
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }

    /** The person signed in to the given service on this phone; one is made at the first sign-in. */
    public static String person(Context context, String service) {
        SharedPreferences signedIn = context.getSharedPreferences("sign_in_stand_in", Context.MODE_PRIVATE);
        String person = signedIn.getString(service, null);
        if (person == null) {
            person = UUID.randomUUID().toString();
            signedIn.edit().putString(service, person).commit();
        }
        return person;
    }
}
