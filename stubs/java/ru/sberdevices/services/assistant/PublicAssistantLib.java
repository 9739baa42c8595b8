/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. The assistant's public interface.
 */
package ru.sberdevices.services.assistant;

public interface PublicAssistantLib {

    /**
     * Version of the assistant service, null when there is none.
     */
    String getVersion();

    void cancelAssistantSpeech(String reason);
}
