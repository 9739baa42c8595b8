/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Id of one message between the app and
 * the assistant.
 */
package ru.sberdevices.messaging;

import java.util.UUID;

public final class MessageId {

    private final String value;

    public MessageId(String value) {
        this.value = value;
    }

    static MessageId random() {
        return new MessageId(UUID.randomUUID().toString());
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
