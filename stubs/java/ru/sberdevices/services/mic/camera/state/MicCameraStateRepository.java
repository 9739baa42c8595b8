/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. State of the device microphone.
 */
package ru.sberdevices.services.mic.camera.state;

import kotlinx.coroutines.flow.Flow;

public interface MicCameraStateRepository {

    enum State {
        ENABLED,
        DISABLED
    }

    /**
     * Version of the device service, null when there is none.
     */
    String getVersion();

    void setMicEnabled(boolean enabled);

    /**
     * The current state at once, then every change. The flow does not end.
     */
    Flow<State> getMicState();
}
