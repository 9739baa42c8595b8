package ag.a24h._leanback.activities.fragments;

import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.presenters.rows.BrandedButtonRow;
import ag.a24h._leanback.presenters.rows.ButtonRow;
import ag.a24h._leanback.presenters.rows.CategoryListRow;
import ag.a24h._leanback.presenters.rows.ChannelRow;
import ag.a24h._leanback.presenters.rows.CollectionVerticalRow;
import ag.a24h._leanback.presenters.rows.ContentHorizontalRow;
import ag.a24h._leanback.presenters.rows.ContentVerticalRow;
import ag.a24h._leanback.presenters.rows.HistoryRow;
import ag.a24h._leanback.presenters.rows.PromoBackgroundRow;
import ag.a24h._leanback.presenters.rows.PromoWideRow;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.presenters.selector.RowPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.FocusPosition;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.a24h.home.HomeAtvFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page of one row set: loads the rows of rowSets (RowSets.load) and shows one leanback row per
 * row template, built by the row classes of presenters/rows. The selection drives the focus frame
 * ("focus_position"), the preview ("pre_select_object") and the side menu (BaseActivity.setSelectLeft);
 * a click raises "start_object". Rows that find nothing remove themselves through "remove_row".
 * Subclasses (ChannelsFragment) fill mAdapter and baseRowList themselves in loadData.
 */
public class MainV3Fragment extends RowSetBaseFragment {
    private final static String TAG = MainV3Fragment.class.getSimpleName();

    /**
     * Outer adapter of the rows; it outlives view recreation.
     */
    protected ArrayObjectAdapter mAdapter;
    /**
     * The rows in the order they were added, so index i matches grid position i.
     */
    protected final List<BaseRow> baseRowList = new ArrayList<>();

