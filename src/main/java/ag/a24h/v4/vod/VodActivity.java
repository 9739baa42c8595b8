package ag.a24h.v4.vod;

import ag.a24h.v5.archive.MultiActivity;

/**
 * Video page opened by a "video" destination (extras "video", "episode_id"); the same screen as
 * the archive video with episodes.
 */
public class VodActivity extends MultiActivity {
}
