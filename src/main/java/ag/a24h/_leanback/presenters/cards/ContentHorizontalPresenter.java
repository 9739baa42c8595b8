/*
 * Binds Content items wrapped in DataObjectAdapter.DataView into 16:9 horizontal cards loaded with
 * Glide, and ignores items of any other type. Content that is empty or has a negative id becomes
 * an invisible, non-focusable slot with a transparent background and a hidden border. For a real
 * card, the row's showFirst flag decides the first-card inset; otherwise the row grid's selected
 * position defines a page of five, and cards before that page are hidden by alpha while the page's
 * cards fade in. Each real bind also passes the content id to the row's update(), and unbind
 * blanks the holder.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentHorizontalPresenter extends Presenter {
    private static final String TAG = ContentHorizontalPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_content_horizontal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {

        if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;

            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }

            Content content = (Content) data.object;

            final ImageView imageView = viewHolder.view.findViewById(R.id.image);

            // The placeholder slot is wiped (drawable, background and border) so that a recycled
            // holder shows nothing from its last item. The normal border drawable is then put back
            // on the image so that a later real bind starts from the unfocused look.
            if (content.empty || content.getId() < 0) {
                imageView.setBackground(null);
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(imageView.getContext().getResources().getColor(R.color.transparent));
                viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
                viewHolder.view.setVisibility(View.INVISIBLE);
                viewHolder.view.setFocusable(false);
                imageView.setBackground(imageView.getContext().getResources().getDrawable(R.drawable.home_border_normal));
                viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
                return;
            }

            // Focus and visibility are restored here because a placeholder bind or
            // onUnbindViewHolder may have turned them off on this recycled holder.
            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);

            int position = data.position;
            if (data.getBaseRow() != null) {
                if (data.getBaseRow().getShowFirst()) {
                    if (position == 0) {
                        viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                    } else viewHolder.view.setPadding(0, 0, 0, 0);
                } else {
                    if (data.getBaseRow().getVerticalGridView() != null) {
                        int position2 = data.getBaseRow().getVerticalGridView().getSelectedPosition();
                        // first position of the selected page of 5 items
                        int current = position2 - (position2 % 5);
                        {
                            // Example: with selected position 12, current is 10. Positions below
                            // 10 get alpha 0 directly. Positions 10 to 14 animate to 1 over 300
                            // ms, but only when their alpha differs. Positions 15 and higher jump
                            // to 1 without animation.
                            float alpha = position < current ? 0 : 1;
                            // Any RuntimeException from the alpha changes is printed, and binding
                            // goes on to the row update and the image load.
                            try {
                                if (alpha == 1) {
                                    if (position < (current + 5)) {
                                        if (viewHolder.view.getAlpha() != alpha)
                                            viewHolder.view.animate().setDuration(300).alpha(alpha).start();
                                    } else viewHolder.view.setAlpha(alpha);
                                } else if (alpha != viewHolder.view.getAlpha()) viewHolder.view.setAlpha(alpha);

                                Log.i(TAG, " position: " + position + " current position:  " + current + " alpha: " + alpha);

                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (data.getBaseRow() != null) {
                // This runs on every real bind, with the id of the content now shown in this card.
                data.getBaseRow().update(content.getId());
            }

            String img = content.getCover16x9();
            // No load is started for an empty cover; any earlier load on the view is cleared
            // instead.
            if (!img.isEmpty()) {
                int w = GlobalVar.scaleVal(214);
                int h = GlobalVar.scaleVal(122);
                String img_final = img + String.format("?w=%d&h=%d&resize=true", w, h);
                Log.i(TAG, "Show poster img: " + img_final);
                Glide.with(imageView.getContext())
                        .asBitmap()
                        .load(img_final)
                        .into(imageView);
            } else {
                Glide.with(imageView.getContext()).clear(imageView);
            }

            // The border is chosen from the image's focus state at bind time: the focus drawable
            // if the image is focused, otherwise the normal one.
            imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(
                    imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal
            ));

        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // The holder is cleared to the same blank, invisible, non-focusable state as a placeholder
        // bind, so the next onBindViewHolder must turn focus and visibility back on.
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusable(false);
        imageView.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
        viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
    }

}
