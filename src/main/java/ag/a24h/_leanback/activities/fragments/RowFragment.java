/*
 * Shows one row of a row set as a titled grid of items, and drives D-pad movement, focus placement
 * and usage metrics for it. The row comes from setRow, before or after the view exists, and either
 * path ends in loadData. loadData picks a column count from the row template and calls createGrid,
 * which swaps in a fresh AtvGridFragment. A 10 ms delayed task then attaches the BaseRow presenter
 * that fills the grid. The selection listener uses that presenter to align the grid, move the
 * focus frame in focusRow and fade rows above the selection in hideTop.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.common.AtvGridFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalGrid;
import ag.a24h._leanback.presenters.selector.GridPresentSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class RowFragment extends Base24hFragment implements StackItem {
    private static final String TAG = "RowFragment";
    /**
     * Item last clicked or selected in the grid, cast from the listener's item.
     */
    protected DataObjectAdapter.DataView dataView;
    protected AtvGridFragment atvGridFragment;
    protected RowSetsDetail.Row row;
    protected TextView title;
    /**
     * Set only once the grid view exists and its window alignment has been applied, so initGrid
     * keeps retrying on later selections until then.
     */
    private boolean initGrid=false;
    /**
     * Presenter that loads and lays out the current row. It is null until the delayed task in
     * createGrid runs, and again after Back, which makes the selection listener and focusRow do
     * nothing.
     */
    private BaseRow baseRow;
    /**
     * Cached from atvGridFragment; it may still be null before createGrid, so key handling fills
     * it lazily.
     */
    private GridPresentSelector gridPresenter;
    /**
     * Holder of the last clicked item, used by restoreFocus to put focus back on it.
     */
    protected Presenter.ViewHolder currentItemViewHolder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_row, container, false);
        title = mMainView.findViewById(R.id.title);
        init();

        // If setRow ran before the view existed, its load was deferred and happens here; if it
        // runs later, setRow loads by itself because title is then set.
        if (row!=null) {
            title.setText(row.title);
            loadData();
        }
        return mMainView;
    }

    /**
     * Scrolls one grid row down, clamping the target to index size-2. For example, with 7 columns,
     * 20 items and selection 15, the target 22 is clamped to 18. In the "channels" path that index
     * is the last entry before the trailing HeightEmpty spacer. Returns true whenever the grid
     * view exists, even if the position stays the same.
     */
    protected boolean focusDown(){
        boolean move=false;
        if (atvGridFragment!=null && atvGridFragment.getGridPresenter()!=null){
            if(gridPresenter==null) gridPresenter=atvGridFragment.getGridPresenter();
            VerticalGridView gridView = gridPresenter.getVerticalGridView();
            if (gridView!=null) {
                long l = atvGridFragment.getAdapter().size()-2;
                int pos = gridView.getSelectedPosition() + gridPresenter.getNumberOfColumns();
                if (pos > l)
                    pos = (int)atvGridFragment.getAdapter().size()-2;
                gridView.smoothScrollToPosition(pos);
                move = true;
            }
        }
        return move;
    }

    /**
     * Moves one step left unless the selection is in the first column. With 7 columns, position 16
     * goes to 15, while 14 (14 % 7 == 0) returns false, so dispatchKeyEvent treats Left as leaving
     * the grid.
     */
    protected boolean focusLeft(){
        boolean move=false;
        if (atvGridFragment!=null && atvGridFragment.getGridPresenter()!=null){
            GridPresentSelector gridPresenter = atvGridFragment.getGridPresenter();
            VerticalGridView gridView = gridPresenter.getVerticalGridView();
            if(gridView!=null) {
                int pos = gridView.getSelectedPosition();
                int i = pos % gridPresenter.getNumberOfColumns();
                if (i != 0) {
                    gridView.setSelectedPositionSmooth(gridView.getSelectedPosition() - 1);
                    move = true;
                }
            }
        }
        return move;
    }

    /**
     * Applies baseRow's window alignment once. It needs a non-null baseRow, which the selection
     * listener ensures by returning early without one.
     */
    private void initGrid(){
        if (!initGrid) {
            VerticalGridView verticalGridView = atvGridFragment.getGridPresenter().getVerticalGridView();
            if (verticalGridView != null) {
                initGrid=true;
                verticalGridView.setWindowAlignment(baseRow.getWindowAlign());
                verticalGridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                verticalGridView.setWindowAlignmentOffset(baseRow.getTop());
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean move=false;
        // Key-up events skip all handling and go to the base dispatcher.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // Without a grid, every key-down is consumed.
            if (atvGridFragment==null)
                return true;
            VerticalGridView selGridView = atvGridFragment.getGridPresenter()!=null ? atvGridFragment.getGridPresenter().getVerticalGridView() : null;
            int pos = selGridView!=null ? selGridView.getSelectedPosition() : 0;

            switch ( event.getKeyCode() )
            {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    // TimingManager may reject fast repeats; the key is still consumed, so focus
                    // cannot escape the grid on a throttled press.
                    if (TimingManager.scrollAcceptVertGrid(event)) {
                        Log.i(TAG, "focusUP: ");
                        if (gridPresenter == null)
                            gridPresenter = atvGridFragment.getGridPresenter();

                        if (gridPresenter != null)
                            if ((pos + 1) > gridPresenter.getNumberOfColumns()) {
                                gridPresenter.getVerticalGridView().smoothScrollToPosition(pos - gridPresenter.getNumberOfColumns());
                            }
                    }else
                        Log.i(TAG, "skip");
                    move = true;
                }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (TimingManager.scrollAcceptVertGrid(event)) {
                        Log.i(TAG,"focusDown: "+focusDown());
                    }else
                        Log.i(TAG, "skip");
                    move = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:{
                        move = focusLeft();
                        // In the first column, Left is consumed and sends focus_show 0 and
                        // hide_second to the host instead of moving.
                        if (!move){
                            action("focus_show",0);  // не найдено, что лево
                            action("hide_second",0);
                            move=true;
                        }
                }
                    break;
            }
            // Back sends the same two actions and drops baseRow, so later selection events and
            // focusRow do nothing. Setting move keeps Back from reaching super.
            if (GlobalVar.isBack(event)){
                action("focus_show",0);
                action("hide_second",0);
                baseRow=null;
                move=true;
            }
        }
        // Unhandled keys, such as Right, fall through to the base dispatcher.
        return move || super.dispatchKeyEvent(event);
    }

    /**
     * Expects a non-null row, since its id is logged before anything else.
     */
    public void setRow(RowSetsDetail.Row row){
        this.row = row;
        Log.i(TAG,"row id:"+row.getId());
        if (title !=null) {
            title.setText(row.title);
            loadData();
        }
    }

    /**
     * Column count comes from row.template: 5 for "content-h" and 7 for "content-v", "channel" and
     * "channels". Any other template creates no grid.
     */
    protected void loadData(){
        Log.i(TAG,"template: "+row.template);
        switch (row.template) {
            case "content-h": {
                createGrid(5);
                break;
            }
            case "content-v":
            case "channel": {
                createGrid(7);
                break;
            }

            case "channels":{
                // Channel rows that already carry their channels pass them as preloaded data,
                // followed by a HeightEmpty spacer of scaled height 720, and the main loader is
                // hidden at once.
                if (row instanceof RowSetsDetail.Row.RowChannels){
                    RowSetsDetail.Row.RowChannels row= (RowSetsDetail.Row.RowChannels)this.row;
                    ArrayList<DataObject> arrayList = new ArrayList<>(Arrays.asList(row.channels));
                    arrayList.add( new HeightEmpty(-1 , GlobalVar.scaleVal(720) ) );
                    createGrid(7, arrayList.toArray(new DataObject[0]));
                    action("hide_main_loader",0);
                }else
                    createGrid(7);
                break;
            }
        }
    }

    /**
     * Fades out the grid rows above the selected one. pos is first rounded down to the start of
     * its row. With 7 columns and selection 17 (pos 14), items 0-6 vanish at once, 7-13 fade over
     * 300 ms and 14 onward are opaque. Only bound view holders are touched, and nothing happens
     * until gridPresenter is set.
     */
    protected void hideTop(){
        if (gridPresenter!=null) {
            VerticalGridView gridView = gridPresenter.getVerticalGridView();
            int pos = gridView.getSelectedPosition();

            int cols=atvGridFragment.getGridPresenter().getNumberOfColumns();
            pos=pos - pos%cols; // всегда в первом столбце

            Log.i(TAG,"gridPresenter: "+cols+" pos: "+pos );
            if (gridView.getAdapter()!=null) {
                for (int i = 0; i < gridView.getAdapter().getItemCount(); i++) {
                    RecyclerView.ViewHolder holder= gridView.findViewHolderForAdapterPosition(i);
                    if (holder!=null) {

                        if (i < (pos-cols))
                            holder.itemView.setAlpha(0);
                        else if (i < pos){

                            holder.itemView
                                    .animate()
                                    .setDuration(300)
                                    .alpha( 0)
                                    .start();

                        }else
                            holder.itemView.setAlpha(1);

                    }
                }
            }
        }

    }

    protected void createGrid(int row_size){
        Log.i(TAG,"createGrid: "+row_size);
        createGrid(row_size,null);
    }

    protected void metrics(String event, String contentType, int pos, DataObject data){
        if (!BaseMainDialog.isShow) {
            if (contentType==null)
                contentType = "channel";
            int col = pos % atvGridFragment.getGridPresenter().getNumberOfColumns();
            int line = (pos - col) / atvGridFragment.getGridPresenter().getNumberOfColumns();
            Metrics.event(event + "_" + contentType, data.getId(), line + "x" + col);
        }
    }

    /**
     * Each call builds a new AtvGridFragment and replaces any earlier one in grid_content.
     * commitAllowingStateLoss avoids the exception a plain commit throws after state is saved.
     * Returns early when not attached to an activity.
     */
    protected void createGrid(int row_size, DataObject[] growData){
        if (getActivity()==null)
            return;

        atvGridFragment = new AtvGridFragment(row_size);
        gridPresenter = atvGridFragment.getGridPresenter();
        setup();
        getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.grid_content, atvGridFragment)
            .commitAllowingStateLoss();

        // The presenter is created after a 10 ms main-thread delay, giving the asynchronously
        // committed transaction a chance to run first.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
                    switch (row.template) {
                        case "content-h": {
                            baseRow = new ContentHorizontalRow(atvGridFragment.getAdapter(), row);

                            baseRow.setShowFirst(false);
                            baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                            baseRow.load();
                            break;
                        }
                        case "content-v": {
                            baseRow = new ContentVerticalGrid(atvGridFragment.getAdapter(), row);

                            baseRow.setShowFirst(false);
                            baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                            baseRow.load();
                            break;
                        }
                        case "channel": {
                            baseRow = new ChannelRow(atvGridFragment.getAdapter(), row);

                            baseRow.setShowFirst(false);
                            baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());
                            baseRow.load();
                            break;
                        }

                        // Preloaded data is filtered down to ChannelList entries and gets its own
                        // trailing spacer; without preloaded data the row loads itself.
                        case "channels": {
                            baseRow = new ChannelRow(atvGridFragment.getAdapter(), row);
                            baseRow.setShowFirst(false);
                            baseRow.setVerticalGridView(atvGridFragment.getGridPresenter().getVerticalGridView());

                            if (growData!=null) {
                                ArrayList<DataObject> arrayList = new ArrayList<>();
                                for (DataObject d:growData){
                                    if (d instanceof ChannelList){
                                        arrayList.add(d);
                                    }
                                }

                                arrayList.add( new HeightEmpty(-1 , GlobalVar.scaleVal(720) ) );
                                baseRow.setData(arrayList.toArray(new DataObject[0]));
                            }else
                                baseRow.load();
                            break;
                        }
                    }
        }, 10);
        // Runs at once with whatever baseRow is current, which at this point is the previous one
        // or null; the selection listener places the frame again later.
        focusRow();
        // focus keeps retrying until the new grid view exists.
        handler.postDelayed(this::focus,10);
    }

    protected void setup(){
        // On click, keeps the holder for restoreFocus, asks the host to start the object and
        // reports a click at the grid's selected position; a baseRow without a Row counts as
        // "channels".
        atvGridFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if(item != null){
                currentItemViewHolder = itemViewHolder;
                dataView = (DataObjectAdapter.DataView) item;
                action("start_object", dataView.getId(), dataView);
                if (baseRow!=null){
                    String contentType ;
                    if (baseRow.getRow()==null)
                        contentType = "channels";
                    else contentType= baseRow.getRow().contentType;
                    metrics("click", contentType, atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition(), dataView.object);
                }
            }
        });
        atvGridFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Selections that arrive before the delayed presenter exists, or after Back, are
            // ignored.
            if (baseRow==null) return;
            initGrid();
            if(item != null){
                dataView = (DataObjectAdapter.DataView) item;
                action("pre_select_object", dataView.getId(), dataView.object);

                // The focus metric is sent only for selections that come with a view.
                if (itemViewHolder!=null && itemViewHolder.view!=null){
                    String contentType ;
                    if (baseRow.getRow()==null)
                        contentType = "channels";
                    else contentType= baseRow.getRow().contentType;

                    metrics("focus", contentType, atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition(), dataView.object);
                }
            }
            focusRow();
            final Handler handler = new Handler();
            handler.postDelayed(this::hideTop, 10);

        });
    }

    @Override
    public boolean focus() {
        return focus(0);
    }

    /**
     * Requests grid focus once the grid view exists, polling every 10 ms and giving up after 101
     * tries (counter 0 to 100). It returns false while waiting, and the result of a later
     * successful retry is discarded.
     */
    public boolean focus(int counter){
        if (counter>100)
            return false;

        if (   atvGridFragment != null &&
                atvGridFragment.getGridPresenter() != null &&
                atvGridFragment.getGridPresenter().getVerticalGridView() != null )
        {
            atvGridFragment.getGridPresenter().getVerticalGridView().requestFocus();
            return super.focus();
        }else{

            final Handler handler = new Handler();
            handler.postDelayed(() -> focus(counter+1), 10);
        }
        return false;
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // focus_show is sent as 0 at once and as 1 after 100 ms, so the frame stays hidden during
        // attach and reappears afterwards.
        final Handler handler = new Handler();
        handler.postDelayed(()->{
            action("focus_show",1);
        }, 100);
        metrics();
        action("focus_show",0);
        action("show_back",1);
    }

    /**
     * Page name for metrics: "category_page" when row_type is "channels", "row_page" for any other
     * row, and empty when there is no row.
     */
    protected String metricsName(){
        if (row!=null){
            if ("channels".equals(row.row_type)){  // Каналы для категории
                return "category_page";
            }else
                return "row_page";
        }
        return "";
    }

    protected void metrics(){
        if (row!=null)
            Metrics.page(metricsName(), row.getId());
    }

    @Override
    public void onDetach() {
        action("focus_show",0);
        super.onDetach();
    }

    /**
     * Re-announces the page to Metrics when it is not current, then focuses the grid and the last
     * clicked item. A null row or grid ends the method through the caught NullPointerException.
     */
    @Override
    public void restoreFocus() {
        try {
            if (!Metrics.isCurrent(metricsName(), row.getId()))
                Metrics.back(metricsName(), row.getId());

            if (atvGridFragment.getView()!=null)
                atvGridFragment.getView().requestFocus();

            Log.i(TAG, "restoreFocus:" + currentItemViewHolder);
            if (currentItemViewHolder!=null) {
                Log.i(TAG, "restoreFocus:"+ currentItemViewHolder.view.requestFocus());
                focusRow();
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Reports a "show" metric only while this fragment is on top of the stack and the item belongs
     * to a base row; it uses the item's own position, not the selection.
     */
    protected void showData(DataObjectAdapter.DataView obj){
        if (BaseActivity.getStackManager().getCurrentFragment()==this && obj.getBaseRow() != null) {

            String contentType;
            if (obj.getBaseRow().getRow()==null)
                contentType = "channels";
            else contentType= obj.getBaseRow().getRow().contentType;

            metrics("show", contentType,  obj.position, obj.object );
        }
    }

    @Override
    protected void onEvent(String event, long value, Intent extra) {
        super.onEvent(event, value, extra);
        switch (event){
            case "show_data":{
                showData((DataObjectAdapter.DataView) extra.getSerializableExtra("obj"));
            }
            break;
            case "hide_content":{
                new Handler().postDelayed( this::focusRow, 200
                );
            }
        }
    }

    /**
     * Places the focus frame over the selected cell. top is baseRow's top minus half its height
     * plus scaled 6. left moves by item width plus grid spacing per column, so left 100, width
     * 200, spacing 20 and column 3 give 760.
     */
    public void focusRow() {
        if (baseRow!=null) {
            FocusPosition pos = new FocusPosition(
                    baseRow.getLeft(),
                    baseRow.getTop() - baseRow.getHeight()/2+GlobalVar.scaleVal(6),
                    baseRow.getWidth(),
                    baseRow.getHeight()
            );

            if (atvGridFragment.getGridPresenter()!= null){ // более точное позиционирование фокуса
                int col=atvGridFragment.getGridPresenter().getVerticalGridView().getSelectedPosition()%atvGridFragment.getGridPresenter().getNumberOfColumns();
                pos.left=baseRow.getLeft()+col*(baseRow.getWidth()+atvGridFragment.getGridPresenter().getVerticalGridView().getHorizontalSpacing());
            }

            action("focus_position_grid", pos.getId(), pos);
            action("focus_show",1);
        }
    }

}
