/*
 * Runs a text search against the current row set and shows the results as rows of cards in a
 * vertical grid. search() stores the query and, once it is long enough, loadData() clears the
 * adapter and asks rowSets for results. showData() then builds one row per known template and adds
 * a trailing placeholder row. The selection and click listeners from setup() keep dataView and
 * baseRow current, and the D-pad handlers read them. Every move is reported through action()
 * events for focus position, keyboard focus, menu and loader. setRowSets() must be called before
 * search(), or no request is made.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.TimingManager;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h._leanback.presenters.rows.ChannelSearchRow;
import ag.a24h._leanback.presenters.rows.ContentSearchHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentSearchVerticalRow;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.presenters.selector.RowPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Search;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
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

import androidx.leanback.R;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchResult extends RowSetBaseFragment {

    private static final String TAG = SearchResult.class.getSimpleName();

    /**
     * Last selected or clicked card, shared by both listeners, focus(), focusLeft() and
     * focusRight(); stays null until the first selection.
     */
    protected DataObjectAdapter.DataView dataView;
    protected BaseRow baseRow;
    /**
     * Grid position last handled by hideTop(); starting at -1 lets the first call always run,
     * since no real position equals it.
     */
    protected int currentSelectRow = -1;
    protected Presenter.ViewHolder currentViewHolder;
    protected RowSets rowSets;
    /**
     * Result rows in the order showData() added them, so index i matches grid position i; the
     * trailing placeholder row is never put here.
     */
    protected final ArrayList<BaseRow> baseRowList = new ArrayList<>();
    protected String searchText;
    /**
     * Handle of the pending search request, kept so onDetach() can cancel it.
     */
    private DataSource.dataClient dataClient;
    /**
     * Outer row adapter; it outlives view recreation and is cleared rather than rebuilt when the
     * view is created again.
     */
    private ArrayObjectAdapter mAdapter;

    private VerticalGridView verticalGridView;

    @Override
    protected String metricsPage() {
        return "search";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void setRowSets(RowSets rowSets) {

        this.rowSets = rowSets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mMainView = super.onCreateView(inflater, container, bundle);

        init();

        if (mMainView != null)
            mMainView.setPadding(0, 0, 0, 0);

        verticalGridView = getVerticalGridView();

        // On a second onCreateView the old results are dropped, but the same adapter object is
        // kept.
        if (mAdapter == null) {
            Log.i(TAG, "mAdapter create");

            mAdapter = new ArrayObjectAdapter(RowPresenterSelector.getRowPresenter());
        } else
            mAdapter.clear();

        Log.i(TAG, "rowSet: " + (rowSets == null ? "X" : rowSets.getId()));

        // Listeners must be installed before any results arrive, because selection tracking
        // depends on them.
        setup();

        return mMainView;
    }

    @Override
    public View getMainView() {

        return mMainView;
    }


    protected void clear() {
        if (mAdapter != null) {

            mAdapter.clear();
        }

        baseRowList.clear();
    }


    /**
     * searchText is updated even when the query is too short, so found() and the result rows
     * always see the latest typed text.
     */
    protected void search(final String text) {
        this.searchText = text;
        Log.i(TAG, "search:" + text);

        // Shorter queries do nothing and leave the previous results on screen; with a minimum of
        // 3, typing "ab" sends no request.
        if (text.length() >= Configuration.getMinSearchChars())
            loadData(text);
    }

    @Override
    public boolean focus() {

        // A size of at most 1 means nothing or only the placeholder row, so focus goes back to the
        // keyboard after a 50 ms delay.
        if ((mAdapter == null) || (mAdapter.size() <= 1)) {
            Handler h = new Handler();
            h.postDelayed(() -> action("keyboardFocus", 0L), 50);
        } else
            if (verticalGridView != null) {
                // Focus returns to the card that was last selected; without one, the first row is
                // selected instead.
                if (currentViewHolder != null) {

                    focusRow();
                    currentViewHolder.view.requestFocus();
                } else {
                    verticalGridView.requestFocus();
                    verticalGridView.setSelectedPosition(0);
                    focusRow();
                }
                action("focus_show", 1L);

                if (dataView != null)
                    action("select_object", dataView.object.getId(), dataView.object);
            }

        return super.focus();
    }

    /**
     * Reports false when no card has been selected yet.
     */
    public boolean isFocused() {
        if ((currentViewHolder != null) && (currentViewHolder.view != null))
            return currentViewHolder.view.isFocused();
        else
            return false;
    }

    /**
     * Reports the chosen result for the current query; channels send their numeric id, content
     * sends its string id, and any other type sends an empty type string.
     */
    protected void found(final DataObject select_object) {
        String id = String.valueOf(select_object.getId());
        String object_res = "";

        if (select_object instanceof ChannelList) {
            object_res = "channel";
        } else if (select_object instanceof Content) {
            id = ((Content) select_object).getStringId();
            object_res = "content";
        }

        Search.found(searchText, object_res, id, null);
    }

    /**
     * A channel passes the ChannelList itself to start_object, while content passes the DataView
     * wrapper with the wrapper's id; other object types are ignored.
     */
    protected void click(DataObjectAdapter.DataView dataView) {

        if (dataView.object instanceof ChannelList) {
            ChannelList chl = (ChannelList) dataView.object;
            action("start_object", chl.getId(), chl);
        } else if (dataView.object instanceof Content)
            action("start_object", dataView.getId(), dataView);
    }

    protected void setup() {

        // Click path: store the card, report it with found(), start it, then send a click metric
        // that uses "channels" as the type when the row has no row-set row.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {

            if (item != null) {
                if (item instanceof DataObjectAdapter.DataView) {
                    dataView = (DataObjectAdapter.DataView) item;
                    found(dataView.object);

                    click(dataView);
                }

                if ((itemViewHolder.view != null) && (dataView != null))
                    if (baseRow != null)
                        metrics("click",
                                getVerticalGridView().getSelectedPosition(),
                                dataView.position,
                                baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType,
                                baseRow.getId(),
                                dataView.object
                        );
            }
        });

        // Selection path; hideTop() runs first, so rows above the new selection fade before focus
        // and alignment are updated.
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            hideTop(getVerticalGridView().getSelectedPosition());

            currentViewHolder = itemViewHolder;

            if ((row instanceof BaseRow) && (item != null)) {
                dataView = (DataObjectAdapter.DataView) item;
                baseRow = (BaseRow) row;

                // Focus events and metrics are sent only while the card view really holds focus,
                // not for programmatic selection.
                if ((itemViewHolder != null) && (itemViewHolder.view != null) && (itemViewHolder.view.isFocused())) {
                    action("focus_show", 1L);

                    if (itemViewHolder.view.isFocused() && (dataView != null))
                        metrics(
                                "focus",
                                getVerticalGridView().getSelectedPosition(),
                                dataView.position,
                                baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType,
                                baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId(),
                                dataView.object
                        );
                }

                Log.i(TAG, "setWindowAlignmentOffset: " + verticalGridView.getWindowAlignmentOffset());
                Log.i(TAG, "getWindowAlignmentOffsetPercent: " + verticalGridView.getWindowAlignmentOffsetPercent());
                Log.i(TAG, "getWindowAlignment: " + verticalGridView.getWindowAlignment());

                focusRow();
                // Stores the grid row index on the card; grayCell() logs it.
                dataView.row = getVerticalGridView().getSelectedPosition();

                // Tells the activity whether the selection is in the first column, which
                // focusLeft() also relies on.
                BaseActivity.setSelectLeft(dataView.position == 0);

                Handler h = new Handler();
                // The lambda reads the dataView field when it runs, so if another card is selected
                // within the 100 ms, the newer card is highlighted.
                h.postDelayed(() -> grayCell(dataView), 100);

                // The trailing placeholder row is not selectable: step back to the last real row
                if ("DataObject".equals(dataView.object.getClass().getName())) {
                    setSelectedPosition(getSelectedPosition() - 1);
                } else {
                    Log.i(TAG, "select_object:" + dataView.object.getId());

                    if ((itemViewHolder != null) && (itemViewHolder.view != null) && (itemViewHolder.view.isFocused()))
                        action("pre_select_object", dataView.object.getId(), dataView.object);

                    // Each row sets its own alignment, offset percent and top offset plus 8 scaled
                    // units, so the grid places the selected row by that row's geometry.
                    if (baseRow != null) {
                        verticalGridView.setWindowAlignment(baseRow.getWindowAlign());
                        verticalGridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                        verticalGridView.setWindowAlignmentOffset(baseRow.getTop() + GlobalVar.scaleVal(8));
                    }
                }
            }
        });

    }

    /**
     * Highlights the card's column in the current baseRow field, which may differ from the row
     * that was selected when the call was scheduled.
     */
    protected void grayCell(final DataObjectAdapter.DataView dataView) {

        if ((dataView != null) && (baseRow != null)) {
            Log.i(TAG, "updateHighlight dataView.position:" + dataView.position + " row: " + dataView.row + " baseRow: " + baseRow.getId());

            baseRow.updateHighlight(dataView.position);
        }
    }

    /**
     * Events are sent only while no main dialog is open and the current metrics page is "search".
     * For example, a click on row 2, position 5 of a channel row with id 17 sends "click_channels"
     * with the label "2x5_17".
     */
    @Override
    protected void metrics(String action, int row, int position, String res, long id, DataObject object) {
        if (!BaseMainDialog.isShow && Metrics.getCurrentPage().equals(metricsPage()))
            Metrics.event(action + "_" + res, object.getId(), row + "x" + position + "_" + id);
    }

    /**
     * Sends the selected row's frame with its top moved up by half its height; top 400 and height
     * 200 give y 300.
     */
    protected void focusRow() {

        if (baseRow != null) {
            FocusPosition fp = new FocusPosition(baseRow.getLeft(), baseRow.getTop() - baseRow.getHeight() / 2, baseRow.getWidth(), baseRow.getHeight());
            action("focus_position", fp.getId(), fp);
        }
    }

    /**
     * Only key-down events are handled; returning true consumes the key so the grid does not move.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean intercepted = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // Back opens the menu and is consumed; the switch below still runs for the same key
            // code.
            if (GlobalVar.isBack(event)) {
                action("showMenu", 0L);
                intercepted = true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    hideTop(verticalGridView.getSelectedPosition());

                    // scrollAccept throttles repeated presses; a rejected press is consumed, so
                    // holding the key cannot outrun the grid.
                    if (TimingManager.scrollAccept(event)) {
                        Log.i(TAG, "focusUP: " + intercepted);

                        // Moving up from the first row returns focus to the keyboard
                        if (verticalGridView.getSelectedPosition() == 0) {
                            action("keyboardFocus", 0L);
                            intercepted = true;
                        }
                    } else {
                        intercepted = true;
                        Log.i(TAG, "skip");
                    }

                    break;

                // size - 2 is the last real row because the placeholder is always last; with 3
                // result rows the size is 4, so moving down from index 2 is blocked.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (TimingManager.scrollAccept(event)) {
                        Log.i(TAG, "focusUP: " + intercepted);

                        // Do not move down onto the trailing placeholder row
                        if (verticalGridView.getSelectedPosition() >= mAdapter.size() - 2)
                            intercepted = true;
                    } else {
                        intercepted = true;
                        Log.i(TAG, "skip");
                    }

                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    intercepted = focusLeft();
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    intercepted = focusRight();
                    break;
            }
        }

        if (!intercepted)
            return super.dispatchKeyEvent(event);
        else
            return true;
    }

    /**
     * Consumes the key when nothing is selected, or when the first column is selected and the menu
     * opens; any other column returns false so the grid moves left.
     */
    protected boolean focusLeft() {

        if ((dataView != null)) {
            Log.i(TAG, "Left:" + dataView.position);

            BaseActivity.setSelectLeft(dataView.position == 0);

            if (dataView.position == 0)
                action("showMenu", 0L);
            else
                return false;

            return true;
        } else
            return true;
    }

    /**
     * Moving right is consumed when the next card in the row has an id of 0 or less, so selection
     * stops before such entries; otherwise the grid handles it.
     */
    protected boolean focusRight() {
        if (dataView != null) {
            BaseActivity.setSelectLeft(dataView.position == 0);

            if (baseRow != null) {
                DataObjectAdapter.DataView nextDataView = (DataObjectAdapter.DataView) baseRow.getAdapter().get(dataView.position + 1);

                if (nextDataView != null) {
                    Log.i(TAG, "nextDataView:" + nextDataView.id);

                    if (nextDataView.id <= 0)
                        return true;
                }
            }
        }

        return false;
    }

    public BaseRow getBaseRow() {
        return baseRow;
    }

    @Override
    protected void onEvent(String eventName, long id, Intent intent) {
        super.onEvent(eventName, id, intent);

        // When focus goes to the keyboard, the focus frame is hidden by sending focus_show with 0.
        if ("keyboardFocus".equals(eventName)) {
            action("focus_show", 0L);
        }
    }

    // Fades out the rows above the selected one and hides their headers
    private void hideTop(int position) {
        if (currentSelectRow == position)
            return;
        else
            currentSelectRow = position;

        Log.i(TAG, "hideTop:" + position);

        if (verticalGridView != null) {

            if (verticalGridView.getAdapter() != null) {
                for (int i = 0; i < baseRowList.size(); i++) {
                    BaseRow br = baseRowList.get(i);
                    RecyclerView.ViewHolder hd;
                    float alpha;

                    if (i < position - 1) {
                        alpha = 0f;
                        br.setAlpha(alpha, false);
                    } else if (i >= position) {
                        alpha = 1f;
                        br.setAlpha(alpha, false);
                    } else {
                        alpha = 0f;
                        br.setAlpha(alpha, true);
                    }

                    // Only rows that are laid out have view holders, so headers of rows off screen
                    // are left as they are.
                    hd = verticalGridView.findViewHolderForLayoutPosition(i);
                    if (hd != null)
                        hd.itemView.findViewById(R.id.row_header).setVisibility(alpha == 0 ? View.GONE : View.VISIBLE);
                }
            }

            // Adds 700 scaled units of bottom padding each time the selected row changes.
            verticalGridView.setPadding(0, 0, 0, GlobalVar.scaleVal(700));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Cancels any search still running and clears the error that onError() showed with id 2.
     */
    @Override
    public void onDetach() {
        if (dataClient != null)
            dataClient.cancel();

        GlobalVar.GlobalVars().hideError(2L);

        super.onDetach();
    }


    /**
     * Without a row set no request is made and the loader is not shown.
     */
    private void loadData(final String text) {
        if (rowSets == null) {
            Log.i(TAG, "empty search");
            return;
        } else
            action("show_main_loader", 0L);

        // Old results are removed before the request, and the adapter is attached at once, so the
        // grid stays empty until onLoad runs.
        mAdapter.clear();

        // A cancelled request sends no hide_main_loader of its own.
        if (dataClient != null) {
            dataClient.cancel();
            GlobalVar.GlobalVars().action("hide_main_loader", 0L);
        }

        dataClient = rowSets.loadSearch(text, new RowSetsDetail.Loader() {
            @Override
            public void onLoad(final RowSetsDetail data) {
                dataClient = null;

                // An empty result returns focus to the keyboard side through focus_show 0, yet
                // showData() still runs and adds the placeholder row.
                if ((data.rows == null) || (data.rows.length == 0)) {
                    action("focus_show", 0L);
                    action("result_empty", 0L);
                } else
                    action("result_exist", 0L);

                showData(data);
                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
            }

            @Override
            public void onError(int code, final Message error) {
                dataClient = null;
                action("focus_show", 0L);
                action("result_empty", 0L);

                GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });

        setAdapter(mAdapter);
    }

    /**
     * Rebuilds every row from the response; clear() first empties both the adapter and baseRowList
     * so the two stay aligned.
     */
    private void showData(final RowSetsDetail data) {
        clear();
        int id = 0;
        BaseRow baseRow;

        if (data.rows != null)
        for (RowSetsDetail.Row row : data.rows) {
            baseRow = null;

            DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
            String sRow = row.title;

            // Promo and branded-button templates get a header with no title.
            if (row.template.equals("promo-bg"))
                sRow = null;

            if (row.template.equals("promo-wide"))
                sRow = null;

            if (row.template.equals("branded_button"))
                sRow = null;

            HeaderItem headerItem = new HeaderItem(row.getId(), sRow);

            // Only these three templates make rows; other templates are skipped, and id is counted
            // only for rows that are added, so ids stay contiguous.
            switch (row.template) {
                case "content-h":
                    mAdapter.add(baseRow = new ContentSearchHorizontalRow(searchText, headerItem, adapter, row, id++));
                    break;

                case "content-v":
                    mAdapter.add(baseRow = new ContentSearchVerticalRow(searchText, headerItem, adapter, row, id++));
                    break;

                case "channel":
                    mAdapter.add(baseRow = new ChannelSearchRow(searchText, headerItem, adapter, row, id++));
                    break;
            }

            // The local baseRow hides the field here, so building results does not change the
            // current selection.
            if (baseRow != null) {

                baseRowList.add(baseRow);
            }
        }

        // Placeholder row at the end of the list
        HeaderItem headerItem = new HeaderItem(0, null);
        DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
        mAdapter.add(new ListRow(headerItem, adapter));
        // The placeholder holds a single plain DataObject and is given the current this.baseRow
        // field, not any row built in this pass.
        adapter.setDataIndex(new DataObject[]{new DataObject()}, this.baseRow);

        Log.i(TAG, "size:" + mAdapter.size());

        setAdapter(mAdapter);

        Log.i(TAG, "size:" + getAdapter().size());
    }

}
