// Stand-in for Okta's com.okta.appauth.android.Tokens (SSO sign-in SDK, not available here): the
// tokens of the signed-in session.
package com.okta.appauth.android;

public class Tokens {
    private final String accessToken;

    Tokens(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
