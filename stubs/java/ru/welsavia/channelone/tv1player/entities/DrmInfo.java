/*
 * Stand-in for the DRM description of a stream of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.entities;

public class DrmInfo {
    private final String drmScheme;
    private final String drmLicenseUrl;
    private final String[] drmKeyRequestProperties;

    public DrmInfo(String drmScheme, String drmLicenseUrl, String[] drmKeyRequestProperties) {
        this.drmScheme = drmScheme;
        this.drmLicenseUrl = drmLicenseUrl;
        this.drmKeyRequestProperties = drmKeyRequestProperties;
    }

    public String getDrmScheme() {
        return drmScheme;
    }

    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    public String[] getDrmKeyRequestProperties() {
        return drmKeyRequestProperties;
    }
}
