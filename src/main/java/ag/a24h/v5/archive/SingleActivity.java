package ag.a24h.v5.archive;

import ag.a24h.R;

import android.view.View;

/**
 * Archive video with one episode: title, description and a play button (a video with more
 * episodes gets the episode rows of MultiActivity).
 */
public class SingleActivity extends MultiActivity {

    @Override
    protected void init() {
        if (video.episodes.length > 1) {
            super.init();
            return;
        }
        findViewById(R.id.productList).setVisibility(View.GONE);
        View play = findViewById(R.id.btnPlay);
        play.setOnClickListener(v -> play(video.episodes.length > 0 ? video.episodes[0].id : episodeId));
        play.requestFocus();
    }
}
