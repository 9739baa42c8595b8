/*
 * Playback content kinds with ids 1 to 5, plus a static current kind that defaults to live and is
 * announced through a "playback_object_type" action whenever it is set.
 */
package ag.a24h._leanback.playback.utils;

import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;

public enum PlaybackObjectType {
    live(1),
    trailer(2),
    vod(3),
    ad(4),
    pack_shot(5);
    private static PlaybackObjectType playbackObjectType = live;
    private final int id;

    PlaybackObjectType(int id) {
        this.id = id;
    }
    public static PlaybackObjectType getPlaybackObjectType() {
        return playbackObjectType;
    }
    public static boolean isPauseAvailable() {
        // Pause is blocked only for live content on a current channel whose archivedDays is 0.
        return getPlaybackObjectType() != live || ChannelList.getCurrent() == null || ChannelList.getCurrent().archivedDays != 0;
    }

    public static void setPlaybackObjectType(PlaybackObjectType playbackObjectType) {
        PlaybackObjectType.playbackObjectType = playbackObjectType;
        GlobalVar.GlobalVars().action("playback_object_type", playbackObjectType.index());
    }

    public int index() {
        return id;
    }
}
