/*
 * Binds a full-width promotion background card from a DataView holding a
 * RowSetsDetail.Row.PromotionBackground. A high-priority Picasso load fills the backdrop at
 * 1280x720. A Glide load fills the graphic title at its own scaled size. Two buttons, Play and
 * More, send "play" and "open" through the GlobalVar action bus and mark themselves through the
 * R.id.hiriimage tag. Key and focus listeners on the buttons drive "brand_back" and "select_left"
 * actions, and D-pad left moves focus from More to Play. A negative id hides the card as an
 * unfocusable spacer.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.RowSetsDetail;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

public class PromotionBackGroundPresenter extends Presenter {
    private static final String TAG = PromotionBackGroundPresenter.class.getName();


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_background, parent, false);
        return new Presenter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(
            final Presenter.ViewHolder viewHolder, Object o) {
        if (!(o instanceof DataObjectAdapter.DataView)) return;
        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)o;
        if(Metrics.showEvents()) GlobalVar.GlobalVars().action("show_data", dataView.getId(), dataView);
        RowSetsDetail.Row.PromotionBackground background = (RowSetsDetail.Row.PromotionBackground) dataView.object;


        final ImageView imageView = viewHolder.view.findViewById(R.id.image);
        TextView description = viewHolder.view.findViewById(R.id.description);

        // The backdrop loads only when background and its src are both present. Picasso is used
        // with noFade so it appears at once, and with HIGH priority so it is fetched ahead of
        // other queued images.
        if(background.background!=null && background.background.src!=null)
        {
            ImageView backgroundImageView = viewHolder.view.findViewById(R.id.image1);

            String image = background.background.getUrl(1280,720);
            Picasso.get()
                    .load(image)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .into(backgroundImageView);

        }
        Log.i(TAG,"promoStandart:"+background.name);

        // A negative id hides the card but keeps its layout space, and makes it unfocusable. The
        // return skips all button wiring, so a recycled view may keep listeners from an earlier
        // bind.
        if(background.getId()<0){

            Log.i(TAG,"Hide:"+background.getId());
            imageView.setBackground(null);
            imageView.setBackgroundColor(viewHolder.view.getContext().getResources().getColor(R.color.transparent));
            viewHolder.view.setVisibility(View.INVISIBLE);
            viewHolder.view.setFocusable(false);
            imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable( R.drawable.home_border_normal));
            return;
        }
        Log.i(TAG,"Show:"+background.getId());

        viewHolder.view.setVisibility(View.VISIBLE);

        // A missing graphicTitle yields an empty string. The size and image block below then runs
        // only when graphicTitle exists, and the image loads only for a non-empty value.
        String collection = background.graphicTitle == null  ? "" : background.graphicTitle.getValue();
        description.setText(background.description);

        Log.i(TAG, "Show poster img: collection " + collection);
        if (background.graphicTitle != null) {
            // The title image is sized directly from the model's tvWidthPT and tvHeightPT, scaled
            // through GlobalVar.scaleVal, before the image is loaded.
            imageView.getLayoutParams().width = (int)GlobalVar.scaleVal(background.graphicTitle.tvWidthPT);
            imageView.getLayoutParams().height = (int)GlobalVar.scaleVal(background.graphicTitle.tvHeightPT);
            if (collection != null && !collection.isEmpty()) {
                Glide.with(imageView.getContext()).asBitmap().load(collection).into(imageView);
            }
        }

        // On Play, D-pad left is consumed and raises "brand_back" with 0. Every other key falls
        // through to default handling.
        viewHolder.view.findViewById(R.id.btnPlay).setOnKeyListener((view2, keyCode, keyEvent) -> {
            if(keyEvent.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT) {
                GlobalVar.GlobalVars().action("brand_back", 0L );
                return true;
            }
            return false;
        });

        Button play = viewHolder.view.findViewById(R.id.btnPlay);
        Button more = viewHolder.view.findViewById(R.id.btnMore);

        // Play sends "play" with the item's id, then sets the hiriimage tag true on Play and false
        // on More, recording Play as the last button pressed.
        play.setOnClickListener((v)->{
            GlobalVar.GlobalVars().action("play", background.getId(), background );
            viewHolder.view.findViewById(R.id.btnPlay).setTag(R.id.hiriimage, true);
            viewHolder.view.findViewById(R.id.btnMore).setTag(R.id.hiriimage, false);
            Log.i(TAG, "More: "+viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
        });

        // More mirrors Play: it sends "open" and moves the hiriimage marker to More.
        more.setOnClickListener((v)->{
            GlobalVar.GlobalVars().action("open", background.getId(), background);
            viewHolder.view.findViewById(R.id.btnPlay).setTag(R.id.hiriimage, false);
            viewHolder.view.findViewById(R.id.btnMore).setTag(R.id.hiriimage, true);
            Log.i(TAG, "More: "+viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
        });

        // D-pad left on More moves focus to Play and consumes the key, so focus stays within the
        // card instead of leaving it.
        more.setOnKeyListener((view2, keyCode, keyEvent) -> {
            if(keyEvent.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT) {
                viewHolder.view.findViewById(R.id.btnPlay).requestFocus();
                return true;
            }
            return false;
        });

        // On each focus change, Play's left icon swaps between play_button and play_button_off,
        // bounded to a scaled 24 by 24. Gaining focus also sends "select_left" with 1 and clears
        // More's hiriimage tag.
        play.setOnFocusChangeListener((view, hasFocus) -> {
            Log.i(TAG, "btnPlay: "+ hasFocus);
            Drawable playBtnBackground = play.getResources().getDrawable(hasFocus ? R.drawable.play_button : R.drawable.play_button_off);
            playBtnBackground.setBounds( 0, 0, GlobalVar.scaleVal(24), GlobalVar.scaleVal(24) );
            play.setCompoundDrawablesWithIntrinsicBounds( playBtnBackground, null, null, null);
            if(hasFocus) {
                GlobalVar.GlobalVars().action("select_left", 1L );
                more.setTag(R.id.hiriimage, false);
                Log.i(TAG, "More: tag: "+viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage));
            }
        });

        // More reacts only to gaining focus. It sets its own hiriimage tag and sends "select_left"
        // with 0, the counterpart of Play's 1.
        more.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                more.setTag(R.id.hiriimage, true);
                Log.i(TAG, "More: tag: "+ viewHolder.view.findViewById(R.id.btnMore).getTag(R.id.hiriimage) );
                GlobalVar.GlobalVars().action("select_left", 0L );
            }
        });
    }


    /**
     * Clears the title image and hides the card. The backdrop and the button listeners stay in
     * place until the next bind replaces them.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ImageView imageView = (ImageView)viewHolder.view.findViewById(R.id.image);
        imageView.setImageDrawable(null);
        viewHolder.view.setVisibility(View.INVISIBLE);
        viewHolder.view.setFocusable(false);
    }
}
