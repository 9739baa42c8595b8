/*
 * Binds ScheduleContent items into EPG schedule rows with start and end times, a day header,
 * programme and episode text, a background highlight, a live state label and colours that reflect
 * availability. The static selectData is written by ScheduleViewHolder.selected and read by
 * updateState, and it is shared by every row, so there is one selected programme at a time.
 * Rebinding gives the selected highlight to whichever row's item has that id.
 */
package ag.a24h._leanback.playback.epg.presenters;

import ag.a24h.R;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.tools.TimeFunc;

import android.content.res.Resources;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SchedulePresenter extends CommonPresenter {
    final private static String TAG = SchedulePresenter.class.getSimpleName();

    /**
     * Holds the selected programme, or null when none is selected.
     */
    static ScheduleContent selectData = null;

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent) {

        // A NullPointerException or InflateException during inflation returns null instead of a
        // holder.
        try {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.presenter_epg_schedule, parent, false);
            return new ScheduleViewHolder(view);
        } catch (NullPointerException | InflateException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        ScheduleContent scheduleContent = (ScheduleContent)item;

        // Only a ScheduleViewHolder keeps the item; selected() reads it later.
        if(viewHolder instanceof ScheduleViewHolder)
            ((ScheduleViewHolder)viewHolder).data = scheduleContent;

        View view = viewHolder.view;
        final TextView timeView = view.findViewById(R.id.time);
        final TextView titleView = view.findViewById(R.id.title);
        final TextView etimeView = view.findViewById(R.id.etime);
        final TextView nameView = view.findViewById(R.id.name);
        final TextView descView = view.findViewById(R.id.description);

        // A timestamp of 0 shows no start time; the end time below is formatted in every case.
        if(scheduleContent.timestamp == 0) {
            timeView.setText("");
        }else{
            // timestamp is in seconds (updateState compares it with currentTimeMillis/1000):
            // TimeFunc.gmt() is subtracted first, and the difference is multiplied by 1000 to give
            // the milliseconds the formatter takes.
            timeView.setText(TimeFunc.dataShort().format(Long.valueOf((scheduleContent.timestamp - TimeFunc.gmt()) * 1000L)));
        }

        etimeView.setText(TimeFunc.dataShort().format(Long.valueOf((scheduleContent.etm() - TimeFunc.gmt()) * 1000L)));

        String title = scheduleContent.content==null?"" :scheduleContent.content.name;

        View title_board = view.findViewById(R.id.title_board);
        // The day header shows only on rows flagged newDay.
        title_board.setVisibility( scheduleContent.newDay? View.VISIBLE : View.GONE);
        titleView.setText(scheduleContent.humanDay());

        nameView.setText(title);
        // A non-empty episode subtitle replaces the episode name; with no episode the description
        // is empty.
        String desc = (scheduleContent.contentEpisode==null|| scheduleContent.contentEpisode.name ==null)? "" : scheduleContent.contentEpisode.name;
        if( scheduleContent.contentEpisode!=null &&  scheduleContent.contentEpisode.subtitle!=null
                &&  !scheduleContent.contentEpisode.subtitle.isEmpty()) desc =  scheduleContent.contentEpisode.subtitle;
        descView.setText(desc);


        updateState(scheduleContent, view);
    }

    /**
     * A selected row always gets a background: background_select while airing, otherwise
     * background_active. Otherwise the background shows only while
     * the programme is current and a current channel exists.
     */
    private void updateState(ScheduleContent scheduleContent, View view) {

        View bgView = view.findViewById(R.id.bg);
        // isCurrent needs both a current channel and ScheduleContent.isCurrent for this item.
        boolean isCurrent=  (ChannelList.getCurrent()!=null && ScheduleContent.isCurrent(scheduleContent));

        if (selectData!=null && selectData.getId() == scheduleContent.getId()) {
            bgView.setVisibility(View.VISIBLE);
            bgView.setBackgroundColor(view.getResources().getColor(isCurrent ? R.color.background_select : R.color.background_active));
        }else{
            bgView.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }

        TextView state = view.findViewById(R.id.state);

        final long time=System.currentTimeMillis()/1000L;

        // The state label shows only while timestamp <= now <= etm(); e.g. a programme from 1000
        // to 2000 shows it at now 1500 and hides it at 999 or 2001.
        if (scheduleContent.timestamp>time) {
            state.setVisibility(View.GONE);

        }else if (scheduleContent.etm()<time) {
            state.setVisibility(View.GONE);
        }else{
            state.setVisibility(View.VISIBLE);
        }

        TextView etimeView = view.findViewById(R.id.etime);
        TextView nameView = view.findViewById(R.id.name);
        TextView descView = view.findViewById(R.id.description);

        Resources res = view.getResources();
        int activeColor = res.getColor(R.color.epg_title_text);
        int sActiveColor = res.getColor(R.color.epg_sub_title_text);
        int disableColor = res.getColor(R.color.epg_title_text_disable);

        // Unavailable items grey out the name, end time and description; the start time keeps its
        // colour.
        if(scheduleContent.isAvailable()) {
            etimeView.setTextColor(activeColor);
            nameView.setTextColor(activeColor);
            descView.setTextColor(sActiveColor);
        }else{
            nameView.setTextColor(disableColor);
            etimeView.setTextColor(disableColor);
            descView.setTextColor(disableColor);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

        // Drops the focus listener so a pooled row does not call back for its previous item.
        viewHolder.view.setOnFocusChangeListener(null);

        if(viewHolder instanceof ScheduleViewHolder)
            ((ScheduleViewHolder)viewHolder).saveState = false;

    }

    /**
     * Carries the bound item and the bg view that selected() recolours.
     */
    public static class  ScheduleViewHolder extends CommonViewHolder {
        protected ScheduleContent data;
        protected boolean saveState = true;
        public View bg;
        public ScheduleViewHolder(View view) {
            super(view);
            bg = view.findViewById(R.id.bg);
        }

        /**
         * True makes this row's item the shared selection and always shows bg; false clears the
         * selection even if another row set it, and leaves bg visible only for a current
         * programme.
         */
        public void selected(boolean select) {
            Log.i(TAG, "selected: " + select);
            this.saveState = select;
            ChannelList channelCurrent = ChannelList.getCurrent();
            boolean isCurrent =  channelCurrent!=null && ScheduleContent.isCurrent(data);
            if(select){
                selectData = data;
                bg.setBackgroundColor(view.getResources().getColor(isCurrent ? R.color.background_select: R.color.background_active));
                bg.setVisibility(View.VISIBLE);
            }else {
                selectData = null;
                bg.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                Log.i(TAG, "selected: "+isCurrent + " name: "+data.name());
                // Resets the colour to background_select, the one an airing row uses.
                bg.setBackgroundColor(view.getResources().getColor(R.color.background_select));
            }
        }
    }
}
