/*
 * Stand-in for the view of an ad of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.interfaces;

public interface AdView {
}
