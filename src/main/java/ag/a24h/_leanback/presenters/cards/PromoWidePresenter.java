/*
 * Binds wide promotion banners from DataView items wrapping a Promotion. Each bind can report a
 * "show_data" event and tells the owning row which promotion id it shows. A negative id turns the
 * card into an invisible, unfocusable spacer. Otherwise the card becomes clickable, runs the
 * promotion's destination against HomeAtvFragment.self, and loads the "wide" image through Glide.
 * Unbinding clears the image and hides the card.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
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

public class PromoWidePresenter extends Presenter {
    private static final String TAG = PromoWidePresenter.class.getName();


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_promo_wide, parent, false);
        return new Presenter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(
            final Presenter.ViewHolder viewHolder, Object o) {
        if (!(o instanceof DataObjectAdapter.DataView)) return;
        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)o;
        // The "show_data" action fires only when Metrics.showEvents() allows it, and it runs
        // before the placeholder check, so spacers are reported too.
        if(Metrics.showEvents()) GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
        Promotion promotion =(Promotion) dataView.object;

        // The row update runs for negative ids as well, because it comes before the hide branch.
        if(dataView.getBaseRow()!=null) dataView.getBaseRow().update(promotion.getId());

        final ImageView imageView = viewHolder.view.findViewById(R.id.image);

        Log.i(TAG,"promoStandart:"+promotion.name);

        // A negative id is a spacer. The view becomes INVISIBLE rather than GONE so it keeps its
        // layout space, and it is unfocusable so D-pad navigation skips it.
        if(promotion.getId()<0){

            Log.i(TAG,"Hide:"+promotion.getId());
            imageView.setBackground(null);
            imageView.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
            viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
            viewHolder.view.setVisibility(View.INVISIBLE);
            viewHolder.view.setFocusable(false);
            imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable( R.drawable.home_border_normal));
            return;
        }
        Log.i(TAG,"Show:"+promotion.getId());

        viewHolder.view.setFocusable(true);
        viewHolder.view.setVisibility(View.VISIBLE);
        // Only the first card in a row (position 0) gets a scaled left inset of 88. Other cards
        // reset padding to zero, which undoes the inset on a recycled view.
        if(dataView.position==0){
            viewHolder.view.setPadding(GlobalVar.scaleVal(88),0,0,0);
        }else{
            viewHolder.view.setPadding(0,0,0,0);
        }
        // The click runs the promotion's destination with the shared HomeAtvFragment.self
        // instance. This listener replaces any listener from a previous bind.
        viewHolder.view.setOnClickListener((v)->{
            promotion.destination.run(HomeAtvFragment.self);
        });

        // A null or empty "wide" image clears the view. Otherwise it requests the scaled 816 by
        // 256 size as w and h parameters, without resize=true.
        String collection = promotion.getImage("wide");
        if(collection == null || collection.isEmpty())
            imageView.setImageDrawable(null);
        else {
            int w = (int)GlobalVar.scaleVal(816);
            int h = (int)GlobalVar.scaleVal(256);
            collection += String.format("?w=%d&h=%d",w,h);
            Log.i(TAG, "promo url: " + collection);
            Glide.with(imageView.getContext()).asBitmap().load(collection).into(imageView);
        }
    }


    /**
     * Leaves the card invisible and unfocusable until onBindViewHolder makes it visible and
     * focusable again.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ImageView imageView = (ImageView)viewHolder.view.findViewById(R.id.image);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusable(false);
    }
}
