// Stand-in for the Tencent QQ open SDK's OpenId: the user's openid.
package com.tencent.tauth.bean;

public class OpenId {
    private final String openId;

    public OpenId(String openId) { this.openId = openId; }

    public String getOpenId() { return openId; }
}
