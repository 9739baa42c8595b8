/*
 * Binds DayArchive items as day rows in a channel's program guide and hides rows whose day turns
 * out to have no schedule. Binding formats the day's timestamp into a date key, uses it as the
 * view tag and asks the channel for that day's schedule; the asynchronous result then sets the
 * row's height.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.common.tools.TimeFunc;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class EpgDayPresenter extends CommonPresenter {
    private static final String TAG = "EpgDayPresenter";

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_atv_epg_day, parent, false);
        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        final DayArchive dayArchive = (DayArchive) item;

        ((TextView) holder.view.findViewById(R.id.name)).setText(dayArchive.name);
        // timestamp is in seconds and is scaled to milliseconds before formatting, so 1700000000
        // becomes 1700000000000.
        String dateKey = (TimeFunc.sysDayFormat().format(Long.valueOf(dayArchive.timestamp * 1000L)));

        holder.view.setTag(dateKey);

        // The loading indicator shows while channel.exist(checkDay) is false.
        holder.view.findViewById(R.id.loading).setVisibility(dayArchive.channel.exist(dayArchive.checkDay)? View.GONE : View.VISIBLE);
        // A recycled row may have been hidden by an earlier empty result, so each bind makes the
        // row visible again.
        holder.view.setVisibility(View.VISIBLE);

        // Days without any schedule entries are collapsed
        dayArchive.channel.scheduleList(dateKey, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] list) {
                if (!dateKey.equals(holder.view.getTag()))
                    return;
                if (list != null) {
                    Log.i(TAG, "Schedule:" + list.length);
                    if (list.length == 0) {
                        holder.view.setVisibility(View.GONE);
                        holder.view.getLayoutParams().height = 0;
                    } else
                        holder.view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // A null list, like an error, keeps the row visible at wrap_content height;
                    // only a confirmed empty list hides it.
                    holder.view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "error:" + message);
                holder.view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
