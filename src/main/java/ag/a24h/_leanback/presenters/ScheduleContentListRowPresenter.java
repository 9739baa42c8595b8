package ag.a24h._leanback.presenters;

import ag.common.tools.GlobalVar;

import android.util.Log;
import android.widget.LinearLayout;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * Row of the playback sources panel (episodes, catch-ups): the common header, no zoom, shadow or
 * dimming, and the focused card kept at a fixed offset from the left edge instead of the centre.
 */
public class ScheduleContentListRowPresenter extends ListRowPresenter {
    private static final String TAG = ScheduleContentListRowPresenter.class.getSimpleName();
    protected HorizontalGridView horizontalGridView;

    public ScheduleContentListRowPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        setHeaderPresenter(new HeaderPresenter());
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        setShadowEnabled(false);
        super.initializeRowViewHolder(holder);
        ListRowPresenter.ViewHolder rowViewHolder = (ListRowPresenter.ViewHolder) holder;
        horizontalGridView = rowViewHolder.getGridView();

        // the cards start at the header's 88-unit inset
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) horizontalGridView.getLayoutParams();
        params.setMarginStart(GlobalVar.scaleVal(88));
        horizontalGridView.setLayoutParams(params);

        horizontalGridView.setHorizontalSpacing(GlobalVar.scaleVal(8));
        horizontalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));
        horizontalGridView.setItemAnimator(null);

        horizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_NO_EDGE);
        horizontalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(0));
        horizontalGridView.setWindowAlignmentOffsetPercent(0);
        horizontalGridView.setItemAlignmentOffsetPercent(0);
        Log.i(TAG, "initializeRowViewHolder");
    }
}
