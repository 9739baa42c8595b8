/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Settings of the device user.
 */
package ru.sberdevices.services.published.environment.info.models;

public final class UserSettingsInfo {

    private final boolean childModeEnabled;

    public UserSettingsInfo(boolean childModeEnabled) {
        this.childModeEnabled = childModeEnabled;
    }

    public boolean isChildModeEnabled() {
        return childModeEnabled;
    }

    @Override
    public String toString() {
        return "UserSettingsInfo(isChildModeEnabled=" + childModeEnabled + ")";
    }
}
