/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Kind of message sent to the assistant.
 */
package ru.sberdevices.messaging;

public enum MessageName {
    SERVER_ACTION
}
