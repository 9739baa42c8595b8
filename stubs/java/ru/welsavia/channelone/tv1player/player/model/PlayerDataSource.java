/*
 * Stand-in for the description of what the player plays (stream, ads, restrictions, geo data) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.welsavia.channelone.tv1player.api.entries.AdInjectSchedule;
import ru.welsavia.channelone.tv1player.api.model.AdObject;
import ru.welsavia.channelone.tv1player.entities.DrmInfo;
import ru.welsavia.channelone.tv1player.util.PlaybackPosition;

/**
 * Every value is a default: an unnamed stream with no URL, no ads, no restrictions, no geo limits,
 * auto playback on. The nested types are named here; the callers only read their members.
 */
public class PlayerDataSource {
    public interface AdvertInjectionsRepository {
        AdInjectSchedule schedule();
    }

    public interface RestrictionsRepository {
    }

    public static class RestrictionsApiInfo {
        public long getRestrictionsRefreshPeriod() {
            return 0L;
        }

        public String getRestrictionsReplacementUrl() {
            return "";
        }
    }

    public static class GeoInfo {
        public String getCountry() {
            return "";
        }
    }

    public static class GeoBlockApiInfo {
        public List<String> getAllowedCountries() {
            return Collections.emptyList();
        }

        public List<String> getForbiddenCountries() {
            return Collections.emptyList();
        }

        /** Null: no replacement stream. */
        public String getGeoRestrictionsReplacementUrl() {
            return null;
        }
    }

    private final SourceInfo sourceInfo = new SourceInfo(VideoType.UNKNOWN, new StreamUrl(""), 0L, 0L, 0, null);

    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public String getTitle() {
        return "";
    }

    public int getVideoId() {
        return 0;
    }

    public PlaybackPosition getVideoPlaybackPosition() {
        return PlaybackPosition.getEmptyPlaybackPosition();
    }

    public boolean isAutoPlaybackMainVideo() {
        return true;
    }

    public boolean getNeedToShowProgressBar() {
        return true;
    }

    public boolean isPlayingInBackground() {
        return false;
    }

    /** Null: no DRM. */
    public DrmInfo getDrmInfo() {
        return null;
    }

    public LoadControlsProperties getLoadControlsProperties() {
        return LoadControlsProperties.createNoPropertiesLoadControl();
    }

    public Map<String, String> getMustacheParams() {
        return Collections.emptyMap();
    }

    public Map<String, String> getBracketParams() {
        return Collections.emptyMap();
    }

    public boolean isUsingAdInjections() {
        return false;
    }

    public long getAdScheduleRefreshPeriod() {
        return 60_000L;
    }

    /** Null: no schedule source. */
    public AdvertInjectionsRepository getAdvertInjectionsRepository() {
        return null;
    }

    public List<AdObject> getPreRollUrls() {
        return Collections.emptyList();
    }

    public List<AdObject> getMidRollUrls() {
        return Collections.emptyList();
    }

    public List<AdObject> getPauseRollUrls() {
        return Collections.emptyList();
    }

    public boolean getNeedToShowPreRollSlot() {
        return false;
    }

    public long getAdMidrollTimeout() {
        return 0L;
    }

    public long getPauseRollDelay() {
        return 0L;
    }

    public boolean isAdGoToWarningEnabled() {
        return false;
    }

    public boolean isEnableTnsHeartbeatDuringAds() {
        return false;
    }

    public boolean isValidRestrictionApiConfigData() {
        return false;
    }

    public RestrictionsApiInfo getRestrictionsApiInfo() {
        return new RestrictionsApiInfo();
    }

    /** Null: no restrictions source. */
    public RestrictionsRepository getRestrictionsRepository() {
        return null;
    }

    public GeoInfo getGeoInfo() {
        return new GeoInfo();
    }

    public GeoBlockApiInfo getGeoBlockApiInfo() {
        return new GeoBlockApiInfo();
    }

    public boolean getUseTvisModule() {
        return false;
    }

    public String getTvisServerUrl() {
        return "";
    }

    public int getTvisDisplayAtMaxGapSec() {
        return 0;
    }
}
