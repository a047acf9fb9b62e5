// Stand-in for the Tencent QQ open SDK's TencentOpenAPI2: logIn() signs in at once (no browser)
// as the device's one account and, as the browser page would, broadcasts
// "com.tencent.auth.BROWSER" with that account's access_token for the app, expires_in and raw (or
// an error when the device has no account). The same person and app always get the same token,
// so TencentOpenAPI.openid gives them the same openid. It is sent on the main looper after logIn
// returns, so a receiver registered right after the call still gets it.
package com.tencent.tauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TencentOpenAPI2 {
    public static final String ACTION_BROWSER = "com.tencent.auth.BROWSER";

    public static void logIn(final Context context, String openId, String scope, String appId,
                             String target, String callback, String reserved1, String reserved2) {
        final Intent intent = new Intent(ACTION_BROWSER);
        intent.setPackage(context.getPackageName());
        Account[] accounts = AccountManager.get(context).getAccounts();
        if (accounts.length == 0) {
            intent.putExtra("error", "100044");
            intent.putExtra("error_description", "no account on this device");
        } else {
            String token = UUID.nameUUIDFromBytes((appId + ":" + accounts[0].name).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").toUpperCase();
            String expires = "7776000";
            intent.putExtra("access_token", token);
            intent.putExtra("expires_in", expires);
            intent.putExtra("raw", "access_token=" + token + "&expires_in=" + expires);
        }
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
