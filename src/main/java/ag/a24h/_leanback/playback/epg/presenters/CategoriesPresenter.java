/*
 * Binds CategoryList items into inflated category rows: the name goes into the title and, when an
 * image scale exists, a 40x40 icon URL is loaded with Picasso; otherwise the icon is removed from
 * the layout. Binding makes the row focusable and visible and unbinding undoes both, so a recycled
 * row stays hidden and out of focus order until it is bound again.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.v3.CategoryList;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class CategoriesPresenter extends Presenter {
    final private static String TAG = CategoriesPresenter.class.getCanonicalName();

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        android.view.View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_epg_category, parent, false);
        return new ViewHolder(view);
    }
 
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        CategoryList category = (CategoryList) item;
        ImageView imageView = viewHolder.view.findViewById(R.id.logo);

        View view = viewHolder.view;
        view.setFocusable(true);
        view.setVisibility(View.VISIBLE);
        
        if (category.imageScale!=null) {
            String  img = category.imageScale.getUrl(40, 40);
            Log.i(TAG, "img: "+img);
            imageView.setVisibility(View.VISIBLE);
            Picasso.get().load(img).noFade().into(imageView);
        } else {
            // GONE rather than INVISIBLE, so the title takes over the space the icon would use.
            imageView.setVisibility(View.GONE);
        }
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(category.name);

    }
 
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        View view = viewHolder.view;
        view.setFocusable(false);
        view.setVisibility(View.INVISIBLE);
    }
}
