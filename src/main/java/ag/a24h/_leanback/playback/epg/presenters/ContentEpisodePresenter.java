/*
 * Binds episode Content, unwrapped from a DataObjectAdapter.DataView, into a tile with season and
 * series lines, a 16:9 cover loaded through Glide and a watch progress bar. Watch history comes
 * from ContentManger first and falls back to the first entry of the content's own histories; the
 * chosen record is stored on both the content and the holder. The holder remembers the last bound
 * content and history, so rebinding the same episode with an unchanged watch percentage returns
 * early.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.tools.ContentManger;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentEpisodePresenter extends Presenter {
    final private static String TAG = ContentEpisodePresenter.class.getSimpleName();

    /**
     * Keeps the content and history from the last bind; onBindViewHolder compares them to decide
     * whether to skip.
     */
    static public class ContentEpisodeViewHolder extends ViewHolder {

        protected Content data;
        protected History history;

        public ContentEpisodeViewHolder(View view) {
            super(view);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        android.view.View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_episode, parent, false);
        return new ContentEpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        ContentEpisodeViewHolder holder = (ContentEpisodeViewHolder) viewHolder;

        Content content = (Content) ((DataObjectAdapter.DataView) item).object;

        History h = ContentManger.getHistory(content.getId());

        // The early return needs all of these: a previous bind, the same id, a ContentManger
        // history now, a stored history, and equal percentages; e.g. rebinding id 42 at 30% after
        // a bind at 30% skips, while 35% redraws.
        if (holder.data != null && holder.data.getId() == content.getId() && h != null &&
                holder.history != null && h.watchPercentage == holder.history.watchPercentage ) {
            Log.i(TAG, "watchPercentage: skip");
            return;
        }
        holder.data = content;

        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        TextView nameView = viewHolder.view.findViewById(R.id.name);
        TextView episodeView = viewHolder.view.findViewById(R.id.episode);

        String e_s = "";

        // Season 2 and series 5 give the season_n text, a newline, then the series_n text; a zero
        // value drops its line, and both zero leave the text empty.
        if(content.season>0) {
            e_s = imageView.getContext().getString(R.string.season_n, content.season);
        }

        if(content.series>0) {
            if(!e_s.isEmpty()) e_s += "\n";
            e_s += imageView.getContext().getString(R.string.series_n, content.series);
        }

        episodeView.setText(e_s);


        String imageUrl = content.getCover16x9();
        // Falls back to the parent's 16:9 cover. If both are empty, nothing is loaded and the
        // image view is cleared.
        if (imageUrl.isEmpty() && content.getParent()!=null) imageUrl = content.getParent().getCover16x9();


        if (!imageUrl.isEmpty()) {

            final int itemW = GlobalVar.scaleVal(134);
            final int itemH = GlobalVar.scaleVal(79);

            // Asks for an image resized to the scaled 134x79 tile size through query parameters
            // appended to the URL.
            imageUrl += String.format("?w=%d&h=%d&resize=true",itemW, itemH );

            Log.i(TAG, "Show poster img: " + imageUrl);

            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(imageView);
        } else {
            Glide.with(imageView.getContext()).clear(imageView);
        }


        FrameLayout progress = viewHolder.view.findViewById(R.id.progress);
        FrameLayout progress_value = viewHolder.view.findViewById(R.id.progress_value);

        // The first stored history is only a fallback; a ContentManger record overrides it just
        // below.
        if(content.histories!=null && content.histories.length>0)
            content.history = content.histories[0];

        if (h !=null) {
            content.history = h;
            Log.i(TAG, "history: " + content.getId());
        }
        holder.history = content.history;

        if(content.history!=null) {

            Log.i(TAG, "watchPercentage: " + content.history.watchPercentage+" width: "+progress.getWidth());

            // 118 units make a full bar: e.g. 50% gives 59.0, which is then scaled and rounded to
            // pixels.
            int width = Math.round(GlobalVar.scaleVal(( (content.history.watchPercentage * 118) / 100.0f)));
            progress.setVisibility(View.VISIBLE);

            Log.i(TAG, "width: "+width);

            ViewGroup.LayoutParams params = progress_value.getLayoutParams();
            params.width = width;
            progress_value.setLayoutParams(params);
        }else{
            progress.setVisibility(View.GONE);
        }


        nameView.setText(content.name);

        // Replaces any focus listener left on a recycled view with one that does nothing.
        viewHolder.view.setOnFocusChangeListener((v, focused) -> {
        });
        // The border drawable is chosen from the image's focus at bind time only; nothing in this
        // presenter updates it later.
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
