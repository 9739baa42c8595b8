/*
 * Renders a set of tracks as single-choice buttons and reports the chosen one through the Select
 * callback. The public value field holds the id of the chosen track, and binding marks the button
 * whose track id equals it. A click stores the new id, calls back, then rebinds all rows so the
 * old choice loses its selected state. Track is the small serialisable record that each button
 * shows.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.common.data.DataObject;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ItemHolder>
{
    public interface Select {
        void onSelect( Track track );
    }

    /**
     * Starts at 1, so before any click the track with id 1, if present, appears selected; callers
     * may assign it directly and then call notyfy.
     */
    public long value = 1;
    protected boolean subtitle = false;
    protected Track[] mDataSet;
    protected final Select select;

    public TrackAdapter(Track[] dataSet, Select select) {
        mDataSet = dataSet;
        this.select = select;
        setHasStableIds(true);
    }

    public TrackAdapter(Track[] dataSet, Select select, boolean subtitle ) {
        this.subtitle = subtitle;
        mDataSet = dataSet;
        this.select = select;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // get returns null for positions at or past the end, and in that case the default id is
        // used.
        Track playTrackesBase = get(position);
        if (playTrackesBase != null) {
            return playTrackesBase.getId();
        }
        return super.getItemId(position);
    }


    public void notyfy() {
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_track_button, viewGroup, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {

        holder.data = mDataSet[position];
        String text = holder.data.name;

        Button btn = holder.itemView.findViewById(R.id.button);
        // Compares the long value with the int id widened to long.
        btn.setSelected((holder.data.getId() == value));
        btn.setText(text);

        btn.setOnClickListener(v -> {
            // value is updated before the callback so select can read the new choice, and notyfy
            // afterwards redraws every button against it.
            value = holder.data.getId();
            select.onSelect(holder.data);
            notyfy();
        });

        btn.setOnFocusChangeListener((v, hasFocus) -> holder.focus(hasFocus));
    }

    @Override
    public int getItemCount() {
        // Assumes mDataSet is not null, unlike getItemId, which goes through get.
        return mDataSet.length;
    }


    public Track[] getData() {
        return mDataSet;
    }

    public Track get(int position) {
        return ( position < mDataSet.length ) ? mDataSet[position] : null;
    }

    public void setDataSet(Track[] dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        protected  Track data;

        public ItemHolder(View itemView) {
            super(itemView);
        }

        public void setData(Track data) {
            this.data = data;
        }

        /**
         * Sets the same track colour whether or not the button has focus.
         */
        public void focus( boolean hasFocus ) {
            TextView btn = (TextView) itemView.findViewById(R.id.button);
            int c = itemView.getResources().getColor(R.color.track_color);
            btn.setTextColor(c);
        }
    }

    public static class Track extends DataObject {

        /**
         * The names given to SerializedName are the JSON keys that Gson maps onto these final
         * fields.
         */
        @SerializedName("id") public final int id;
        @SerializedName("name") public final String name;
        @SerializedName("render_index") public final int render_index;
        @SerializedName("group_id") public final int group_id;
        @SerializedName("track_id") public final int track_id;

        @Override
        public long getId() {
            return id;
        }

        public Track(int id, String name, int render_index, int group_id, int track_id) {
            this.id = id;
            this.name = name;
            this.render_index = render_index;
            this.group_id = group_id;
            this.track_id = track_id;
        }
    }

}
