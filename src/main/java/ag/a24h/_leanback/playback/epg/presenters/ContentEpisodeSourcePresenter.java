/*
 * Binds episode Content into a source-list tile showing season and series on one line, a 16:9
 * cover via Glide and a watch progress bar 252 units wide at 100%. The holder keeps the bound
 * content, its history and the last drawn percentage in persent, so update() can later redraw just
 * the bar from ContentManger's current history without a full rebind. Unlike
 * ContentEpisodePresenter, every bind redraws, and the fallback history is the last entry of the
 * content's histories.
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

public class ContentEpisodeSourcePresenter extends Presenter {
    final private static String TAG = ContentEpisodeSourcePresenter.class.getSimpleName();

    static public class ContentEpisodeViewHolder extends ViewHolder {

        protected Content data;
        protected History history;
        /**
         * Percentage last drawn; update() compares against it, and onBindViewHolder sets it
         * whenever it draws a bar.
         */
        protected int persent = 0;

        public ContentEpisodeViewHolder(View view) {
            super(view);
        }

        /**
         * Re-reads the history of the bound content and resizes the progress fill when its
         * percentage changed; before any bind, or when ContentManger has no record, it does
         * nothing.
         */
        public void update() {
            final ContentEpisodeViewHolder holder = this;
            History h = data == null ? null : ContentManger.getHistory(data.getId());

            if (data== null || h == null ) return;

            // A repeat call with the same percentage returns early; the first call after a bind
            // that had no history always redraws, because holder.history is still null then.
            if ( holder.history != null && h.watchPercentage == persent ) {
                Log.i(TAG, "watchPercentage: skip!: " + h.watchPercentage);
                return;
            }

            Log.i(TAG, "watchPercentage: > new: " + h.watchPercentage);
            // persent is the value the next update() compares against.
            persent = h.watchPercentage;
            holder.history = h;
            data.history = h;


            FrameLayout progress = view.findViewById(R.id.progress);
            Log.i(TAG, "watchPercentage: " + data.history.watchPercentage+" width: "+progress.getWidth());

            // 252 units make a full bar: e.g. 40% gives 100.8, which is then scaled and rounded to
            // pixels.
            int width = Math.round(GlobalVar.scaleVal(((data.history.watchPercentage * 252) / 100.0f)));
            progress.setVisibility(View.VISIBLE);

            Log.i(TAG, "width: "+width);
            FrameLayout progress_value = holder.view.findViewById(R.id.progress_value);
            // The cast needs the fill's parent to be a FrameLayout, whose children carry
            // FrameLayout.LayoutParams; the bind path uses the plain ViewGroup type instead.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)progress_value.getLayoutParams();
            params.width = width;
            progress_value.setLayoutParams(params);


        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        android.view.View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_episode_source, parent, false);
        return new ContentEpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        ContentEpisodeViewHolder holder = (ContentEpisodeViewHolder) viewHolder;

        Content content = (Content) ((DataObjectAdapter.DataView) item).object;

        History h = ContentManger.getHistory(content.getId());

        // update() reads this field, so it always works on the most recently bound content.
        holder.data = content;

        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        TextView nameView = viewHolder.view.findViewById(R.id.name);

        String e_s = "";

        if(content.season>0) {
            e_s = imageView.getContext().getString(R.string.season_n, content.season);
        }

        if(content.series>0) {
            // Season 2 and series 5 give the season_n text, " • ", then the series_n text on one
            // line.
            if(!e_s.isEmpty()) e_s += " • ";
            e_s += imageView.getContext().getString(R.string.series_n, content.series);
        }

        nameView.setText(e_s);
        
        String imageUrl = content.getCover16x9();
        if (imageUrl.isEmpty() && content.getParent()!=null) imageUrl = content.getParent().getCover16x9();

        if (!imageUrl.isEmpty()) {

            final int itemW = GlobalVar.scaleVal(134);
            final int itemH = GlobalVar.scaleVal(79);

            imageUrl += String.format("?w=%d&h=%d&resize=true",itemW, itemH );

            Log.i(TAG, "Show poster img: " + imageUrl);

            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(imageView);
        } else {
            // Also drops the drawable so a recycled tile shows no earlier cover.
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }


        FrameLayout progress = viewHolder.view.findViewById(R.id.progress);
        FrameLayout progress_value = viewHolder.view.findViewById(R.id.progress_value);

        // Takes the last stored history as the fallback, where ContentEpisodePresenter takes the
        // first; a ContentManger record still overrides it.
        if(content.histories!=null && content.histories.length>0)
            content.history = content.histories[content.histories.length-1];

        if (h !=null) {
            content.history = h;
            Log.i(TAG, "history: " + content.getId());
        }
        holder.history = content.history;

        if(content.history!=null) {

            Log.i(TAG, "watchPercentage: " + content.history.watchPercentage+" width: "+progress.getWidth());
            holder.persent = content.history.watchPercentage;

            int width = Math.round(GlobalVar.scaleVal(((content.history.watchPercentage * 252) / 100.0f)));
            progress.setVisibility(View.VISIBLE);

            Log.i(TAG, "width: "+width);

            ViewGroup.LayoutParams params = progress_value.getLayoutParams();
            params.width = width;
            progress_value.setLayoutParams(params);
        }else{
            // With no history the bar is hidden and persent keeps its earlier value.
            progress.setVisibility(View.GONE);
        }


        // The border drawable is chosen from the image's focus at bind time only.
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
