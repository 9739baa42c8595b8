package ag.a24h._leanback.playback.epg;

import ag.a24h.widgets.VerticalGrid;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.VerticalGridView;

/**
 * The programme list of the EPG: a one-column VerticalGrid whose selected row stays in the fourth
 * slot (74 + 3 * 82 units from the top), where EpgSchedulesFragment draws its focus frame; near
 * both ends the list stops scrolling and the frame moves instead.
 */
public class EpgVerticalGrid extends VerticalGrid {
    private static final String TAG = EpgVerticalGrid.class.getSimpleName();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        VerticalGridView grid = getVerticalGridView();
        if (grid != null) {
            grid.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
            grid.setWindowAlignmentOffsetPercent(BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
            grid.setWindowAlignmentOffset(GlobalVar.scaleVal(74 + 3 * 82));
            grid.setItemAlignmentOffsetPercent(0);
            grid.setItemAlignmentOffset(0);
            grid.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED);
        }
    }
}
