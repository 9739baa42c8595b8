/*
 * Binds small promotion tiles from DataView items holding a Promotion. Each bind updates the
 * owning row with the promotion id and may report "show_data". A negative id makes the tile an
 * invisible, unfocusable spacer. Other tiles load an unfocused button icon through Glide, or show
 * a text name instead. A click logs a metric keyed by the tile's grid position, then runs the
 * promotion's destination.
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
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PromotionPresenter extends Presenter {
    private static final String TAG = PromotionPresenter.class.getName();


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_promo, parent, false);
        return new Presenter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(
            final Presenter.ViewHolder viewHolder, Object o) {
        if (!(o instanceof DataObjectAdapter.DataView)) return;
        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)o;
        Promotion promotion =(Promotion) dataView.object;

        // The row update and the "show_data" report both run before the spacer check, so hidden
        // tiles reach them too.
        if(dataView.getBaseRow()!=null) dataView.getBaseRow().update(promotion.getId());

        if(Metrics.showEvents())
            GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);

        final ImageView imageView = viewHolder.view.findViewById(R.id.image);
        TextView name = viewHolder.view.findViewById(R.id.name);

        Log.i(TAG,"promoStandart:"+promotion.name);

        // The name is cleared first so a recycled spacer shows no text from its earlier bind.
        // Visibility INVISIBLE keeps the slot's width.
        if(promotion.getId()<0){
            name.setText("");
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
        // Only the first tile (position 0) gets a scaled left inset of 88. Other tiles reset
        // padding to zero.
        if(dataView.position==0){
            viewHolder.view.setPadding(GlobalVar.scaleVal(88),0,0,0);
        }else{
            viewHolder.view.setPadding(0,0,0,0);
        }

        // Row and column are copied into locals so the click lambda captures the values from this
        // bind.
        int row = dataView.row;
        int col = dataView.position;

        // The icon is requested at 164 by 162. A null unfocusedBtnIcon gives an empty string
        // instead of null.
        String collection = promotion.unfocusedBtnIcon == null ? "" : promotion.unfocusedBtnIcon.getUrl(164,162);
        Log.i(TAG, "Show poster img: collection " + collection);
        // The name text is set only when collection is null or empty. It prefers shortDescription and falls
        // back to name when shortDescription is null or empty.
        if (collection != null && !collection.isEmpty())
            Glide.with(imageView.getContext()).load(collection).into(imageView);
        else
            name.setText(promotion.shortDescription==null || promotion.shortDescription.isEmpty() ? promotion.name : promotion.shortDescription );

        // The event name is built from the one-based column and the row. For col 2 and row 3,
        // sufix is "_3_3_" and the event is "promo_channel_3_3_click". The event is logged before
        // the destination runs.
        viewHolder.view.setOnClickListener((v)->{
            String sufix = "_" + (col+1)+"_"+row + "_";
            Metrics.event( "promo_channel" + sufix+"click",promotion.getId());
            promotion.destination.run(HomeAtvFragment.self);
        });
    }


    /**
     * Resets border, image, background, visibility, focusability and name text, so the tile starts
     * blank on its next bind.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        View view = viewHolder.view;
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        viewHolder.view.findViewById(R.id.border).setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusable(false);
        TextView name = view.findViewById(R.id.name);
        name.setText("");
    }
}
