/*
 * Renders Channel items as rows with a name, a number, dark and light logos, favourite and lock
 * icons, and colors that depend on focus, access and whether the row is the channel
 * ChannelList.getCurrent() returns. onBindViewHolder loads both logos with Picasso, wires the
 * long-click and focus listeners, and calls update(), which holds all the state-dependent styling.
 * The same update is also handed to the CommonViewHolder through setSelfUpdate. Colors are cached
 * in fields when a holder is created and are shared by all rows.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class EpgChannelPresenter extends CommonPresenter {
    /**
     * Resource colors loaded in onCreateViewHolder: select_color marks unfocused rows without
     * access, text_live the current channel, and text_color both the focused background and normal
     * text.
     */
    private int select_color;
    private int text_color_focus;
    private int text_color;
    private static final String TAG = "EpgCategoriesPresenter";
    private int text_live;

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_epg_channel, parent, false);
        select_color = view.getResources().getColor(R.color.select_color);
        text_color = view.getResources().getColor(R.color.epg_text_color);
        text_color_focus = view.getResources().getColor(R.color.epg_text_focus);
        text_live = view.getResources().getColor(R.color.epg_text_live);
        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, final Object item) {
        try {
            final Channel channel = (Channel) item;
            final View view = holder.view;

            // A long press publishes a channel_click_long action with the channel id through
            // GlobalVar and consumes the event.
            view.setOnLongClickListener(v -> {
                GlobalVar.GlobalVars().action("channel_click_long", channel.getId());
                return true;
            });

            view.setOnFocusChangeListener((view1, hasFocus) -> {
                update(view1, channel, hasFocus);
            });

            ((TextView) view.findViewById(R.id.cnlName)).setText(channel.name);
            ImageView vImage = view.findViewById(R.id.vImage);
            final ImageView vImageWhite = view.findViewById(R.id.vImageWhite);

            // With no icon, the light image is stored into channel.icon, so the model object
            // itself is changed; logos load only when this leaves it non-null.
            if (channel.icon == null) channel.icon = channel.getLight();

            if (channel.icon != null) {
                String url = channel.getDark();
                // Both logos request a scaled 147x95 size through the w, h and resize query
                // parameters appended to the URL.
                int width = GlobalVar.scaleVal(147);
                int height = GlobalVar.scaleVal(95);

                url += "?w=" + width + "&h=" + height + "&resize=true";
                // The dark logo fills vImage and the light one fills vImageWhite; update() shows
                // only one of them, the light one while focused.
                Picasso.get().load(url).into(vImage);
                Log.i(TAG, "channel:" + channel.name);
                url = channel.getLight();
                url += "?w=" + width + "&h=" + height + "&resize=true";
                Picasso.get().load(url).noFade().into(vImageWhite);
                Log.i(TAG, "getDark img:" + url);
                Log.i(TAG, "channel:" + channel.name);
            } else {
                // Clearing both images keeps a recycled row from showing another channel's logo.
                vImage.setImageDrawable(null);
                vImageWhite.setImageDrawable(null);
            }

            TextView numView = view.findViewById(R.id.cnlNumberView);
            // Channels with num 0 or below get an empty number text.
            if (numView != null)  numView.setText(channel.num > 0? String.valueOf(channel.num) : "");

            update(view, channel, view.isFocused());
            ((CommonViewHolder)holder).setSelfUpdate(() -> {
                update(view, channel, view.isFocused());
            });
        } catch (IllegalStateException e) {
            // An IllegalStateException anywhere in binding, such as from a Picasso call, is
            // printed and leaves the row partly bound.
            e.printStackTrace();
        }
    }



    /**
     * Styles one row from its focus, the current channel and channel.access(). Focused: light
     * logo, text_color background (text_live for the current channel), focus text color, and lock
     * shown only without access. Unfocused: dark logo, transparent background, and text in
     * text_live for the current channel, text_color with access, or select_color without access,
     * with lock2 shown in that last case.
     */
    private void update(View view, Channel channel, boolean hasFocus) {
        ImageView lock = view.findViewById(R.id.lock);
        ImageView lock2 = view.findViewById(R.id.lock2);
        ImageView fovOn = view.findViewById(R.id.fav_on);
        ImageView favOf = view.findViewById(R.id.fav_off);
        TextView textView = view.findViewById(R.id.cnlName);
        textView.setSelected(hasFocus);

        TextView numView = view.findViewById(R.id.cnlNumberView);
        if (channel.num != 0 && numView != null) numView.setVisibility(View.VISIBLE);
        if (channel.num == 0 && numView != null) numView.setVisibility(View.GONE);

        // When there is no current channel the id counts as 0, so only a row whose own id is 0
        // matches it.
        long curChannel = ChannelList.getCurrent() == null? 0 : ChannelList.getCurrent().id;

        ImageView vImage = view.findViewById(R.id.vImage);
        ImageView vImageWhite = view.findViewById(R.id.vImageWhite);

        if (Channel.isFav(channel)) {
            // Favourite icons follow view.isFocused() rather than hasFocus: fav_off shows while
            // focused, fav_on otherwise, and both hide for non-favourites.
            fovOn.setVisibility(view.isFocused()? View.GONE : View.VISIBLE);
            favOf.setVisibility(view.isFocused()? View.VISIBLE : View.GONE);
        } else {
            fovOn.setVisibility(View.GONE);
            favOf.setVisibility(View.GONE);
        }

        if (view.isFocused()) {
            vImage.setVisibility(View.GONE);
            vImageWhite.setVisibility(View.VISIBLE);

            view.setBackgroundColor(text_color);
            textView.setTextColor(text_color_focus);
            if (numView != null) numView.setTextColor(text_color_focus);

            if (curChannel == channel.id) {
                textView.setTextColor(text_color_focus);
                if (numView != null) numView.setTextColor(text_color_focus);
                view.setBackgroundColor(text_live);
            }
            if (channel.access()) {
                lock.setVisibility(View.GONE);
                lock2.setVisibility(View.GONE);
            } else {
                lock.setVisibility(View.VISIBLE);
                lock2.setVisibility(View.GONE);
            }

        } else {
            vImage.setVisibility(View.VISIBLE);
            vImageWhite.setVisibility(View.GONE);

            // Color.alpha(0) is 0, a fully transparent color.
            view.setBackgroundColor(Color.alpha(0));

            if (curChannel == channel.id) {
                textView.setTextColor(text_live);
                if (numView != null) numView.setTextColor(text_live);
                lock.setVisibility(View.GONE);
                lock2.setVisibility(View.GONE);
            }
            else if (channel.access()) {
                textView.setTextColor(text_color);
                if (numView != null) numView.setTextColor(text_color);
                lock.setVisibility(View.GONE);
                lock2.setVisibility(View.GONE);
            } else {
                textView.setTextColor(select_color);
                if (numView != null) numView.setTextColor(select_color);
                lock.setVisibility(View.GONE);
                lock2.setVisibility(View.VISIBLE);
            }
    }
}

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    	
    }

}
