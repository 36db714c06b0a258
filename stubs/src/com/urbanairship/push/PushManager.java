// Stand-in for Urban Airship's com.urbanairship.push.PushManager (push notification service SDK,
// not available here): holds whether user notifications are enabled.
package com.urbanairship.push;

public class PushManager {
    private boolean userNotificationsEnabled;

    public boolean isUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    /**
     * Only stores the flag; nothing is registered with Airship.
     */
    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }
}
