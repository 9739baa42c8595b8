/*
 * Stand-in for the ad URL mustache-parameter resolver of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.ad;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.welsavia.channelone.tv1player.epg.EpgProvider;

/** Fills nothing: URLs and parameter lists come back as given and there are no parameters. */
public class AdMustacheResolver {
    public AdMustacheResolver(EpgProvider epgProvider, Map<String, String> mustacheParams) {
    }

    public String prepareUrl(String url, String randomUInt) {
        return url;
    }

    public List<String> prepareParamsList(List<String> params, String randomUInt) {
        return params;
    }

    public Map<String, String> getParamsFormAdEngine(String randomUInt) {
        return Collections.emptyMap();
    }
}
