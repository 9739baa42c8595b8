/*
 * Lays out a leanback list row. The header and horizontal grid share an 88-unit left inset, the
 * row height follows the given height, and focused cards align to a fixed left offset instead of
 * the centre. Shadows, select dimming and zoom are all off. When a BaseRow is attached, it
 * receives the grid and row view and loads as soon as the view holder is initialized, then cancels
 * when the holder is unbound.
 */
package ag.a24h._leanback.presenters;

import ag.a24h._leanback.rows.BaseRow;

import android.util.Log;
import android.widget.LinearLayout;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

import static ag.common.tools.GlobalVar.scaleVal;

/*
в стандартном отображении горизонтальная прокрутка и
заголовок над строкой с ней
 */
public class CommonListRowPresenter extends ListRowPresenter {
    private static final String TAG = CommonListRowPresenter.class.getName();
    protected final int width;
    protected final int height;
    private final HeaderPresenter homeHeaderPresenter;
    /**
     * When true, the row view is pulled 88 units left and the alignment offset grows by 88.
     */
    protected boolean useOver = false;
    protected BaseRow baseRow;
    protected HorizontalGridView horizontalGridView;
    protected ListRowPresenter.ViewHolder rowViewHolder;

    public CommonListRowPresenter(int width, int height) {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
    }

    public CommonListRowPresenter(int width, int height, BaseRow baseRow) {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
        this.baseRow = baseRow;
    }

    public CommonListRowPresenter(int width, int height, boolean useOver) {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        this.useOver = useOver;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
    }

    public CommonListRowPresenter(int width, int height, boolean useOver, BaseRow baseRow) {
        super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        this.width = width;
        this.height = height;
        this.useOver = useOver;
        homeHeaderPresenter = new HeaderPresenter();
        setHeaderPresenter(homeHeaderPresenter);
        this.baseRow = baseRow;
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        setShadowEnabled(false);
        super.initializeRowViewHolder(holder);
        rowViewHolder = (ListRowPresenter.ViewHolder) holder;
        horizontalGridView = rowViewHolder.getGridView();
        if (useOver) {
            LinearLayout.LayoutParams l0 = (LinearLayout.LayoutParams) rowViewHolder.view.getLayoutParams();
            l0.setMarginStart(-scaleVal(88));
            rowViewHolder.view.setLayoutParams(l0);
        }
        horizontalGridView.setHorizontalSpacing(scaleVal(8));
        horizontalGridView.setVerticalSpacing(scaleVal(0));
        // The grid starts 88 units in, the same left padding HeaderPresenter gives the header
        // text.
        LinearLayout.LayoutParams l0 = (LinearLayout.LayoutParams) rowViewHolder.getGridView().getLayoutParams();
        l0.setMarginStart(scaleVal(88));
        rowViewHolder.getGridView().setLayoutParams(l0);

        rowViewHolder.getGridView().setMinimumHeight(scaleVal(100));

        ((LinearLayout.LayoutParams) rowViewHolder.view.getLayoutParams()).setMargins(0, 0, 0, 0);
        // The row gets 27.5 units more than a grid row; with height 100 the row is scaleVal(127.5)
        // and the grid row scaleVal(100).
        rowViewHolder.view.getLayoutParams().height = scaleVal(height + 27.5f);
        rowViewHolder.getGridView().setRowHeight(scaleVal(height));

        if (this.useOver) {
            // width / 2 is integer division; for width 214 the offset is scaleVal(107), or
            // scaleVal(195) with useOver.
            horizontalGridView.setWindowAlignmentOffset(scaleVal(88 + width / 2));
        } else
            horizontalGridView.setWindowAlignmentOffset(scaleVal(width / 2));

        Log.i(TAG, "WindowAlignmentOffset: " + horizontalGridView.getWindowAlignmentOffset());
        // With percent 0 the offset is measured from the left edge alone, so the selected card
        // keeps that fixed position as the row scrolls.
        horizontalGridView.setWindowAlignmentOffsetPercent(0);// align to left
        if (baseRow != null) {
            Log.i(TAG, "row:" + baseRow.getClass() + " height:" + height);
            baseRow.setHorizontalGridView(horizontalGridView);
            baseRow.setMainView(rowViewHolder.view);
            // load() runs only after the grid and main view are handed over, so the row has both
            // when it starts filling.
            baseRow.load();
        }
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        // The row's pending work is cancelled before the holder is released.
        if (baseRow != null) baseRow.cancel();
        super.onUnbindRowViewHolder(holder);
    }
}
