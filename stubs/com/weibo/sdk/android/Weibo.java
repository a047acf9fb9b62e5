// Stand-in for the Sina Weibo SDK's Weibo: authorize() signs in at once (no web dialog) as the
// device's one account and hands the listener, on the main looper, that account's access_token for
// the app key (the same person always gets the same token) and expires_in, or an error when the
// device has no account.
package com.weibo.sdk.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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
        Account[] accounts = AccountManager.get(activity.getApplicationContext()).getAccounts();
        Handler main = new Handler(Looper.getMainLooper());
        if (accounts.length == 0) {
            main.post(() -> listener.onError(new WeiboDialogError("no account on this device")));
            return;
        }
        final Bundle values = new Bundle();
        values.putString("access_token", "2.00" + UUID.nameUUIDFromBytes((appKey + ":" + accounts[0].name)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        values.putString("expires_in", "86400");
        main.post(() -> listener.onComplete(values));
    }
}
