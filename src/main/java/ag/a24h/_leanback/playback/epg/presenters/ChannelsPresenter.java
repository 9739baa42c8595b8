/*
 * Binds ChannelList items into channel tiles with a title, an optional number prefix, an overlay
 * state icon, an HD badge and the channel logo, and wires long-click and focus behaviour. Each
 * bind and each focus change goes through focus(), which highlights the tile whose id matches the
 * current channel and, unless the channel_color resource is set, swaps the normal and focus logos
 * to match the view's focus. A long click is reported as a "channel_click_long" action carrying
 * the channel id.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class ChannelsPresenter extends Presenter {
    final private static String TAG = ChannelsPresenter.class.getCanonicalName();
    protected static ChannelsPresenter current = null;

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_epg_channel, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Shows the bg view only on the tile of the current channel, and on none when there is no
     * current channel. The logo swap runs after sec milliseconds and reads hasFocus() at that
     * moment, so after quick focus moves each tile ends with the logo for its final focus state.
     */
    private void focus(final View v, final ChannelList channel, final int sec) {
        final ImageView imageView = v.findViewById(R.id.image);
        final ImageView imageViewFocus = v.findViewById(R.id.image_focus);
        final View bgView = v.findViewById(R.id.bg);
        final ChannelList channelCurrent = ChannelList.getCurrent();
        bgView.setVisibility(channelCurrent != null && (channel.getId() == channelCurrent.getId()) ? View.VISIBLE : View.GONE);
        if (!bgView.getContext().getResources().getBoolean(R.bool.channel_color)) {
            // A Handler built with no arguments posts to the Looper of the thread that called
            // focus(), here the thread running the bind or focus callback.
            new Handler().postDelayed(() -> {
                boolean focused = v.hasFocus();
                imageView.setVisibility(focused ? View.GONE : View.VISIBLE);
                imageViewFocus.setVisibility(focused ? View.VISIBLE : View.GONE);
            }, sec);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final ImageView imageView;
        final ImageView imageViewFocus;
        final TextView titleView;

        try {
            imageView = viewHolder.view.findViewById(R.id.image);
            imageViewFocus = viewHolder.view.findViewById(R.id.image_focus);
            titleView = viewHolder.view.findViewById(R.id.title);
            final ChannelList channel = (ChannelList) item;
            Log.i(TAG, "ChannelList: " + channel.getId());
            final View view = viewHolder.view;

            // setClipToOutline needs API 21, so on older devices the logo background is left
            // unclipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                FrameLayout imageBg = view.findViewById(R.id.imageBg);
                imageBg.setClipToOutline(true);
            }
            view.setOnLongClickListener(v -> {
                GlobalVar.GlobalVars().action("channel_click_long", channel.getId());
                return true;
            });

            ImageView stateImg = view.findViewById(R.id.state);
            ImageScale icon = Resources.get(channel.overlay());
            // A null from Resources.get means the channel has no overlay icon, and the state image
            // is removed from the layout.
            if (icon == null)
                stateImg.setVisibility(View.GONE);
            else {
                stateImg.setVisibility(View.VISIBLE);
                Picasso.get().load(icon.getUrl(50, 50)).noFade().into(stateImg);
            }
            String title = channel.name;
            // With show_channel_number on and num 7, "Name" becomes "7. Name"; a num of 0 or less
            // leaves the bare name.
            if (view.getResources().getBoolean(R.bool.show_channel_number) && channel.num > 0) {

                title = channel.num + ". " + channel.name;
            }
            titleView.setText(title);

            Context context = imageView.getContext();
            // With channel_color set the tile uses one logo; otherwise it loads separate normal
            // and focus logos, which focus() toggles.
            if (context.getResources().getBoolean(R.bool.channel_color))
                channel.image(imageView, 120, 68);
            else
                channel.imageFocus(imageView, imageViewFocus, 120, 68);

//HD
            View hd = view.findViewById(R.id.hd);
            hd.setVisibility(channel.isHd ? View.VISIBLE : View.GONE);

            // A delay of 0 sets the initial state at bind time; later focus changes use 300 ms.
            focus(view, channel, 0);
            view.setOnFocusChangeListener((v, focused) -> {
                focus(v, channel, 300);
            });

        } catch (IllegalStateException e) {
            // An IllegalStateException skips every bind step after the one that threw.
            e.printStackTrace();
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        View view = viewHolder.view;
        // Clears the current-channel highlight so a recycled tile does not keep it until its next
        // bind.
        view.findViewById(R.id.bg).setVisibility(View.GONE);
        if (current == this)
            current = null;

    }

}
