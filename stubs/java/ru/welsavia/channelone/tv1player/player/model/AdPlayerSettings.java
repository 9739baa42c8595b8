/*
 * Stand-in for the ad player settings of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player.model;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour;

public class AdPlayerSettings {
    public boolean isMidrollSkippable() {
        return true;
    }

    public boolean isUseMultiVast() {
        return false;
    }

    /** Called with the clicked ad URL; null: nothing is done. */
    public Function1<String, Unit> getOnURLClick() {
        return null;
    }

    public MidrollSlotDurationBehaviour getMidrollSlotDurationBehaviour() {
        return MidrollSlotDurationBehaviour.END_SLOT;
    }
}
