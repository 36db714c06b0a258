// Stand-in for the Twitter Kit SDK's com.twitter.sdk.android.core.TwitterCore (sign-in SDK, not
// available here): one instance holding the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    private final SessionManager sessionManager = new SessionManager();

    /**
     * Works before Twitter.initialize here; the real SDK throws then.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
