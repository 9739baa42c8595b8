/*
 * Shows playback-history entries as a focusable list of labels for a resume dialog. Each History
 * becomes one row whose text is either a play-from-start label (id 0) or a continue label followed
 * by a time built from its seconds. Focus changes swap the label colour, and a click hands the
 * row's History to the global action dispatcher under "play_history".
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.History;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ContinueAdapter extends RecyclerView.Adapter<ContinueAdapter.ItemHolder> {

    private final History[] mDataSet;

    public ContinueAdapter(History[] dataSet) {
        mDataSet = dataSet;
        // Stable ids come from History.getId(), so entries in one array need distinct ids for
        // RecyclerView to track rows correctly.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Positions past the end of the array fall back to the default id instead of indexing out
        // of range.
        if( mDataSet != null && position < mDataSet.length )
            return mDataSet[position].getId();
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return (mDataSet == null) ? 0 : mDataSet.length;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_history, viewGroup, false);

        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {

        holder.data = mDataSet[position];
        TextView title = holder.itemView.findViewById(R.id.continueName);

        Activity activity = WinTools.CurrentActivity();
        // With no current activity the strings cannot be resolved, so the row keeps whatever text
        // and margin it already had.
        if( activity != null ) {
            String name = (holder.data.getId() == 0) ? activity.getString(R.string.play_from_beginning)
                    : activity.getString(R.string.play_continue_sec) + " "
                    + DataMain.getHumanMin(holder.data.seconds);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // The id 0 row sits flush, and every other row gets a scaled gap of 10 below it.
            lp.bottomMargin = (holder.data.getId() == 0) ? 0 : GlobalVar.scaleVal(10);
            holder.itemView.setLayoutParams(lp);

            title.setText(name);

            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> { holder.focus(hasFocus); });
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        History data;

        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnFocusChangeListener((v, hasFocus) -> { focus(hasFocus);});
            // data is read at click time, so the click sends whatever History the holder was last
            // bound to.
            itemView.setOnClickListener(view -> GlobalVar.GlobalVars().action("play_history", data.getId(), data) );
        }

        void focus(boolean hasFocus) {
            if (hasFocus) {
                ((TextView) itemView.findViewById(R.id.continueName)).setTextColor(Color.parseColor("#212121"));
            } else {
                ((TextView) itemView.findViewById(R.id.continueName)).setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }
}
