/*
 * Binds watch-history entries wrapped in DataObjectAdapter.DataView into cards with a progress bar
 * and a preview image, and ignores other item types. The progress bar width comes from
 * watchPercentage. The image is a screenshot when the entry has one, and otherwise a cover chosen
 * by falling back from the content to its parent and from 16:9 to 2:3. Without a screenshot, the
 * cover is requested from both Glide and Picasso into the same view. With a screenshot, a Picasso
 * Target and a direct Picasso load both fetch it, and the Target falls back to the cover on
 * failure. Unbind hides the image and card, and bind restores them.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.History;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class HistoryPresenter extends Presenter {
    private static final String TAG = HistoryPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {

        if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;

            if (Metrics.showEvents()) {
                GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
            }

            History history = (History) dataView.object;

            int position = dataView.position;

            // With showFirst on, position 0 gets a scaleVal(88) left inset and every other
            // position gets 0, so recycled holders lose a stale inset.
            if (dataView.getBaseRow() != null) {
                if (dataView.getBaseRow().getShowFirst()) {
                    if (position == 0) {
                        viewHolder.view.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                    } else viewHolder.view.setPadding(0, 0, 0, 0);
                }
            }

            final ImageView imageView = viewHolder.view.findViewById(R.id.image);

            Log.i(TAG, "channels: > position " + dataView.position + " id: " + history);

            // These undo onUnbindViewHolder, which hides the image and card and turns touch-mode
            // focus on. While the card is bound, touch-mode focus stays off.
            imageView.setVisibility(View.VISIBLE);
            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);
            viewHolder.view.setFocusableInTouchMode(false);

            FrameLayout progress = viewHolder.view.findViewById(R.id.progress_value);
            // The full bar is 154 before scaling. For example, watchPercentage 50 gives
            // round(scaleVal(77.0)), and 100 gives the full scaled width.
            int width = Math.round(GlobalVar.scaleVal(154 * history.watchPercentage / 100f));

            Log.i(TAG, "width: " + width);

            ViewGroup.LayoutParams params = progress.getLayoutParams();
            params.width = width;
            progress.setLayoutParams(params);

            // The URL stays empty when content is null or every source below is empty.
            String url = "";

            if (history.content != null) {

                // The fallback order is the content's 16:9 cover at 152x86, then the parent's 16:9
                // cover at its default size, then the content's 2:3 cover at 152x86, then the
                // parent's 2:3 cover at 152x86.
                url = history.content.getCover16x9(152, 86);
                if (url.isEmpty()) {
                    if (history.content.getParent() != null) {
                        url = history.content.getParent().getCover16x9();
                        Log.i(TAG, "data.content.getParent() - ok");
                    } else {
                        Log.i(TAG, "data.content.getParent() - empty");
                    }

                    if (url.isEmpty()) {
                        url = history.content.getCover2x3(152, 86);
                        if (url.isEmpty() && history.content.getParent() != null) {
                            url = history.content.getParent().getCover2x3(152, 86);
                        }
                    }
                }

                // Glide is used only when there is no screenshot, because the screenshot branch
                // below loads its own image.
                if (!url.isEmpty() && history.screenshot == null) {
                    Log.i(TAG, "Show screenshot img: " + url + " name: " + history.content.name);
                    Glide.with(imageView.getContext())
                            .asBitmap()
                            .load(url)
                            .into(imageView);
                }
            }

            String screenshot = history.screenshot;
            final String finalUrl = url;
            // Without a screenshot, the same cover URL is also requested through Picasso into the
            // same view, and nothing is loaded when the URL is empty.
            if (screenshot == null) {
                Log.i(TAG, "screenshot url:" + url);
                if (!url.isEmpty()) {
                    Picasso.get()
                            .load(url)
                            .into(imageView);
                }
            } else {
                Log.i(TAG, "screenshot1 url: " + screenshot);
                // When the screenshot loads, the Target wraps the bitmap in a BitmapDrawable. When
                // it fails, the Target loads the fallback cover URL instead.
                Picasso.get()
                        .load(screenshot)
                        .into(new Target() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                                imageView.setImageDrawable(bitmapDrawable);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                try {
                                    Picasso.get().load(finalUrl).into(imageView);
                                } catch (IllegalArgumentException e2) {
                                    e2.printStackTrace();
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });

                // The screenshot is also loaded directly into the view, with callbacks that do
                // nothing.
                Picasso.get().load(screenshot).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });

            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageView) viewHolder.view.findViewById(R.id.image)).setVisibility(View.GONE);
        viewHolder.view.setFocusable(false);
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusableInTouchMode(true);
    }

}
