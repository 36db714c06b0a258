// Stand-in for the Twitter Kit SDK's com.twitter.sdk.android.core.DefaultLogger (sign-in SDK, not
// available here): the log level handed to TwitterConfig.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
