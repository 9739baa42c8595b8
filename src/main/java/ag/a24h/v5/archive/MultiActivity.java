/*
 * Shows an archive video from the "video" extra, with its title (or its name when there is no
 * title) and its description, and finishes at once when the extra is missing. init() then lays out
 * the episodes, and subclasses can override it. A "play_episode" event from EpisodeFragment
 * reaches call(), and play() starts the player activity with the video and the episode id.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Archive video with several episodes (extras "video", "episode_id"): its title, description and
 * the episode rows (EpisodeFragment in productList). An episode plays in ActivityManager.playActivity.
 */
public class MultiActivity extends EventsActivity {
    private final static String TAG = MultiActivity.class.getSimpleName();

    protected Video video;
    protected long episodeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        video = (Video) getIntent().getSerializableExtra("video");
        // 0 stands for "no episode to preselect", which init checks.
        episodeId = getIntent().getLongExtra("episode_id", 0);
        if (video == null) {
            finish();
            // Returning here keeps init from running with a null video, and subclasses read
            // video.episodes there.
            return;
        }
        ((TextView) findViewById(R.id.title)).setText(video.title != null ? video.title : video.name);
        ((TextView) findViewById(R.id.description)).setText(video.description);
        Metrics.page("video", video.id);
        init();
    }

    protected void init() {
        findViewById(R.id.btnPlay).setVisibility(View.GONE);
        EpisodeFragment fragment = new EpisodeFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.productList, fragment)
                .commitAllowingStateLoss();
        // The fragment has no rows until the transaction has run and its view exists, so the
        // selection is posted to the container's queue instead of being called now.
        if (episodeId != 0)
            findViewById(R.id.productList).post(() -> fragment.select(episodeId));
    }

    protected void play(long episodeId) {
        // When no player activity is registered, play requests are ignored.
        if (ActivityManager.playActivity == null) return;
        Intent intent = new Intent(this, ActivityManager.playActivity);
        intent.putExtra("video", video);
        intent.putExtra("episode_id", episodeId);
        startActivityForResult(intent, 1);
    }

    @Override
    public void call(String event, long value, JObject obj) {
        super.call(event, value, obj);
        if ("play_episode".equals(event))
            play(value);
    }
}
