/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. The set of coroutine dispatchers the
 * repositories run on; the stand-in repositories answer synchronously, so only the name of the
 * set is kept.
 */
package ru.sberdevices.common.coroutines;

public class CoroutineDispatchers {

    public static final CoroutineDispatchers Default = new CoroutineDispatchers("Default");

    private final String name;

    private CoroutineDispatchers(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "CoroutineDispatchers." + name;
    }
}
