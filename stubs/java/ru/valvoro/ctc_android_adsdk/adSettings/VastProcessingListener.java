/*
 * Stand-in for the VAST processing listener of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

import ru.valvoro.models.Ad;

public interface VastProcessingListener {
    void startPlayingAd(Ad.InLine ad, String vastSessionId);

    void endPlayingAd(Ad.InLine ad, String vastSessionId);

    void gotWrapperAd(Ad.Wrapper ad, String vastSessionId);

    void gotErrorWhileUnwrap(Ad.Wrapper ad, Throwable error, String vastSessionId);

    void gotNoBannerWhileUnwrap(Ad.Wrapper ad, String vastSessionId);

    void endProcessingAd(Ad.InLine ad, String vastSessionId);
}
