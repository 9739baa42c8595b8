/*
 * Builds a leanback list of a video's episodes with one ListRow per season and fills it from the
 * host activity's "video" extra when the view is created. A click on an episode card becomes a
 * "play_episode" action carrying the episode id and the episode itself. select(long) searches the
 * season adapters in order and moves the selection to the first match. setVideo and select do
 * nothing until onCreateView has created rows, so callers must wait for the view.
 */
package ag.a24h.v5.archive;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h.api.models.Video;
import ag.a24h.filters.TitlePresenter;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

/**
 * Episodes of the video of the host activity (extra "video"): one row per season, one card per
 * episode (its name). A click raises "play_episode" with the episode.
 */
public class EpisodeFragment extends AtvFragment {
    private final static String TAG = EpisodeFragment.class.getSimpleName();

    protected ArrayObjectAdapter rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        init();
        // rows exists only from here on, so setVideo and select return early before this point.
        rows = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rows);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Video.Episode) {
                Video.Episode episode = (Video.Episode) item;
                // The episode id travels as the value and the episode as the object;
                // MultiActivity.call plays the value.
                action("play_episode", episode.id, episode);
            }
        });
        Activity activity = getActivity();
        // The instanceof check also rejects a missing extra, because null is never an instance, so
        // the rows then stay empty.
        if (activity != null && activity.getIntent().getSerializableExtra("video") instanceof Video)
            setVideo((Video) activity.getIntent().getSerializableExtra("video"));
        return view;
    }

    public void setVideo(Video video) {
        if (rows == null || video == null) return;
        // Clearing first makes a second call replace the seasons rather than append to them.
        rows.clear();
        for (Video.Season season : video.seasons()) {
            DataObjectAdapter adapter = new DataObjectAdapter(new TitlePresenter());
            adapter.setData(season.episodes());
            // The header takes the season id as its id and the season number as its name, so
            // season 2 is headed "2".
            rows.add(new ListRow(new HeaderItem(season.getId(), String.valueOf(season.number)), adapter));
        }
    }

    public void select(Video.Episode episode) {
        if (episode != null) select(episode.id);
    }

    /**
     * Selects the episode of id in the row of its season.
     */
    public void select(long id) {
        if (rows == null) return;
        for (int i = 0; i < rows.size(); i++) {
            // The casts rely on setVideo, which adds only ListRows backed by a DataObjectAdapter.
            ListRow row = (ListRow) rows.get(i);
            int pos = ((DataObjectAdapter) row.getAdapter()).getPosition(id);
            if (pos >= 0) {
                // The selection moves to row i and then, through the task, to item pos inside it;
                // an id found in no row leaves the selection unchanged.
                setSelectedPosition(i, true, new ListRowPresenter.SelectItemViewHolderTask(pos));
                return;
            }
        }
    }
}
