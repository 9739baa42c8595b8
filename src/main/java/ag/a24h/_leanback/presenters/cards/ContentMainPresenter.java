/*
 * Binds Content items wrapped in DataObjectAdapter.DataView into the main detail card. The card
 * shows a 16:9 cover loaded with Glide, an age badge, a name and a short description, and for
 * episodes a series number and a play icon. Content that is empty or has a negative id becomes an
 * invisible, non-focusable slot. Besides filling views, each real bind writes the last entry of
 * content.histories into content.history, so binding changes the shared model object. Unbind
 * clears the image and hides the card until the next bind restores it.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentMainPresenter extends Presenter {
    private static final String TAG = ContentMainPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_content_main, parent, false);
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

            // A placeholder returns before any text or image is set, so its views keep whatever a
            // previous bind left. They stay unseen because the card is INVISIBLE.
            if (content.empty || content.getId() < 0) {
                imageView.setBackground(null);
                viewHolder.view.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
                viewHolder.view.setVisibility(View.INVISIBLE);
                viewHolder.view.setFocusable(false);
                return;
            }

            viewHolder.view.setFocusable(true);
            viewHolder.view.setVisibility(View.VISIBLE);

            // setClipToOutline needs API 21 (Lollipop). It clips the cover's frame to its outline,
            // and older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                FrameLayout imageBg = viewHolder.view.findViewById(R.id.imageBg);
                imageBg.setClipToOutline(true);
            }

            String img = content.getCover16x9();
            // With an empty cover, no load starts. Otherwise the URL gets w=scaleVal(198),
            // h=scaleVal(120) and resize=true as query parameters.
            if (!img.isEmpty()) {
                int w = GlobalVar.scaleVal(198);
                int h = GlobalVar.scaleVal(120);
                String img_final = img + String.format("?w=%d&h=%d&resize=true", w, h);
                Log.i(TAG, "Show poster img: " + img_final);
                Glide.with(imageView.getContext())
                        .asBitmap()
                        .load(img_final)
                        .into(imageView);
            }

            TextView age = viewHolder.view.findViewById(R.id.age);

            // The age text is always set through the age_title string resource, and the badge is
            // shown only for a positive age. For example, age 16 is shown and age 0 is hidden.
            age.setText(viewHolder.view.getResources().getString(R.string.age_title, String.valueOf(content.age)));
            age.setVisibility(content.age <= 0 ? View.GONE : View.VISIBLE);

            ImageView play = viewHolder.view.findViewById(R.id.iconPlay);

            ((TextView) viewHolder.view.findViewById(R.id.name)).setText(content.name);
            ((TextView) viewHolder.view.findViewById(R.id.description)).setText(content.shortDescription);

            TextView number = viewHolder.view.findViewById(R.id.number);
            // Only content_type "episode" shows the number and the play icon, and a null type
            // takes the else branch because equals is called on the literal. An episode with
            // series 0 or less shows the number view with empty text.
            if ("episode".equals(content.content_type)) {
                if (content.series > 0)
                    number.setText(String.valueOf(content.series));
                else number.setText("");
                number.setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);
            } else {
                ((ImageView) viewHolder.view.findViewById(R.id.iconPlay)).setVisibility(View.GONE);
                number.setVisibility(View.GONE);
            }

            imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(
                    imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal
            ));

            // If histories is null or empty, history is left unchanged. Otherwise it is set to the
            // last element, for example index 2 of a three-entry array.
            if (content.histories != null && content.histories.length > 0) {
                content.history = content.histories[content.histories.length - 1];
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // The cover drawable is dropped and the normal border is put back, so a recycled holder
        // does not show the previous cover while its next bind loads.
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusable(false);
        imageView.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
    }

}
