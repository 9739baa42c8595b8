/*
 * Fills the two lists of the shared settings dialog with audio tracks and subtitle tracks from
 * PlaybackOptions, preselects the tracks that are active now, and writes a choice back to
 * PlaybackOptions when the user selects an item. init decides which panes are shown. The audio
 * pane appears only when there are at least two tracks. The subtitle pane appears whenever at
 * least one subtitle exists. Selections and focus changes also report a Metrics event with the
 * list position and the track's language or name.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class LanguageDialog extends SettingsDialog {

    public LanguageDialog(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void init() {
        super.init();
        title1.setText(R.string.player_language_title);
        title2.setText(R.string.player_subtitle_title);

        // A single audio track leaves nothing to choose, so the pane is shown only for two or more
        // tracks.
        if (PlaybackOptions.getAudioTracks().size() > 1) {
            Track[] tracks = PlaybackOptions.getAudioTracks().toArray(new Track[0]);
            ((DataObjectAdapter) valueList1.getAdapter()).setData(tracks);
            updateHeight();
            settings1.setVisibility(View.VISIBLE);
            // The audio list takes focus first, and position 0 is the fallback when no current
            // audio track is set.
            valueList1.getVerticalGridView().requestFocus();
            valueList1.setSelectedPosition(0);

            if (PlaybackOptions.getAudioTrack() != null) {
                // The current track is found by its id, and the grid is scrolled so that its row
                // is visible.
                int idx = ((DataObjectAdapter) valueList1.getAdapter()).getPosition(PlaybackOptions.getAudioTrack().getId());
                valueList1.setSelectedPosition(idx);
                valueList1.getVerticalGridView().scrollToPosition(idx);
            }
        } else {
            // With the audio pane gone, the subtitle pane's side margins are zeroed so it takes
            // the freed space.
            settings1.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) settings2.getLayoutParams()).setMarginStart(0);
            ((FrameLayout.LayoutParams) settings2.getLayoutParams()).setMarginEnd(0);
        }

        if (PlaybackOptions.getSubtitleTracks().size() > 0) {
            List<DataObject> list = new ArrayList<>();
            // A synthetic entry with id -2 heads the subtitle list as the default choice, so the
            // list has one row more than there are subtitle tracks; for example, 2 subtitles give
            // 3 rows.
            list.add(new Track(-2, getContext().getResources().getString(R.string.subtitle_default), -2, -2, -2, "--", 3, null));
            list.addAll(PlaybackOptions.getSubtitleTracks());
            // Every element is a Track, so the array can be typed as Track[] even though the list
            // holds DataObject.
            DataObject[] objects = list.toArray(new Track[0]);
            ((DataObjectAdapter) valueList2.getAdapter()).setData(objects);

            if (PlaybackOptions.getSubtitleTrack() != null) {
                int idx = ((DataObjectAdapter) valueList2.getAdapter()).getPosition(PlaybackOptions.getSubtitleTrack().getId());
                // updateHeight runs in both branches after the data is set and before any
                // selection is made.
                updateHeight();
                valueList2.setSelectedPosition(idx);
                valueList2.getVerticalGridView().scrollToPosition(idx);
            } else
                updateHeight();
            settings2.setVisibility(View.VISIBLE);
        } else {
            settings2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void select1(Name item) {
        super.select1(item);
        if (item instanceof Track) {
            Track value = (Track) item;
            // The event is sent only when the track has a language and the grid exists; the choice
            // is stored either way.
            if (value.lang != null && valueList1.getVerticalGridView() != null)
                Metrics.event("click_audio", valueList1.getVerticalGridView().getSelectedPosition(), value.lang);

            PlaybackOptions.setAudioTrack((Track) item);
            ((DataObjectAdapter) valueList1.getAdapter()).notifyChangedData();
        }
    }

    @Override
    protected void select2(Name item) {
        super.select2(item);
        if (item instanceof Track) {
            Track value = (Track) item;
            if (value.lang != null && valueList2.getVerticalGridView() != null)
                Metrics.event("click_subtitle", valueList2.getVerticalGridView().getSelectedPosition() , value.lang);
            PlaybackOptions.setSubtitleTrack((Track) item);
            ((DataObjectAdapter) valueList2.getAdapter()).notifyChangedData();
        }
    }

    @Override
    protected void focus1() {
        super.focus1();
        // Focus is counted only for Track items that have a name, together with the row the grid
        // reports as selected.
        if( dataObject1 instanceof Track){
            Track Track =  (Track)dataObject1;
            if(Track.name!=null && valueList1.getVerticalGridView() != null)
                Metrics.event("focus_audio", valueList1.getVerticalGridView().getSelectedPosition() , Track.name   );

        }
    }
    @Override
    protected void focus2() {
        super.focus2();
        if( dataObject2 instanceof Track){
            Track Track =  (Track)dataObject2;
            if(Track.name!=null && valueList2.getVerticalGridView() != null)
                Metrics.event("focus_subtitle", valueList2.getVerticalGridView().getSelectedPosition() , Track.name   );

        }
    }
}