    protected DataObjectAdapter.DataView dataView;
    protected BaseRow baseRow;
    protected Presenter.ViewHolder currentViewHolder;
    protected DataSource.dataClient dataClient;
    /**
     * Grid position last handled by hideTop; -1 lets the first call run.
     */
    protected int currentSelectRow = -1;
    protected boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAdapter == null)
            mAdapter = new ArrayObjectAdapter(RowPresenterSelector.getRowPresenter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        if (mAdapter == null)
            mAdapter = new ArrayObjectAdapter(RowPresenterSelector.getRowPresenter());
        setup();
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getVerticalGridView() != null) {
            getVerticalGridView().setItemAnimator(null);
            getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
        }
        // A page that was already loaded (view recreated) only gets its adapter back.
        if (loaded && mAdapter.size() > 0)
            setAdapter(mAdapter);
        else
            loadData();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Promotion cards run their destinations on the home page on screen.
        HomeAtvFragment.self = this;
    }

    @Override
    public void onDetach() {
        if (HomeAtvFragment.self == this)
            HomeAtvFragment.self = null;
        if (dataClient != null)
            dataClient.cancel();
        for (BaseRow row : baseRowList)
            row.cancel();
        super.onDetach();
    }

    // <editor-fold desc="data">

    /**
     * Loads the rows of the row set; without a row set nothing is requested.
     */
    protected void loadData() {
        if (rowSets == null) {
            Log.i(TAG, "loadData: no row set");
            return;
        }
        if (dataClient != null)
            dataClient.cancel();
        action("show_main_loader", 0L);
        dataClient = rowSets.load(new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail rowSetsDetail) {
                dataClient = null;
                action("hide_main_loader", 0L);
                if (getActivity() == null) return; // detached
                buildRows(rowSetsDetail);
            }

            @Override
            public void onError(int code, Message message) {
                dataClient = null;
                action("hide_main_loader", 0L);
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    /**
     * One row per known template; unknown templates fall back on the class the row was parsed as.
     */
    protected void buildRows(RowSetsDetail data) {
        mAdapter.clear();
        baseRowList.clear();
        currentSelectRow = -1;
        dataView = null;
        baseRow = null;
        currentViewHolder = null;

        int index = 0;
        if (data != null && data.rows != null) {
            for (RowSetsDetail.Row row : data.rows) {
                BaseRow newRow = createRow(row, index);
                if (newRow == null) {
                    Log.i(TAG, "skip row template: " + row.template);
                    continue;
                }
                mAdapter.add(newRow);
                baseRowList.add(newRow);
                index++;
            }
        }
        loaded = true;
        setAdapter(mAdapter);
        Log.i(TAG, "rows: " + index);
    }

    protected BaseRow createRow(RowSetsDetail.Row row, int index) {
        String template = row.template == null ? "" : row.template;
        String title = row.title;
        // Promo and branded rows have no header text.
        if ("promo-bg".equals(template) || "promo-wide".equals(template) || "branded_button".equals(template))
            title = null;
        HeaderItem header = new HeaderItem(row.getId(), title);
        DataObjectAdapter adapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());

        switch (template) {
            case "content-h":
            case "favorite-h":
                return new ContentHorizontalRow(header, adapter, row, index);
            case "content-v":
            case "favorite-v":
                return new ContentVerticalRow(header, adapter, row, index);
            case "channel":
            case "channels":
                return new ChannelRow(header, adapter, row, index);
            case "promo-wide":
                return new PromoWideRow(header, adapter, row, index);
            case "promo-bg":
                return new PromoBackgroundRow(header, adapter, row, index);
            case "branded_button":
                return new BrandedButtonRow(header, adapter, row, index);
            case "button":
            case "buttons":
                return new ButtonRow(header, adapter, row, index);
            case "collection-v":
            case "collection_vertical":
                return new CollectionVerticalRow(header, adapter, row, index);
            case "history":
                return new HistoryRow(header, adapter, row, index);
            case "category":
            case "categories":
                return new CategoryListRow(header, adapter, row, index);
        }
        if (row instanceof RowSetsDetail.Row.RowContent)
            return new ContentVerticalRow(header, adapter, row, index);
        if (row instanceof RowSetsDetail.Row.RowChannels)
            return new ChannelRow(header, adapter, row, index);
        if (row instanceof RowSetsDetail.Row.RowHistory)
            return new HistoryRow(header, adapter, row, index);
        if (row instanceof RowSetsDetail.Row.RowPromotion)
            return new PromoWideRow(header, adapter, row, index);
        return null;
    }

    protected void removeRow(long id) {
        for (int i = 0; i < baseRowList.size(); i++) {
            BaseRow row = baseRowList.get(i);
            if (row.getId() == id) {
                Log.i(TAG, "remove_row: " + id);
                row.cancel();
                baseRowList.remove(i);
                mAdapter.remove(row);
                if (row == baseRow) {
                    baseRow = null;
                    dataView = null;
                }
                return;
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="selection">

    protected void setup() {
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView) {
                dataView = (DataObjectAdapter.DataView) item;
                if (row instanceof BaseRow) baseRow = (BaseRow) row;
                click(dataView);
                if (baseRow != null && getVerticalGridView() != null)
                    metrics("click",
                            getVerticalGridView().getSelectedPosition(),
                            dataView.position,
                            baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType,
                            baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId(),
                            dataView.object);
            }
        });

        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (getVerticalGridView() == null) return;
            hideTop(getVerticalGridView().getSelectedPosition());
            currentViewHolder = itemViewHolder;
            if (row instanceof BaseRow && item instanceof DataObjectAdapter.DataView) {
                dataView = (DataObjectAdapter.DataView) item;
                baseRow = (BaseRow) row;
                dataView.row = getVerticalGridView().getSelectedPosition();
                BaseActivity.setSelectLeft(dataView.position == 0);

                VerticalGridView verticalGridView = getVerticalGridView();
                verticalGridView.setWindowAlignment(baseRow.getWindowAlign());
                verticalGridView.setWindowAlignmentOffsetPercent(baseRow.getPercent());
                verticalGridView.setWindowAlignmentOffset(baseRow.getTop());

                focusRow();
                final DataObjectAdapter.DataView selected = dataView;
                new Handler().postDelayed(() -> {
                    if (baseRow != null && selected == dataView)
                        baseRow.updateHighlight(selected.position);
                }, 100);

                if (itemViewHolder != null && itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                    action("focus_show", 1L);
                    action("pre_select_object", dataView.object.getId(), dataView.object);
                    metrics("focus",
                            verticalGridView.getSelectedPosition(),
                            dataView.position,
                            baseRow.getRow() == null ? "channels" : baseRow.getRow().contentType,
                            baseRow.getRow() == null ? baseRow.getId() : baseRow.getRow().getId(),
                            dataView.object);
                }
            }
        });
    }

    /**
     * Cards with an id of 0 or less are spacers and start nothing. A promotion runs its
     * destination, as its presenter's own click would (the row's click listener replaces that one).
     */
    protected void click(DataObjectAdapter.DataView dataView) {
        if (dataView.object == null || dataView.getId() <= 0 && dataView.object.getId() <= 0)
            return;
        if (dataView.object instanceof Promotion) {
            Promotion promotion = (Promotion) dataView.object;
            if (promotion.destination != null)
                promotion.destination.run(HomeAtvFragment.self);
            return;
        }
        action("start_object", dataView.getId(), dataView);
    }

    /**
     * Sends the frame of the selected card: the row geometry, moved right by whole cells.
     */
    protected void focusRow() {
        if (baseRow != null) {
            int left = baseRow.getLeft();
            FocusPosition fp = new FocusPosition(left, baseRow.getTop() - baseRow.getHeight() / 2, baseRow.getWidth(), baseRow.getHeight());
            action("focus_position", fp.getId(), fp);
        }
    }

    /**
     * Fades out the rows above the selected one.
     */
    protected void hideTop(int position) {
        if (currentSelectRow == position) return;
        currentSelectRow = position;
        for (int i = 0; i < baseRowList.size(); i++) {
            BaseRow row = baseRowList.get(i);
            if (i < position - 1)
                row.setAlpha(0f, false);
            else if (i < position)
                row.setAlpha(0f, true);
            else
                row.setAlpha(1f, false);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Common">

    /**
     * Focus returns to the card that was selected last, or to the first row.
     */
    @Override
    public boolean focus() {
        VerticalGridView verticalGridView = getVerticalGridView();
        if (verticalGridView == null) return false;
        if (currentViewHolder != null && currentViewHolder.view != null && currentViewHolder.view.isAttachedToWindow()) {
            currentViewHolder.view.requestFocus();
        } else {
            verticalGridView.requestFocus();
        }
        focusRow();
        action("focus_show", 1L);
        if (dataView != null && dataView.object != null)
            action("select_object", dataView.object.getId(), dataView.object);
        return true;
    }

    /**
     * Left from the first card belongs to the activity (side menu); up from the first row is
     * consumed so the focus stays on the page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (dataView != null)
                        BaseActivity.setSelectLeft(dataView.position == 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (getVerticalGridView() != null && getVerticalGridView().getSelectedPosition() == 0)
                        return true;
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // </editor-fold>

    /**
     * Whether this page is the top of the home stack (the one that reacts to page-wide events).
     */
    protected boolean isTop() {
        return BaseActivity.getStackManager() == null || BaseActivity.getStackManager().getCurrentFragment() == this;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            case "remove_row":
                removeRow(value);
                break;
            case "reload_data":
                if (isTop() && loaded)
                    loadData();
                break;
            case "show_data":
                if (intent.getSerializableExtra("obj") instanceof DataObjectAdapter.DataView)
                    showData((DataObjectAdapter.DataView) intent.getSerializableExtra("obj"));
                break;
            case "hide_main_loader":
                // The rows came after the page took the focus (or before any view had it): when a
                // grid holds the focus itself instead of a card, it goes down to a card.
                new Handler().postDelayed(() -> {
                    if (getActivity() == null || !isTop() || mAdapter.size() == 0 || getVerticalGridView() == null)
                        return;
                    View focused = getActivity().getWindow().getDecorView().findFocus();
                    if (focused == null || focused instanceof androidx.leanback.widget.BaseGridView)
                        focus();
                }, 100);
                break;
            case "hide_content":
                // The content card above was closed: the focus comes back to the last card.
                if (isTop())
                    new Handler().postDelayed(() -> {
                        if (getActivity() != null && isTop())
                            focus();
                    }, 200);
                break;
        }
    }
}
