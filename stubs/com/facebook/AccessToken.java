// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): no account signs in through it.
// There is no current token unless a test's own call sets one.
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static AccessToken current = null;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
