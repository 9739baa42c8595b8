/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. How much of the app state goes with a
 * message.
 */
package ru.sberdevices.messaging;

public enum StateLevel {
    ALL
}
