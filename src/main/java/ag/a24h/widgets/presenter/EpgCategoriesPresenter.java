/*
 * Binds Categorie items into leanback rows that show a name and an icon, and recolors both when a
 * row gains or loses focus. Colors are read from resources each time a holder is created and kept
 * in instance fields, so focus() and the bind code use whatever the latest onCreateViewHolder
 * loaded. Binding installs a focus listener that calls focus(), then starts a Picasso load whose
 * success callback tints the icon to match the row's focus at that moment.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.tools.WinTools;

import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class EpgCategoriesPresenter extends Presenter {
    private static final String TAG = "EpgCategoriesPresenter";

    /**
     * Color ints cached from resources in onCreateViewHolder and shared by every row this
     * presenter binds.
     */
    private int text_color;
    private int text_color_focus;
    private int menu_bg;
    private int menu_bg_focus;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.holder_v4_epg_category, parent, false);
        text_color = view.getResources().getColor(R.color.epg_category_text);
        text_color_focus = view.getResources().getColor(R.color.epg_category_text_focus);
        menu_bg = view.getResources().getColor(R.color.menu_bg);
        menu_bg_focus = view.getResources().getColor(R.color.epg_bg_focus);

        // Unfocused rows get a transparent background: this replaces the menu_bg value read above,
        // so focus(false) clears the row color.
        menu_bg = view.getResources().getColor(R.color.transparent);

        return new ViewHolder(view);
    }

    /**
     * Applies the focused or unfocused text color, background and icon color matrix to one row;
     * the icon tint is skipped while no drawable is loaded, and the load callback applies it
     * later.
     */
    private void focus(boolean focus, View view) {
        ImageView imageView = view.findViewById(R.id.catImage);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(focus? WinTools.colorMatrixFocus2 : WinTools.colorMatrix);
        TextView textView = view.findViewById(R.id.name);
        if (focus) {
            textView.setTextColor(text_color_focus);
            view.setBackgroundColor(menu_bg_focus);
        } else {
            textView.setTextColor(text_color);
            view.setBackgroundColor(menu_bg);
        }

        if (imageView != null && imageView.getDrawable() != null)
            imageView.getDrawable().setColorFilter(colorFilter);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Categorie mCategory = (Categorie) item;
        final View view = viewHolder.view;
        view.setOnFocusChangeListener((v, hasFocus) -> {
            focus(hasFocus, view);
        });

        ((TextView)view.findViewById(R.id.name)).setText(mCategory.name);

        TextView txtView = view.findViewById(R.id.name);


        view.setTag(String.valueOf(mCategory.id));
        final ImageView imageView = view.findViewById(R.id.catImage);
        // A missing tag reads as an empty string; text and image are refreshed unless the stored
        // tag equals the category's icon field, while the tag written below is the getImage() URL.
        String thisTag = imageView.getTag() == null? "" : (String) imageView.getTag();

        if (thisTag == null || !thisTag.equals(mCategory.icon)) {
            txtView.setText(mCategory.name);
            txtView.setTextColor(text_color);

            String url = mCategory.getImage();
            imageView.setTag(url);
            Log.i(TAG, "img:" + url);
            try {
                Picasso.get().load(url).noFade().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        ColorMatrixColorFilter mColorFilter = new ColorMatrixColorFilter(WinTools.colorMatrix);
                        // Focus may have changed while the image loaded, so the tint is picked
                        // from the row's focus state when the load finishes.
                        if (view.isFocused()) mColorFilter = new ColorMatrixColorFilter(WinTools.colorMatrixFocus2);
                        if (imageView.getDrawable() != null) imageView.getDrawable().setColorFilter(mColorFilter);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.i(TAG, "error load:" + url);
                    }
                });
            } catch (IllegalStateException e) {
                // An IllegalStateException from the Picasso call is printed, and the row keeps its
                // text with no new icon.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
