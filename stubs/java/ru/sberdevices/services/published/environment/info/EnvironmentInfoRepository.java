/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Information about the device
 * environment.
 */
package ru.sberdevices.services.published.environment.info;

import kotlinx.coroutines.flow.Flow;

import ru.sberdevices.services.published.environment.info.models.UserSettingsInfo;

public interface EnvironmentInfoRepository {

    /**
     * Version of the device service, null when there is none.
     */
    String getVersion();

    /**
     * The user's settings at once, then every change. The flow does not end.
     */
    Flow<UserSettingsInfo> getUserSettingsInfo();
}
