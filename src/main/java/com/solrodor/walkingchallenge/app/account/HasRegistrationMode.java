/*
 * An account form exposes its launch, registration, edit and dirty flags here, plus a save entry
 * point. getRegistrationMode has a default that delegates to isRegistrationMode, so implementers
 * write only the is form.
 */
package com.solrodor.walkingchallenge.app.account;

/**
 * The account forms AccountSettingsActivity hosts. Written in Java so that Kotlin callers can use
 * both the accessor and the property forms ({@code registrationMode}, {@code isEditMode},
 * {@code dirty}, {@code launchMode}).
 */
public interface HasRegistrationMode {
    boolean getLaunchMode();

    void setLaunchMode(boolean mode);

    boolean isRegistrationMode();

    void setRegistrationMode(boolean mode);

    default boolean getRegistrationMode() {
        return isRegistrationMode();
    }

    boolean isEditMode();

    void setEditMode(boolean editMode);

    boolean getDirty();

    void setDirty(boolean dirty);

    /**
     * The outcome arrives through the callback's success or failure, not a return value.
     */
    void saveUser(AccountSettingsActivity.SaveCallback callback);
}
