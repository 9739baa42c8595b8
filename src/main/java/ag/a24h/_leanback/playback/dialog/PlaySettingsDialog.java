/*
 * Reuses the two-pane settings dialog for display scaling and stream quality. List one holds
 * DisplayFormat entries and list two holds stream types, each preselected from the active value.
 * Choosing an item stores it through DisplayFormat.setDisplayFormat or Stream.setStreamType and
 * redraws that list. For trailers, VOD and pack shots the quality pane is hidden, though its
 * selection is still set.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.view.View;

public class PlaySettingsDialog extends SettingsDialog {

    public PlaySettingsDialog(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void init() {
        super.init();
        title1.setText(R.string.player_scale_title);
        title2.setText(R.string.player_quality_title);
        ((DataObjectAdapter) valueList1.getAdapter()).setData(DisplayFormat.getList());
        ((DataObjectAdapter) valueList2.getAdapter()).setData(Stream.StreamType.getStreamList());
        // The height is adjusted once both lists have their data, before any row is selected.
        updateHeight();

        // The active format's id is mapped to its row, and the scale list takes the initial focus.
        int idx = ((DataObjectAdapter) valueList1.getAdapter()).getPosition(DisplayFormat.displayType().getId());
        valueList1.setSelectedPosition(idx);
        valueList1.getVerticalGridView().scrollToPosition(idx);
        valueList1.getVerticalGridView().requestFocus();
        // Only these three playback types hide the quality pane; every other type leaves it as the
        // base dialog set it up.
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case trailer:
            case vod:
            case pack_shot:
                settings2.setTranslationX(GlobalVar.scaleVal(232));
                settings2.setVisibility(View.GONE);
                break;
        }
        // The quality row is selected even when the pane is hidden, so it is ready if the pane is
        // shown.
        idx = ((DataObjectAdapter) valueList2.getAdapter()).getPosition(Stream.StreamType.currentType());
        valueList2.setSelectedPosition(idx);
        valueList2.getVerticalGridView().scrollToPosition(idx);

    }

    @Override
    protected void select1(Name item) {
        super.select1(item);
        // Items of other types are ignored, so only a DisplayFormat changes the stored format.
        if (item instanceof DisplayFormat) {
            DisplayFormat.setDisplayFormat(item.getId());
            ((DataObjectAdapter) valueList1.getAdapter()).notifyChangedData();
        }
    }

    @Override
    protected void select2(Name item) {
        super.select2(item);
        if (item instanceof Stream.StreamType) {
            Stream.setStreamType(item.getId());
            ((DataObjectAdapter) valueList2.getAdapter()).notifyChangedData();
        }
    }

}
