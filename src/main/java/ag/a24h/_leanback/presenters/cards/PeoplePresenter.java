/*
 * Binds a cast-member card. It expects a DataObjectAdapter.DataView wrapping a People entry. A
 * resized photo loads through Glide, and the person's name and role fill two text views. The
 * border is chosen from the image's current focus state at bind time.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.People;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PeoplePresenter extends Presenter {
    private static final String TAG = PeoplePresenter.class.getName();


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_people, parent, false);
        return new Presenter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(
            final Presenter.ViewHolder viewHolder, Object o) {

        // The item must be a DataView whose object is a People; any other type fails with a
        // ClassCastException.
        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) o;
        People people =(People) dataView.object;

        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        Log.i(TAG, "Id: " + people.id + " role: " + people.role + " name: " + people.person.name + " role: " + people.role);
        String img = people.person.getImage("");
        // An empty image string clears the photo, so a recycled card does not show the previous
        // person's face.
        if(!img.isEmpty()){
            // Width and height are scaled from 112, then appended as query parameters. If
            // scaleVal(112) gave 168, the URL would gain "?w=168&h=168&resize=true".
            int w =  (int)GlobalVar.scaleVal(112);
            int h =  (int)GlobalVar.scaleVal(112);
            img += String.format("?w=%d&h=%d&resize=true",w,h);
            Log.i(TAG, "Show poster img: " + img);
            Glide.with(imageView.getContext()).asBitmap().load(img).into(imageView);
        } else {
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }
        TextView name = viewHolder.view.findViewById(R.id.name);
        name.setText(people.person.name);
        TextView textView = viewHolder.view.findViewById(R.id.description);
        textView.setText(people.role);

        // The border is picked only once, at bind time, from whether the image is focused then.
        // Nothing here updates it when focus later changes.
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal));

    }


    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

}
