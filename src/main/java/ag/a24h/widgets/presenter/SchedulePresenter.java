/*
 * Binds Schedule entries as guide rows with a start time and a program title, and bolds the entry
 * that is on air now. Binding fills the texts, wires a long-click action and a focus listener, and
 * styles the row once through updateState(), which the focus listener runs again 50 ms after each
 * focus change.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SchedulePresenter extends CommonPresenter {

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        try {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_epg_schedule, parent, false);
            return new CommonViewHolder(view);
        } catch (NullPointerException | InflateException e) {
            // If inflation fails, the trace is printed and null is returned instead of a holder.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        final Schedule data = (Schedule) item;

        holder.view.setOnLongClickListener(v -> {
            // A long press publishes schedule_click_long with the schedule id and the entry itself
            // through GlobalVar.
            GlobalVar.GlobalVars().action("schedule_click_long", data.getId(), data);
            return true;
        });

        TextView txtView1 = holder.view.findViewById(R.id.gdnTime);
        TextView txtView2 = holder.view.findViewById(R.id.gdnName);

        // A zero timestamp shows no time; otherwise TimeFunc.gmt() is subtracted from the seconds
        // value before it becomes milliseconds for dataShort().
        if (data.timestamp == 0) txtView1.setText("");
        else txtView1.setText(TimeFunc.dataShort().format(Long.valueOf((data.timestamp - TimeFunc.gmt()) * 1000L)));

        String name = data.program == null? "" : data.program.name;
        // An episode name is joined to the program name with a period unless the trimmed name
        // already ends in '.', '?' or '!': 'News' and 'Part 2' give 'News. Part 2', 'Why?' gives
        // 'Why? Part 2', and an empty program name gives '. Part 2'.
        if (data.episode != null && data.episode.name != null) {
            name = name.trim();
            String last = name.length() > 0? name.substring(name.length() - 1) : "";
            if (!last.contains(".") && !last.contains("?") && !last.contains("!"))
                name += ".";
            name += " ";
            name += data.episode.name;
        }
        txtView2.setText(name);

        updateState(holder.view.isFocused(), data, holder.view);
        holder.view.setOnFocusChangeListener((view, b) -> {
            // The restyle runs 50 ms later and reads view.isFocused() at that point instead of the
            // b argument; new Handler() binds to the calling thread's looper.
            final View.OnFocusChangeListener listener = view.getOnFocusChangeListener();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view.getOnFocusChangeListener() == listener) updateState(view.isFocused(), data, view);
                }
            }, 50);
        });
    }

    /**
     * The title's selected state follows hasFocus; time and title go bold only while now, in
     * seconds, is strictly between timestamp and timestamp + duration. With timestamp 1000 and
     * duration 600 the row is bold at 1300 but normal at 1000 or 1600.
     */
    private void updateState(boolean hasFocus, Schedule data, View view) {
        if (data == null) return;
        TextView txtView1 = view.findViewById(R.id.gdnTime);
        TextView txtView2 = view.findViewById(R.id.gdnName);

        txtView2.setSelected(hasFocus);

        // The program currently on air is shown in bold
        if (data.timestamp + data.duration > System.currentTimeMillis() / 1000 && data.timestamp < System.currentTimeMillis() / 1000) {
            txtView2.setTypeface(null, Typeface.BOLD);
            txtView1.setTypeface(null, Typeface.BOLD);
        } else {
            txtView2.setTypeface(null, Typeface.NORMAL);
            txtView1.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void initFocus(View view, Schedule data) {
        if (view.isFocused()) {
            TextView txtView1 = view.findViewById(R.id.gdnTime);
            TextView txtView2 = view.findViewById(R.id.gdnName);

            int text_color = view.getResources().getColor(R.color.epg_text_focus);

            txtView2.setTextColor(text_color);
            txtView1.setTextColor(text_color);

            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(data.isAvailableReal() ? R.color.epg_background_focus : R.color.epg_background_focus_unavailable));

            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(R.color.epg_background_focus));
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Clearing the listener stops later focus changes on the recycled view from calling
        // updateState with the old entry.
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
