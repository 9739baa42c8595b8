/*
 * Renders one avatar choice as a round picture in a Leanback row. Binding accepts a bare Avatar or
 * a DataObjectAdapter.DataView wrapping one. An avatar with id 0 becomes an invisible slot that
 * cannot take focus. Any other avatar has its src loaded by Picasso and gets a border that follows
 * focus through a listener calling focus.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Avatar;
import ag.common.data.DataObjectAdapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarPresenter extends Presenter {
    private static final String TAG = AvatarPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_avatar, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Uses the textLabel colour as the border while focused and a transparent one otherwise. The
     * cast means R.id.image must be a CircleImageView in presenter_avatar.
     */
    private void focus(boolean hasFocus, View view){
        CircleImageView image = view.findViewById( R.id.image);
        if( hasFocus ){
            image.setBorderColor( image.getResources().getColor(R.color.textLabel));
        }
        else{
            image.setBorderColor( image.getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        Avatar avatar;
        // Any item that is neither an Avatar nor a DataView fails the cast with a
        // ClassCastException.
        if( item instanceof Avatar ){
            avatar = (Avatar) item;
        }
        else {
            avatar = (Avatar) ((DataObjectAdapter.DataView)item).object;
        }
        View view = holder.view;
        ImageView image = view.findViewById(R.id.image);
        // INVISIBLE rather than GONE keeps the slot's space in the row. Clearing the drawable
        // stops a recycled view from showing an earlier picture.
        if( avatar.id == 0 ){
            view.setFocusable( false );
            view.setVisibility(View.INVISIBLE);
            image.setVisibility(View.INVISIBLE);
            image.setImageDrawable(null);
        }
        else {
            view.setFocusable( true );
            image.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            view.setOnFocusChangeListener((v, hasFocus)->focus(hasFocus,view));
            // Applies the border for the current focus state at once, because the listener only
            // reacts to later changes.
            focus(view.isFocused(), view);
            String url = avatar.src;
            Log.i(TAG, "profile img:" + url );
            Picasso.get().load(url).into(image);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {

    }
}
