// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: a token and its lifetime.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
    private final String token, expiresIn;

    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
    }
}
