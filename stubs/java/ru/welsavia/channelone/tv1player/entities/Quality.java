/*
 * Stand-in for a video quality choice of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.entities;

import java.util.Collections;
import java.util.List;

public final class Quality {
    public static final Quality Auto = new Quality();

    private Quality() {
    }

    /** Only Auto here. */
    public static List<Quality> getList() {
        return Collections.singletonList(Auto);
    }
}
