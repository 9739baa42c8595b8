/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. The message channel between the app and
 * the assistant.
 */
package ru.sberdevices.messaging;

public interface Messaging {

    void addListener(Listener listener);

    void sendAction(MessageName name, Payload payload, StateLevel stateLevel, ServerActionMode mode);

    /**
     * Messages from the assistant.
     */
    interface Listener {
        void onNavigationCommand(Payload payload);

        void onMessage(MessageId messageId, Payload payload);

        void onError(MessageId messageId, Throwable throwable);
    }
}
