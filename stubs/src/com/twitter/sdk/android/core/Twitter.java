// Stand-in for the Twitter Kit SDK's com.twitter.sdk.android.core.Twitter (sign-in SDK, not
// available here): initialize keeps the configuration.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
