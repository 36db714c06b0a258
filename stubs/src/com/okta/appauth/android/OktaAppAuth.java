// Stand-in for Okta's com.okta.appauth.android.OktaAppAuth (SSO sign-in SDK, not available here):
// init always succeeds and no sign-in ever happens, so there is no access token.
package com.okta.appauth.android;

import android.content.Context;

import net.openid.appauth.AuthorizationException;

public class OktaAppAuth {
    private static OktaAppAuth instance;

    private Tokens tokens = new Tokens(null);

    public interface OktaAuthListener {
        void onSuccess();

        void onTokenFailure(AuthorizationException ex);
    }

    public static synchronized OktaAppAuth getInstance(Context context) {
        if (instance == null) {
            instance = new OktaAppAuth();
        }
        return instance;
    }

    public void init(Context context, OktaAuthListener listener) {
        listener.onSuccess();
    }

    public Tokens getTokens() {
        return tokens;
    }

    public void clearSession() {
        tokens = new Tokens(null);
    }

    public void dispose() {
        synchronized (OktaAppAuth.class) {
            instance = null;
        }
    }
}
