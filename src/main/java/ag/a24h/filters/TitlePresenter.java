/*
 * Leanback presenter that shows each item as one focusable, padded TextView holding a title chosen
 * by the item's type.
 */
package ag.a24h.filters;

import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * A line with the title of a filter or a video (MenuFragment), or the name of an episode (EpisodeFragment).
 */
public class TitlePresenter extends Presenter {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setPadding(24, 16, 24, 16);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        String title = null;
        // Filters and videos fall back to name when title is null. The checks run in order, so an
        // item matching more than one type takes the last matching title. An item of any other
        // type gets null, which the TextView shows as empty text.
        if (item instanceof Filter) title = ((Filter) item).title != null ? ((Filter) item).title : ((Filter) item).name;
        if (item instanceof Video) title = ((Video) item).title != null ? ((Video) item).title : ((Video) item).name;
        if (item instanceof Video.Episode) title = ((Video.Episode) item).name;
        ((TextView) viewHolder.view).setText(title);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
