/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. There is no device service to bind to,
 * so this factory carries nothing; the repository factories only take it as an argument.
 */
package ru.sberdevices.common.binderhelper;

public class BinderHelperFactory2Impl {

    public BinderHelperFactory2Impl() {
    }
}
