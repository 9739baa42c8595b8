package ag.a24h.v4.vod;

import ag.a24h.v5.archive.SingleActivity;

/**
 * Video page opened by a "playVideo" destination (extras "video", "episode_id"); the same screen as
 * the archive video: a play button for one episode, the episode rows for more.
 */
public class VodActivity extends SingleActivity {
}
