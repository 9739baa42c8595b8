/*
 * Stand-in for an EPG ad position (type, position, ads) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.api.entries;

import java.util.List;

public class AdPositionEntry {
    private final String type;
    private final String position;
    private final List<AdEntry> ads;

    public AdPositionEntry(String type, String position, List<AdEntry> ads) {
        this.type = type;
        this.position = position;
        this.ads = ads;
    }

    public String getType() {
        return type;
    }

    public String getPosition() {
        return position;
    }

    public List<AdEntry> getAds() {
        return ads;
    }
}
