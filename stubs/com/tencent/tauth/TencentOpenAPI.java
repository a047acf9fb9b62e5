// Stand-in for the Tencent QQ open SDK's TencentOpenAPI: openid() answers, on the main looper, with
// an OpenId derived from the token (the same token always gives the same openid).
package com.tencent.tauth;

import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TencentOpenAPI {
    public static void openid(final String accessToken, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null || accessToken.length() == 0) {
                callback.onFail(-1, "access token is empty");
                return;
            }
            String id = UUID.nameUUIDFromBytes(accessToken.getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").toUpperCase();
            callback.onSuccess(new OpenId(id));
        });
    }
}
