/*
 * Stand-in for the ad object (Modern VAST URL or Yandex instream) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.api.model;

import java.util.List;

public abstract class AdObject {
    private AdObject() {
    }

    public static final class Modern extends AdObject {
        private final String adServerUrl;

        public Modern(String adServerUrl) {
            this.adServerUrl = adServerUrl;
        }

        public String getAdServerUrl() {
            return adServerUrl;
        }
    }

    public static final class YandexInstream extends AdObject {
        private final String yandexAdsNetworkPageId;
        private final String yandexAdsNetworkCategory;
        private final List<String> yandexAdsNetworkParams;

        public YandexInstream(String pageId, String category, List<String> params) {
            this.yandexAdsNetworkPageId = pageId;
            this.yandexAdsNetworkCategory = category;
            this.yandexAdsNetworkParams = params;
        }

        public String getYandexAdsNetworkPageId() {
            return yandexAdsNetworkPageId;
        }

        public String getYandexAdsNetworkCategory() {
            return yandexAdsNetworkCategory;
        }

        public List<String> getYandexAdsNetworkParams() {
            return yandexAdsNetworkParams;
        }
    }
}
