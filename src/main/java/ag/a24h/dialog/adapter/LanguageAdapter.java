/*
 * Lists audio or subtitle tracks as labelled rows and marks the one that matches the track
 * currently chosen in PlaybackOptions. The audio flag, fixed at construction, decides which
 * current track is compared against. It also decides which action name a click sends
 * ("play_language" or "play_subtitle") along with the clicked Track and its id. Each holder's
 * focus method recolours the label on every focus change and on every bind, so the selected mark
 * stays right even on rows that never get focus.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.service.PlaybackOptions;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ItemHolder> {

    protected boolean audio = true;

    private Track[] mDataSet = new Track[0];

    private LanguageAdapter() {
        setHasStableIds(true);
    }

    private LanguageAdapter(Track[] tracks) {
        mDataSet = tracks;
        setHasStableIds(true);
    }

    public LanguageAdapter(ArrayList<Track> tracks) {
        mDataSet = tracks.toArray( new Track[tracks.size()]);
        setHasStableIds(true);
    }

    public LanguageAdapter( ArrayList<Track> tracks, boolean audio ) {
        this.audio = audio;

        // The list is rebuilt with a synthetic entry first, so the caller's tracks shift down one
        // position; that entry has id -2 and the subtitle_default string as its title.
        ArrayList<Track> trackArrayList = new ArrayList<>();
        trackArrayList.add( new Track(-2, WinTools.getContext().getResources().getString(R.string.subtitle_default),
                -2, -2 , -2, "--", 3, null));
        trackArrayList.addAll(tracks);

        mDataSet = trackArrayList.toArray( new Track[0]);
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        if( mDataSet != null && position < mDataSet.length )
            return mDataSet[position].getId();
        return super.getItemId(position);
    }

    /**
     * Linear scan that returns the first track with the given id, or null when none matches.
     */
    public Track getItem( long id ) {
        for(Track track:mDataSet) {
            if( track.getId() == id )
                return track;
        }
        return null;
    }

    /**
     * Same scan as getItem but returns the index: for example, ids [-2, 5, 7] and id 7 give 2, and
     * a missing id gives -1.
     */
    public int getPosition( long id ) {
        int pos = 0;
        for(Track track:mDataSet) {
            if( track.getId() == id )
                return pos;
            pos += 1;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return (mDataSet == null) ? 0 : mDataSet.length;
    }

    /**
     * Replaces the whole array and rebinds every row; a null array makes getItemCount report 0.
     */
    public void set( Track[] tracks ) {
        mDataSet = tracks;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        View view =  LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_history, viewGroup, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.data = mDataSet[position];
        TextView title = holder.itemView.findViewById(R.id.continueName);
        String text = holder.data.getTitle();
        // Upper-cases only the first character, so "english" becomes "English"; titles must be
        // non-empty, because charAt(0) is read unconditionally.
        title.setText(String.valueOf(text.charAt(0)).toUpperCase() +text.subSequence(1, text.length()));
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> holder.focus(hasFocus));

        // Applies colour and selection at bind time as well, because the view may still carry the
        // state of the track it showed before.
        holder.focus(holder.itemView.isFocused());
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        Track data;

        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnFocusChangeListener((v, hasFocus) -> { focus(hasFocus);});
            itemView.setOnClickListener(view -> GlobalVar.GlobalVars().action(audio ? "play_language" : "play_subtitle" , data.getId(), data) );
        }

        void focus(boolean hasFocus) {
            TextView title = (TextView) itemView.findViewById(R.id.continueName);
            // Selection is cleared first so that only a row whose format matches the current track
            // ends up selected.
            itemView.setSelected(false);
            if (hasFocus) {
                title.setTextColor(Color.parseColor("#212121"));
            } else {
                title.setTextColor(Color.parseColor("#ffffff"));
            }

            Track currentTrack = audio ? PlaybackOptions.getAudioTrack() : PlaybackOptions.getSubtitleTrack();

            if( currentTrack != null  ) {

                Format currentFormat = currentTrack.getFormat();
                Format currentTracktFormat = data.getFormat();

                // A row counts as current when both Formats exist and their language and sample
                // MIME type are equal. Ids are not compared, so two tracks sharing language and
                // MIME type are both marked.
                if (currentTracktFormat != null && currentFormat != null
                        && currentFormat.language != null && currentFormat.sampleMimeType != null
                        && currentFormat.language.equals(currentTracktFormat.language)
                        && currentFormat.sampleMimeType.equals(currentTracktFormat.sampleMimeType)) {

                    itemView.setSelected(true);
                    // Matching rows override the plain colours with the live text colours, using
                    // the focus variant while focused.
                    int c = itemView.getResources().getColor(R.color.epg_text_live);
                    int f = itemView.getResources().getColor(R.color.epg_text_focus_live);
                    if (hasFocus) {
                        title.setTextColor(f);
                    } else {
                        title.setTextColor(c);
                    }
                }
            }

        }
    }
}
