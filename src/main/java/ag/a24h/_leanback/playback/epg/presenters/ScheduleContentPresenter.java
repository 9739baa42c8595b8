/*
 * Binds a ScheduleContent, possibly wrapped in a DataView, to the shared
 * presenter_content_playback card. The name goes in the title, the air time and channel name in
 * the description, and the channel logo in the image. The channel is looked up by channel_id in
 * ChannelList. The focus listener set on bind swaps the image border and is cleared on unbind.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Card of a programme in a row (search results, catch-up rows): the channel logo, the programme
 * name and "day, time · channel". Uses the presenter_content_playback card.
 */
public class ScheduleContentPresenter extends Presenter {
    final private static String TAG = ScheduleContentPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.presenter_content_playback, parent, false);
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Object object = item instanceof DataObjectAdapter.DataView ? ((DataObjectAdapter.DataView) item).object : item;
        // Anything that is not a programme leaves the card as it was.
        if (!(object instanceof ScheduleContent)) return;
        ScheduleContent scheduleContent = (ScheduleContent) object;
        View view = viewHolder.view;

        ImageView imageView = view.findViewById(R.id.image);
        TextView nameView = view.findViewById(R.id.name);
        TextView descriptionView = view.findViewById(R.id.description);

        nameView.setText(scheduleContent.name());

        ChannelList channel = ChannelList.get(scheduleContent.channel_id);
        // Empty for timestamp 0; otherwise the day from the timestamp times 1000 and the clock
        // time from the timestamp minus TimeFunc.gmt(), times 1000.
        String time = scheduleContent.timestamp == 0 ? "" :
                TimeFunc.dayFormatHumanEPG().format(scheduleContent.timestamp * 1000L) + ", "
                        + TimeFunc.dataShort().format((scheduleContent.timestamp - TimeFunc.gmt()) * 1000L);
        // Joins what is known: no channel gives the time alone, no time gives the channel name
        // alone, and both give "time · name". For example, timestamp 0 on a known channel shows
        // just its name.
        descriptionView.setText(channel == null ? time : (time.isEmpty() ? channel.name : time + " · " + channel.name));

        if (channel != null) {
            channel.image(imageView, GlobalVar.scaleVal(272), GlobalVar.scaleVal(154));
        } else {
            // Clears a logo left from the previous item of this recycled view.
            imageView.setImageDrawable(null);
        }
        // The border starts unfocused and is then swapped by the focus listener.
        imageView.setBackground(view.getContext().getResources().getDrawable(R.drawable.home_border_normal));
        view.setOnFocusChangeListener((v, hasFocus) ->
                imageView.setBackground(v.getContext().getResources().getDrawable(hasFocus ? R.drawable.home_border_focus : R.drawable.home_border_normal)));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
