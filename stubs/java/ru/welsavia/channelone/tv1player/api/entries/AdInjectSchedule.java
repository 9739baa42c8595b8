/*
 * Stand-in for the ad injection schedule of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.api.entries;

import java.util.ArrayList;
import java.util.List;

public class AdInjectSchedule {
    private final List<AdInjection> adInjections;
    private final boolean linearAdvertisementAllowed;
    private final boolean tvisAllowed;

    public AdInjectSchedule(List<AdInjection> adInjections, boolean linearAdvertisementAllowed, boolean tvisAllowed) {
        this.adInjections = adInjections;
        this.linearAdvertisementAllowed = linearAdvertisementAllowed;
        this.tvisAllowed = tvisAllowed;
    }

    /** No injections; linear ads and TVIS allowed. */
    public static AdInjectSchedule emptyAdInjectSchedule() {
        return new AdInjectSchedule(new ArrayList<>(), true, true);
    }

    public List<AdInjection> getAdInjections() {
        return adInjections;
    }

    public boolean getLinearAdvertisementAllowed() {
        return linearAdvertisementAllowed;
    }

    public boolean getTvisAllowed() {
        return tvisAllowed;
    }
}
