/*
 * Stand-in for the TVIS events listener of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.tvis.interfaces;

public interface TvisEventsListener {
    void interactiveRequest();

    void interactiveStart();

    void interactiveEnd();

    void interactiveExpanded();

    void interactiveError(Throwable error);
}
