/*
 * Binds a ChannelList as a channel card with a state overlay, an HD badge and a logo. For DataView
 * items it passes the channel to the owning BaseRow and sets opacity by row mode, much like the
 * category cards, with seven cards per line in the expanded grid. The channel_color resource flag
 * chooses how the logo is drawn: either as one image or as an unfocused/focused pair swapped on
 * focus.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import static ag.common.tools.GlobalVar.scaleVal;

public class ChannelListPresenter extends Presenter {
    private static final String TAG = "ag.a24h._leanback.presenters.cards.ChannelListPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_promo_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Object item) {
        ChannelList ch = (item instanceof DataObjectAdapter.DataView)? (ChannelList) ((DataObjectAdapter.DataView) item).object: (ChannelList) item;
         if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
            if (Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            if(data.getBaseRow() != null && ch != null)
                data.getBaseRow().update(ch.getId());// текущий канал запомним для этой строки
            int position = data.position;
            if(data.getBaseRow() != null) {
                //expand 1 line
                if (data.getBaseRow().getShowFirst()) {//для первой строки убираем затухание
                    if (position == 0)
                        holder.view.setPadding(scaleVal(88), 0, 0, 0);// padding для первого по гор
                    else
                        holder.view.setPadding(0, 0, 0, 0);
                    // Cards before the selected position drop to 0.25 alpha.
                    if (data.getBaseRow().getHorizontalGridView() != null)
                        holder.view.setAlpha(position < data.getBaseRow().getHorizontalGridView().getSelectedPosition() ? 0.25f : 1f);
                } else
                    // expand all rows
                    if (data.getBaseRow().getVerticalGridView() != null) {
                        int linePosition = data.getBaseRow().getVerticalGridView().getSelectedPosition();//выбранное видео
                        int lineStart = linePosition - (linePosition % 7); //первое видео в строке

                        // The position is shifted by three lines (21) before comparing. With
                        // selection 30 (lineStart 28), card 6 becomes 27 and is hidden, while card
                        // 7 becomes 28 and keeps its alpha.
                        position+=3*7;
                        // Cards above the selected line are hidden; the others are fully visible.
                        // строки выше выбранной скрываем
                        holder.view.setAlpha(position < lineStart ? 0f : 1f);
                    }
            }
        }

        if(ch != null){
            Resources.overlay((ImageView) holder.view.findViewById(R.id.state), ch.overlay());
            ImageView image = holder.view.findViewById(R.id.image);
            ImageView focusImg =  holder.view.findViewById(R.id.image_focus);
             ImageView hdImg = holder.view.findViewById(R.id.hd);
            hdImg.setVisibility( ch.isHd?View.VISIBLE:View.GONE);
            // With channel_color true, a single 152x86 image is loaded and no focus listener is
            // set. Otherwise both images load and focus swaps which one is visible.
            if(image.getContext().getResources().getBoolean(R.bool.channel_color))
                ch.image(image,  152, 86);
            else {
                ch.imageFocus(image, focusImg, 152, 86);
                holder.view.setOnFocusChangeListener((v, hasFocus) -> {
                    image.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                    focusImg.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                });
            }

        }


    }


    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }
}
