// Stand-in for the Twitter Kit SDK's com.twitter.sdk.android.core.SessionManager (sign-in SDK, not
// available here): holds the signed-in Twitter session, which logging out clears.
package com.twitter.sdk.android.core;

public class SessionManager {
    private Object activeSession;

    public void clearActiveSession() {
        activeSession = null;
    }
}
