/*
 * Binds a Profiles entry to a row with its name, an arrow and a round icon. Service entries with
 * profile ids -3, -2 and -1 get a fixed drawable and a focus-coloured border. Real profiles with
 * an icon URL have the picture fetched by DownloadBitmapTask, then loaded through Picasso with
 * that bitmap as the error fallback. The image carries the bound object as a keyed tag, so a late
 * download for an older binding is dropped. Gaining focus broadcasts "focus_item" and fades the
 * arrow out over 200 ms.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.data.DataObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfilePresenter extends Presenter {
    private static final String TAG = "SettingsSelectPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_profile, parent, false);
        return new ViewHolder(view);
    }

    private void focus(boolean hasFocus, View view, DataObject object){
        if( hasFocus ) GlobalVar.GlobalVars().action("focus_item", object.getId(), object );
        view.findViewById( R.id.arrow).animate().setDuration(200).alpha( hasFocus ? 0f : 1f).start();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        Profiles object = (Profiles) item;
        View view = holder.view;
        view.setOnFocusChangeListener((v, hasFocus)->focus(hasFocus,view, object));
        ((TextView)view.findViewById( R.id.name)).setText( object.name);
        focus(view.isFocused(), view, object);
        String url = object.icon;
        String url1 = object.icon;
        Log.i(TAG, "profile img:" + url1 );

        CircleImageView image = view.findViewById( R.id.igView );
        // The tag is stored under R.id.igView and compared by reference in the download callback.
        // Rebinding the view to another object makes the old callback skip its update.
        image.setTag( R.id.igView, object );
        // Stops any Picasso load started by an earlier binding, so it cannot overwrite this item's
        // picture.
        Picasso.get().cancelRequest( image );
        // negative ids mark the service items (add, choose, registration)
        switch ( object.profile.id ) {
            case -3:
                image.setImageResource( R.drawable.add_profile_small);
                image.setBorderWidth(GlobalVar.scaleVal(2) );
                image.setBorderColor( image.getResources().getColor(R.color.focusing_label_focus));
                break;
            case -2:
                image.setImageResource( R.drawable.select);
                image.setBorderWidth(GlobalVar.scaleVal(2) );
                image.setBorderColor( image.getResources().getColor(R.color.focusing_label_focus));
                break;
            case -1:
                image.setImageResource( R.drawable.add);
                image.setBorderWidth(GlobalVar.scaleVal(2) );
                image.setBorderColor( image.getResources().getColor(R.color.focusing_label_focus));
                break;
            default:
                // The border width is reset because a recycled view may still carry the border of
                // a service entry.
                image.setBorderWidth(0);
                if( url != null && !url.isEmpty() ) {
                    Log.i(TAG, "profile img:" + url1);
                    new DownloadBitmapTask(null, (b) -> {
                        if (image.getResources() != null && image.getTag( R.id.igView ) == object) {

                            // The bitmap from DownloadBitmapTask becomes Picasso's error drawable,
                            // so it stays on screen if Picasso's own load of the same URL fails.
                            BitmapDrawable d = new BitmapDrawable(image.getResources(), b);
                            Picasso.get().load( url1 ).
                                    error( d ).
                                    into(image);
                        }
                    }).execute( url );
                }
                else{
                    image.setImageDrawable(null);
                }

                break;
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Clears the selected state so it is not carried into the view's next binding.
        holder.view.setSelected(false);
    }

}
