/*
 * Stand-in for the ad URL bracket-parameter resolver of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.ad;

import java.util.Collections;
import java.util.Map;

/** Fills nothing: URLs come back as given and there are no parameters. */
public class AdBracketsResolver {
    public AdBracketsResolver(Map<String, String> bracketParams) {
    }

    public String prepareUrl(String url) {
        return url;
    }

    public void setFrameTimestamp(long timestamp) {
    }

    public Map<String, String> getParamsFormAdEngine() {
        return Collections.emptyMap();
    }
}
