/*
 * Stand-in for one ad of an EPG ad position (the callers never name this type; the name is chosen here) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.api.entries;

public class AdEntry {
    private final String adServerUrl;

    public AdEntry(String adServerUrl) {
        this.adServerUrl = adServerUrl;
    }

    public String getAdServerUrl() {
        return adServerUrl;
    }
}
