/*
 * Binds Content, unwrapped from a DataObjectAdapter.DataView, into a playback tile: the poster is
 * loaded through Picasso at a scaled 272x154 size, the subtitle goes into the name view and the
 * name into the description view.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class ContentPlaybackPresenter extends Presenter {
    final private static String TAG = ContentPlaybackPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_playback, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        Content content = (Content) ((DataObjectAdapter.DataView) item).object;

        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        TextView nameView = viewHolder.view.findViewById(R.id.name);
        TextView descriptionView = viewHolder.view.findViewById(R.id.description);

        // Only the "poster" image is used. If it is empty, nothing is loaded and the image view
        // is cleared.
        String imageUrl = content.getImage("poster");


        if (!imageUrl.isEmpty()) {

            final int itemW = GlobalVar.scaleVal(272);
            final int itemH = GlobalVar.scaleVal(154);

            // Appends the scaled width and height as query parameters after a "?", so the poster
            // URL is expected to carry no query of its own.
            imageUrl += String.format("?w=%d&h=%d&resize=true",itemW, itemH );

            Log.i(TAG, "Show poster img: " + imageUrl);

            Picasso.get().load(imageUrl).noFade().into(imageView);

        } else {
            // Cancels any load still pending from the previous item so it cannot later fill this
            // recycled view, then clears the image.
            Picasso.get().cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }

        nameView.setText(content.subtitle);
        descriptionView.setText(content.name);

        // The border drawable is chosen from the image's focus at bind time only.
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
