/*
 * Binds Content items wrapped in DataObjectAdapter.DataView into 2:3 poster cards loaded with
 * Picasso, and ignores other item types. Content that is empty or has a negative id becomes an
 * invisible, non-focusable slot. For real cards, the row's showFirst flag decides the first-card
 * inset; otherwise the grid's selected position defines a page of seven whose cards before it are
 * hidden by alpha. Each real bind then passes the content id to the row's update(), and the
 * boolean resource content_crop chooses between crop and resize image URLs. The whole bind sits
 * inside a catch for IllegalArgumentException, and unbind only hides the border overlay.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ContentVerticalPresenter extends Presenter {
    private static final String TAG = ContentVerticalPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_vertical, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        try {
            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;

                if (Metrics.showEvents()) {
                    GlobalVar.GlobalVars().action("show_data", data.getId(), data);
                }

                Content content = (Content) ((DataObjectAdapter.DataView) item).object;
                Log.i(TAG, "content: id: " + content.getId());

                final ImageView imageView = viewHolder.view.findViewById(R.id.image);
                // The placeholder clears the image background, hides the border and makes the card
                // transparent, INVISIBLE and non-focusable, then returns before any image load.
                if (content.empty || content.getId() < 0) {
                    imageView.setBackground(null);
                    viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
                    viewHolder.view.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
                    viewHolder.view.setVisibility(View.INVISIBLE);
                    viewHolder.view.setFocusable(false);
                    return;
                }
                // Focus and visibility are turned back on here because a placeholder bind may have
                // switched them off on this recycled holder.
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
                            // first position of the selected page of 7 items
                            int current = position2 - (position2 % 7);
                            {
                                // Example: with selected position 9, current is 7. Positions below
                                // 7 get alpha 0. Positions 7 to 13 start a 300 ms animation to 1
                                // on every bind, even when alpha is already 1. Positions 14 and
                                // higher are set to 1 directly.
                                float alpha = position < current ? 0 : 1;
                                if (alpha == 1) {
                                    if (position < (current + 7))
                                        viewHolder.view.animate().setDuration(300).alpha(alpha).start();
                                    else viewHolder.view.setAlpha(alpha);
                                } else if (alpha != viewHolder.view.getAlpha()) {
                                    viewHolder.view.setAlpha(alpha);
                                }

                                Log.i(TAG, " position: " + position + " current position:  " + current + " alpha: " + alpha);
                            }
                        }
                    }
                }
                if (data.getBaseRow() != null) {
                    // This runs on every real bind, with the id of the content now shown.
                    data.getBaseRow().update(content.getId());
                }

                String url = content.getCover2x3();
                if (!url.isEmpty()) {
                    int w = GlobalVar.scaleVal(152);
                    int h = GlobalVar.scaleVal(212);
                    String img_final = url;
                    // The flag is read through WinTools.getContext() rather than the holder's
                    // context. Both choices request scaleVal(152) by scaleVal(212), and the flag
                    // only switches crop=true for resize=true.
                    boolean crop = WinTools.getContext().getResources().getBoolean(R.bool.content_crop);
                    if (crop) {
                        img_final += String.format("?w=%d&h=%d&crop=true", w, h);
                    } else {
                        img_final += String.format("?w=%d&h=%d&resize=true", w, h);
                    }
                    Log.i(TAG, "Show poster img: " + img_final + " name: " + content.name);
                    final String finalImg = img_final;
                    // With an empty cover, no load starts. A failed load only logs the URL, and
                    // the image view keeps whatever Picasso leaves in it.
                    Picasso.get().load(img_final).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.i(TAG, "error poster: " + finalImg);
                        }
                    });
                }

                imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(
                        imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal
                ));
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from any step is printed, and the card keeps whatever
            // state binding had reached.
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Only the border overlay is hidden. Visibility, focus and alpha stay as they were until
        // the next bind sets them.
        viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
    }
}
