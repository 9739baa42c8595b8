/*
 * Stand-in for the EPG provider of the current program and ads of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.epg;

import java.util.List;

import ru.welsavia.channelone.tv1player.api.entries.AdPositionEntry;
import ru.welsavia.channelone.tv1player.epg.model.Program;

public interface EpgProvider {
    /** Null when the EPG has no ad data. */
    List<AdPositionEntry> getCurrentAd();

    /** Null when unknown. */
    Program getCurrentProgram();

    /** Null when the EPG has no TVIS URL. */
    String getCurrentTvisUrl();
}
