/*
 * Binds profile tiles. A Profiles entry with a null id becomes a hidden, unfocusable slot.
 * Otherwise the tile is shown, and a long press reports "profile_long_click" through the GlobalVar
 * action bus. The icon comes from a fixed drawable for the special ids "0", "-2" and "-1", or from
 * the profile's icon URL. Unbinding hides the image and drops focusability so empty slots stay
 * skipped.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ProfilesPresenter extends Presenter {
    private static final String TAG = ProfilesPresenter.class.getName();


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_profiles, parent, false);
        return new Presenter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(
            final Presenter.ViewHolder viewHolder, Object o) {

        Profiles profiles =(Profiles) o;

        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        // A null id marks a placeholder: it takes no space for the image and cannot receive focus.
        if(profiles.id == null){
            imageView.setVisibility(View.GONE);
            viewHolder.view.setFocusable(false);
        } else {
            // The listener is set only for real profiles, and returning true consumes the long
            // press. A recycled view that was bound to a real profile before keeps its old
            // listener if it is later bound to a null-id placeholder.
            viewHolder.view.setOnLongClickListener((v -> {
                GlobalVar.GlobalVars().action("profile_long_click", profiles.getId(), profiles );
                return true;
            }));
            imageView.setVisibility(View.VISIBLE);
            viewHolder.view.setFocusable(true);

            // These string ids select built-in drawables for the special tiles instead of loading
            // a remote icon.
            try {
                Glide.with(imageView.getContext()).clear(imageView);
            } catch (NoClassDefFoundError e) { e.printStackTrace(); }
            switch (profiles.getStrId()) {
                case "0":
                    imageView.setImageResource(R.drawable.add_profile);
                    break;
                case "-2":
                    imageView.setImageResource(R.drawable.selectsave);
                    break;
                case "-1":
                    imageView.setImageResource(R.drawable.select);
                    break;
                default:
                    // The null check on profiles.icon runs before isEmpty(), so a missing icon
                    // clears the image rather than throwing.
                    String img = profiles.icon;
                    if (profiles.icon == null || img.isEmpty()) {
                        imageView.setImageDrawable(null);
                    } else {
                        // The icon is requested at a scaled 200 by 200 with resize=true. If
                        // scaleVal(200) gave 300, the suffix would be "?w=300&h=300&resize=true".
                        int w = (int) GlobalVar.scaleVal(200);
                        int h = (int) GlobalVar.scaleVal(200);
                        img += String.format("?w=%d&h=%d&resize=true", w, h);
                        Log.i(TAG, "Show poster img: " + img);
                        try {
                            Glide.with(imageView.getContext()).asBitmap().load(img).into(imageView);
                        }catch (NoClassDefFoundError e) { e.printStackTrace(); }
                    }
                    break;
            }
        }
    }


    /**
     * Resets the tile to hidden and unfocusable, matching the placeholder state until the next
     * bind sets it again.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        View view = viewHolder.view;
        view.findViewById(R.id.image).setVisibility(View.GONE);
        viewHolder.view.setFocusable(false);
    }

}
