// Stand-in for the Tencent QQ open SDK's Callback: the answer to an API call.
package com.tencent.tauth.http;

public interface Callback {
    void onSuccess(Object result);
    void onFail(int ret, String msg);
    void onCancel(int flag);
}
