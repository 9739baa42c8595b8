/*
 * Binds a Promotion as a branded image button in a leanback row. The item is either a Promotion or
 * a DataView wrapping one. Promotions with a negative id become invisible, unfocusable
 * placeholders; others load an unfocused and a focused icon sized by query parameters. Unbinding
 * clears both images and hides the view, so every bind must set visibility and focus again.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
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

import static ag.common.tools.GlobalVar.scaleVal;

public class BrandedButtonPresenter extends Presenter {
    private static final String TAG = BrandedButtonPresenter.class.getSimpleName();


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_branded_button, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Object item) {
        // With metrics events on, each bound DataView is reported as "show_data" with its id.
        if (Metrics.showEvents())
            if (item instanceof DataObjectAdapter.DataView) {
                DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            }
        Promotion promotion = (item instanceof DataObjectAdapter.DataView) ? (Promotion) ((DataObjectAdapter.DataView) item).object : (Promotion) item;
        ImageView image = holder.view.findViewById(R.id.image);
        ImageView imageFocus = holder.view.findViewById(R.id.image_focus);
        Log.i(TAG, "promoStandart:" + promotion.name);

        // A placeholder keeps its slot in the row but cannot be seen or focused, and no image is
        // loaded for it.
        if (promotion.getId() < 0) {// id = -1 hide
            Log.i(TAG, "Hide:" + promotion.getId());
            image.setBackground(null);
            image.setBackgroundColor(holder.view.getContext().getResources().getColor(R.color.transparent));
            holder.view.setVisibility(View.INVISIBLE);
            holder.view.setFocusable(false);
            image.setBackground(holder.view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
            return;
        }
        Log.i(TAG, "Show:" + promotion.getId());
        // Restored here because unbinding or an earlier placeholder bind left the view hidden and
        // unfocusable.
        holder.view.setFocusable(true);
        holder.view.setVisibility(View.VISIBLE);
        if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
            // Only the first card gets the 88-unit left inset that lines the row up with its
            // header.
            if (data.position == 0)
                holder.view.setPadding(scaleVal(88), 0, 0, 0);
            else
                holder.view.setPadding(0, 0, 0, 0);
        }
        String url_image = (promotion.unfocusedBtnIcon != null) ? promotion.unfocusedBtnIcon.getValue() : null;
        // Sizes go into the URL in scaled pixels, for example "?w=" + scaleVal(214) + "&h=" +
        // scaleVal(122).
        int wImg = scaleVal(214);//107*2;
        int hImg = scaleVal(122);//61*2;
        if (url_image != null) {
            url_image +="?w=" + wImg + "&h=" + hImg;
            Glide.with(image.getContext())
                    .asBitmap()
                    .load(url_image)
                    .into(image);
        }

        String focusImg = (promotion.focusedBtnIcon != null) ? promotion.focusedBtnIcon.getValue() : null;

        if (focusImg != null) {
            focusImg +="?w=" + wImg + "&h=" + hImg;
            Log.i(TAG, "Focus Show poster img: " + focusImg);
            Glide.with(image.getContext()).asBitmap().load(focusImg).into(imageFocus);
        }
        holder.view.setOnFocusChangeListener((v, hasFocus)
                -> {
            // The focused icon's alpha animates to 1 on focus and back to 0 on blur over 300 ms.
            imageFocus.animate().alpha(hasFocus?1f:0f).setDuration(300).start();
        });

    }


    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        ((ImageView) holder.view.findViewById(R.id.image)).setImageDrawable(null);
        holder.view.setVisibility(View.INVISIBLE);
        ImageView focusImg =  holder.view.findViewById(R.id.image_focus);
        focusImg.setImageDrawable(null);
        // Reset to 0 so a reused view starts with the focused icon hidden until it gains focus.
        focusImg.setAlpha(0f);

        holder.view.setFocusable(false);
    }

}
