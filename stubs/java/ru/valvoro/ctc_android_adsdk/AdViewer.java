/*
 * Stand-in for the VAST / instream ad viewer of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk;

import java.util.List;

import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings;

/** Shows nothing: playAd returns at once and the ad has no duration. */
public class AdViewer {
    /** The listener of the viewer's view events. */
    public interface AdViewListener {
    }

    /** A VAST ad from its URL. */
    public AdViewer(ComplexSettings settings, String vastUrl) {
    }

    /** An instream ad of an ad network page. */
    public AdViewer(ComplexSettings settings, String pageId, String category, List<String> params) {
    }

    public void setAdViewListener(AdViewListener listener) {
    }

    public void playAd() {
    }

    public long getAdDuration() {
        return 0L;
    }

    public void cancel() {
    }
}
