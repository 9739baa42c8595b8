/*
 * Binds promotions into vertical poster cards of a Leanback row, loads each poster with Picasso
 * and makes a click run the promotion's destination. An item may be a bare Promotion or one
 * wrapped in a DataObjectAdapter.DataView. When it is wrapped, bind reports a "show_data" action
 * if Metrics.showEvents() allows it, and the row's showFirst flag sets a left inset on the first
 * card. onUnbindViewHolder hides the image and drops focus, so onBindViewHolder restores both
 * before filling a real card.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CollectionVerticalPresenter extends Presenter {
    private static final String TAG = CollectionVerticalPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_promo_vertical, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {

        Promotion promotion;
        // A wrapped item carries the Promotion in data.object, and any other item is cast straight
        // to Promotion, so an item of another type fails the cast.
        if (item instanceof DataObjectAdapter.DataView) {
            final DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
            promotion = (Promotion) data.object;
            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }
            Log.i(TAG, "Show poster id" + data.id);
        } else {
            promotion = (Promotion) item;
        }

        final ImageView imageView = viewHolder.view.findViewById(R.id.image);

        // A negative id marks a placeholder slot. INVISIBLE keeps its space in the row, turning
        // focus off lets D-pad navigation skip it, and the early return leaves the image unloaded.
        if (promotion.getId() < 0) {
            imageView.setVisibility(View.GONE);
            viewHolder.view.setVisibility(View.INVISIBLE);
            viewHolder.view.setFocusable(false);
            return;
        }

        // Holders are recycled and may still be hidden from a placeholder bind or from
        // onUnbindViewHolder, so card visibility, focus and image visibility are restored here.
        viewHolder.view.setVisibility(View.VISIBLE);
        viewHolder.view.setFocusable(true);
        imageView.setVisibility(View.VISIBLE);

        if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
            int position = data.position;
            if (data.getBaseRow() != null) {
                if (data.getBaseRow().getShowFirst()) {
                    // With showFirst on, position 0 gets a left padding of scaleVal(88) and every
                    // other position gets 0, which resets padding a recycled holder may still
                    // carry from an earlier first-position bind.
                    if (position == 0) {
                        viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                    } else viewHolder.view.setPadding(0, 0, 0, 0);
                }
            }
        }

        String url = promotion.getImage("");
        int w = GlobalVar.scaleVal(312);
        int h = GlobalVar.scaleVal(588);
        // The size is sent as query parameters on the cover URL, scaleVal(312) wide by
        // scaleVal(588) high with resize=true, and these are appended after '?'.
        final String finalImg = url + String.format("?w=%d&h=%d&resize=true", w, h);

        Log.i(TAG, "Show poster img: collection " + finalImg);
        // noFade() puts the bitmap in place without a fade-in, and the callback only logs the URL
        // when the load fails.
        Picasso.get()
                .load(finalImg)
                .noFade()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.i(TAG, "error: " + finalImg);
                    }
                });

        // The listener captures this bind's promotion, so a recycled card always opens the item it
        // currently shows, through HomeAtvFragment.self.
        viewHolder.view.setOnClickListener(view ->
                promotion.destination.run(HomeAtvFragment.self));
    }

    /**
     * Only the image visibility and focus are reset here. Card visibility is left as it is until
     * the next bind sets it.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        imageView.setVisibility(View.GONE);
        viewHolder.view.setFocusable(false);
    }

}
