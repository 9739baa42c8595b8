/*
 * Builds a leanback rows screen for picking an avatar. Each avatar category becomes one horizontal
 * row, headed by its title and led by a narrow blank spacer card, and a tall blank row is appended
 * last. onCreateView must run first, because it installs the rows adapter and listeners that
 * setData then fills. After filling, a delayed task focuses the grid and selects the first real
 * avatar in the top row. Clicking an avatar records a "select" metric and sends a "select_avatar"
 * action, while moving focus records a "focus" metric and remembers the focused item in dataView.
 */
package ag.a24h.dialog.fragment;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.presenters.selector.CardPresenterSelector;
import ag.a24h._leanback.rows.BaseRow;
import ag.a24h.api.AvatarCategorie;
import ag.a24h.api.models.Avatar;
import ag.a24h.api.models.system.HeightEmpty;
import ag.a24h.api.models.system.WidthEmpty;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.CalligraphyManger;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class AvatarFragment extends AtvFragment {

    protected static final String TAG = AvatarFragment.class.getName();

    protected View mainView;
    /**
     * Last non-null item view holder passed to the selected listener, kept between selection
     * events.
     */
    protected Presenter.ViewHolder currentViewHolder;
    /**
     * Last focused card wrapper, replaced on every selection whose item is a DataView.
     */
    public DataObjectAdapter.DataView dataView;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        mainView = super.onCreateView(inflater, container, savedInstanceState);
        init();

        // Without an activity the rows adapter and listeners are not installed; setData casts
        // getAdapter() to the ArrayObjectAdapter set below, so it depends on this path completing.
        if( getActivity() == null )
            return mainView;

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // Every ListRow is drawn by AvatarRowPresenter, which turns off shadows, select dimming
        // and focus zoom.
        presenterSelector.addClassPresenter(ListRow.class, new AvatarRowPresenter(0));

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(presenterSelector);

        // change animation VerticalGridView
        VerticalGridView vg = getVerticalGridView();
        if(vg != null) {
            // отключаем анимацию VerticalGridView
            vg.setAnimation(null);
            // отключаем анимацию элементов VerticalGridView
            if (vg.getItemAnimator() != null) {
                vg.setItemAnimator(null);
            }
        }
        setAdapter(rowsAdapter);
        // setup installs the click and selection listeners only after the rows adapter is in
        // place.
        setup();

        return mainView;
    }

    public void setData(AvatarCategorie[] avatarCategories) {
        // Add ListRow to the adapter

        for(AvatarCategorie categorie: avatarCategories) {
            // Each category gets its own adapter built from the shared card presenter, and its
            // header takes the category's id and title.
            DataObjectAdapter listRowAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());

            HeaderItem header = new HeaderItem(categorie.id, categorie.title);
            ArrayList<DataObject> avatars =  new ArrayList<>();
            // The first card is a WidthEmpty spacer, so real avatars start at index 1 in every
            // row; the delayed selection below relies on this.
            avatars.add( new WidthEmpty(-1,72));
            avatars.addAll(Arrays.asList(categorie.avatars));

            listRowAdapter.setDataIndex(avatars.toArray(new DataObject[0]));

            ((ArrayObjectAdapter) getAdapter()).add(new ListRow(header, listRowAdapter));
        }

        // With more than two categories, the selected row is aligned to the grid's high edge at a
        // scaled offset of 160 instead of the default alignment.
        if( avatarCategories.length > 2 && getVerticalGridView() != null ) {
            getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
            getVerticalGridView().setWindowAlignmentOffsetPercent(0.0f);
            getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(160));
        }

        {
            // A final row holds only a HeightEmpty spacer under a header with no text;
            // HeaderPresenter hides that header, leaving only vertical space below the last
            // category.
            HeaderItem header = new HeaderItem(-1, "");
            ArrayList<DataObject> avatars =  new ArrayList<>();
            avatars.add( new HeightEmpty(-1, 720));
            DataObjectAdapter listRowAdapter = new DataObjectAdapter(CardPresenterSelector.getPresenter());
            listRowAdapter.setDataIndex(avatars.toArray(new DataObject[0]));

            ((ArrayObjectAdapter) getAdapter()).add(new ListRow(header, listRowAdapter));
        }

        // фокус на первую строку, выбор второго элемента (после отступа)
        new Handler().postDelayed(() -> {
            // Runs on the current thread's looper 200 ms later; if the view is gone by then, the
            // grid is null and nothing is selected.
            if( getVerticalGridView() != null ) {
                getVerticalGridView().requestFocus();

                final ListRowPresenter.SelectItemViewHolderTask reSelectItemTask =
                        new ListRowPresenter.SelectItemViewHolderTask(1);
                // Scrolls smoothly to item 1 rather than jumping there.
                reSelectItemTask.setSmoothScroll(true);
                setSelectedPosition(0, true, reSelectItemTask);
            }
        }, 200);
    }

    protected void setup() {

        // Top padding of a scaled 70 pushes the first row down inside the grid.
        getVerticalGridView().setPadding(0,GlobalVar.scaleVal(70),0,0);

        // default on Item click
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Only DataView items wrapping an Avatar react; spacer cards and other objects are
            // ignored.
            if( item != null && item instanceof DataObjectAdapter.DataView ) {
                DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) item;
                if( dataView.object instanceof Avatar ) {
                    Metrics.event("select", dataView.object.getId());
                    action("select_avatar", dataView.object.getId(), dataView.object);
                }
            }
        });

        // default on Item select
        setOnItemViewSelectedListener(( currentViewHolder, item, rowViewHolder, row) -> {
            // Null holders are skipped so the last real one stays stored.
            if( currentViewHolder != null ) {
                this.currentViewHolder = currentViewHolder;
            }
            // Walks only rows that are currently laid out, since findViewHolderForLayoutPosition
            // returns null for the others, and only logs whether each row with a header is the
            // selected one.
            if( getVerticalGridView() != null && getVerticalGridView().getAdapter() != null ) {
                for (int i = 0; i < getVerticalGridView().getAdapter().getItemCount(); i++) {
                    RecyclerView.ViewHolder vh = getVerticalGridView().findViewHolderForLayoutPosition(i);
                    if (vh != null) {
                        View headerView = vh.itemView.findViewById(androidx.leanback.R.id.row_header);
                        if (headerView != null) {
                            // нашли строку
                            if (i == getVerticalGridView().getSelectedPosition()) {
                                Log.i(TAG, "select row: " + i );
                            } else {
                                Log.i(TAG, "deselect select row: " + i );
                            }
                        }
                    }
                }

            }
            // Any DataView counts here, not only avatars, so every focused card updates dataView
            // and sends a focus metric with its object's id.
            if( item != null && item instanceof DataObjectAdapter.DataView ) {
                dataView = (DataObjectAdapter.DataView) item;
                Metrics.event("focus", dataView.object.getId() );
                Log.i(TAG, "current:" + dataView.position );
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Row presenter built with zoom factor 0 and no focus dimmer, with shadow and select effect
     * disabled and a HeaderPresenter for the row titles.
     */
    public static class AvatarRowPresenter extends ListRowPresenter {

        protected BaseRow baseRow;
        /**
         * rowViewHolder and horizontalGridView are overwritten for each row that is initialised,
         * so they refer to the most recently created row, not to a particular category.
         */
        protected ViewHolder rowViewHolder;
        protected int width;
        protected HorizontalGridView horizontalGridView;

        public AvatarRowPresenter(int width) {
            super(0, false);

            setShadowEnabled(false);
            setSelectEffectEnabled(false);

            this.width = width;
            setHeaderPresenter( new HeaderPresenter() );
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {

            setShadowEnabled(false);
            super.initializeRowViewHolder(holder);

            rowViewHolder = (ViewHolder) holder;

            horizontalGridView = rowViewHolder.getGridView();

            horizontalGridView.setHorizontalSpacing(GlobalVar.scaleVal(0));
            horizontalGridView.setVerticalSpacing(GlobalVar.scaleVal(0));

            View row = horizontalGridView.findViewById(R.id.row_content);
            // Zero top padding and a scaled 24 at the bottom of the row content set the gap
            // between consecutive avatar rows.
            row.setPadding(0,GlobalVar.scaleVal(0),0,GlobalVar.scaleVal(24));

            LinearLayout.LayoutParams cardViewLayoutParams = (LinearLayout.LayoutParams)
                    rowViewHolder.getGridView().getLayoutParams();
            rowViewHolder.getGridView().setLayoutParams(cardViewLayoutParams);

            // baseRow is hooked up to the grid and row view only when one has been assigned.
            if( baseRow != null ) {
                baseRow.setHorizontalGridView(horizontalGridView);
                baseRow.setMainView(rowViewHolder.view);
            }
        }


        public static class HeaderPresenter extends RowHeaderPresenter {

            /**
             * Tag joins the outer class name and this class's simple name with '$'.
             */
            private static final String TAG = AvatarRowPresenter.class.getName() + '$' + HeaderPresenter.class.getSimpleName();
            protected RowHeaderPresenter.ViewHolder viewHolder;

            public HeaderPresenter() {
                // Uses the app's own lb_row_header layout, and false turns off the header's select
                // animation.
                super( ag.a24h.R.layout.lb_row_header, false);
                // With this set, a row whose header item is null gets its header view hidden.
                setNullItemVisibilityGone( true );
            }

            public RowHeaderPresenter.ViewHolder getViewHolder() {
                return viewHolder;
            }

            @Override
            protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
                // Ignores the select level, so headers of unselected rows are not dimmed.
                holder.view.setAlpha( 1.0f); // оставляем всегда единиц
            }

            @Override
            public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
                super.onBindViewHolder(holder, item);

                RowHeaderView header = (RowHeaderView) (holder.view.findViewById(androidx.leanback.R.id.row_header));

                // Text size is given in pixels through scaleVal, so it follows the app's own
                // scaling rather than the system font scale.
                header.setTextSize( TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(22) );
                header.setPadding(GlobalVar.scaleVal(88), 0, 0, 0);
                header.setAllCaps( false );
                header.setTextColor(header.getResources().getColor(ag.a24h.R.color.focusing_label_focus));

                // setLineHeight exists only from API 28, so older devices keep the layout's
                // default line height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    header.setLineHeight(GlobalVar.scaleVal(24));
                }
                header.setAlpha( 1.0f);

                ((LinearLayout.LayoutParams) holder.view.getLayoutParams() ).setMargins(0,0,0,0);
                holder.view.setPadding(0,0,0,0);

                // Reassigning the layout params makes the view lay out again with the zeroed
                // margins.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.view.getLayoutParams();
                params.setMargins(0,0,0,0);
                holder.view.setLayoutParams(params);

                // The custom head typeface is applied only while there is a current activity; a
                // RuntimeException while loading it is printed and the existing face is kept.
                if (WinTools .CurrentActivity() != null) {
                    try {
                        header.setTypeface(CalligraphyManger.getFaceHead());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Headers with no text, such as the trailing spacer row's, are removed from
                // layout, and others are made visible again since a header view may be bound to a
                // different row later.
                if( header.getText().equals("")) {
                    // скрываем пустоты
                    header.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.VISIBLE);
                }
            }

        }


    }
}
