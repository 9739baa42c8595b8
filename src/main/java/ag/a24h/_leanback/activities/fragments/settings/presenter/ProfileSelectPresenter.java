/*
 * Binds a ProfileSelect entry to a row with its name and a round icon, colouring the name with
 * label_select when isSelect() is true. Ids -2 and -1 show fixed drawables with a border. Other
 * profiles fetch their icon through DownloadBitmapTask and then Picasso, using the fetched bitmap
 * as Picasso's error fallback, or clear the image when there is no URL. At the end the view's own
 * tag holds the profile id.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.property.ProfileSelect;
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

public class ProfileSelectPresenter extends Presenter {
    private static final String TAG = "SettingsSelectPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_profile_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        ProfileSelect select = (ProfileSelect) item;
        View view = holder.view;
        TextView text = ((TextView)view.findViewById( R.id.name));
        text.setText( select.name );
        // The colour is set on every bind because recycled views keep the previous colour.
        text.setTextColor( holder.view.getResources().getColor( select.isSelect() ? R.color.label_select : R.color.focusing_label_focus));

        String url = select.icon;
        String url1 = select.icon;
        Log.i(TAG, "profile img:" + url1 );

        CircleImageView image = view.findViewById( R.id.igView );
        // Remember which entry this view now shows, so a late icon download for an earlier entry is ignored.
        image.setTag( R.id.igView, select );
        // Cancelling the pending Picasso request keeps an earlier binding's load from landing on
        // this image.
        Picasso.get().cancelRequest( image );
        // negative ids mark the service items (choose, registration)
        switch ( select.profile.id ) {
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
                // A zero border for real profiles undoes any border left by a service entry the
                // view showed before.
                image.setBorderWidth(0);
                if( url != null && !url.isEmpty() ) {
                    Log.i(TAG, "profile img:" + url1);
                    new DownloadBitmapTask(null, (b) -> {
                        // The reference comparison against the tag is what discards stale results.
                        // A null getResources() also skips the update.
                        if (image.getResources() != null && image.getTag( R.id.igView ) == select) {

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

        // An autoboxed Integer is set as the view's plain tag, separate from the keyed tag on the
        // image. For the choose item it is -2.
        view.setTag( select.profile.id );
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {

    }

}
